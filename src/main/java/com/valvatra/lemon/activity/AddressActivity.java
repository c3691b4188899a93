/*
 * Lists the logged-in user's mailing addresses and lets the user pick one, mark one as default, or
 * add a new one. initData posts the user id and paging values, wrapped as a string under the key
 * "data", then parses the returned array with Gson into the addresses field. It toggles an
 * empty-list placeholder and hands the list to AddressAdapter. Tapping an item returns that
 * address to the caller through setResult. The adapter's callback click() posts a set-default
 * request and reloads the list through initData. A successful return from NewAddressActivity also
 * triggers a reload.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvatra.lemon.R;
import com.valvatra.lemon.adapter.AddressAdapter;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.Address;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址列表
 */

public class AddressActivity extends Activity implements
        View.OnClickListener, AddressAdapter.ICallback {
    private Context context;
    private ImageButton back; // 返回
    private Button addnew; // 新增收获地址
    private ListView addresslist;
    /**
     * Visible only when the last successful load returned zero addresses.
     */
    private LinearLayout addresscontentLl;

    private AddressAdapter addressAdapter;

    /**
     * Never changed in this class, so every load asks for page 1 with 10 entries.
     */
    private int pageindex = 1;
    private int pagesize = 10;

    /**
     * Replaced wholesale by each successful load. Item clicks and click() index into it by
     * position, so it must hold the same entries the adapter is showing.
     */
    private List<Address> addresses;

    /**
     * Created here so the adapter built in initView gets a non-null list before the first load.
     */
    public AddressActivity() {
        addresses = new ArrayList<Address>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        initView();
    }

    private void initView() {
        context = this;
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        addnew = (Button) findViewById(R.id.btn_address_content);
        addnew.setOnClickListener(this);
        addresscontentLl = (LinearLayout) findViewById(R.id.address_content);
        addresslist = (ListView) findViewById(R.id.address_list);
        // Passing this as the ICallback routes the adapter's item-view clicks to click().
        addressAdapter = new AddressAdapter(context, addresses, this);
        addresslist.setAdapter(addressAdapter);
        addresslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Area and address are joined with no separator, so area "Haidian" and address
                // "No. 5 Road" give "HaidianNo. 5 Road".
                intent.putExtra("detailaddress", addresses.get(position).getArea() + addresses.get(position).getAddress());
                intent.putExtra("username", addresses.get(position).getUsername());
                intent.putExtra("phone", addresses.get(position).getUserphone());
                intent.putExtra("default", addresses.get(position).getIscurrent());
                intent.putExtra("addressid", addresses.get(position).getId());
                // Hands the chosen address to whichever activity started this one for a result,
                // then closes this screen.
                AddressActivity.this.setResult(RESULT_OK, intent);
                AddressActivity.this.finish();
            }
        });
        initData();
    }

    /**
     * 请求网络数据
     */
    private void initData() {
        // Declared final and local so the anonymous listeners can cancel it; each call to initData
        // creates and shows its own dialog.
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context,
                "正在加载...", R.anim.loading_lemon);
        dialog.show();
        JSONObject json = new JSONObject();
        try {
            // MyApplication.user must already be set before this screen loads, because its id is
            // read directly.
            json.put("userid", MyApplication.user.getId());
            json.put("pageindex", pageindex);
            json.put("pagesize", pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request body is an object whose single "data" value is the inner JSON serialized as
        // a string, for example {"data":"{\"userid\":..,\"pageindex\":1,\"pagesize\":10}"}.
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "http://203.0.113.10:128/interface/MailingAddressInterface/GetUserAddress", object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            int code = jsonObject.getInt("code");
                            String msg = jsonObject.getString("msg");
                            switch (code) {
                                case 1:
                                    Gson gson = new Gson();
                                    String data = jsonObject.getString("data");
                                    addresses = gson.fromJson(data, new TypeToken<List<Address>>() {
                                    }.getType());
                                    // An empty result shows the placeholder layout; one or more
                                    // addresses hide it.
                                    if (addresses.size() > 0) {
                                        addresscontentLl.setVisibility(View.GONE);
                                    } else {
                                        addresscontentLl.setVisibility(View.VISIBLE);
                                    }
                                    // Passes the new list to the adapter, because the field now
                                    // points to the list Gson created rather than the one given to
                                    // the constructor.
                                    addressAdapter.setData(addresses);
                                    addressAdapter.notifyDataSetChanged();
                                    break;
                                default:
                                    T.showShort(context, msg);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after the try/catch so the dialog closes even when the response
                        // cannot be parsed.
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Same message mapping as the other error handlers: null, unreachable network, or
                // the raw message.
                String volleyerror = volleyError.getMessage();
                if (volleyerror != null) {
                    if (volleyError.getMessage().contains("Network is unreachable")) {
                        T.showLong(context, "网络连接失败");
                    } else {
                        T.showLong(context, volleyError.getMessage());
                    }
                } else {
                    T.showLong(context, "系统错误,请再次刷新");
                }
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        queue.add(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: // 返回
                finish();
                break;
            case R.id.btn_address_content: // 新增收获地址
                Intent newaddress = new Intent(this, NewAddressActivity.class);
                // Request code 0 is the one onActivityResult checks before reloading.
                startActivityForResult(newaddress, 0);
                break;
        }
    }

    @Override
    public void click(View v) {
        // The cast requires the clicked view's tag to hold its list position as an Integer.
        int position = (Integer) v.getTag();
        JSONObject json = new JSONObject();
        try {
            json.put("userid", MyApplication.user.getId());
            json.put("addressid", addresses.get(position).getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, "http://203.0.113.10:128/interface/MailingAddressInterface/SetDefaultAddress", object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // Both branches pass the server's msg to T.showShort, whatever the
                            // code.
                            int coed = jsonObject.getInt("code");
                            String msg = jsonObject.getString("msg");
                            switch (coed) {
                                case 1:
                                    T.showShort(context, msg);
                                    break;
                                default:
                                    T.showShort(context, msg);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reloads after every response, including a parse failure, so the list
                        // reflects the server's current default address.
                        initData();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error path neither reloads the list nor shows a dialog.
                String volleyerror = volleyError.getMessage();
                if (volleyerror != null) {
                    if (volleyError.getMessage().contains(
                            "Network is unreachable")) {
                        T.showLong(context, "网络连接失败");
                    } else {
                        T.showLong(context, volleyError.getMessage());
                    }
                } else {
                    T.showLong(context, "系统错误,请再次刷新");
                }
            }
        });
        queue.add(request);
        // Runs right after queuing, before any response arrives, so the list shows empty until
        // initData repopulates it; after a network error it stays empty.
        addressAdapter.clearDatas();
        addressAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from request code 0 clears and reloads the list; a cancelled add leaves
        // it unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            addressAdapter.clearDatas();
            addressAdapter.notifyDataSetChanged();
            initData();
        }
    }
}
