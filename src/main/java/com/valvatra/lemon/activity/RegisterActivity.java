/*
 * Registration screen: the user enters a phone number, asks the server to text a verification
 * code, then submits the phone number, the code, an optional invite code and a password typed
 * twice. A code request checks the number with PhoneTesting and posts it to the SMS endpoint. A
 * success reply starts a Timer whose task sends a message each second to the main-thread Handler,
 * which rewrites and disables the code button until the countdown ends. Submitting needs the rule
 * checkbox checked, checks password length and match locally, and posts to the register endpoint;
 * on success it closes this screen and opens LoginActivity.
 */
package com.valvatra.lemon.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.R;
import com.valvatra.lemon.utils.PhoneTesting;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

    /**
     * Set to this activity in initView; used for toasts and dialogs, including inside the Volley
     * callbacks.
     */
    private Context context;


    private ImageButton back;
    /*手机号码*/
    private EditText phoneEt;
    /**
     * Refilled from the phone field on every code request and on every commit.
     */
    private String phonenumber;

    /*验证码*/
    private EditText codeEt;
    /**
     * Trimmed verification code, filled only in commit(); inside the response listeners a local
     * int named code hides this field.
     */
    private String code;

    /*获取验证码*/
    private TextView codeTv;

    /*邀请码*/
    private EditText inviteEt;
    private String invite;

    /*设置密码*/
    private EditText pwdEt;
    private String pwd;

    /*再次输入密码*/
    private EditText rpwdEt;
    private String rpwd;

    /*同意申请*/
    private RelativeLayout rl_apply;
    /**
     * Toggled by taps on the surrounding rl_apply row, handled in onClick.
     */
    private CheckBox applyCb;

    /*同意注册规则*/
    private RelativeLayout rl_remember;
    /**
     * Gates registration: commit() runs only while this box is checked; it is toggled through the
     * rl_remember row.
     */
    private CheckBox ruleCb;

    /*查看注册规则*/
    private TextView readruleTv;

    /*注册*/
    private Button commitBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Must run after setContentView, because initView looks up every view in that layout.
        initView();
    }


    private void initView() {
        context = RegisterActivity.this;

        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);

        phoneEt = (EditText) findViewById(R.id.et_phone);//手机号码
        codeEt = (EditText) findViewById(R.id.et_code);//验证码
        codeTv = (TextView) findViewById(R.id.tv_code);//获取验证码按钮
        // This text view acts as the "get code" button; the Handler later drives its text and
        // enabled state during the countdown.
        codeTv.setOnClickListener(this);
        inviteEt = (EditText) findViewById(R.id.et_invite);//邀请码
        pwdEt = (EditText) findViewById(R.id.et_pwd);//设置密码
        rpwdEt = (EditText) findViewById(R.id.et_rpwd);//重复密码

        applyCb = (CheckBox) findViewById(R.id.cb_apply);//申请
        rl_apply = (RelativeLayout) findViewById(R.id.apply);
        rl_apply.setOnClickListener(this);
        ruleCb = (CheckBox) findViewById(R.id.rule);//注册规则
        rl_remember = (RelativeLayout) findViewById(R.id.remember);
        // Listeners go on the rows, not the checkboxes, so a tap anywhere on a row reaches the
        // R.id.apply or R.id.remember case in onClick.
        rl_remember.setOnClickListener(this);
        readruleTv = (TextView) findViewById(R.id.readrule);
        readruleTv.setOnClickListener(this);
        commitBtn = (Button) findViewById(R.id.commit);
        commitBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back://返回键
                finish();
                break;
            case R.id.tv_code://获取验证码
                gotcode();
                break;
            case R.id.commit://注册
                // An unchecked rule box only shows a toast, so no request is sent.
                if (ruleCb.isChecked()) {
                    commit();
                } else {
                    //弹出未接受我公司服务条款
                    T.showShort(context, "你未接受我公司服务条款");
                }

                break;
            case R.id.apply://同意申请
                if (applyCb.isChecked()) {
                    applyCb.setChecked(false);
                } else {
                    applyCb.setChecked(true);
                }
                break;
            case R.id.remember://同意注册规则
                if (ruleCb.isChecked()) {
                    ruleCb.setChecked(false);
                    // Unchecking restores the normal background but leaves the button's
                    // clickability as it was last set.
                    commitBtn.setBackgroundResource(R.drawable.button_normal);
                } else {
                    ruleCb.setChecked(true);
                    // The invite field is not required. If any of phone, code, password or repeat
                    // password is blank after trimming, the button is made unclickable. For
                    // example, a filled phone and code with an empty password field gives a toast
                    // and a disabled button.
                    if (TextUtils.isEmpty(phoneEt.getText().toString().trim()) || TextUtils.isEmpty(codeEt.getText().toString().trim()) || TextUtils.isEmpty(pwdEt.getText().toString().trim()) || TextUtils.isEmpty(rpwdEt.getText().toString().trim())) {
                        commitBtn.setClickable(false);
                        T.showShort(context, "你还未填写完");
                        commitBtn.setBackgroundResource(R.drawable.button_normal);
                    } else {
                        commitBtn.setClickable(true);
                        commitBtn.setBackgroundResource(R.drawable.button);
                    }
                }
                break;
            case R.id.readrule://阅读注册规则
                Intent intent = new Intent(this, RuleActivity.class);
                startActivity(intent);
                break;
        }
    }


    /**
     * 手机号码验证并获取验证码
     */
    private void gotcode() {
        // A blank value gets an "enter number" toast, a value rejected by PhoneTesting.isMobileNO
        // gets a "correct number" toast, and only the remaining case sends a request.
        phonenumber = phoneEt.getText().toString().trim();
        if (TextUtils.isEmpty(phonenumber)) {
            T.showShort(context, "请输入手机号码");
        } else if (!PhoneTesting.isMobileNO(phonenumber)) {
            T.showShort(context, "请输入正确手机号码");
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("phone", phonenumber);
                // smstype is sent as a fixed 1 alongside the phone number.
                json.put("smstype", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Map<String, String> params = new HashMap<>();
            // The inner JSON is turned into a string and wrapped under "data", so the body is
            // {"data":"{\"phone\":...,\"smstype\":1}"}: a JSON string inside an object, not a
            // nested object.
            params.put("data", json.toString());
            JSONObject object = new JSONObject(params);
            // Uses the request queue shared through MyApplication rather than a queue per screen.
            RequestQueue mQueue = MyApplication.queue;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/memberinterface/smscode", object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only code 1 starts the countdown; any other code just shows the server's
                        // msg. If either key is missing, the JSONException is printed and nothing
                        // is shown.
                        int code = response.getInt("code");
                        String msg = response.getString("msg");
                        switch (code) {
                            case 1:
                                T.showLong(context, msg);
                                //按钮定时器
                                startBtTime();
                                break;
                            default:
                                T.showLong(context, msg);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A null error message shows a generic system-error toast. A message
                    // containing "Network is unreachable" shows a connection-failure toast. Any
                    // other message is shown as is.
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
            mQueue.add(request);
        }
    }


    /**
     * 用来记录时间
     */
    Timer timer;
    /**
     * 用来标记时间
     */
    int countdown = 60;

    /**
     * 用来指定msg.what
     */
    final int TIME = 250;

    /**
     * 开始按钮倒计时
     */
    private void startBtTime() {
        // A new Timer is created on each call and stored in the field, so run() cancels the one it
        // belongs to.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Trace: countdown starts at 60, so the first tick shows "60秒后重试" and leaves 59.
                // The 60th tick shows "1秒后重试" and leaves 0. The 61st tick sends the reset text.
                if (countdown > 0) {
                    //発送消息内容
                    Message msg = new Message();
                    msg.obj = countdown + "秒后重试";
                    msg.what = TIME;
                    handler.sendMessage(msg);
                    countdown--;
                } else {
                    //発送消息内容
                    Message msg = new Message();
                    msg.obj = "获取验证码";
                    msg.what = TIME;
                    handler.sendMessage(msg);
                    // Resetting to 60 before cancelling lets the next successful code request
                    // count down a full minute again.
                    countdown = 60;
                    timer.cancel();
                }
            }
        };
        // A delay of 0 and a period of 1000 ms make the first message go out at once, then one
        // message per second on the timer's background thread.
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * 作用是接受字线程发过来的消息并更改UI内容
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        // The Handler is built while the activity is constructed on the main thread, so
        // handleMessage runs on the UI thread. That is why the timer thread sends messages here
        // instead of touching codeTv itself.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIME:
                    String data = (String) msg.obj;
                    // The button is enabled only when the reset text arrives; every countdown text
                    // keeps it disabled so no new request can start.
                    if ("获取验证码".equals(data)) {
                        codeTv.setEnabled(true);
                    } else {
                        codeTv.setEnabled(false);
                    }
                    codeTv.setText(data);
                    break;
            }
        }
    };

    /**
     * 注册
     */
    private void commit() {
        // The dialog is shown before validation, so each rejecting branch below must cancel it
        // itself.
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        dialog.show();
        phonenumber = phoneEt.getText().toString().trim();
        code = codeEt.getText().toString().trim();
        invite = inviteEt.getText().toString().trim();
        pwd = pwdEt.getText().toString().trim();
        rpwd = rpwdEt.getText().toString().trim();
        // Lengths are measured after trimming: "12345" (5 characters) is rejected, and "  123456
        // " passes as "123456".
        if (pwd.length() < 6) {
            T.showShort(context, "密码长度不能小于6位");
            if (dialog != null) {
                dialog.cancel();
            }
        } else if (!rpwd.equals(pwd)) {
            T.showShort(context, "两次输入的密码不一致");
            if (dialog != null) {
                dialog.cancel();
            }
        } else {
            JSONObject json = new JSONObject();
            try {
                // Server field names: loginname holds the phone number, msmcode the SMS code, code
                // the invite text (may be empty), pwd and surepwd the two passwords.
                json.put("loginname", phonenumber);
                json.put("msmcode", code);
                json.put("code", invite);
                json.put("pwd", pwd);
                json.put("surepwd", rpwd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Map<String, String> params = new HashMap<>();
            params.put("data", json.toString());
            JSONObject object = new JSONObject(params);
            RequestQueue mQueue = MyApplication.queue;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/memberInterface/register", object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        String msg = response.getString("msg");
                        switch (code) {
                            case 1:
                                T.showLong(context, msg);
                                // On success this screen is finished and the login screen is
                                // started, so Back from login does not return here.
                                finish();
                                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                                startActivity(intent);
                                break;
                            default:
                                T.showLong(context, msg);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after success, after a non-1 code and after a parse error alike, so the
                    // dialog is always dismissed once a response arrives.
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
                        // Unlike gotcode, a null error message here shows a check-your-network
                        // text.
                        T.showLong(context, "网络错误,请检查网络");
                    }
                    if (dialog != null) {
                        dialog.cancel();
                    }
                }
            });
            mQueue.add(request);
        }
    }

}
