/*
 * Profile screen for the logged-in user. It loads the profile from the server by user id and fills
 * the text views and the avatar. From here the user can set a birthday through a date picker that
 * posts the new value, pick and crop a new avatar that is uploaded as multipart, open dialogs for
 * name and sex, open the security page, or log out. Volley requests go through the shared
 * MyApplication queue and need MyApplication.user to be set. The avatar passes from the picker to
 * the crop screen, then to setPicToView (temp file into urlpath), then to uploadImageRunnable on a
 * worker thread (resultStr), then to handler on the main thread, which shows the server's image.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.User;
import com.valvatra.lemon.utils.FileUtil;
import com.valvatra.lemon.utils.NetUtils;
import com.valvatra.lemon.utils.SPUtils;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;
import com.valvatra.lemon.widget.NameDialog;
import com.valvatra.lemon.widget.RoundImageViews;
import com.valvatra.lemon.widget.SexDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagerUserActivity extends Activity implements View.OnClickListener {
    private Button loginoutBtn;
    private Context context;
    private RelativeLayout modifyTv,headRl,managername,managersex;
    private ImageButton back;
    private RoundImageViews headimg;
    private TextView loginnameTv,usernameTv,sexTv,birthdayTv,levelTv,areaTv;
    private Spinner msex;
    private TimePickerView pvTime;
    private OptionsPickerView pvOptions;
    /**
     * Display labels indexed by the server's sex code 0, 1 and 2; initData sets the same texts.
     */
    final String[] arr = { "保密","男","女"};
    private int sex = -1;
    private User userinfo;
    /**
     * Request codes for the gallery pick and the crop result; the name and sex dialogs use the
     * literals 3 and 4 in onClick and onActivityResult.
     */
    private static final int REQUESTCODE_PICK = 1;
    private static final int REQUESTCODE_CUTTING = 2;
    private View vMasker;
    /**
     * Set by setPicToView before the upload thread starts, and read by that thread as the file to
     * send.
     */
    private String urlpath;
    private String imgUrl = "http://203.0.113.10:128/interface/memberinterface/SetUserHeadImg";
    /**
     * Written by the upload thread and read by handler once message 0 arrives; reset at each
     * upload start so a failed upload does not reuse an earlier response.
     */
    private String resultStr = "";
    private ImageLoader imageloader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manageruser);
        initView();
    }

    private void initView() {
        context = this;
        modifyTv = (RelativeLayout) findViewById(R.id.manager_safe);
        modifyTv.setOnClickListener(this);
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        headRl = (RelativeLayout) findViewById(R.id.manager_head);
        headRl.setOnClickListener(this);
        headimg = (RoundImageViews) findViewById(R.id.my_headimg);
        loginnameTv = (TextView) findViewById(R.id.tv_loginname);
        usernameTv = (TextView) findViewById(R.id.tv_username);
        managername = (RelativeLayout) findViewById(R.id.manager_name);
        managername.setOnClickListener(this);
        managersex = (RelativeLayout) findViewById(R.id.manager_sex);
        managersex.setOnClickListener(this);
        sexTv = (TextView) findViewById(R.id.tv_sex);
        birthdayTv = (TextView) findViewById(R.id.tv_birthday);
        levelTv = (TextView) findViewById(R.id.tv_level);
        areaTv = (TextView) findViewById(R.id.tv_area);
        loginoutBtn = (Button) findViewById(R.id.login_out);
        loginoutBtn.setOnClickListener(this);
        // initData only starts an asynchronous request; setDate needs birthdayTv, which was looked
        // up above.
        initData();
        setDate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.manager_head:
                Intent image = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                image.setType("image/*");
                startActivityForResult(image,REQUESTCODE_PICK);
                break;
            case R.id.manager_name:
                Intent name = new Intent(this,NameDialog.class);
                startActivityForResult(name,3);
                break;
            case R.id.manager_sex:
                Intent sex = new Intent(this,SexDialog.class);
                startActivityForResult(sex,4);
                break;
            case R.id.manager_safe:
                Intent modify = new Intent(context,ModifyActivity.class);
                startActivity(modify);
                break;
            case R.id.login_out:
                // Clears the in-memory user and both preference entries MainActivity reads for
                // auto-login, so the next launch starts logged out; the result extra data=0 tells
                // the caller about the logout.
                MyApplication.user=null;
                SPUtils.put(this, "isauto", false);
                SPUtils.remove(this, "user");
                T.showLong(this,"注销成功...");
                Intent loginout = new Intent();
                loginout.putExtra("data", 0);
                setResult(Activity.RESULT_OK,loginout);
                finish();
                break;
        }
    }

    private void initData(){
        // The dialog is closed on every path: at once when no user is logged in, otherwise in both
        // the success and the error callback.
        LoadingProgressDialog dialog = new LoadingProgressDialog(context,"正在加载...",R.anim.loading_lemon);
        dialog.show();
        if (MyApplication.user==null){
            T.showShort(context,"登录信息失效，请重新登录");
            dialog.cancel();
        }else {
            JSONObject json = new JSONObject();
            try {
                json.put("userid", MyApplication.user.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Map<String, String> params = new HashMap<>();
            params.put("data",json.toString());
            // The inner JSON is sent as a string value. Example: userid 7 gives the body
            // {"data":"{\"userid\":7}"}.
            final JSONObject object = new JSONObject(params);
            RequestQueue mQueue = MyApplication.queue;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    "http://203.0.113.10:128/interface/memberinterface/GetUserMessage", object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                int code = response.getInt("code");
                                String msg = response.getString("msg");
                                // Code 1 means success and carries the profile in "data"; any
                                // other code only shows the server's msg.
                                switch (code){
                                    case 1:
                                        String userdata = response.getString("data");
                                        Gson gson = new Gson();
                                        userinfo = gson.fromJson(userdata,new TypeToken<User>(){}.getType());
                                        loginnameTv.setText(userinfo.getLoginname());
                                        usernameTv.setText(userinfo.getRealname());
                                        int sexs = userinfo.getSex();
                                        // A code other than 0, 1 or 2 leaves the sex text as it
                                        // was.
                                        if (sexs==0){
                                            sexTv.setText("保密");
                                        }else if (sexs==1){
                                            sexTv.setText("男");
                                        }else if (sexs==2){
                                            sexTv.setText("女");
                                        }
                                        birthdayTv.setText(userinfo.getBirthday());
                                        // A value containing "http" is used as a full URL;
                                        // otherwise it is a server-relative path and gets the
                                        // server's base address prefixed.
                                        if (userinfo.getHeadimg().contains("http")){
                                            imageloader.displayImage(userinfo.getHeadimg(),headimg);
                                        }else {
                                            imageloader.displayImage("http://203.0.113.10:128"+userinfo.getHeadimg(),headimg);
                                        }
                                        break;
                                    default:
                                        T.showShort(context,msg);
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (dialog!=null){
                                dialog.cancel();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A message containing "Network is unreachable" becomes a connection-failed
                    // toast, any other message is shown as is, and a null message shows a generic
                    // system error.
                    String volleyerror = error.getMessage();
                    if (volleyerror!=null){
                        if (error.getMessage().contains("Network is unreachable")){
                            T.showLong(context,"网络连接失败");
                        }else{
                            T.showLong(context,error.getMessage());
                        }
                    }else {
                        T.showLong(context,"系统错误");
                    }
                    if (dialog!=null){
                        dialog.cancel();
                    }
                }
            });
            mQueue.add(request);
        }
    }

    /**
     * Formats as four-digit year, two-digit month and two-digit day joined by hyphens, the form
     * shown in birthdayTv and sent to the server; a new formatter is built on each call.
     */
    public static String getTime(Date date) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return    format.format(date);
    }

    private void setDate(){
        pvTime = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        Calendar calendar = Calendar.getInstance();
        // Years run from fifty before the current year to ten after it, with today preselected.
        pvTime.setRange(calendar.get(Calendar.YEAR) - 50, calendar.get(Calendar.YEAR) + 10);
        pvTime.setTime(new Date());
        pvTime.setCyclic(false);
        pvTime.setCancelable(true);

        birthdayTv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                pvTime.show();
            }
        });

        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // The label is updated before the request; if the server rejects the value only a
                // toast appears, and the new date stays shown.
                birthdayTv.setText(getTime(date));
                commiteBirtheday(getTime(date));
            }
        });
    }

    private void commiteBirtheday(String time){
        // Without a logged-in user there is no id to send, so nothing is posted.
        if (MyApplication.user==null){
            T.showShort(context,"登录信息失效，请重新登录");
            return;
        }
        JSONObject json = new JSONObject();
        try{
            json.put("userid", MyApplication.user.getId());
            json.put("birthday", time);
        }catch (JSONException e){
            e.printStackTrace();
        }
        setNewDate(json.toString());
    }

    private void commiteSex(int sex){
        JSONObject json = new JSONObject();
        try{
            json.put("userid", MyApplication.user.getId());
            json.put("sex", sex);
        }catch (JSONException e){
            e.printStackTrace();
        }
        setNewDate(json.toString());
    }

    /**
     * Shared POST for profile edits: wraps the given JSON string under "data" like initData does;
     * success is silent and any other code shows the server's msg.
     */
    private void setNewDate(String data){
        Map<String, String> params = new HashMap<>();
        params.put("data",data);
        final JSONObject object = new JSONObject(params);
        RequestQueue mQueue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "http://203.0.113.10:128/interface/memberinterface/SetUserMessage", object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            String msg = response.getString("msg");
                            switch (code){
                                case 1:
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
                String volleyerror = error.getMessage();
                if (volleyerror!=null){
                    if (error.getMessage().contains("Network is unreachable")){
                        T.showLong(context,"网络连接失败");
                    }else{
                        T.showLong(context,error.getMessage());
                    }
                }else {
                    T.showLong(context,"系统错误");
                }
            }
        });
        mQueue.add(request);
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // If the picker is cancelled, data is null; the exception that follows is caught and
        // printed, so no crop starts.
        if (requestCode == REQUESTCODE_PICK){
            try {
                startPhotoZoom(data.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUESTCODE_CUTTING){
            // A cancelled crop returns null data, and the avatar is then left unchanged.
            if (data != null) {
                setPicToView(data);
            }
        } else if (requestCode == 3){
            if (data != null) {
                String name = data.getStringExtra("name");
                usernameTv.setText(name);
            }
        }else if (requestCode == 4){
            if (data != null) {
                String sex = data.getStringExtra("sex");
                sexTv.setText(sex);
            }
        }
    }


    private void startPhotoZoom(Uri data) {
        // Asks a crop activity for a square 350x350 image; "return-data" makes it return the
        // bitmap inline in the result extras instead of as a file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 350);
        intent.putExtra("outputY", 350);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUESTCODE_CUTTING);
    }

    private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            // The bitmap is read from the "data" extra requested by startPhotoZoom, then written
            // to temphead.jpg because the upload streams from a file path.
            Bitmap photo = extras.getParcelable("data");
            Drawable drawable = new BitmapDrawable(null, photo);
            urlpath = FileUtil.saveFile(context, "temphead.jpg", photo);
            headimg.setImageDrawable(drawable);
            // The upload uses blocking HttpURLConnection calls, so it runs on a new thread and
            // reports back through handler.
            new Thread(uploadImageRunnable).start();
        }
    }

    Runnable uploadImageRunnable = new Runnable() {
        @Override
        public void run() {
            resultStr = "";
            if (TextUtils.isEmpty(imgUrl)) {
                Toast.makeText(context, "还没有设置上传服务器的路径！", Toast.LENGTH_SHORT).show();
                return;
            }

            // The multipart body has one text part "data" holding the user id JSON and one file
            // part "image" holding the cropped avatar.
            Map<String, String> textParams = new HashMap<>();
            Map<String, File> fileparams = new HashMap<>();

            JSONObject json = new JSONObject();
            try {
                URL url = new URL(imgUrl);
                File file = new File(urlpath);
                fileparams.put("image", file);

                json.put("userid", MyApplication.user.getId());
                textParams.put("data", String.valueOf(json));


                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);

                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("ser-Agent", "Fiddler");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=--my_boundary--");
                OutputStream os = conn.getOutputStream();
                DataOutputStream ds = new DataOutputStream(os);
                // Parts are written in this order: text fields, then the file, then the closing
                // marker from NetUtils.paramsEnd.
                NetUtils.writeStringParams(textParams, ds);
                NetUtils.writeFileParams(fileparams, ds);
                NetUtils.paramsEnd(ds);

                //得到响应码
                os.close();
                int res = conn.getResponseCode();
                if (res == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    resultStr = NetUtils.readString(is);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "请求URL失败！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always sent, even after an exception, so handler runs with either the server
            // response or an empty resultStr.
            handler.sendEmptyMessage(0);
        }
    };
    /**
     * Built during field initialisation on the thread that creates the activity, so its callback
     * runs there and may touch views.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        // An empty resultStr after a failed upload makes this throw JSONException,
                        // which is only printed.
                        JSONObject jsonObject = new JSONObject(resultStr);
                        // optString turns a numeric 1 or a string "1" into the same "1", so either
                        // form counts as success.
                        if(jsonObject.optString("code").equals("1")){
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inSampleSize = 1;
                            String imageUrl = jsonObject.getJSONObject("data").getString("headimg");
                            // The returned headimg is a server-relative path, so the server's base
                            // address is prefixed before loading it into the avatar view.
                            imageloader.displayImage("http://203.0.113.10:128"+imageUrl,headimg);
                            T.showShort(context,jsonObject.optString("msg"));
                        }else{
                            T.showShort(context,jsonObject.optString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
            return false;
        }
    });

}
