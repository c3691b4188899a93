/*
 * Lets a signed-in user change the password. Three text fields hold the old password, the new one
 * and its repeat, and a commit button posts all three to the server. The activity is both the
 * click listener and the text watcher of the repeat field: the button background shows whether
 * that field has reached the minimum length, and a click only sends when it has. commit reads the
 * fields, wraps them as a JSON string under the key data, and queues a Volley POST on the shared
 * queue from MyApplication. The response code then decides whether the screen closes.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.utils.T;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyActivity extends Activity implements View.OnClickListener, TextWatcher {

    private ImageButton back;
    private EditText oldpwdEt, newpwdEt, newrpwdEt;
    private String oldpwd, newpwd, newrpwd;
    private Button commitBtn;
    private Context context;

    /**
     * Minimum length of the repeat field. For example, 5 characters keep the plain button
     * background and block commit, while 6 characters allow both the highlighted background and
     * the request.
     */
    private final int charMinNum=6;
    /**
     * Text sequence passed to beforeTextChanged; afterTextChanged measures its length to pick the
     * button background.
     */
    private CharSequence temp;
    private int editStart;
    private int editEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify);
        initView();
    }

    /**
     * Must run after setContentView, because every lookup here reads the layout inflated there.
     * Only the repeat field gets the text watcher, so edits to the other two fields never change
     * the button.
     */
    private void initView() {
        this.context = this;
        this.back = (ImageButton) findViewById(R.id.back);
        this.back.setOnClickListener(this);
        this.oldpwdEt = (EditText) findViewById(R.id.et_old_pwd);
        this.newpwdEt = (EditText) findViewById(R.id.et_new_pwd);
        this.newrpwdEt = (EditText) findViewById(R.id.et_new_rpwd);
        this.newrpwdEt.addTextChangedListener(this);
        this.commitBtn = (Button) findViewById(R.id.modify_commit);
        commitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen. Commit sends only when the repeat field holds at least
        // charMinNum characters, which is the same test that styles the button.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.modify_commit:
                if (newrpwdEt.length()>=charMinNum){
                    commit();
                }else{

                }
                break;
        }
    }

    /**
     * Values are trimmed before sending, so leading and trailing spaces are never part of a
     * password. No local comparison of newpwd and surenewpwd is made; both go to the server as
     * typed. Nothing is sent when MyApplication.user is null.
     */
    private void commit() {
        this.oldpwd = oldpwdEt.getText().toString().trim();
        this.newpwd = newpwdEt.getText().toString().trim();
        this.newrpwd = newrpwdEt.getText().toString().trim();
        if (MyApplication.user != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("userid", MyApplication.user.getId());
                json.put("oldpwd", oldpwd);
                json.put("newpwd", newpwd);
                json.put("surenewpwd", newrpwd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request body nests the JSON as a string. With user id 7 it becomes
            // {"data":"{\"userid\":7,...}"}, a single field holding the serialized object.
            Map<String, String> params = new HashMap<>();
            params.put("data", json.toString());
            JSONObject object = new JSONObject(params);
            RequestQueue queue = MyApplication.queue;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/memberinterface/updatepwd", object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                int code = response.getInt("code");
                                String msg = response.getString("msg");
                                // Code 1 shows the server message and closes the screen. Any other
                                // code shows the message and keeps the screen open with the fields
                                // filled, so the user can try again.
                                switch (code) {
                                    case 1:
                                        T.showShort(context, msg);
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
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A message containing the unreachable-network text is replaced by a
                            // fixed notice. Any other message, including null, is passed to
                            // T.showLong as is.
                            if (error.getMessage() != null && error.getMessage().contains("Network is unreachable")){
                                T.showLong(context,"\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
                            }else {
                                T.showLong(context, error.getMessage());
                            }
                        }
                    });
            queue.add(request);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Keeps the sequence given before the edit; afterTextChanged reads it later in the same
        // edit cycle.
        temp = s;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        editStart= newrpwdEt.getSelectionStart();
        editEnd= newrpwdEt.getSelectionEnd();
        // For example, typing the sixth character switches the background to the button drawable,
        // and deleting back to five restores button_normal.
        if (temp.length()>=charMinNum){
            commitBtn.setBackgroundResource(R.drawable.button);
        }else {
            commitBtn.setBackgroundResource(R.drawable.button_normal);
        }
    }
}
