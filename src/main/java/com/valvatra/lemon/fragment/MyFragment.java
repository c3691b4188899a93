/*
 * Builds the account screen: a header sized to a quarter of the screen, login/register buttons,
 * three counters (points, coupons, gift cards) and a nine-item grid of account shortcuts. When
 * MyApplication.user is set, initData posts the user id to the server and fills the header,
 * counters and invite code from the Myinfo reply. It also stores the unread message and new order
 * counts in SPUtils so the grid adapter can draw badges from them. Screens started for a result
 * send control back through onActivityResult, which adjusts the header and then always calls
 * initData again; onHiddenChanged does the same whenever the fragment is shown again.
 */
package com.valvatra.lemon.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.AddressManagerActivity;
import com.valvatra.lemon.activity.JoinActivity;
import com.valvatra.lemon.activity.LoginActivity;
import com.valvatra.lemon.activity.ManagerUserActivity;
import com.valvatra.lemon.activity.MyCollectActivity;
import com.valvatra.lemon.activity.MyCommentActivity;
import com.valvatra.lemon.activity.MyCouponActivity;
import com.valvatra.lemon.activity.MyGiftcardActivity;
import com.valvatra.lemon.activity.MyIntegralActivity;
import com.valvatra.lemon.activity.MyMessageActivity;
import com.valvatra.lemon.activity.MyOrderActivity;
import com.valvatra.lemon.activity.RegisterActivity;
import com.valvatra.lemon.activity.SettingActivity;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.Myinfo;
import com.valvatra.lemon.bean.User;
import com.valvatra.lemon.utils.SPUtils;
import com.valvatra.lemon.utils.ScreenUtils;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.BindingDialog;
import com.valvatra.lemon.widget.MyinviteDialog;
import com.valvatra.lemon.widget.RoundImageViews;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的
 */
