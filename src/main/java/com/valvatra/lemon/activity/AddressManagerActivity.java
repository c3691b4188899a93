/*
 * Shows the signed-in user's delivery addresses and lets them delete an address by swiping, open
 * one for editing, add a new one, or mark one as the default. Every server call is a Volley POST
 * through MyApplication.queue whose body carries the user id from MyApplication.user. Each
 * successful delete or set-default response triggers initData, which reloads the list. Returning
 * from NewAddressActivity with RESULT_OK clears and reloads it as well. The addresses field and
 * the adapter's data are both replaced on each load, so row positions from list callbacks index
 * into the latest fetched list.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.valvatra.lemon.adapter.AddressAdapter;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.Address;
import com.valvatra.lemon.utils.DensityUtils;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//收货地址管理
public class AddressManagerActivity extends Activity implements View.OnClickListener,AddressAdapter.ICallback {
    private Context context;
    private ImageButton back;
    private Button addnewBtn,addnewcontentBtn;
    private SwipeMenuListView addresslist;
    /**
     * Nothing in this class changes these values, so every list request asks for page 1 with 10
     * items.
     */
    private int pageindex=1,pagesize=10;
    private AddressAdapter addressAdapter;
    /**
     * initData assigns this field the list parsed from the server; the click handlers read it by
     * row position, so it has to stay the same list that was last passed to
     * addressAdapter.setData.
     */
    private List<Address> addresses = new ArrayList<>();
    private LinearLayout addresscontentLl;
    private int NEWSTATE=0;//	 NEWSTATE：0新增地址 1 修改地址
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressmanager);
        initView();
    }

    private void initView()
    {
        context=this;

        back=(ImageButton)findViewById(R.id.back);
        back.setOnClickListener(this);

        addnewBtn=(Button)findViewById(R.id.btn_addnew);
        addnewBtn.setOnClickListener(this);

        addnewcontentBtn=(Button)findViewById(R.id.btn_address_content);
        addnewcontentBtn.setOnClickListener(this);

        addresscontentLl=(LinearLayout)findViewById(R.id.address_content);

        addresslist=(SwipeMenuListView)findViewById(R.id.address_list);
        // The adapter starts on the empty list; this activity is passed as the ICallback, so the
        // adapter can route row-button taps to click(View).
        addressAdapter=new AddressAdapter(context,addresses,this);
        addresslist.setAdapter(addressAdapter);
        // The request runs asynchronously and Volley delivers its response on the main thread, so
        // the swipe menu and listeners set up below are in place before the rows are filled.
        initData();


        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // The menu gets exactly one item, so the listener below only ever sees index 0 for
                // delete.
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xC9,0xC9,
                        0xCE)));
                deleteItem.setWidth(DensityUtils.dp2px(context, 90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        addresslist.setMenuCreator(creator);

        // step 2. listener item click event
        addresslist.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The address is looked up from the field before the adapter is cleared below.
                Address item =  addresses.get(position);
                switch (index) {
                    case 0:
                        // deletData only queues the request, so the list is emptied at once and
                        // filled again when the delete response calls initData.
                        deletData(item.getId());

                        addressAdapter.clearDatas();
                        addressAdapter.notifyDataSetChanged();
                        break;
                }
                return false;
            }
        });

        addresslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent newadd=new Intent(AddressManagerActivity.this,NewAddressActivity.class);
                // Mode 1 tells NewAddressActivity to edit; the extras carry every field of the
                // tapped address so it can prefill its form.
                NEWSTATE=1;
                newadd.putExtra("newstate",NEWSTATE);
                newadd.putExtra("username",addresses.get(position).getUsername());
                newadd.putExtra("id",addresses.get(position).getId());
                newadd.putExtra("area",addresses.get(position).getArea());
                newadd.putExtra("address",addresses.get(position).getAddress());
                newadd.putExtra("iscurrent",addresses.get(position).getIscurrent());
                newadd.putExtra("phone",addresses.get(position).getUserphone());
                // Request code 0 is the one onActivityResult checks before reloading.
                startActivityForResult(newadd,0);

            }
        });

    }
   /**
    * Sends a delete request for one address id while a loading dialog is shown. Whatever code the
    * server returns, its msg is toasted and the list is reloaded; network errors only toast and
    * close the dialog.
    */
   private void  deletData(int id){
       final LoadingProgressDialog dialog = new LoadingProgressDialog(context,"正在加载...", R.anim.loading_lemon);
       dialog.show();
       JSONObject json=new JSONObject(  );

       try {
           json.put("userid",MyApplication.user.getId());
           json.put("addressid",id);

       } catch (JSONException e) {
           e.printStackTrace();
       }
       // The server expects the real payload as a JSON string inside a "data" field, for example
       // {"data":"{\"userid\":5,\"addressid\":12}"}.
       Map<String,String> params =new HashMap<>();
       params.put("data",json.toString());
       JSONObject object=new JSONObject(params);

       RequestQueue queue= MyApplication.queue;
       JsonObjectRequest request=new JsonObjectRequest(Request.Method.POST, "http://203.0.113.56:128/interface/MailingAddressInterface/DelMyAddress", object, new Response.Listener<JSONObject>() {
           @Override
           public void onResponse(JSONObject response) {
               try {
                   // Both branches only show the server's msg, so success and failure look the
                   // same here.
                   int coed=response.getInt("code");
                   String msg=response.getString("msg");
                   switch (coed)
                   {
                       case 1:
                         T.showShort(context,msg);
                           break;
                       default:
                         T.showShort(context,msg);
                           break;
                   }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               // This sits outside the try block, so the reload also happens when the response is
               // missing code or msg.
               initData();
               if(dialog!=null)
               {
                   dialog.cancel();
               }
           }
       }, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
               // A null message gets a generic retry toast. A message containing "Network is
               // unreachable" gets a fixed network-failure toast. Any other message is shown as it
               // is.
               String volleyerror = error.getMessage();
               if (volleyerror!=null) {
                   if (error.getMessage().contains("Network is unreachable")){
                       T.showLong(context,"网络连接失败");
                   }else {
                       T.showLong(context,error.getMessage());
                   }
               }else {
                   T.showLong(context,"系统错误,请再次刷新");
               }
               if(dialog!=null)
               {
                   dialog.cancel();
               }
           }
       });
       queue.add(request);
   }
   /**
    * Fetches the first page of this user's addresses. With code 1 it parses data into Address
    * objects, switches between the list and the empty-state layout, and hands the list to the
    * adapter. Any other code toasts msg. The dialog is closed in every path.
    */
   private void initData(){
       final LoadingProgressDialog dialog = new LoadingProgressDialog(context,"正在加载...", R.anim.loading_lemon);
       dialog.show();
       JSONObject json=new JSONObject(  );

       try {
           json.put("userid",MyApplication.user.getId());
           json.put("pageindex",pageindex);//页码
           json.put("pagesize",pagesize);//每页个数

       } catch (JSONException e) {
           e.printStackTrace();
       }
       Map<String,String> params =new HashMap<>();
       params.put("data",json.toString());
       JSONObject object=new JSONObject(params);

       RequestQueue queue= MyApplication.queue;
       JsonObjectRequest request=new JsonObjectRequest(Request.Method.POST, "http://203.0.113.56:128/interface/MailingAddressInterface/GetUserAddress", object, new Response.Listener<JSONObject>() {
           @Override
           public void onResponse(JSONObject response) {
               try {
                   int code=response.getInt("code");
                   String msg=response.getString("msg");
                   switch (code)
                   {
                       case 1:
                           Gson gson=new Gson();
                           String data=response.getString("data");
                            // The parsed list replaces the field rather than being appended to it,
                            // so a reload never duplicates rows.
                            addresses= gson.fromJson(data,new TypeToken<List<Address>>(){}.getType());
                           // When there are no addresses, addresscontentLl is shown with its own
                           // add button (btn_address_content); otherwise it is hidden.
                           if(addresses.size()>0){
                               addresscontentLl.setVisibility(View.GONE);
                           }else {
                               addresscontentLl.setVisibility(View.VISIBLE);
                           }

                          addressAdapter.setData(addresses);
                          addressAdapter.notifyDataSetChanged();
                           break;
                       default:
                          T.showShort(context,msg);
                           break;
                   }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               if(dialog!=null)
               {
                   dialog.cancel();
               }
           }
       }, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
               String volleyerror = error.getMessage();
               if (volleyerror!=null) {
                   if (error.getMessage().contains("Network is unreachable")){
                       T.showLong(context,"网络连接失败");
                   }else {
                       T.showLong(context,error.getMessage());
                   }
               }else {
                   T.showLong(context,"系统错误,请再次刷新");
               }
               if(dialog!=null)
               {
                   dialog.cancel();
               }
           }
       });
       queue.add(request);
   }
    @Override
    public void onClick(View v) {
        // Only the back button and the two add buttons register this listener.
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.btn_addnew:
                Intent newaddress=new Intent(AddressManagerActivity.this,NewAddressActivity.class);
                NEWSTATE=0;
                newaddress.putExtra("newstate",NEWSTATE);
                startActivityForResult(newaddress,0);
                break;
            case R.id.btn_address_content:
                // Same as btn_addnew: the add button shown in the empty state also opens the form
                // in create mode (0).
                Intent newadd=new Intent(AddressManagerActivity.this,NewAddressActivity.class);
                NEWSTATE=0;
                newadd.putExtra("newstate",NEWSTATE);
                startActivityForResult(newadd,0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs only when the form reports RESULT_OK for request 0; the list is emptied before
        // the reload so stale rows are not shown while it loads.
        if (requestCode==0&&resultCode==RESULT_OK){
            addressAdapter.clearDatas();
            addressAdapter.notifyDataSetChanged();
            initData();
        }
    }

    /**
     * Called through AddressAdapter.ICallback to make the tapped row's address the default. No
     * loading dialog is shown here. The response toasts msg and reloads; an error only toasts.
     */
    @Override
    public void click(View v) {
       // The view's tag must hold the row position as an Integer, since the cast unboxes it; that
       // position indexes into addresses.
       int position=(int)v.getTag();
        JSONObject json=new JSONObject(  );

        try {
            json.put("userid",MyApplication.user.getId());
            json.put("addressid",addresses.get(position).getId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> params =new HashMap<>();
        params.put("data",json.toString());
        JSONObject object=new JSONObject(params);

        RequestQueue queue= MyApplication.queue;
        JsonObjectRequest request=new JsonObjectRequest(Request.Method.POST,"http://203.0.113.56:128/interface/MailingAddressInterface/SetDefaultAddress", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int coed=response.getInt("code");
                    String msg=response.getString("msg");
                    switch (coed)
                    {
                        case 1:
                            T.showShort(context,msg);
                            break;
                        default:
                            T.showShort(context,msg);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The reload after a response refills the adapter that was cleared at the end of
                // this method.
                initData();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String volleyerror = error.getMessage();
                if (volleyerror!=null) {
                    if (error.getMessage().contains("Network is unreachable")){
                        T.showLong(context,"网络连接失败");
                    }else {
                        T.showLong(context,error.getMessage());
                    }
                }else {
                    T.showLong(context,"系统错误,请再次刷新");
                }

            }
        });
        queue.add(request);
        // The list empties right after the request is queued, before any response arrives.
        addressAdapter.clearDatas();
        addressAdapter.notifyDataSetChanged();
    }
}
