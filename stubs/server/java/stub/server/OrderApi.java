/*
 * Stand-in for the app's backend (the server behind http://203.0.113.10:128 and http://203.0.113.56:128).
 * Orders: preview, create, lists by state, detail, cancel/delete, confirm receipt, and courier records.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stub.server.Api.Endpoint;
import static stub.server.Api.Reply;
import static stub.server.Api.array;
import static stub.server.Api.fail;
import static stub.server.Api.ids;
import static stub.server.Api.num;
import static stub.server.Api.ok;
import static stub.server.Api.page;
import static stub.server.Api.str;
import static stub.server.Db.fmt;
import static stub.server.Db.id;
import static stub.server.Db.intOf;
import static stub.server.Db.money;
import static stub.server.Db.newestFirst;
import static stub.server.Db.textOf;

/**
 * OrderInterface and FastMailInterface. Order states: "1" unpaid, "3" paid (in transport), "4" cancelled,
 * "5" completed ("2" is also shown as cancelled but nothing produces it).
 */
final class OrderApi {

    private final Db db;

    OrderApi(Db db) {
        this.db = db;
    }

    void routes(Map<String, Endpoint> r) {
        r.put("orderinterface/ordershow", this::orderShow);
        r.put("orderinterface/createorder", this::createOrder);
        r.put("orderinterface/getmyorder", this::myOrders);
        r.put("orderinterface/myorderdetail", this::orderDetail);
        r.put("orderinterface/delorder", this::delOrder);
        r.put("orderinterface/surefinishorder", this::sureFinish);
        r.put("fastmailinterface/getfastmail", this::fastMail);
    }

    /** One checked order line: product and quantity. */
    private static final class Line {
        final JsonObject product;
        final int count;

        Line(JsonObject product, int count) {
            this.product = product;
            this.count = count;
        }
    }

