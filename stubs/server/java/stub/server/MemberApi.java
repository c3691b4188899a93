/*
 * Stand-in for the app's backend (the server behind http://203.0.113.10:128 and http://203.0.113.56:128).
 * Member interface: SMS codes, register, logins, phone binding, passwords, profile, avatar, "my" summary.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Map;

import static stub.server.Api.Endpoint;
import static stub.server.Api.Reply;
import static stub.server.Api.fail;
import static stub.server.Api.isPhone;
import static stub.server.Api.num;
import static stub.server.Api.ok;
import static stub.server.Api.str;
import static stub.server.Db.intOf;
import static stub.server.Db.textOf;

/** memberinterface / MemberInterface. */
final class MemberApi {

    static final String DEFAULT_HEAD = "/upload/head/default.png";

    private final Db db;
    private int uploads;

    MemberApi(Db db) {
        this.db = db;
    }

    void routes(Map<String, Endpoint> r) {
        r.put("memberinterface/smscode", this::smscode);
        r.put("memberinterface/register", this::register);
        r.put("memberinterface/userlogin", this::userlogin);
        r.put("memberinterface/getotherlogin", this::otherLogin);
        r.put("memberinterface/perfectuser", this::perfectUser);
        r.put("memberinterface/resetpassword", this::resetPassword);
        r.put("memberinterface/updatepwd", this::updatePwd);
        r.put("memberinterface/getusermessage", this::getUserMessage);
        r.put("memberinterface/setusermessage", this::setUserMessage);
        r.put("memberinterface/myabout", this::myAbout);
    }

