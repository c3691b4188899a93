/*
 * Lets the user pick a gender from a radio group and saves it to the server. initView binds the
 * buttons and a checked-change listener that keeps the numeric code sex and the label sexmsg in
 * step. On commit, a logged-in user is required, and then a POST carrying the numeric code is
 * queued on the shared Volley queue. A response code of 1 returns the label to the caller with
 * RESULT_OK and finishes; any other code or network error only shows a toast. No loading overlay
 * is shown while the request is in flight.
 */
package com.valvatra.lemon.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.ManagerUserActivity;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.utils.T;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SexDialog extends Activity implements View.OnClickListener {
    private Button cancel,commit;
    private RadioGroup radioGroup;
    private RadioButton manRb,womanRb,whoRb;
    /**
     * Starts at 0 with the label for the "who cares" option, so committing without touching the
     * group sends 0.
     */
    private int sex = 0;
    /**
     * Always changed together with sex: 1 goes with the man label, 2 with the woman label, and 0
     * with this default.
     */
    private String sexmsg = "保密";
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sex_dialog);

        initView();
    }

    private void initView(){
        context = this;
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        cancel = (Button) findViewById(R.id.sex_cancel);
        cancel.setOnClickListener(this);
        commit = (Button) findViewById(R.id.sex_commit);
        commit.setOnClickListener(this);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id outside these three leaves the previous pair unchanged.
                switch (checkedId){
                    case R.id.radio_man:
                        sex = 1;
                        sexmsg = "男";
                        break;
                    case R.id.radio_woman:
                        sex = 2;
                        sexmsg = "女";
                        break;
                    case R.id.radio_whocare:
                        sex = 0;
                        sexmsg = "保密";
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sex_cancel:
                finish();
                break;
            case R.id.sex_commit:
                commitData();
                break;
        }

    }

    private void commitData(){

        // Returning early means no JSON is built and no request is queued when nobody is logged
        // in.
        if (MyApplication.user==null){
            T.showShort(context,"登录信息失效，请重新登录");
            return;
        }
        // Only the numeric code goes to the server. For user 7 choosing woman, the body is
        // {"data":"{\"userid\":7,\"sex\":2}"}.
        JSONObject json = new JSONObject();
        try {
            json.put("userid",MyApplication.user.getId());
            json.put("sex",sex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String,String> params = new HashMap<>();
        params.put("data",json.toString());
        JSONObject object = new JSONObject(params);

        // The request runs asynchronously on the application-wide queue, so commitData returns
        // before any response arrives.
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "http://203.0.113.56:128/interface/memberinterface/SetUserMessage", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    // Only code 1 closes the screen. Any other code shows the server's message and
                    // keeps the selection so the user can retry.
                    switch (code){
                        case 1:
                            T.showShort(context,msg);
                           Intent intent = new Intent(SexDialog.this, ManagerUserActivity.class);
                            // The caller receives the display label, not the numeric code, under
                            // the key "sex".
                            intent.putExtra("sex",sexmsg);
                            setResult(RESULT_OK,intent);
                            finish();
                            break;
                        default:
                            T.showShort(context,msg);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The text is chosen the same way as in the name editor: a null message gets a
                // generic text, an unreachable network gets a network-failure text, and otherwise
                // the raw message is shown.
                String volleyerror = error.getMessage();
                if (volleyerror != null) {
                    if (error.getMessage().contains("Network is unreachable")) {
                        T.showLong(context, "网络连接失败");
                    } else {
                        T.showLong(context, error.getMessage());
                    }
                }else {
                    T.showLong(context,"系统错误,请再次刷新");
                }

            }
        });
        queue.add(request);

    }

}
