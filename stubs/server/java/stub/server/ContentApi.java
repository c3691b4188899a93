/*
 * Stand-in for the app's backend (the server behind http://203.0.113.10:128 and http://203.0.113.56:128).
 * Static content and small forms: help centre, feedback, about us, terms, join us, guide image, update check.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stub.server.Api.Endpoint;
import static stub.server.Api.Reply;
import static stub.server.Api.fail;
import static stub.server.Api.num;
import static stub.server.Api.ok;
import static stub.server.Api.page;
import static stub.server.Api.str;
import static stub.server.Db.id;
import static stub.server.Db.intOf;
import static stub.server.Db.textOf;

/** HelpCenterInterface, FeedBackInterface, AboutUsInterface, CompanyTermInterface, JoinUsInterface, GuideImgInterface, AppVersionInterface. */
final class ContentApi {

    private final Db db;

    ContentApi(Db db) {
        this.db = db;
    }

    void routes(Map<String, Endpoint> r) {
        r.put("helpcenterinterface/helpcenter", this::help);
        r.put("feedbackinterface/addfeedback", this::feedback);
        r.put("aboutusinterface/getaboutus", q -> ok("获取成功", db.root.getAsJsonObject("aboutus").deepCopy()));
        r.put("companyterminterface/getcompanyterm", q -> ok("获取成功", db.root.getAsJsonObject("companyterm").deepCopy()));
        r.put("joinusinterface/joinus", q -> ok("获取成功", db.root.getAsJsonObject("joinus").deepCopy()));
        r.put("guideimginterface/getguideimg", this::guideImg);
        r.put("appversioninterface/getnewversion", this::newVersion);
    }

    /** Entries whose title contains the search text ("" = all), in pages. */
    Reply help(JsonObject q) {
        String title = str(q, "title").trim().toLowerCase();
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject h : db.where("helps", x -> textOf(x, "title").toLowerCase().contains(title))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(h));
            o.addProperty("title", textOf(h, "title"));
            o.addProperty("content", textOf(h, "content"));
            rows.add(o);
        }
        return ok("获取成功", page(rows, q, 20));
    }

    Reply feedback(JsonObject q) {
        String content = str(q, "content").trim();
        if (content.isEmpty()) {
            return fail("请输入您的意见或建议");
        }
        if (content.length() > 500) {
            return fail("反馈内容不能超过500字");
        }
        JsonObject f = new JsonObject();
        f.addProperty("userid", num(q, "userid", 0));
        f.addProperty("content", content);
        f.addProperty("phone", str(q, "phone").trim());
        f.addProperty("time", Db.now());
        db.insert("feedbacks", f);
        return ok("提交成功，感谢您的反馈");
    }

    /** {img}: the guide image of page pageindex (the first one by default). */
    Reply guideImg(JsonObject q) {
        List<JsonObject> imgs = db.where("guideimgs", x -> true);
        int index = Math.max(1, num(q, "pageindex", 1));
        if (imgs.isEmpty()) {
            return fail("暂无引导图");
        }
        JsonObject data = new JsonObject();
        data.addProperty("img", textOf(imgs.get(Math.min(index, imgs.size()) - 1), "img"));
        return ok("获取成功", data);
    }

    /** Always answers the current version record; the app compares versioncode itself. */
    Reply newVersion(JsonObject q) {
        JsonObject v = db.root.getAsJsonObject("version");
        boolean newer = intOf(v, "versioncode") > num(q, "versioncode", 0);
        return ok(newer ? "发现新版本" : "已是最新版本", v.deepCopy());
    }
}
