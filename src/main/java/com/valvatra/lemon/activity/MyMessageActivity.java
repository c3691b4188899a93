/*
 * Shows the signed-in user's notices in a swipe-to-delete list, using the shared Volley queue.
 * initView wires the adapter over the messages list, loads the first page through initData and
 * attaches one swipe item whose click calls deletData. Both network methods wrap their JSON under
 * a "data" key, show a loading dialog and cancel it in both callback paths. A delete response
 * always triggers a fresh initData, so the list is refilled from the server. The messages field is
 * shared: initData replaces it with the parsed page, and the swipe handler reads rows from it by
 * position.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvatra.lemon.R;
import com.valvatra.lemon.adapter.CommonAdapter;
import com.valvatra.lemon.adapter.ViewHolder;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.Message;
import com.valvatra.lemon.utils.DensityUtils;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageActivity extends Activity implements View.OnClickListener {
    private ImageButton back;
    private SwipeMenuListView messagelist;
    private CommonAdapter<Message> messageCommonAdapter;
    /**
     * Replaced wholesale by each successful load, so positions in the swipe handler refer to the
     * most recently parsed page.
     */
    private List<Message> messages = new ArrayList<>();
    private LinearLayout labelContent;
    /**
     * Neither paging value is changed in this class, so each load asks for page 1 with at most 10
     * notices.
     */
    private int pageindex = 1;
    private int pagesize = 10;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain back, message_content and message_list, which initView looks up
        // by id.
        setContentView(R.layout.activity_message);
        initView();
    }

    private void initView() {
        context = this;
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        labelContent = (LinearLayout) findViewById(R.id.message_content);
        messagelist = (SwipeMenuListView) findViewById(R.id.message_list);
        // Each row binds only the notice time and content into message_item. The adapter is
        // created over the current messages list before any data arrives.
        messageCommonAdapter = new CommonAdapter<Message>(context, messages, R.layout.message_item) {
            @Override
            public void convert(ViewHolder holder, Message message) {
                holder.setText(R.id.tv_time, message.getTime());
                holder.setText(R.id.tv_content, message.getContent());
            }
        };
        messagelist.setAdapter(messageCommonAdapter);
        // Starts the first request, which returns asynchronously, so the list begins empty and is
        // filled in the Volley response callback.
        initData();

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Adds exactly one item to the menu, which is why the click handler only handles index
            // 0.
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(201,
                        201, 206)));
                // set item width
                deleteItem.setWidth(DensityUtils.dp2px(context, 60));
                // set item title
                deleteItem.setTitle("删除");
                // set item title color and font size
                deleteItem.setTitleColor(Color.rgb(252, 252, 252));
                deleteItem.setTitleSize(18);
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        messagelist.setMenuCreator(creator);

        messagelist
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu,
                                                   int index) {
                        switch (index) {
                            case 0:
                                // The row's id is parsed to an int and sent to the server before
                                // the local list is touched.
                                deletData(Integer.valueOf(messages.get(position).getId()));
                                // Clearing happens at once, without waiting for the server. Rows
                                // come back when the reload fired from deletData's response
                                // returns.
                                messageCommonAdapter.clearDatas();
                                messageCommonAdapter.notifyDataSetChanged();
                                break;
                        }
                        // false : close the menu; true : not close the menu
                        return false;
                    }

                });
        // Set during setup, so the caller receives RESULT_OK however the screen is left.
        setResult(RESULT_OK);
    }
    /**
     * Asks the server to delete one notice for the current user and then reloads the list. A
     * response with any code shows its msg and calls initData, while an error shows a toast and
     * does not reload.
     */
    private void deletData(final int id) {
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...",
                R.anim.loading_lemon);
        dialog.show();

        JSONObject json = new JSONObject();
        try {
            // The id goes out as a string under a plural key; for example, id 42 becomes
            // "noticeids":"42".
            json.put("noticeids", String.valueOf(id));
            json.put("userid", MyApplication.user.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        // The server expects the payload as a JSON string nested under data, so the body looks
        // like {"data":"{\"noticeids\":\"42\",\"userid\":...}"}.
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);

        RequestQueue queue = MyApplication.queue;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/MemberSysNoticeInterface/DelMyNotice", object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            String msg = response.getString("msg");
                            // Both branches show the server's msg, so success and failure differ
                            // only in the text the server sends.
                            switch (code) {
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
                        // This opens initData's own dialog before this one is cancelled, so a
                        // spinner stays visible across the two requests.
                        initData();
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are reported three ways. A message containing "Network is unreachable"
                // gets a network-failure toast, any other message is shown as is, and a null
                // message gets a generic retry toast.
                String volleyerror = error.getMessage();
                if (volleyerror != null) {
                    if (error.getMessage().contains("Network is unreachable")) {
                        T.showLong(context, "网络连接失败");
                    } else T.showLong(context, error.getMessage());
                } else T.showLong(context, "系统错误,请再次刷新");
                if (dialog != null) {
                    dialog.cancel();
                }

            }
        });
        queue.add(request);
    }
    /**
     * Fetches one page of the user's notices and pushes it into the adapter on code 1; any other
     * code shows the server msg. Volley delivers the callback on the main thread, so the views are
     * updated directly.
     */
    private void initData(){
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...",
                R.anim.loading_lemon);
        dialog.show();

        JSONObject json = new JSONObject();
        try {
            json.put("userid", MyApplication.user.getId());
            json.put("pageindex", pageindex);
            json.put("pagesize", pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);

        RequestQueue queue = MyApplication.queue;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/MemberSysNoticeInterface/MySysNotice", object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            String msg = response.getString("msg");
                            switch (code) {
                                case 1:
                                    String data = response.getString("data");
                                    Gson gson = new Gson();
                                    // Gson builds a new list from the data string. The TypeToken
                                    // keeps the Message element type, which a plain List.class
                                    // would lose.
                                    messages = gson.fromJson(data, new TypeToken<List<Message>>() {
                                    }.getType());
                                    // When the page has notices, the adapter gets the new list and
                                    // the empty label is hidden. An empty page only shows the
                                    // label.
                                    if (messages.size() > 0) {
                                        messageCommonAdapter.setData(messages);
                                        messageCommonAdapter.notifyDataSetChanged();
                                        labelContent.setVisibility(View.GONE);
                                    } else {
                                        labelContent.setVisibility(View.VISIBLE);
                                    }

                                    break;
                                default:
                                    T.showShort(context, msg);
                                    break;

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Also reached after a JSON parse failure, so the dialog does not stay
                        // open on a malformed response.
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
                    } else T.showLong(context, error.getMessage());
                } else T.showLong(context, "系统错误,请再次刷新");
                if (dialog != null) {
                    dialog.cancel();
                }

            }
        });
        queue.add(request);
    }
    @Override
    public void onClick(View v) {
        finish();
    }
}
