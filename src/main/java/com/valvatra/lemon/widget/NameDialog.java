/*
 * Lets the user enter a real name and saves it to the server. onCreate inflates the layout, and
 * initData binds the cancel and commit buttons to onClick. On commit, the trimmed input is checked
 * for emptiness and then for a logged-in user, and only then are the overlay shown and a POST
 * queued on the shared Volley queue. A response code of 1 returns the name to the caller with
 * RESULT_OK and closes the screen; any other code only shows the server's message. Every response
 * and error path cancels the overlay.
 */
package com.valvatra.lemon.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class NameDialog extends Activity implements View.OnClickListener {
    private EditText nameEt;
    private Button cancel,commit;
    /**
     * Captured at commit time and read again in the response callback, so the name returned is the
     * one that was sent, even if the field changes later.
     */
    private String name;
    private Context context;
    /**
     * A new overlay is created on every commit and is shown only after both checks pass.
     */
    private LoadingProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.name_dialog);
        
        initData();
    }
    private void initData(){
        context = this;
        nameEt = (EditText) findViewById(R.id.name);
        cancel = (Button) findViewById(R.id.name_cancel);
        cancel.setOnClickListener(this);
        commit = (Button) findViewById(R.id.name_commit);
        commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.name_cancel:
                finish();
                break;
            case R.id.name_commit:
                commitData();
                break;
        }
    }

    private void commitData(){
        // The overlay is created before validation but is not shown when validation fails.
        dialog = new LoadingProgressDialog(context,"正在加载...",R.anim.loading_lemon);

        name = nameEt.getText().toString().trim();
        // Emptiness is checked before login state, so an empty field reports the input message
        // even when no user is logged in.
        if(name.equals("")){
            T.showShort(context,"输入不能为空，请完整输入");
        }else if (MyApplication.user==null){
            T.showShort(context,"登录信息失效，请重新登录");
        }else {
            dialog.show();

            // The inner object holds userid and realname. It is turned into a string and wrapped
            // under "data", so a user 7 named Li is sent as
            // {"data":"{\"userid\":7,\"realname\":\"Li\"}"}.
            JSONObject json = new JSONObject();
            try {
                json.put("userid",MyApplication.user.getId());
                json.put("realname",name);
            } catch (JSONException e) {
                e.printStackTrace();
                if (dialog != null){
                    dialog.cancel();
                }
            }

            Map<String,String> params = new HashMap<>();
            params.put("data",json.toString());
            JSONObject object = new JSONObject(params);

            // The queue is shared application-wide. add() returns immediately, and Volley delivers
            // the listener callbacks on the main thread.
            RequestQueue queue = MyApplication.queue;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    "http://203.0.113.56:128/interface/memberinterface/SetUserMessage", object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        String msg = response.getString("msg");
                        // Only code 1 closes the screen. For any other code the message is shown
                        // and the screen stays open, so the user can edit and resend.
                        switch (code){
                            case 1:
                                T.showShort(context,msg);
                                Intent intent = new Intent(NameDialog.this,ManagerUserActivity.class);
                                // The result intent carries the name under the key "name" back to
                                // the activity that started this one for a result.
                                intent.putExtra("name",name);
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

                    // Runs after success, after any other code and after a parse failure, so the
                    // overlay is always cleared once a response arrives.
                    if (dialog != null){
                        dialog.cancel();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error message decides the text: a null message gets a generic error
                    // text, a message containing "Network is unreachable" gets a network-failure
                    // text, and anything else is shown as-is.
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
                    if (dialog != null){
                        dialog.cancel();
                    }

                }
            });
            queue.add(request);
        }

    }
}
