/*
 * Provides two login routes, and each ends with MyApplication.user set from a Gson-parsed User and
 * the activity finishing. In the password route, the login button reads the trimmed fields, and
 * commit posts them as a JSON string under a "data" key. On code 1 it stores the user, saves or
 * clears the auto-login preferences through SPUtils, and returns the login name to the caller as
 * RESULT_OK. In the third-party route, the QQ, WeChat or Weibo icon picks a SHARE_MEDIA platform.
 * UMShareAPI authorizes it, umAuthListener saves the openid and asks for the profile, and
 * numAuthListener maps the profile fields into otherLogin, which posts to a separate endpoint.
 * onActivityResult must forward to mShareAPI so the SDK callbacks fire.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.SinaInfo;
import com.valvatra.lemon.bean.User;
import com.valvatra.lemon.utils.SPUtils;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener, TextWatcher {

    private TextView loginBtn;
    private LinearLayout autologin;
    private CheckBox cb_autologin;
    private EditText userEt;
    private EditText pwdEt;
    private TextView forgetTv;
    private TextView registerTv;

    private String username;
    private String pwd;
    /**
     * Holds the latest password text from onTextChanged, which afterTextChanged reads right after.
     */
    private CharSequence temp;
    private int editStart;
    /**
     * Password length at which the login button switches to its active background.
     */
    private final int charMinNum = 6; // 定义最少字符数
    private int editEnd;
    private Context context;
    private ImageButton back;
    private ImageView login_wechat, login_qq, login_weibo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Assigned here, replacing the field's null initializer, before any click or activity
        // result can use it.
        mShareAPI = UMShareAPI.get(this);

        initView();
    }

    private void initView() {
        context = this;
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);

        userEt = (EditText) findViewById(R.id.et_name);
        pwdEt = (EditText) findViewById(R.id.et_pwd);
        // Only the password field is watched, so the button background tracks password length
        // alone.
        pwdEt.addTextChangedListener(this);

        forgetTv = (TextView) findViewById(R.id.login_forget);
        forgetTv.setOnClickListener(this);

        registerTv = (TextView) findViewById(R.id.go_register);
        registerTv.setOnClickListener(this);
        loginBtn = (TextView) findViewById(R.id.login);
        loginBtn.setOnClickListener(this);
        cb_autologin = (CheckBox) findViewById(R.id.remenber);
        // The whole row is clickable, so a tap anywhere on it flips the checkbox.
        autologin = (LinearLayout) findViewById(R.id.auto_login);
        autologin.setOnClickListener(this);

        login_wechat = (ImageView)findViewById(R.id.login_wechat);
        login_wechat.setOnClickListener(this);
        login_qq = (ImageView)findViewById(R.id.login_qq);
        login_qq.setOnClickListener(this);
        login_weibo = (ImageView)findViewById(R.id.login_weibo);
        login_weibo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Stays null for every non-social case, so only the three platform icons reach
        // doOauthVerify below.
        SHARE_MEDIA platform = null;
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.auto_login:
                if (cb_autologin.isChecked()) {
                    cb_autologin.setChecked(false);
                } else {
                    cb_autologin.setChecked(true);
                }
                break;
            case R.id.go_register:
                intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.login_forget:
                intent = new Intent(this, ForgetActivity.class);
                startActivity(intent);
                break;
            case R.id.login:
                username = userEt.getText().toString().trim();
                pwd = pwdEt.getText().toString().trim();

                // If either field is empty after trimming, nothing is sent and no message is
                // shown.
                if (username.equals("") || pwd.equals("")) {
                }else {
                    commit(username, pwd);
                }
                break;

            // 第三方登录
            case R.id.login_weibo:
                platform = SHARE_MEDIA.SINA;
                break;
            case R.id.login_wechat:
                platform = SHARE_MEDIA.WEIXIN;
                break;
            case R.id.login_qq:
                platform = SHARE_MEDIA.QQ;
                break;
        }

        if (platform != null) {
            mShareAPI.doOauthVerify(this, platform, umAuthListener);
        }
    }

    private void commit(String username, String pwd) {
        //======================创建弹出框==========================
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        dialog.show();

        // put declares JSONException, which it throws only for a null key or a non-finite number,
        // so neither case can happen with these string values.
        JSONObject json = new JSONObject();
        try {
            json.put("loginname", username);
            json.put("pwd", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        // The credentials object is stored as a string, not nested. For example, loginname "amy"
        // with pwd "p1" gives a body like {"data":"{\"loginname\":\"amy\",\"pwd\":\"p1\"}"}, and
        // key order inside may vary.
        params.put("data", json.toString());

        JSONObject object = new JSONObject(params);

        if (object.equals("")) {
            T.showShort(context, "请在试一次");
        } else {
            RequestQueue mQueue = MyApplication.queue;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    "http://203.0.113.56:128/interface/memberinterface/userlogin", object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");

                        switch (code) {
                            case 1: // 成功
                                String data = jsonObject.getString("data");
                                Gson gson = new Gson();
                                // Sets the application-wide user that other screens read through
                                // MyApplication.
                                MyApplication.user = gson.fromJson(data,
                                        new TypeToken<User>() {
                                        }.getType());
                                // With the box checked, the raw data JSON is kept under "user"
                                // with "isauto" true. Otherwise both are reset, so no earlier
                                // login stays saved.
                                if (cb_autologin.isChecked()) {
                                    SPUtils.put(context, "isauto", true);
                                    SPUtils.put(context, "user", data);
                                } else {
                                    SPUtils.put(context, "isauto", false);
                                    SPUtils.remove(context, "user");
                                }

                                Intent intent = new Intent();
                                // Hands the login name back to whichever caller started this
                                // screen for a result.
                                intent.putExtra("username", MyApplication.user.getLoginname());
                                setResult(Activity.RESULT_OK, intent);
                                // finish only schedules the close, so the toast and the dialog
                                // cancel below still run.
                                finish();

                                T.showShort(context, "登录成功");
                                break;
                            default: // 其他
                                T.showShort(context, msg);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after success, after a non-1 code, and after a parse error, so the
                    // dialog never stays open once a response arrives.
                    if (dialog != null) {
                        dialog.cancel();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String volleyerror = error.getMessage();
                    if (volleyerror != null) {
                        if (error.getMessage().contains("Network is unreachable")) {
                            T.showLong(context, "网络连接失败");
                        } else {
                            T.showLong(context, error.getMessage());
                        }
                    } else {
                        T.showLong(context, "系统错误");
                    }

                    if (dialog != null) {
                        dialog.cancel();
                    }
                }
            });
            mQueue.add(request);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Updated on every edit before afterTextChanged runs, so temp is never stale when it is
        // read.
        temp = s;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Counts untrimmed text. For example, "abc123" has length 6 and gets the active drawable,
        // while "abc12" keeps button_normal.
        if (temp.length() >= charMinNum) {
            loginBtn.setBackgroundResource(R.drawable.button);
        } else {
            loginBtn.setBackgroundResource(R.drawable.button_normal);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("auth", "on activity re 2");
        // The platform app returns its authorization result to this activity, and the SDK only
        // calls the listeners below once that result is forwarded here.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
        Log.e("auth", "on activity re 3");
    }


    //========================友盟第三方授权登录 start==========================
    private UMShareAPI mShareAPI = null;
    private SinaInfo sinaInfo;
    /**
     * First step, which runs after the user grants access on the chosen platform.
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Toast.makeText(getApplicationContext(), "授权登录成功", Toast.LENGTH_SHORT).show();
            // Weibo returns its id under "uid" and the others under "openid". Both go into the
            // same "openid" preference, which the Sina branch of numAuthListener reads back.
            if (platform == SHARE_MEDIA.SINA) {
                SPUtils.put(context, "openid", data.get("uid"));
            } else {
                SPUtils.put(context, "openid", data.get("openid"));
            }
            // Second step: fetches the profile, and its result is delivered to numAuthListener.
            mShareAPI.getPlatformInfo(LoginActivity.this, platform, numAuthListener);
            data.toString();
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Toast.makeText(getApplicationContext(), "授权登录失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Toast.makeText(getApplicationContext(), "授权登录取消", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Turns each platform's profile into a server login, sending type 1 for QQ, 2 for WeChat and 3
     * for Sina.
     */
    private UMAuthListener numAuthListener = new UMAuthListener() {
        /**
         * @desc 授权成功的回调
         * @param platform 平台名称
         * @param action 行为序号，开发者用不上
         * @param data 用户资料返回
         */
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

            data.toString();
            int type;
            // QQ and WeChat use different keys for the same fields: screen_name versus nickname,
            // and profile_image_url versus headimgurl.
            if (platform == SHARE_MEDIA.QQ) {

                type = 1;
                otherLogin(type, data.get("openid"), data.get("screen_name"), data.get("profile_image_url"));
            } else if (platform == SHARE_MEDIA.WEIXIN) {

                type = 2;
                otherLogin(type, data.get("openid"), data.get("nickname"), data.get("headimgurl"));
            } else if (platform == SHARE_MEDIA.SINA) {

                type = 3;
                // Sina's profile comes as one JSON string under "result", so it is parsed into
                // SinaInfo, and the id is taken from the stored preference.
                String resultss = data.get("result");
                Gson gson = new Gson();
                sinaInfo = new SinaInfo();
                sinaInfo = gson.fromJson(resultss, new TypeToken<SinaInfo>() {
                }.getType());

                // Falls back to an empty string if umAuthListener did not save an id.
                String openid = (String) SPUtils.get(context, "openid", "");
                otherLogin(type, openid, sinaInfo.getScreen_name(), sinaInfo.getProfile_image_url());
            }
        }

        /**
         * @desc 授权失败的回调
         * @param platform 平台名称
         * @param action 行为序号，开发者用不上
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        }

        /**
         * @desc 授权取消的回调
         * @param platform 平台名称
         * @param action 行为序号，开发者用不上
         */
        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }
    };

    private UMAuthListener umdelAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Toast.makeText(getApplicationContext(), "delete Authorize succeed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Toast.makeText(getApplicationContext(), "delete Authorize fail", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Toast.makeText(getApplicationContext(), "delete Authorize cancel", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Builds the same "data"-wrapped JSON body as commit, using the platform id, type code,
     * nickname and avatar URL.
     */
    private void otherLogin(int type, String openid, String name, String imagurl) {
        JSONObject json = new JSONObject();
        try {
            json.put("identity", openid);
            json.put("type", type);
            json.put("nickname", name);
            json.put("headimg", imagurl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("data", json.toString());

        JSONObject object = new JSONObject(params);

        // No loading dialog is shown for this request.
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "http://203.0.113.56:128/interface/MemberInterface/GetOtherLogin", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1:
                            Gson gson = new Gson();
                            String data = response.getString("data");
                            MyApplication.user = gson.fromJson(data, new TypeToken<User>() {
                            }.getType());
                            // Unlike commit, no result intent is set and no auto-login preferences
                            // are written before closing.
                            finish();
                            break;
                        default:
                            T.showShort(context, msg);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Uses the same null check and network-message test as commit's error handler.
                String volleyerror = error.getMessage();
                if (volleyerror != null) {
                    if (error.getMessage().contains("Network is unreachable")) {
                        T.showLong(context, "网络连接失败");
                    } else {
                        T.showLong(context, error.getMessage());
                    }
                } else {
                    T.showLong(context, "系统错误");
                }

            }
        });
        queue.add(request);
    }

}
