/*
 * Stand-in for the app's backend (the server behind http://203.0.113.10:128 and http://203.0.113.56:128).
 * A member's belongings: addresses, coupons, gift cards, points records and notices.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stub.server.Api.Endpoint;
import static stub.server.Api.Reply;
import static stub.server.Api.fail;
import static stub.server.Api.ids;
import static stub.server.Api.num;
import static stub.server.Api.ok;
import static stub.server.Api.page;
import static stub.server.Api.str;
import static stub.server.Db.flagOf;
import static stub.server.Db.id;
import static stub.server.Db.intOf;
import static stub.server.Db.newestFirst;
import static stub.server.Db.textOf;

/** MailingAddressInterface, MyCouponInterface, GiftCardInterface, IntegralRecordInterface, MemberSysNoticeInterface. */
final class AccountApi {

    private final Db db;

    AccountApi(Db db) {
        this.db = db;
    }

    void routes(Map<String, Endpoint> r) {
        r.put("mailingaddressinterface/getuseraddress", this::addresses);
        r.put("mailingaddressinterface/addmyaddress", this::saveAddress);
        r.put("mailingaddressinterface/setdefaultaddress", this::setDefault);
        r.put("mailingaddressinterface/delmyaddress", this::delAddress);
        r.put("mycouponinterface/mycoupon", this::coupons);
        r.put("mycouponinterface/addmycoupon", this::addCoupon);
        r.put("giftcardinterface/mygiftcardlist", this::cards);
        r.put("giftcardinterface/addgiftcard", this::addCard);
        r.put("integralrecordinterface/myintegral", this::integral);
        r.put("membersysnoticeinterface/mysysnotice", this::notices);
        r.put("membersysnoticeinterface/delmynotice", this::delNotice);
    }

    // ---- addresses ---------------------------------------------------------------------------

    private List<JsonObject> addressesOf(int userid) {
        return db.where("addresses", a -> intOf(a, "userid") == userid);
    }

    private JsonObject ownAddress(JsonObject q) {
        int userid = num(q, "userid", 0);
        JsonObject a = db.byId("addresses", num(q, "addressid", 0));
        return a != null && intOf(a, "userid") == userid ? a : null;
    }

    /** Makes the address the user's only default. */
    private void makeDefault(JsonObject address) {
        for (JsonObject a : addressesOf(intOf(address, "userid"))) {
            a.addProperty("iscurrent", a == address);
        }
    }