    /**
     * Reads the item list: entries without ShopID ({}) are skipped, a "" count counts as 1.
     * Returns null and puts the reason into problem[0] when an item is wrong.
     */
    private List<Line> lines(JsonArray items, String[] problem) {
        List<Line> out = new ArrayList<>();
        for (JsonElement e : items) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has("ShopID")) {
                continue;
            }
            JsonObject item = e.getAsJsonObject();
            JsonObject p = db.product(num(item, "ShopID", 0));
            if (p == null) {
                problem[0] = "商品不存在或已下架";
                return null;
            }
            int count = str(item, "Count").trim().isEmpty() ? 1 : num(item, "Count", 0);
            if (count < 1) {
                problem[0] = "购买数量不正确";
                return null;
            }
            if (count > intOf(p, "stock")) {
                problem[0] = textOf(p, "shopname") + "库存不足，仅剩" + intOf(p, "stock") + "件";
                return null;
            }
            out.add(new Line(p, count));
        }
        if (out.isEmpty()) {
            problem[0] = "请选择要购买的商品";
            return null;
        }
        return out;
    }

    private static BigDecimal total(List<Line> lines, String priceKey) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Line l : lines) {
            sum = sum.add(money(textOf(l.product, priceKey)).multiply(BigDecimal.valueOf(l.count)));
        }
        return sum;
    }

    Reply orderShow(JsonObject q) {
        JsonObject u = db.user(num(q, "UserID", 0));
        if (u == null) {
            return fail("请先登录");
        }
        String[] problem = new String[1];
        List<Line> lines = lines(array(q, "OrderShowShop"), problem);
        if (lines == null) {
            return fail(problem[0]);
        }
        int userid = id(u);
        BigDecimal price = total(lines, "signprice");
        BigDecimal realprice = total(lines, "realprice");
        JsonArray shops = new JsonArray();
        int count = 0;
        for (Line l : lines) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(l.product));
            o.addProperty("shopname", textOf(l.product, "shopname"));
            o.addProperty("price", textOf(l.product, "signprice"));
            o.addProperty("realprice", textOf(l.product, "realprice"));
            o.addProperty("count", l.count);
            shops.add(o);
            count += l.count;
        }
        JsonObject data = new JsonObject();
        data.addProperty("score", String.valueOf(intOf(u, "integral")));
        data.addProperty("vcount", String.valueOf(db.usableCoupons(userid).size()));
        data.addProperty("giftcardcount", fmt(db.cardBalance(userid)));
        data.addProperty("count", String.valueOf(count));
        data.addProperty("price", fmt(price));
        data.addProperty("realprice", fmt(realprice));
        data.addProperty("prefprice", fmt(price.subtract(realprice)));
        data.add("shoplist", shops);
        JsonObject address = db.defaultAddress(userid);
        data.addProperty("hasaddress", address != null);
        JsonObject def = new JsonObject();
        if (address != null) {
            def.addProperty("id", id(address));
            def.addProperty("uarea", textOf(address, "area"));
            def.addProperty("uaddress", textOf(address, "address"));
            def.addProperty("uname", textOf(address, "username"));
            def.addProperty("uphone", textOf(address, "userphone"));
        }
        data.add("defaultaddress", def);
        return ok("获取成功", data);
    }

    /** "name" or "name等N件商品": the order description sent to the payment. */
    String desc(JsonObject order) {
        JsonArray items = order.getAsJsonArray("items");
        int pieces = 0;
        for (JsonElement e : items) {
            pieces += intOf(e.getAsJsonObject(), "count");
        }
        JsonObject first = items.size() == 0 ? null : db.product(intOf(items.get(0).getAsJsonObject(), "shopid"));
        String name = first == null ? "柠檬鲜生商品" : textOf(first, "shopname");
        return items.size() > 1 ? name + "等" + pieces + "件商品" : name;
    }

    /** Amount to pay: realprice minus the discount. */
    static String payMoney(JsonObject order) {
        return fmt(money(textOf(order, "realprice")).subtract(money(textOf(order, "downmoney"))));
    }

    Reply createOrder(JsonObject q) {
        JsonObject u = db.user(num(q, "UserID", 0));
        if (u == null) {
            return fail("请先登录");
        }
        int userid = id(u);
        JsonObject address = db.byId("addresses", num(q, "MailingAddressID", 0));
        if (address == null || intOf(address, "userid") != userid) {
            return fail("请选择收货地址");
        }
        String[] problem = new String[1];
        List<Line> lines = lines(array(q, "AppShopList"), problem);
        if (lines == null) {
            return fail(problem[0]);
        }
        JsonArray items = new JsonArray();
        Set<Integer> ordered = new HashSet<>();
        for (Line l : lines) {
            JsonObject item = new JsonObject();
            item.addProperty("shopid", id(l.product));
            item.addProperty("count", l.count);
            item.addProperty("signprice", textOf(l.product, "signprice"));
            item.addProperty("realprice", textOf(l.product, "realprice"));
            items.add(item);
            ordered.add(id(l.product));
        }
        JsonObject o = new JsonObject();
        o.addProperty("userid", userid);
        o.addProperty("ordernumber", "");
        o.addProperty("orderstate", "1");
        o.addProperty("paytype", String.valueOf(num(q, "PayType", 0)));
        o.addProperty("signprice", fmt(total(lines, "signprice")));
        o.addProperty("realprice", fmt(total(lines, "realprice")));
        o.addProperty("downtype", "0");
        o.addProperty("downmoney", "0.00");
        o.addProperty("remark", str(q, "Remark"));
        o.addProperty("createtime", Db.now());
        o.addProperty("paytime", "");
        o.addProperty("addressid", id(address));
        o.addProperty("uname", textOf(address, "username"));
        o.addProperty("uphone", textOf(address, "userphone"));
        o.addProperty("uarea", textOf(address, "area"));
        o.addProperty("uaddress", textOf(address, "address"));
        o.add("items", items);
        JsonObject order = db.insert("orders", o);
        order.addProperty("ordernumber", Db.stamp() + String.format("%04d", id(order)));
        for (JsonObject c : db.where("carts", c -> intOf(c, "userid") == userid && ordered.contains(intOf(c, "shopid")))) {
            db.remove("carts", c);
        }
        JsonObject data = new JsonObject();
        data.addProperty("orderdesc", desc(order));
        data.addProperty("orderNumber", textOf(order, "ordernumber"));
        data.addProperty("orderpaymoney", payMoney(order));
        data.addProperty("orderid", id(order));
        return ok("下单成功", data);
    }

    Reply myOrders(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        String state = String.valueOf(num(q, "orderstate", 0));
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject o : newestFirst(db.where("orders",
                x -> intOf(x, "userid") == userid && textOf(x, "orderstate").equals(state)))) {
            JsonObject m = new JsonObject();
            m.addProperty("id", id(o));
            m.addProperty("ordernumber", textOf(o, "ordernumber"));
            m.addProperty("orderstate", textOf(o, "orderstate"));
            m.addProperty("paytype", textOf(o, "paytype"));
            m.addProperty("realprice", payMoney(o));
            m.addProperty("signprice", textOf(o, "signprice"));
            m.addProperty("desc", desc(o));
            m.addProperty("createtime", textOf(o, "createtime"));
            JsonArray shops = new JsonArray();
            for (JsonElement e : o.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                JsonObject p = db.product(intOf(item, "shopid"));
                JsonObject s = new JsonObject();
                s.addProperty("id", intOf(item, "shopid"));
                s.addProperty("name", p == null ? "" : textOf(p, "shopname"));
                s.addProperty("count", intOf(item, "count"));
                s.addProperty("shopsignprice", textOf(item, "signprice"));
                s.addProperty("shoprealprice", textOf(item, "realprice"));
                s.addProperty("shopimg", p == null ? "" : ShopApi.smallImg(p));
                shops.add(s);
            }
            m.add("shoplist", shops);
            rows.add(m);
        }
        return ok("获取成功", page(rows, q, 10));
    }

    private JsonObject ownOrder(JsonObject q, String key) {
        int userid = num(q, "userid", 0);
        JsonObject o = db.byId("orders", num(q, key, 0));
        return o != null && intOf(o, "userid") == userid ? o : null;
    }

    Reply orderDetail(JsonObject q) {
        JsonObject o = ownOrder(q, "orderid");
        if (o == null) {
            return fail("订单不存在");
        }
        JsonObject d = new JsonObject();
        d.addProperty("id", id(o));
        d.addProperty("ordernumber", textOf(o, "ordernumber"));
        d.addProperty("orderstate", textOf(o, "orderstate"));
        d.addProperty("paytype", textOf(o, "paytype"));
        d.addProperty("downtype", textOf(o, "downtype"));
        d.addProperty("downmoney", textOf(o, "downmoney"));
        d.addProperty("realprice", textOf(o, "realprice"));
        d.addProperty("signprice", textOf(o, "signprice"));
        d.addProperty("uname", textOf(o, "uname"));
        d.addProperty("uarea", textOf(o, "uarea"));
        d.addProperty("uaddress", textOf(o, "uarea") + textOf(o, "uaddress"));
        d.addProperty("uphone", textOf(o, "uphone"));
        d.addProperty("paytime", textOf(o, "paytime"));
        d.addProperty("createtime", textOf(o, "createtime"));
        d.addProperty("remark", textOf(o, "remark"));
        JsonArray shops = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject p = db.product(intOf(item, "shopid"));
            JsonObject s = new JsonObject();
            s.addProperty("id", intOf(item, "shopid"));
            s.addProperty("shopname", p == null ? "" : textOf(p, "shopname"));
            s.addProperty("count", intOf(item, "count"));
            s.addProperty("allrealprice",
                    fmt(money(textOf(item, "realprice")).multiply(BigDecimal.valueOf(intOf(item, "count")))));
            s.addProperty("shopimg", p == null ? "" : ShopApi.smallImg(p));
            shops.add(s);
        }
        d.add("shoplist", shops);
        return ok("获取成功", d);
    }

    /** state 1 = cancel an unpaid order (-> "4"); state 0 = delete a cancelled or completed order. */
    Reply delOrder(JsonObject q) {
        int userid = num(q, "userid", 0);
        int state = num(q, "state", -1);
        if (state != 0 && state != 1) {
            return fail("操作类型错误");
        }
        List<JsonObject> orders = new ArrayList<>();
        for (int orderId : ids(str(q, "orderids"))) {
            JsonObject o = db.byId("orders", orderId);
            if (o == null || intOf(o, "userid") != userid) {
                return fail("订单不存在");
            }
            String now = textOf(o, "orderstate");
            if (state == 1 && !now.equals("1")) {
                return fail("只有待付款的订单可以取消");
            }
            if (state == 0 && !(now.equals("2") || now.equals("4") || now.equals("5"))) {
                return fail("只有已取消或已完成的订单可以删除");
            }
            orders.add(o);
        }
        if (orders.isEmpty()) {
            return fail("订单不存在");
        }
        for (JsonObject o : orders) {
            if (state == 1) {
                o.addProperty("orderstate", "4");
                o.addProperty("canceltime", Db.now());
            } else {
                db.remove("orders", o);
            }
        }
        return ok(state == 1 ? "订单已取消" : "订单已删除");
    }

    Reply sureFinish(JsonObject q) {
        JsonObject o = ownOrder(q, "orderid");
        if (o == null) {
            return fail("订单不存在");
        }
        if (!textOf(o, "orderstate").equals("3")) {
            return fail("该订单当前不能确认收货");
        }
        o.addProperty("orderstate", "5");
        o.addProperty("finishtime", Db.now());
        return ok("已确认收货");
    }

    Reply fastMail(JsonObject q) {
        int orderid = num(q, "orderid", 0);
        if (db.byId("orders", orderid) == null) {
            return fail("订单不存在");
        }
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject r : newestFirst(db.where("fastmails", x -> intOf(x, "orderid") == orderid))) {
            JsonObject o = new JsonObject();
            o.addProperty("recordtime", textOf(r, "recordtime"));
            o.addProperty("content", textOf(r, "content"));
            o.addProperty("fmnumber", textOf(r, "fmnumber"));
            rows.add(o);
        }
        return ok("获取成功", page(rows, q, 10));
    }
}
