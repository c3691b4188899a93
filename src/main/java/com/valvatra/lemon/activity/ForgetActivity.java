/*
 * Resets a forgotten password in two server calls. Tapping the code label validates the phone
 * number and asks the server to send an SMS code. On success it starts a 60-second countdown,
 * which a Timer thread drives by posting label updates to a main-thread Handler. A terms checkbox,
 * toggled through its surrounding row, must be checked before commit sends the phone number, code
 * and both password entries. The screen closes when the server reports success.
 */
package com.valvatra.lemon.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity extends Activity implements View.OnClickListener {

    private Context context;
    private ImageButton back;
    private String phonenumber;
    /**
     * These four fields hold the trimmed input captured at the moment of sending; they are not
     * kept in sync with the EditTexts.
     */
    private String code;
    private String pwd;
    private String rpwd;

    private EditText phoneEt;
    private EditText codeEt;
    private TextView codeTv;
    private EditText pwdEt;
    private EditText rpwdEt;
    private CheckBox ruleCb;
    private RelativeLayout rl_remember;
    private Button commitBtn;
    // 定义计时器
    Timer timer;
    // 设置总计时时间
    int countdown = 60;
    // 设置获取验证码标识
    final int TIME = 250;
    @SuppressLint("HandlerLeak")
    // 创建Handler对象
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIME:
                    String data = (String) msg.obj;
                    // The label is enabled again only when the timer sends the reset text at the
                    // end of the countdown; every "N秒后重试" label disables it, which blocks repeated
                    // code requests while counting down.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);

        initView();
    }

    private void initView() {
        context = this;

        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        phoneEt = (EditText) findViewById(R.id.et_name);
        codeEt = (EditText) findViewById(R.id.et_code);
        codeTv = (TextView) findViewById(R.id.tv_code);
        codeTv.setOnClickListener(this);
        pwdEt = (EditText) findViewById(R.id.et_pwd);
        rpwdEt = (EditText) findViewById(R.id.et_rpwd);
        ruleCb = (CheckBox) findViewById(R.id.forget_rule);
        rl_remember = (RelativeLayout) findViewById(R.id.forget_remember);
        rl_remember.setOnClickListener(this);
        commitBtn = (Button) findViewById(R.id.forget_commit);
        commitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_code:
                gotcode();
                break;
            case R.id.forget_remember:
                // Tapping the row flips the checkbox; unchecking also restores the normal button
                // background.
                if (ruleCb.isChecked()) {
                    ruleCb.setChecked(false);
                    commitBtn.setBackgroundResource(R.drawable.button_normal);
                } else {
                    ruleCb.setChecked(true);
                    // Commit is enabled only if all four trimmed fields are non-empty at the
                    // moment of checking; edits made afterwards do not change the button state.
                    if (TextUtils.isEmpty(phoneEt.getText().toString().trim())
                            || TextUtils.isEmpty(codeEt.getText().toString().trim())
                            || TextUtils.isEmpty(pwdEt.getText().toString().trim())
                            || TextUtils.isEmpty(rpwdEt.getText().toString().trim())) {
                        commitBtn.setClickable(false);
                        T.showShort(context, "你还未填写完");
                        commitBtn.setBackgroundResource(R.drawable.button_normal);
                    }else{
                        commitBtn.setClickable(true);
                        commitBtn.setBackgroundResource(R.drawable.button);
                    }
                }
                break;
            case R.id.forget_commit:
                // The checkbox is checked again here, so commit cannot be sent while the terms are
                // unaccepted, whatever the button state.
                if (ruleCb.isChecked()) {
                    commit();
                } else {
                    T.showShort(context, "你未接受我公司服务条款");
                }
                break;
        }
    }

    /**
     * Sends nothing until the number is non-empty and passes PhoneTesting.isMobileNO; each failure
     * shows its own hint instead.
     */
    private void gotcode() {
        phonenumber = phoneEt.getText().toString().trim();
        if (TextUtils.isEmpty(phonenumber)) {
            T.showShort(context, "请输入手机号码");
        } else {
            if (!PhoneTesting.isMobileNO(phonenumber)) {
                T.showShort(context, "请输入正确手机号码");
            } else {

                JSONObject json = new JSONObject();
                try {
                    json.put("phone", phonenumber);
                    // smstype is sent as the fixed value 2, alongside the phone number.
                    json.put("smstype", 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", json.toString());
                JSONObject jsonObject = new JSONObject(params);//需要的提交参数是data,以json格式提交的

                RequestQueue mQueue = MyApplication.queue;

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/memberinterface/smscode",
                        jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            String msg = response.getString("msg");
                            switch (code) {
                                case 1:
                                    T.showLong(context, msg);
                                    // The countdown starts only when the server reports code 1;
                                    // other codes show the message and leave the label usable.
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
                        // Null message means the generic retry text, a network-unreachable message
                        // means the connection text, and anything else is shown as it stands.
                        if (error.getMessage() == null) {
                            T.showLong(context, "系统错误,请再次刷新");
                        } else if (error.getMessage().contains("Network is unreachable")) {
                            T.showLong(context, "网络连接失败");
                        }else{
                            T.showLong(context,error.getMessage());
                        }
                    }
                });
                mQueue.add(jsonObjectRequest);
            }
        }
    }

    /**
     * Fires at once and then every second. With countdown at 60, the label shows 60 down to 1 over
     * the first 60 ticks. On tick 61 (countdown 0) it restores the request text, sets countdown
     * back to 60 and cancels the timer, so the next successful request starts a fresh Timer.
     */
    private void startBtTime() {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (countdown>0) {
                    Message msg = new Message();
                    msg.obj = countdown + "秒后重试";
                    msg.what = TIME;
                    handler.sendMessage(msg);
                    countdown--;
                } else {
                    Message msg = new Message();
                    msg.obj = "获取验证码";
                    msg.what = TIME;
                    handler.sendMessage(msg);
                    countdown = 60;
                    // Cancelling stops further ticks; the field keeps a reference to the cancelled
                    // timer until startBtTime replaces it.
                    timer.cancel();
                }
            }
        };
        timer.schedule(task, 0, 1000);
    }

    /**
     * Reads all four fields fresh and sends both password entries under separate keys ("newpwd",
     * "surenewpwd") with the SMS code.
     */
    private void commit() {
        phonenumber = phoneEt.getText().toString().trim();
        code = codeEt.getText().toString().trim();
        pwd = pwdEt.getText().toString().trim();
        rpwd = rpwdEt.getText().toString().trim();

        JSONObject json = new JSONObject();
        try {
            json.put("phone", phonenumber);
            json.put("newpwd", pwd);
            json.put("surenewpwd", rpwd);
            json.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", json.toString());
        JSONObject jsonObject = new JSONObject(params);//需要的提交参数是data,以json格式提交的

        RequestQueue mQueue = MyApplication.queue;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/memberinterface/ResetPassword",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1:
                            T.showShort(context, msg);
                            // On success the server's message is shown and the screen finishes,
                            // returning to the previous screen.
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
                if (error.getMessage() == null) {
                    T.showLong(context, "系统错误,请再次刷新");
                } else if (error.getMessage().contains("Network is unreachable")) {
                    T.showLong(context, "网络连接失败");
                }else{
                    T.showLong(context,error.getMessage());
                }
            }
        });
        mQueue.add(jsonObjectRequest);
    }
}
