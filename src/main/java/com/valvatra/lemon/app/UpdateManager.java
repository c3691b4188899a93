package com.valvatra.lemon.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.utils.T;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks the server for a newer app version and, if the user agrees, downloads and installs it.
 * <p>
 * The check posts {"versioncode": own versionCode} to GetNewVersion. A reply whose versioncode is
 * greater than the app's own opens a dialog with the reply's content text. "更新" downloads
 * {@link #HOST} + url on a background thread into the app's cache, showing the progress, then
 * hands the file to the system installer. When no update is found, only a check started with {@code setBtnClick(true)} says so.
 */
public class UpdateManager {
    private static final String HOST = "http://203.0.113.10:128";
    private static final String CHECK_URL = HOST + "/interface/AppVersionInterface/GetNewVersion";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private Context mContext;
    /** True for a check the user started, which reports "no update" and errors too. */
    private boolean btnClick;
    private ProgressDialog mProgressDialog;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
        this.mContext = context;
    }

    /**
     * Marks the next checks as started by the user (true) or automatic (false, the default).
     */
    public void setBtnClick(boolean btnClick) {
        this.btnClick = btnClick;
    }

    /**
     * Asks the server for its newest version and compares it with the installed one.
     */
    public void checkUpdate() {
        final int versionCode = getVersionCode();
        JSONObject json = new JSONObject();
        try {
            json.put("versioncode", versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CHECK_URL, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1:
                            JSONObject data = response.getJSONObject("data");
                            int newCode = data.getInt("versioncode");
                            if (newCode > versionCode) {
                                showNoticeDialog(data.optString("versionname"), data.optString("content"), data.getString("url"));
                            } else if (btnClick) {
                                T.showShort(mContext, "已是最新版本");
                            }
                            break;
                        default:
                            if (btnClick) {
                                T.showShort(mContext, msg);
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An automatic check at start-up stays silent when the network fails.
                if (!btnClick) {
                    return;
                }
                String volleyerror = error.getMessage();
                if (volleyerror != null) {
                    if (volleyerror.contains("Network is unreachable")) {
                        T.showLong(mContext, "网络连接失败");
                    } else {
                        T.showLong(mContext, volleyerror);
                    }
                } else {
                    T.showLong(mContext, "系统错误");
                }
            }
        });
        queue.add(request);
    }

    /**
     * The installed versionCode, or 0 if the package cannot be read.
     */
    private int getVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Offers the update.
     */
    private void showNoticeDialog(String versionName, String content, final String url) {
        new AlertDialog.Builder(mContext)
                .setTitle("发现新版本 " + versionName)
                .setMessage(content)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(url);
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    /**
     * Shows the progress dialog and downloads HOST + url on a background thread into
     * update/&lt;last path segment&gt; of the app's cache, then hands it to the installer.
     */
    private void downloadApk(final String url) {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle("正在更新");
        mProgressDialog.setMessage("正在下载新版本...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        File base = mContext.getExternalCacheDir() != null ? mContext.getExternalCacheDir() : mContext.getCacheDir();
        final File apkFile = new File(base, "update" + url.substring(url.lastIndexOf('/')));
        apkFile.getParentFile().mkdirs();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean done = download(HOST + url, apkFile);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        if (done) {
                            installApk(apkFile);
                        } else {
                            T.showShort(mContext, "下载失败");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Copies the response body into the file, reporting the percentage done. Runs off the main
     * thread.
     */
    private boolean download(String address, File target) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(5000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            int length = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            long count = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                count += len;
                final int percent = length > 0 ? (int) (count * 100 / length) : 0;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setProgress(percent);
                    }
                });
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the system installer on the file, handed over through the app's FileProvider.
     */
    private void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
        intent.setDataAndType(uri, APK_TYPE);
        mContext.startActivity(intent);
    }
}