    Reply addresses(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject a : addressesOf(userid)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(a));
            o.addProperty("username", textOf(a, "username"));
            o.addProperty("userphone", textOf(a, "userphone"));
            o.addProperty("area", textOf(a, "area"));
            o.addProperty("address", textOf(a, "address"));
            o.addProperty("iscurrent", flagOf(a, "iscurrent") ? "true" : "false");
            rows.add(o);
        }
        return ok("获取成功", page(rows, q, 10));
    }

    /**
     * addressid 0 adds (the first address becomes the default), otherwise edits that address;
     * iscurrent 0 leaves the address saved as not the default.
     */
    Reply saveAddress(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        String name = str(q, "username").trim();
        String phone = str(q, "userphone").trim();
        String area = str(q, "userarea").trim();
        String detail = str(q, "useraddress").trim();
        if (name.isEmpty() || phone.isEmpty() || area.isEmpty() || detail.isEmpty()) {
            return fail("请填写完整的收货信息");
        }
        String current = str(q, "iscurrent").trim();
        boolean makeDefault = current.equals("1") || current.equalsIgnoreCase("true");
        JsonObject a;
        if (num(q, "addressid", 0) == 0) {
            makeDefault |= addressesOf(userid).isEmpty();
            JsonObject o = new JsonObject();
            o.addProperty("userid", userid);
            o.addProperty("iscurrent", false);
            a = db.insert("addresses", o);
        } else {
            a = ownAddress(q);
            if (a == null) {
                return fail("地址不存在");
            }
        }
        a.addProperty("username", name);
        a.addProperty("userphone", phone);
        a.addProperty("area", area);
        a.addProperty("address", detail);
        if (makeDefault) {
            makeDefault(a);
        } else {
            a.addProperty("iscurrent", false);
        }
        return ok("保存成功");
    }

    Reply setDefault(JsonObject q) {
        JsonObject a = ownAddress(q);
        if (a == null) {
            return fail("地址不存在");
        }
        makeDefault(a);
        return ok("设置默认地址成功");
    }

    /** Deleting the default passes the default on to the user's first remaining address. */
    Reply delAddress(JsonObject q) {
        JsonObject a = ownAddress(q);
        if (a == null) {
            return fail("地址不存在");
        }
        db.remove("addresses", a);
        List<JsonObject> rest = addressesOf(intOf(a, "userid"));
        if (flagOf(a, "iscurrent") && !rest.isEmpty()) {
            makeDefault(rest.get(0));
        }
        return ok("删除成功");
    }

    // ---- coupons and gift cards --------------------------------------------------------------

    Reply coupons(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject c : db.where("coupons", x -> intOf(x, "userid") == userid)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(c));
            o.addProperty("code", textOf(c, "code"));
            o.addProperty("name", textOf(c, "name"));
            o.addProperty("needmoney", textOf(c, "needmoney"));
            o.addProperty("money", textOf(c, "money"));
            o.addProperty("desc", textOf(c, "desc"));
            o.addProperty("starttime", textOf(c, "starttime"));
            o.addProperty("endtime", textOf(c, "endtime"));
            o.addProperty("usestate", db.couponUsable(c));
            o.addProperty("overdue", Db.overdue(textOf(c, "endtime")));
            rows.add(o);
        }
        return ok("获取成功", page(rows, q, 10));
    }

    Reply addCoupon(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        String code = str(q, "code").trim();
        if (code.isEmpty()) {
            return fail("请输入优惠券码");
        }
        JsonObject c = db.first("coupons", x -> textOf(x, "code").equalsIgnoreCase(code));
        if (c == null) {
            return fail("优惠券码不存在");
        }
        if (intOf(c, "userid") == userid) {
            return fail("您已领取过该优惠券");
        }
        if (intOf(c, "userid") != 0 || flagOf(c, "used")) {
            return fail("该优惠券已被使用");
        }
        if (Db.overdue(textOf(c, "endtime"))) {
            return fail("该优惠券已过期");
        }
        c.addProperty("userid", userid);
        c.addProperty("claimtime", Db.now());
        return ok("优惠券添加成功");
    }

    Reply cards(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject c : db.where("giftcards", x -> intOf(x, "userid") == userid)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(c));
            o.addProperty("cardnumber", textOf(c, "cardnumber"));
            o.addProperty("remark", textOf(c, "remark"));
            o.addProperty("money", textOf(c, "money"));
            o.addProperty("endtime", textOf(c, "endtime"));
            o.addProperty("state", db.cardUsable(c));
            o.addProperty("overdue", Db.overdue(textOf(c, "endtime")));
            rows.add(o);
        }
        return ok("获取成功", page(rows, q, 10));
    }

    Reply addCard(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        String number = str(q, "cardnumber").trim();
        String pwd = str(q, "cardpwd").trim();
        if (number.isEmpty() || pwd.isEmpty()) {
            return fail("请输入卡号和密码");
        }
        JsonObject c = db.first("giftcards", x -> textOf(x, "cardnumber").equals(number));
        if (c == null || !textOf(c, "cardpwd").equals(pwd)) {
            return fail("卡号或密码错误");
        }
        if (intOf(c, "userid") == userid) {
            return fail("您已绑定过该礼品卡");
        }
        if (intOf(c, "userid") != 0) {
            return fail("该礼品卡已被绑定");
        }
        if (Db.overdue(textOf(c, "endtime"))) {
            return fail("该礼品卡已过期");
        }
        c.addProperty("userid", userid);
        c.addProperty("claimtime", Db.now());
        return ok("礼品卡绑定成功");
    }

    // ---- points and notices ------------------------------------------------------------------

    Reply integral(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject r : newestFirst(db.where("integrals", x -> intOf(x, "userid") == userid))) {
            JsonObject o = new JsonObject();
            o.addProperty("score", textOf(r, "score"));
            o.addProperty("remark", textOf(r, "remark"));
            o.addProperty("time", textOf(r, "time"));
            rows.add(o);
        }
        return ok("获取成功", page(rows, q, 10));
    }

    /** Newest first; the notices on the page answered become read. */
    Reply notices(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        List<JsonObject> mine = newestFirst(db.where("notices", x -> intOf(x, "userid") == userid));
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject n : mine) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(n));
            o.addProperty("time", textOf(n, "time"));
            o.addProperty("content", textOf(n, "content"));
            o.addProperty("isread", flagOf(n, "read"));
            rows.add(o);
        }
        JsonArray shown = page(rows, q, 10);
        for (JsonElement e : shown) {
            JsonObject n = db.byId("notices", id(e.getAsJsonObject()));
            n.addProperty("read", true);
        }
        return ok("获取成功", shown);
    }

    Reply delNotice(JsonObject q) {
        int userid = num(q, "userid", 0);
        List<JsonObject> found = new ArrayList<>();
        for (int noticeId : ids(str(q, "noticeids"))) {
            JsonObject n = db.byId("notices", noticeId);
            if (n != null && intOf(n, "userid") == userid) {
                found.add(n);
            }
        }
        if (found.isEmpty()) {
            return fail("消息不存在");
        }
        found.forEach(n -> db.remove("notices", n));
        return ok("删除成功");
    }
}
