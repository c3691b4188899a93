/*
 * Form for creating or editing a mailing address, which is posted to the server through the shared
 * Volley queue. initView binds the fields and calls initData. initData switches to edit mode when
 * the launching intent has newstate 1 and prefills the fields from its extras. The iscurrent and
 * addressid fields carry state from that setup, and from taps on the default row, into commitData.
 * commitData checks four text fields and posts them, and a response with code 1 closes the screen.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qqtheme.framework.picker.AddressPicker;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.utils.AssetsUtils;
import com.valvatra.lemon.utils.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAddressActivity extends Activity implements View.OnClickListener {
    /**
     * 1 when the address should be the default, 0 otherwise. initData and the default-row click
     * keep it in step with cbDefault.
     */
    private int iscurrent = 0;
    /**
     * Stays 0 for a new address. Edit mode copies the id extra here so that commitData sends it as
     * addressid.
     */
    private int addressid = 0;
    private RelativeLayout areaRl;
    private LinearLayout defaultLl;
    private EditText phoneareaEt, usernameareaEt, detailsareaEt;
    private Button commitBtn;
    private TextView areaTv, addresstitleTv;
    private CheckBox cbDefault;
    private Context context;
    private ImageButton back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_newaddress);
        initView();
    }
    private void initView() {
        context = this;
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        addresstitleTv = (TextView) findViewById(R.id.newaddress_title);
        areaRl = (RelativeLayout) findViewById(R.id.area_address);
        areaRl.setOnClickListener(this);
        defaultLl = (LinearLayout) findViewById(R.id.default_address);
        defaultLl.setOnClickListener(this);
        cbDefault = (CheckBox) findViewById(R.id.cb_default_address);
        areaTv = (TextView) findViewById(R.id.area);
        detailsareaEt = (EditText) findViewById(R.id.et_details_address);
        usernameareaEt = (EditText) findViewById(R.id.et_username_address);
        phoneareaEt = (EditText) findViewById(R.id.et_phone_address);
        commitBtn = (Button) findViewById(R.id.btn_addnew);
        commitBtn.setOnClickListener(this);
        initData();
    }
    private void initData() {
        Intent intent = getIntent();
        int newstate = intent.getIntExtra("newstate", 0);
        // Any value other than 1, including a missing extra (read as 0), leaves the form blank in
        // add mode.
        if (newstate == 1) {
            addresstitleTv.setText("修改地址");
            addressid = intent.getIntExtra("id", 0);
            usernameareaEt.setText(intent.getStringExtra("username"));
            phoneareaEt.setText(intent.getStringExtra("phone"));
            areaTv.setText(intent.getStringExtra("area"));
            detailsareaEt.setText(intent.getStringExtra("address"));
            // In edit mode the caller must supply this extra as the text "true" or "false",
            // because equals is called on it directly. Any other text leaves the box unchecked and
            // iscurrent at 0.
            String iscurrent = intent.getStringExtra("iscurrent");
            if (iscurrent.equals("true")) {
                cbDefault.setChecked(true);
                this.iscurrent = 1;
            } else if (iscurrent.equals("false")) {
                cbDefault.setChecked(false);
            }
        } else {
            addresstitleTv.setText("新增地址");
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            close();
            break;
        case R.id.btn_addnew:
            commitData();
            break;
        case R.id.default_address:
            // The whole row toggles the checkbox and iscurrent together, so the value sent always
            // matches the box.
            if (cbDefault.isChecked()) {
                cbDefault.setChecked(false);
                iscurrent = 0;
            } else {
                cbDefault.setChecked(true);
                iscurrent = 1;
            }
            break;
        case R.id.area_address:
            ArrayList<AddressPicker.Province> data = new ArrayList<>();
            // Provinces are read from the bundled city.json asset and parsed with fastjson on
            // every tap of the area row.
            String json = AssetsUtils.readText(this, "city.json");
            data.addAll(JSON.parseArray(json, AddressPicker.Province.class));
            AddressPicker picker = new AddressPicker(this, data);
            // The picker opens preselected at a fixed province, city and county.
            picker.setSelectedItem("四川", "成都", "武侯");
            picker.setOnAddressPickListener(new AddressPicker.OnAddressPickListener() {
                @Override
                public void onAddressPicked(String province, String city, String county) {
                    // The three names are joined without separators, and commitData sends this
                    // text as userarea.
                    areaTv.setText(province + city + county);
                }
            });
            picker.show();
            break;
        }
        // Runs after every click, including back, so the caller always receives RESULT_OK.
        setResult(RESULT_OK);
    }
    private void close() {
        finish();
    }
    private void commitData() {
        String username = usernameareaEt.getText().toString().trim();
        String phone = phoneareaEt.getText().toString().trim();
        String area = areaTv.getText().toString().trim();
        String details = detailsareaEt.getText().toString().trim();

        // All four trimmed values must be non-empty. Otherwise nothing is sent and a toast asks
        // the user to finish the form.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(area) && !TextUtils.isEmpty(details)) {
            JSONObject json = new JSONObject();
            try {
                // addressid is 0 for a new address and the edited record's id otherwise, and
                // iscurrent goes out as 1 or 0.
                json.put("addressid", addressid);
                json.put("userid", MyApplication.user.getId());
                json.put("username", username);
                json.put("userphone", phone);
                json.put("useraddress", details);
                json.put("userarea", area);
                json.put("iscurrent", iscurrent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Map<String, String> params = new HashMap<>();
            // The fields travel as one JSON string under data, as in
            // {"data":"{\"addressid\":0,\"userid\":...}"}.
            params.put("data", json.toString());
            JSONObject object = new JSONObject(params);

            RequestQueue queue = MyApplication.queue;

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/MailingAddressInterface/AddMyAddress", object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                int code = response.getInt("code");
                                String msg = response.getString("msg");
                                // Only code 1 closes the screen. Other codes show msg and leave
                                // the filled form open for another try.
                                switch (code) {
                                    case 1:
                                        T.showShort(context, msg);
                                        close();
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
                    // A message containing "Network is unreachable" gets a network-failure toast,
                    // any other message is shown as is, and a null message gets a generic retry
                    // toast. The form stays open in each case.
                    String volleyerror = error.getMessage();
                    if (volleyerror != null) {
                        if (error.getMessage().contains("Network is unreachable")) {
                            T.showLong(context, "网络连接失败");
                        } else T.showLong(context, error.getMessage());
                    } else T.showLong(context, "系统错误,请再次刷新");
                }
            });
            queue.add(request);
        } else {
            T.showShort(context, "你还未填写完");
        }
    }
}