    /** The User object of login, GetOtherLogin and GetUserMessage. */
    static JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Db.id(u));
        o.addProperty("loginname", textOf(u, "loginname"));
        o.addProperty("realname", textOf(u, "realname"));
        o.addProperty("sex", intOf(u, "sex"));
        o.addProperty("birthday", textOf(u, "birthday"));
        o.addProperty("headimg", textOf(u, "headimg"));
        return o;
    }

    /** The Myinfo object of MyAbout and perfectUser. */
    JsonObject myinfo(JsonObject u) {
        int id = Db.id(u);
        JsonObject o = new JsonObject();
        o.addProperty("realname", textOf(u, "realname"));
        o.addProperty("newcount", String.valueOf(db.unreadNotices(id)));
        o.addProperty("newordercount", String.valueOf(db.where("orders",
                x -> intOf(x, "userid") == id && textOf(x, "orderstate").equals("1")).size()));
        o.addProperty("headimg", textOf(u, "headimg"));
        o.addProperty("integral", String.valueOf(intOf(u, "integral")));
        o.addProperty("couponcount", String.valueOf(db.usableCoupons(id).size()));
        o.addProperty("cardcount", String.valueOf(db.usableCards(id).size()));
        o.addProperty("code", textOf(u, "code"));
        return o;
    }

    private JsonObject newUser(String loginname, String pwd, String realname, String headimg) {
        JsonObject u = new JsonObject();
        u.addProperty("loginname", loginname);
        u.addProperty("pwd", pwd);
        u.addProperty("realname", realname);
        u.addProperty("sex", 0);
        u.addProperty("birthday", "");
        u.addProperty("headimg", headimg);
        u.addProperty("code", "");
        u.addProperty("inviter", "");
        u.addProperty("integral", 0);
        u.addProperty("othertype", 0);
        u.addProperty("identity", "");
        u.addProperty("createtime", Db.now());
        JsonObject row = db.insert("users", u);
        row.addProperty("code", String.format("LM%04d", Db.id(row)));
        JsonObject notice = new JsonObject();
        notice.addProperty("userid", Db.id(row));
        notice.addProperty("content", "欢迎加入柠檬鲜生！完善个人资料，邀请好友注册可获得积分奖励。");
        notice.addProperty("time", Db.now());
        notice.addProperty("read", false);
        db.insert("notices", notice);
        return row;
    }

    private static String passwordProblem(String pwd, String sure) {
        if (pwd.length() < 6) {
            return "密码长度不能少于6位";
        }
        if (!pwd.equals(sure)) {
            return "两次输入的密码不一致";
        }
        return null;
    }

    Reply smscode(JsonObject q) {
        String phone = str(q, "phone").trim();
        int type = num(q, "smstype", 0);
        if (!isPhone(phone)) {
            return fail("请输入正确的手机号码");
        }
        JsonObject owner = db.userByLoginname(phone);
        switch (type) {
            case 1:
                if (owner != null) {
                    return fail("该手机号已注册");
                }
                break;
            case 2:
                if (owner == null) {
                    return fail("该手机号未注册");
                }
                break;
            case 3:
                if (owner != null) {
                    return fail("该手机号已被其他账号绑定");
                }
                break;
            default:
                return fail("短信类型错误");
        }
        db.issueSms(phone, type);
        return ok("验证码已发送，请注意查收");
    }

    Reply register(JsonObject q) {
        String phone = str(q, "loginname").trim();
        String sms = str(q, "msmcode").trim();
        String invite = str(q, "code").trim();
        String pwd = str(q, "pwd");
        if (!isPhone(phone)) {
            return fail("请输入正确的手机号码");
        }
        if (db.userByLoginname(phone) != null) {
            return fail("该手机号已注册");
        }
        if (!db.smsValid(phone, 1, sms)) {
            return fail("验证码错误");
        }
        String problem = passwordProblem(pwd, str(q, "surepwd"));
        if (problem != null) {
            return fail(problem);
        }
        JsonObject inviter = null;
        if (!invite.isEmpty()) {
            inviter = db.first("users", u -> textOf(u, "code").equalsIgnoreCase(invite));
            if (inviter == null) {
                return fail("邀请码不存在");
            }
        }
        db.smsUse(phone, 1);
        JsonObject u = newUser(phone, pwd, "柠檬用户" + phone.substring(7), DEFAULT_HEAD);
        if (inviter != null) {
            u.addProperty("inviter", textOf(inviter, "code"));
        }
        return ok("注册成功");
    }

    Reply userlogin(JsonObject q) {
        String name = str(q, "loginname").trim();
        String pwd = str(q, "pwd");
        if (name.isEmpty() || pwd.isEmpty()) {
            return fail("请输入账号和密码");
        }
        JsonObject u = db.userByLoginname(name);
        if (u == null || textOf(u, "pwd").isEmpty() || !textOf(u, "pwd").equals(pwd)) {
            return fail("账号或密码错误");
        }
        return ok("登录成功", userJson(u));
    }

    Reply otherLogin(JsonObject q) {
        int type = num(q, "type", 0);
        String identity = str(q, "identity").trim();
        if (type < 1 || type > 3) {
            return fail("不支持的登录方式");
        }
        if (identity.isEmpty()) {
            return fail("授权失败，请重试");
        }
        JsonObject u = db.first("users",
                x -> intOf(x, "othertype") == type && textOf(x, "identity").equals(identity));
        if (u == null) {
            String nickname = str(q, "nickname").trim();
            String head = str(q, "headimg").trim();
            u = newUser("", "", nickname.isEmpty() ? "柠檬用户" : nickname, head.isEmpty() ? DEFAULT_HEAD : head);
            u.addProperty("othertype", type);
            u.addProperty("identity", identity);
        }
        return ok("登录成功", userJson(u));
    }

    Reply perfectUser(JsonObject q) {
        JsonObject u = db.user(num(q, "userid", 0));
        String phone = str(q, "loginname").trim();
        if (u == null) {
            return fail("用户不存在");
        }
        if (!textOf(u, "loginname").isEmpty()) {
            return fail("该账号已绑定手机号");
        }
        if (!isPhone(phone)) {
            return fail("请输入正确的手机号码");
        }
        if (db.userByLoginname(phone) != null) {
            return fail("该手机号已被其他账号绑定");
        }
        if (!db.smsValid(phone, 3, str(q, "msmcode").trim())) {
            return fail("验证码错误");
        }
        String problem = passwordProblem(str(q, "pwd"), str(q, "surepwd"));
        if (problem != null) {
            return fail(problem);
        }
        db.smsUse(phone, 3);
        u.addProperty("loginname", phone);
        u.addProperty("pwd", str(q, "pwd"));
        return ok("绑定成功", myinfo(u));
    }

    Reply resetPassword(JsonObject q) {
        String phone = str(q, "phone").trim();
        if (!isPhone(phone)) {
            return fail("请输入正确的手机号码");
        }
        JsonObject u = db.userByLoginname(phone);
        if (u == null) {
            return fail("该手机号未注册");
        }
        if (!db.smsValid(phone, 2, str(q, "code").trim())) {
            return fail("验证码错误");
        }
        String problem = passwordProblem(str(q, "newpwd"), str(q, "surenewpwd"));
        if (problem != null) {
            return fail(problem);
        }
        db.smsUse(phone, 2);
        u.addProperty("pwd", str(q, "newpwd"));
        return ok("密码重置成功，请重新登录");
    }

    Reply updatePwd(JsonObject q) {
        JsonObject u = db.user(num(q, "userid", 0));
        if (u == null) {
            return fail("用户不存在");
        }
        if (textOf(u, "pwd").isEmpty() || !textOf(u, "pwd").equals(str(q, "oldpwd"))) {
            return fail("原密码错误");
        }
        String problem = passwordProblem(str(q, "newpwd"), str(q, "surenewpwd"));
        if (problem != null) {
            return fail(problem);
        }
        u.addProperty("pwd", str(q, "newpwd"));
        return ok("密码修改成功");
    }

    Reply getUserMessage(JsonObject q) {
        JsonObject u = db.user(num(q, "userid", 0));
        return u == null ? fail("用户不存在") : ok("获取成功", userJson(u));
    }

    /** Changes only the fields sent (realname, sex, birthday). */
    Reply setUserMessage(JsonObject q) {
        JsonObject u = db.user(num(q, "userid", 0));
        if (u == null) {
            return fail("用户不存在");
        }
        boolean any = false;
        if (q.has("realname")) {
            String name = str(q, "realname").trim();
            if (name.isEmpty()) {
                return fail("昵称不能为空");
            }
            if (name.length() > 20) {
                return fail("昵称不能超过20个字");
            }
            any = true;
        }
        if (q.has("sex")) {
            int sex = num(q, "sex", -1);
            if (sex < 0 || sex > 2) {
                return fail("性别参数错误");
            }
            any = true;
        }
        if (q.has("birthday")) {
            try {
                LocalDate.parse(str(q, "birthday").trim());
            } catch (RuntimeException e) {
                return fail("生日格式不正确");
            }
            any = true;
        }
        if (!any) {
            return fail("没有需要修改的信息");
        }
        if (q.has("realname")) {
            u.addProperty("realname", str(q, "realname").trim());
        }
        if (q.has("sex")) {
            u.addProperty("sex", num(q, "sex", 0));
        }
        if (q.has("birthday")) {
            u.addProperty("birthday", str(q, "birthday").trim());
        }
        return ok("修改成功");
    }

    /**
     * SetUserHeadImg after the multipart body is taken apart: stores the bytes under a new path.
     * Returns the reply object with the code as the string "1"/"0" (the caller uses optString).
     */
    JsonObject setHeadImg(JsonObject fields, byte[] image) {
        JsonObject reply = new JsonObject();
        JsonObject u = db.user(num(fields, "userid", 0));
        if (u == null || image == null || image.length == 0) {
            reply.addProperty("code", "0");
            reply.addProperty("msg", u == null ? "用户不存在" : "请选择要上传的图片");
            reply.addProperty("data", "");
            return reply;
        }
        String path = "/upload/head/" + Db.id(u) + "_" + Db.stamp() + "_" + (++uploads) + ".jpg";
        db.uploads.put(path.toLowerCase(), image);
        u.addProperty("headimg", path);
        JsonObject data = new JsonObject();
        data.addProperty("headimg", path);
        reply.addProperty("code", "1");
        reply.addProperty("msg", "上传成功");
        reply.add("data", data);
        return reply;
    }

    Reply myAbout(JsonObject q) {
        JsonObject u = db.user(num(q, "userid", 0));
        return u == null ? fail("用户不存在") : ok("获取成功", myinfo(u));
    }
}
