/*
 * Stand-in for the app's backend (the server behind http://203.0.113.10:128 and http://203.0.113.56:128).
 * Products: home page, detail, search, share, types, cart, favourites, comments and consultations.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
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
import static stub.server.Db.id;
import static stub.server.Db.intOf;
import static stub.server.Db.newestFirst;
import static stub.server.Db.textOf;

/** Shopinterface, ShopTypeinterface, ShoppingCartinterface, MyCareInterface, ShopCommentInterface, ShopConsultInterface. */
final class ShopApi {

    /** How many comments and consultations ShopDetail embeds (the newest ones). */
    static final int DETAIL_ITEMS = 5;

    private final Db db;

    ShopApi(Db db) {
        this.db = db;
    }

    void routes(Map<String, Endpoint> r) {
        r.put("shopinterface/firstpage", this::firstPage);
        r.put("shopinterface/shopdetail", this::shopDetail);
        r.put("shopinterface/shoplist", this::shopList);
        r.put("shopinterface/shopshare", this::shopShare);
        r.put("shoptypeinterface/shoptype", this::shopType);
        r.put("shoptypeinterface/getshopfromshoptype", this::shopsOfType);
        r.put("shoppingcartinterface/joinshoppingcart", this::joinCart);
        r.put("shoppingcartinterface/getshopfromshoppingcart", this::cart);
        r.put("shoppingcartinterface/delshopfromshoppingcart", this::delCart);
        r.put("mycareinterface/setshopcare", this::setCare);
        r.put("mycareinterface/delmycare", this::delCare);
        r.put("mycareinterface/getmycare", this::myCare);
        r.put("shopcommentinterface/usercomment", this::userComment);
        r.put("shopcommentinterface/getshopcommentlist", this::shopComments);
        r.put("shopcommentinterface/myshopcommentlist", this::myComments);
        r.put("shopconsultinterface/setshopconsult", this::setConsult);
        r.put("shopconsultinterface/getshopconsultlist", this::consults);
    }

    /** A product's small (list) image. */
    static String smallImg(JsonObject p) {
        return textOf(p, "smallimg");
    }

    // ---- Shopinterface -----------------------------------------------------------------------