public class MyFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	private View mView;
	private Context context;
	private RelativeLayout my_top;
	private ViewGroup.LayoutParams layoutParams;
	private ImageView my_setting;
	private ImageView my_login,my_register;
	private LinearLayout ll_login;
	private RoundImageViews riv_head;
	private TextView usernameTv,creditTv,youhuiTv,giftTv;
	
	private GridView mGridview;
	/**
	 * Grid labels, matched by index with the icons in ids; getCount uses names.length, so ids must
	 * hold at least as many entries.
	 */
	private static String[] names={ 
			"我的订单","我的收藏","商品评论","账户管理",
			"我的消息","我的邀请码","地址管理","客服","加入我们" };
	
	private static int[] ids={ 
			R.drawable.morder,R.drawable.mheart,R.drawable.mcomment,R.drawable.mpeople,
			R.drawable.mmessage,R.drawable.minvite,R.drawable.maddress,R.drawable.mserver,R.drawable.mus
			};
	
	private Myadapter adapter;
	
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private static final int REQUSET_LOGIN = 1;  // 请求登录
	private static final int REQUSET_OUT = 2;  // 退出登录
	private static final int REQUSET_Binding = 3;  // 绑定信息
	private static final int REQUSET_UPDATA = 4;  // 刷新订单/消息数
	private User userinfo ;
	private ImageLoader imageLoader=ImageLoader.getInstance();
	/**
	 * Stays true until the phone-binding dialog has been opened once, so the dialog opens at most
	 * once per fragment instance.
	 */
	private boolean isNObingd=true;
	private Myinfo myinfo;
	/**
	 * Set from the last Myinfo reply and passed to the invite dialog from grid position 5; null
	 * until a reply arrives.
	 */
	private String invitecode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {	
		// The inflated view is kept in mView, so initView and its first initData run only once per
		// fragment instance, and later calls return the same view.
		if(mView==null){
			initView(inflater);
		}		
		return mView;
	}

	private void initView(LayoutInflater inflater) {
		
		context=getActivity();		
		mView=inflater.inflate(R.layout.fragment_my, null);
		my_top = (RelativeLayout) mView.findViewById(R.id.my_top);
		
		// 设置头部高度
		layoutParams=my_top.getLayoutParams();
		// The header takes a quarter of the screen height, for example 1920 / 4 = 480 pixels.
		layoutParams.height=(ScreenUtils.getScreenHeight(context)/4);
		// 设置头部背景
		my_top.setBackgroundResource(R.drawable.my_head_bgg);
		
		// 设置按钮
		my_setting=(ImageView) mView.findViewById(R.id.my_setting);
		my_setting.setOnClickListener(this);
		my_login=(ImageView) mView.findViewById(R.id.my_login);
		my_login.setOnClickListener(this);
		my_register=(ImageView) mView.findViewById(R.id.my_register);
		my_register.setOnClickListener(this);
		
		ll_login=(LinearLayout) mView.findViewById(R.id.login_register);
		riv_head=(RoundImageViews) mView.findViewById(R.id.touxiangiv);
		usernameTv=(TextView) mView.findViewById(R.id.tv_username);
		creditTv=(TextView) mView.findViewById(R.id.tv_credit);
		creditTv.setOnClickListener(this);
		youhuiTv=(TextView) mView.findViewById(R.id.tv_youhui);
		youhuiTv.setOnClickListener(this);
		giftTv=(TextView) mView.findViewById(R.id.tv_gift);
		giftTv.setOnClickListener(this);
		
		mGridview=(GridView) mView.findViewById(R.id.gv_my);
		mGridview.setOnItemClickListener(this);
		adapter = new Myadapter();
		mGridview.setAdapter(adapter);
		
		initData();		
	}
	
	
	/**
	 * 请求Myabout接口
	 */
	private void initData() {
		// With no logged-in user, nothing runs: the login/register row stays as laid out and no
		// request is sent.
		if (MyApplication.user!=null) {
		// 如果user 不为空，说明已登录注册
		ll_login.setVisibility(View.GONE);
		riv_head.setVisibility(View.VISIBLE);
		usernameTv.setVisibility(View.VISIBLE);
		
		//判断手机号是否为空
		if(TextUtils.isEmpty(MyApplication.user.getLoginname())&&isNObingd)
		{
			Intent intent = new Intent(getActivity(), BindingDialog.class);
			startActivityForResult(intent,REQUSET_Binding);
			isNObingd=false;
						
		}
		
		// 封装请求参数 
		JSONObject json = new JSONObject();
		try {		
			json.put("userid", MyApplication.user.getId());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The body is not the user JSON itself: it is serialized and wrapped as a string under
		// "data", giving {"data":"{\"userid\":...}"}.
		Map<String, String> params=new HashMap<String,String>();
		params.put("data", json.toString());
		
		JSONObject object=new JSONObject(params);
		
		RequestQueue mQueue=MyApplication.queue;
		//请求地址☆
		JsonObjectRequest request =new JsonObjectRequest(
				Method.POST, "http://203.0.113.10:128/interface/MemberInterface/MyAbout", object, new Response.Listener<JSONObject>() {
			
				@Override
				public void onResponse(JSONObject response) {
					try {
						int code = response.getInt("code");
						String msg = response.getString("msg");
						
						switch (code) {
						// Only code 1 counts as success; any other code shows the server's msg as
						// a toast.
						case 1:// 成功
							String userdata = response.getString("data");
							Gson gson = new Gson();
							myinfo= gson.fromJson(userdata,
									new TypeToken<Myinfo>() {
									}.getType());
							usernameTv.setText(myinfo.getRealname());							
							// The counts are stored before notifyDataSetChanged, because the
							// adapter reads badge values from SPUtils rather than from myinfo.
							SPUtils.put(context,"newcount",myinfo.getNewcount());
							SPUtils.put(context,"neworder",myinfo.getNewordercount());
							adapter.notifyDataSetChanged();
							
							// A head image value without "http" is treated as a server-relative
							// path and prefixed with the server's base address.
							if(myinfo.getHeadimg().contains("http"))
							{
								imageLoader.displayImage(myinfo.getHeadimg(), riv_head);
							
							}else
							{
								imageLoader.displayImage("http://203.0.113.10:128"+myinfo.getHeadimg(), riv_head);
							}													
							creditTv.setText(myinfo.getIntegral()+"\n可用积分");
							youhuiTv.setText(myinfo.getCouponcount()+"\n优惠券");
							giftTv.setText(myinfo.getCardcount()+"\n礼品卡");	
							invitecode=myinfo.getCode();
							
							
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
					String volleyerror=error.getMessage();
					// A null error message falls through to a generic system-error toast; messages
					// mentioning an unreachable network are replaced by a network failure text.
					if(volleyerror!=null)
					{
						if(error.getMessage().contains("Network is unreachable"))
						{
							T.showLong(context, "网络连接失败");
						}else
						{
							T.showLong(context, error.getMessage());
						}
						
					}else{
						T.showLong(context, "系统错误");
					}										
				}
			});
		mQueue.add(request);
		}

	}
	
	@Override
	public void onClick(View v) {
		Intent mySetting;
		switch (v.getId()) {
		case R.id.my_setting:
			 mySetting=new Intent(context, SettingActivity.class);
			 startActivity(mySetting);
			break;
		case R.id.my_login:
			Intent myLogin=new Intent(context, LoginActivity.class);
			startActivityForResult(myLogin, REQUSET_LOGIN);
			break;
		case R.id.my_register:
			Intent myRegister=new Intent(context, RegisterActivity.class);
			startActivity(myRegister);
			break;
			
		case R.id.tv_credit:
			// The points, coupon and gift card counters open their screens only for a logged-in
			// user; otherwise a please-login toast appears.
			if(MyApplication.user!=null)
			{
				Intent myintegral=new Intent(context,MyIntegralActivity.class);
				startActivity(myintegral);
			}else
			{
				T.showShort(context, "请先登录");
			}				
			break;
		case R.id.tv_youhui:
			if(MyApplication.user!=null)
			{
				Intent mycoupon=new Intent(context,MyCouponActivity.class);
				startActivity(mycoupon);
			}else
			{
				T.showShort(context, "请先登录");
			}				
			break;
		case R.id.tv_gift:
			if(MyApplication.user!=null)
			{
				Intent mygiftcard=new Intent(context,MyGiftcardActivity.class);
				startActivity(mygiftcard);
			}else
			{
				T.showShort(context, "请先登录");
			}			
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent;
		// Every grid tap is gated on login.
		if(MyApplication.user!=null)
		{
			// Positions match the names array. Orders (0) and messages (4) are started for
			// REQUSET_UPDATA so the badges refresh on return, and account management (3) uses
			// REQUSET_OUT. Position 7 has no case, so a tap there starts nothing.
			switch (position) {
			case 0:
				intent = new Intent(getActivity(), MyOrderActivity.class);			
				startActivityForResult(intent, REQUSET_UPDATA);
				break;
			case 1:
				intent = new Intent(getActivity(), MyCollectActivity.class);
				startActivity(intent);
				break;
			case 2:
				intent = new Intent(getActivity(), MyCommentActivity.class);
				startActivity(intent);
				break;
				
			case 3:
				intent = new Intent(getActivity(), ManagerUserActivity.class);
				startActivityForResult(intent, REQUSET_OUT);
				break;
				
				
			case 4:
				intent = new Intent(getActivity(), MyMessageActivity.class);
				startActivityForResult(intent, REQUSET_UPDATA);
				break;
				
			case 5:
				intent = new Intent(getActivity(), MyinviteDialog.class);
				intent.putExtra("invitecode", invitecode);
				startActivity(intent);
				break;
				
			case 6:
				intent = new Intent(getActivity(), AddressManagerActivity.class);
				startActivity(intent);
				break;
				
			case 8:
				Intent join = new Intent(context, JoinActivity.class);
				startActivity(join);
				break;
			}
		
		}else
		{
			T.showShort(context, "请先登录");
		}
	}
	
	
	/** 
	 * Recieve activity result
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
           //登录返回时处理
			if (requestCode == REQUSET_LOGIN&& data != null) {
				ll_login.setVisibility(View.GONE);
				riv_head.setVisibility(View.VISIBLE);
				usernameTv.setVisibility(View.VISIBLE);
				usernameTv.setText(data.getStringExtra("username"));
				adapter.notifyDataSetChanged();
				}		
		     // 退出时处理
				else if(requestCode==REQUSET_OUT&& data != null){
					// After logout the counters are reset to zero and the login/register row is
					// shown again.
					ll_login.setVisibility(View.VISIBLE);
					riv_head.setVisibility(View.GONE);
					usernameTv.setVisibility(View.GONE);
					creditTv.setText("0\n可用积分");
					youhuiTv.setText("0\n优惠券");
					giftTv.setText("0\n礼品卡");
					adapter.notifyDataSetChanged();
					
					
				}
			   //绑定时处理
				else if(requestCode==REQUSET_Binding&& data != null)
				{
					ll_login.setVisibility(View.GONE);
					riv_head.setVisibility(View.VISIBLE);
					usernameTv.setVisibility(View.VISIBLE);
					String userdata = data.getStringExtra("data");				
					showBindingData(userdata);
				}
				else if(requestCode==REQUSET_UPDATA)
				{
					
					adapter.notifyDataSetChanged();
				}

			// Runs after every result, whatever the request code; it re-fetches data only if
			// MyApplication.user is still set.
			initData();
		}
	
	//请求数据在绑定Dialog中处理，能请求到许多数据，在这里接收并显示
	private void showBindingData(String userdata) {
		// Takes the Myinfo JSON returned by the binding dialog and fills the same header fields,
		// counters, stored counts and invite code as a successful reply in initData.
		Gson gson = new Gson();
		myinfo= gson.fromJson(userdata,
				new TypeToken<Myinfo>() {
				}.getType());
		usernameTv.setText(myinfo.getRealname());
		
		SPUtils.put(context,"newcount",myinfo.getNewcount());
		SPUtils.put(context,"neworder",myinfo.getNewordercount());
		
		if(myinfo.getHeadimg().contains("http"))
		{
			imageLoader.displayImage(myinfo.getHeadimg(), riv_head);
		}else
		{
			imageLoader.displayImage("http://203.0.113.10:128"+myinfo.getHeadimg(), riv_head);
		}
		creditTv.setText(myinfo.getIntegral()+"\n可用积分");
		youhuiTv.setText(myinfo.getCouponcount()+"\n优惠券");
		giftTv.setText(myinfo.getCardcount()+"\n礼品卡");
		
		invitecode=myinfo.getCode();
		
	}
	
	
	/**
	 * Grid adapter that inflates a new item view on every getView call, taking its label and icon
	 * from names and ids at the same index.
	 */
	private class Myadapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			
			return names.length;
		}

		@Override
		public Object getItem(int position) {
			
			return position;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view =View.inflate(getActivity(), R.layout.mygridview_itme, null);
			TextView tv_item=(TextView) view.findViewById(R.id.ItemText);
			TextView item_number=(TextView) view.findViewById(R.id.item_number);
			ImageView iv_item=(ImageView) view.findViewById(R.id.ItemImage);
			tv_item.setText(names[position]);
			iv_item.setImageResource(ids[position]);
			// Badges appear only on messages (4) and orders (0). Each is shown when the stored
			// count is not "0" and a user is logged in; for example, a stored newcount of "3"
			// shows "3" on the messages item.
			if(position==4)
			{
				String newcount=(String) SPUtils.get(context, "newcount", "0");
				if(!newcount.equals("0"))
				{
					if(MyApplication.user!=null)
					{
						item_number.setVisibility(View.VISIBLE);
						item_number.setText(newcount);
					}else
					{
						item_number.setVisibility(View.GONE);
					}
				}else
				{
					item_number.setVisibility(View.GONE);
				}					
			}	
			if(position==0)
			{
				
				String neworder=(String) SPUtils.get(context, "neworder", "0");
				if(!neworder.equals("0"))
				{
					if(MyApplication.user!=null)
					{
						item_number.setVisibility(View.VISIBLE);
						item_number.setText(neworder);
					}else
					{
						item_number.setVisibility(View.GONE);
					}
				}else
				{
					item_number.setVisibility(View.GONE);
				}					
			}	
			
			return view;
		}
	}
	// 重新显示时刷新数据
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Reloads account data each time show/hide transactions make the fragment visible again.
		if (!hidden) {			
			initData();
		}
	}
	
	
}
