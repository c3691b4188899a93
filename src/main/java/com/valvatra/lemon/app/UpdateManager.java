package com.valvatra.lemon.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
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
 * {@link #HOST} + url on a background thread into the update directory of the app's cache (the
 * external cache when there is one), showing the progress, then hands the file to the system
 * installer. When no update is found, only a check started with {@code setBtnClick(true)} says so.
 */
public class UpdateManager {
    private static final String HOST = "http://203.0.113.10:128";
    private static final String CHECK_URL = HOST + "/interface/AppVersionInterface/GetNewVersion";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private Context mContext;
    /** True for a check the user started, which reports "no update" and errors too. */
    private boolean btnClick;
    private ProgressDialog mProgressDialog;
    private volatile boolean cancelDownload;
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
        RequestQueue queue = Volley.newRequestQueue(mContext);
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
     * Offers the update. Nothing is shown once the screen is closing.
     */
    private void showNoticeDialog(String versionName, String content, final String url) {
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        String title = versionName.length() > 0 ? "发现新版本 " + versionName : "发现新版本";
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        downloadApk(url);
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows the progress dialog and downloads HOST + url on a background thread.
     */
    private void downloadApk(final String url) {
        cancelDownload = false;
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle("正在更新");
        mProgressDialog.setMessage("正在下载新版本...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelDownload = true;
                dialog.dismiss();
            }
        });
        mProgressDialog.show();
        final File apkFile = getApkFile(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean done = download(HOST + url, apkFile);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        if (done) {
                            installApk(apkFile);
                        } else if (!cancelDownload) {
                            T.showShort(mContext, "下载失败");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The download target: update/&lt;last path segment&gt; in the external cache directory, or
     * in the internal one when there is no external storage.
     */
    private File getApkFile(String url) {
        File base = mContext.getExternalCacheDir();
        if (base == null) {
            base = mContext.getCacheDir();
        }
        File dir = new File(base, "update");
        dir.mkdirs();
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (name.length() == 0 || !name.matches("[A-Za-z0-9._-]+")) {
            name = "lemon.apk";
        }
        return new File(dir, name);
    }

    /**
     * Copies the response body into the file, reporting the percentage done. Runs off the main
     * thread. A cancelled or failed download leaves no file behind.
     */
    private boolean download(String address, File target) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            final int length = conn.getContentLength();
            if (length <= 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressDialog != null) {
                            mProgressDialog.setIndeterminate(true);
                        }
                    }
                });
            }
            in = conn.getInputStream();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            long count = 0;
            int lastPercent = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                if (cancelDownload) {
                    break;
                }
                out.write(buffer, 0, len);
                count += len;
                if (length > 0) {
                    final int percent = (int) (count * 100 / length);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mProgressDialog != null) {
                                    mProgressDialog.setProgress(percent);
                                }
                            }
                        });
                    }
                }
            }
            out.close();
            out = null;
            if (cancelDownload || (length > 0 && count < length)) {
                target.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Opens the system installer on the file. From Android 7 the file goes through the app's
     * FileProvider (authority &lt;package&gt;.fileprovider) when the manifest declares one;
     * otherwise, and before Android 7, as a file: Uri.
     */
    private void installApk(File apkFile) {
        if (!apkFile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (RuntimeException e) {
                // No provider declared for this path.
                uri = null;
            }
        }
        if (uri == null) {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, APK_TYPE);
        try {
            mContext.startActivity(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
            T.showShort(mContext, "无法打开安装程序");
        }
    }
}