    Reply firstPage(JsonObject q) {
        int userid = num(q, "userid", 0);
        List<JsonObject> hot = db.where("products", p -> true);
        hot.sort(Comparator.comparingInt((JsonObject p) -> intOf(p, "sellcount")).reversed()
                .thenComparingInt(Db::id));
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject p : hot) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(p));
            o.addProperty("shopname", textOf(p, "shopname"));
            o.addProperty("price", textOf(p, "realprice"));
            o.addProperty("allcount", String.valueOf(intOf(p, "sellcount")));
            o.addProperty("shopsmallimg", smallImg(p));
            rows.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("topShopTypeList", db.list("topShopTypeList").deepCopy());
        data.add("banner", db.list("banners").deepCopy());
        data.add("hotshop", page(rows, q, 15));
        data.addProperty("newcount", String.valueOf(db.user(userid) == null ? 0 : db.unreadNotices(userid)));
        return ok("获取成功", data);
    }

    Reply shopDetail(JsonObject q) {
        JsonObject p = db.product(num(q, "shopid", 0));
        if (p == null) {
            return fail("商品不存在或已下架");
        }
        int shopid = id(p);
        int userid = num(q, "userid", 0);
        JsonObject data = new JsonObject();
        data.addProperty("shopname", textOf(p, "shopname"));
        data.addProperty("signprice", textOf(p, "signprice"));
        data.addProperty("realprice", textOf(p, "realprice"));
        data.addProperty("sellcount", String.valueOf(intOf(p, "sellcount")));
        data.addProperty("iscare", db.first("cares",
                c -> intOf(c, "userid") == userid && intOf(c, "shopid") == shopid) != null);
        JsonArray images = new JsonArray();
        for (JsonElement img : p.getAsJsonArray("images")) {
            JsonObject o = new JsonObject();
            o.addProperty("shopimg", img.getAsString());
            images.add(o);
        }
        data.add("shopimg", images);
        data.addProperty("detail", textOf(p, "detail"));
        List<JsonObject> consults = newestFirst(db.where("consults", c -> intOf(c, "shopid") == shopid));
        List<JsonObject> comments = newestFirst(db.where("comments", c -> intOf(c, "shopid") == shopid));
        JsonArray consultRows = new JsonArray();
        consults.stream().limit(DETAIL_ITEMS).forEach(c -> consultRows.add(consultJson(c)));
        JsonArray commentRows = new JsonArray();
        comments.stream().limit(DETAIL_ITEMS).forEach(c -> commentRows.add(commentJson(c)));
        data.add("shopconsult", consultRows);
        data.add("shopcomment", commentRows);
        data.addProperty("shopconsultcount", String.valueOf(consults.size()));
        data.addProperty("shopcommentcount", String.valueOf(comments.size()));
        return ok("获取成功", data);
    }

    Reply shopList(JsonObject q) {
        String text = str(q, "shopname").trim().toLowerCase();
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject p : db.where("products", x -> textOf(x, "shopname").toLowerCase().contains(text))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(p));
            o.addProperty("shopname", textOf(p, "shopname"));
            o.addProperty("shoprealprice", textOf(p, "realprice"));
            o.addProperty("shopcount", String.valueOf(intOf(p, "sellcount")));
            o.addProperty("shopsmallimg", smallImg(p));
            rows.add(o);
        }
        return ok("获取成功", page(rows, q, 10));
    }

    Reply shopShare(JsonObject q) {
        JsonObject p = db.product(num(q, "shopid", 0));
        if (p == null) {
            return fail("商品不存在或已下架");
        }
        JsonObject data = new JsonObject();
        data.addProperty("shopname", textOf(p, "shopname"));
        data.addProperty("shopsummary", textOf(p, "summary"));
        data.addProperty("shopimg", smallImg(p));
        data.addProperty("linkurl", "http://203.0.113.10:128/share/shop/" + id(p));
        return ok("获取成功", data);
    }

    // ---- ShopTypeinterface -------------------------------------------------------------------

    /** leftlist = all type groups (every page); rightlist = one page of the types. */
    Reply shopType(JsonObject q) {
        JsonArray left = new JsonArray();
        for (JsonElement g : db.list("typegroups")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(g.getAsJsonObject()));
            o.addProperty("typename", textOf(g.getAsJsonObject(), "typename"));
            left.add(o);
        }
        List<JsonElement> right = new ArrayList<>();
        for (JsonObject t : db.where("shoptypes", t -> true)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(t));
            o.addProperty("typename", textOf(t, "typename"));
            o.addProperty("typeimg", textOf(t, "typeimg"));
            o.addProperty("groupid", intOf(t, "groupid"));
            right.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("leftlist", left);
        data.add("rightlist", page(right, q, 10));
        return ok("获取成功", data);
    }

    Reply shopsOfType(JsonObject q) {
        JsonObject type = db.byId("shoptypes", num(q, "typeid", 0));
        if (type == null) {
            return fail("分类不存在");
        }
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject p : db.where("products", x -> intOf(x, "typeid") == id(type))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(p));
            o.addProperty("shopname", textOf(p, "shopname"));
            o.addProperty("shopcount", String.valueOf(intOf(p, "sellcount")));
            o.addProperty("shoprealprice", textOf(p, "realprice"));
            o.addProperty("shopsmallimg", smallImg(p));
            rows.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("shoptypeimg", textOf(type, "headimg"));
        data.add("shoplist", page(rows, q, 10));
        return ok("获取成功", data);
    }

    // ---- ShoppingCartinterface ---------------------------------------------------------------

    Reply joinCart(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        JsonObject p = db.product(num(q, "shopid", 0));
        if (p == null) {
            return fail("商品不存在或已下架");
        }
        int count = num(q, "count", 0);
        if (count < 1) {
            return fail("购买数量不正确");
        }
        JsonObject row = db.first("carts", c -> intOf(c, "userid") == userid && intOf(c, "shopid") == id(p));
        int total = count + (row == null ? 0 : intOf(row, "count"));
        if (total > intOf(p, "stock")) {
            return fail("库存不足，仅剩" + intOf(p, "stock") + "件");
        }
        if (row == null) {
            row = new JsonObject();
            row.addProperty("userid", userid);
            row.addProperty("shopid", id(p));
            row.addProperty("count", total);
            row.addProperty("time", Db.now());
            db.insert("carts", row);
        } else {
            row.addProperty("count", total);
        }
        return ok("已加入购物车");
    }

    Reply cart(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject c : db.where("carts", x -> intOf(x, "userid") == userid)) {
            JsonObject p = db.product(intOf(c, "shopid"));
            if (p == null) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", id(c));
            o.addProperty("shopid", id(p));
            o.addProperty("count", String.valueOf(intOf(c, "count")));
            o.addProperty("shopcount", String.valueOf(intOf(p, "stock")));
            o.addProperty("ssignprice", textOf(p, "signprice"));
            o.addProperty("srealprice", textOf(p, "realprice"));
            o.addProperty("sname", textOf(p, "shopname"));
            o.addProperty("sshowimg", smallImg(p));
            rows.add(o);
        }
        return ok("获取成功", page(rows, q, 10));
    }

    Reply delCart(JsonObject q) {
        int userid = num(q, "userid", 0);
        List<JsonObject> rows = new ArrayList<>();
        for (int rowId : ids(str(q, "shopcartids"))) {
            JsonObject c = db.byId("carts", rowId);
            if (c != null && intOf(c, "userid") == userid) {
                rows.add(c);
            }
        }
        if (rows.isEmpty()) {
            return fail("购物车中没有该商品");
        }
        rows.forEach(c -> db.remove("carts", c));
        return ok("删除成功");
    }

    // ---- MyCareInterface ---------------------------------------------------------------------

    Reply setCare(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        JsonObject p = db.product(num(q, "shopid", 0));
        if (p == null) {
            return fail("商品不存在或已下架");
        }
        if (db.first("cares", c -> intOf(c, "userid") == userid && intOf(c, "shopid") == id(p)) != null) {
            return fail("您已关注过该商品");
        }
        JsonObject c = new JsonObject();
        c.addProperty("userid", userid);
        c.addProperty("shopid", id(p));
        c.addProperty("time", Db.now());
        db.insert("cares", c);
        return ok("关注成功");
    }

    Reply delCare(JsonObject q) {
        int userid = num(q, "userid", 0);
        int shopid = num(q, "shopid", 0);
        JsonObject c = db.first("cares", x -> intOf(x, "userid") == userid && intOf(x, "shopid") == shopid);
        if (c == null) {
            return fail("您没有关注该商品");
        }
        db.remove("cares", c);
        return ok("已取消关注");
    }

    Reply myCare(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject c : newestFirst(db.where("cares", x -> intOf(x, "userid") == userid))) {
            JsonObject p = db.product(intOf(c, "shopid"));
            if (p == null) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("sshopid", id(p));
            o.addProperty("sname", textOf(p, "shopname"));
            o.addProperty("srealprice", textOf(p, "realprice"));
            o.addProperty("sshowimg", smallImg(p));
            rows.add(o);
        }
        return ok("获取成功", page(rows, q, 10));
    }

    // ---- ShopCommentInterface ----------------------------------------------------------------

    JsonObject commentJson(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("comment", textOf(c, "comment"));
        o.addProperty("username", Db.displayName(db.user(intOf(c, "userid"))));
        o.addProperty("time", textOf(c, "time"));
        o.addProperty("starlevel", String.valueOf(intOf(c, "starlevel")));
        return o;
    }

    /** Only a product of one of the user's completed orders, once per order. */
    Reply userComment(JsonObject q) {
        int userid = num(q, "userid", 0);
        int orderid = num(q, "orderid", 0);
        int shopid = num(q, "shopid", 0);
        int star = num(q, "starlevel", -1);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        if (db.product(shopid) == null) {
            return fail("商品不存在或已下架");
        }
        JsonObject order = db.byId("orders", orderid);
        if (order == null || intOf(order, "userid") != userid) {
            return fail("订单不存在");
        }
        boolean inOrder = false;
        for (JsonElement item : order.getAsJsonArray("items")) {
            inOrder |= intOf(item.getAsJsonObject(), "shopid") == shopid;
        }
        if (!inOrder || !textOf(order, "orderstate").equals("5")) {
            return fail("只能评价已完成订单中的商品");
        }
        if (star < 0 || star > 5) {
            return fail("评分应在0到5星之间");
        }
        if (db.first("comments", c -> intOf(c, "userid") == userid && intOf(c, "orderid") == orderid
                && intOf(c, "shopid") == shopid) != null) {
            return fail("您已评价过该商品");
        }
        JsonObject c = new JsonObject();
        c.addProperty("userid", userid);
        c.addProperty("shopid", shopid);
        c.addProperty("orderid", orderid);
        c.addProperty("starlevel", star);
        c.addProperty("comment", str(q, "content").trim());
        c.addProperty("time", Db.now());
        db.insert("comments", c);
        return ok("评价成功");
    }

    Reply shopComments(JsonObject q) {
        int shopid = num(q, "shopid", 0);
        if (db.product(shopid) == null) {
            return fail("商品不存在或已下架");
        }
        List<JsonElement> rows = new ArrayList<>();
        newestFirst(db.where("comments", c -> intOf(c, "shopid") == shopid)).forEach(c -> rows.add(commentJson(c)));
        return ok("获取成功", page(rows, q, 20));
    }

    Reply myComments(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject c : newestFirst(db.where("comments", x -> intOf(x, "userid") == userid))) {
            JsonObject p = db.product(intOf(c, "shopid"));
            if (p == null) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("shopid", id(p));
            o.addProperty("shopname", textOf(p, "shopname"));
            o.addProperty("shoprealprice", textOf(p, "realprice"));
            o.addProperty("shopimg", smallImg(p));
            o.addProperty("comment", textOf(c, "comment"));
            o.addProperty("time", textOf(c, "time"));
            o.addProperty("starlevel", String.valueOf(intOf(c, "starlevel")));
            rows.add(o);
        }
        return ok("获取成功", page(rows, q, 10));
    }

    // ---- ShopConsultInterface ----------------------------------------------------------------

    JsonObject consultJson(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("username", Db.displayName(db.user(intOf(c, "userid"))));
        o.addProperty("content", textOf(c, "content"));
        o.addProperty("time", textOf(c, "time"));
        JsonArray answers = c.getAsJsonArray("answerlist");
        o.add("answerlist", answers == null ? new JsonArray() : answers.deepCopy());
        return o;
    }

    Reply setConsult(JsonObject q) {
        int userid = num(q, "userid", 0);
        if (db.user(userid) == null) {
            return fail("请先登录");
        }
        JsonObject p = db.product(num(q, "shopid", 0));
        if (p == null) {
            return fail("商品不存在或已下架");
        }
        String content = str(q, "content").trim();
        if (content.isEmpty()) {
            return fail("请输入咨询内容");
        }
        JsonObject c = new JsonObject();
        c.addProperty("userid", userid);
        c.addProperty("shopid", id(p));
        c.addProperty("content", content);
        c.addProperty("time", Db.now());
        c.add("answerlist", new JsonArray());
        db.insert("consults", c);
        return ok("提交成功，请等待客服回复");
    }

    Reply consults(JsonObject q) {
        int shopid = num(q, "shopid", 0);
        if (db.product(shopid) == null) {
            return fail("商品不存在或已下架");
        }
        List<JsonElement> rows = new ArrayList<>();
        newestFirst(db.where("consults", c -> intOf(c, "shopid") == shopid)).forEach(c -> rows.add(consultJson(c)));
        return ok("获取成功", page(rows, q, 20));
    }
}
