/*
 * Shows an invite code passed in by the launching intent and lets the user copy it or share it.
 * Setup runs in order: onCreate fetches the clipboard service, initView binds the close, copy and
 * share views to this activity's onClick, and initData fills in the code. A loading overlay is
 * shown before the intent extra is read and is dismissed once a non-empty code has been placed in
 * the text view. The share button opens the Umeng share board, and umShareListener reports each
 * share outcome as a toast naming the platform.
 */
package com.valvatra.lemon.widget;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;
import com.valvatra.lemon.R;
import com.valvatra.lemon.utils.T;

public class MyinviteDialog extends Activity implements View.OnClickListener {
    private TextView codeTv;
    private ImageView close;
    private Button copyBtn,shareBtn;
    /**
     * Set to this activity in initView, so toasts, the loading overlay and the anonymous share
     * listener all use the activity as their context.
     */
    private Context context;
    /**
     * Fetched once in onCreate and reused by every copy click.
     */
    private ClipboardManager clipboard;
    private LoadingProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myinvite_dialog);

        // Fetched before initView so it is ready before any click handler can run.
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        initView();
    }

    private void initView(){
        context = this;
        codeTv = (TextView) findViewById(R.id.invite_code);

        close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(this);

        copyBtn = (Button) findViewById(R.id.invite_code_copy);
        copyBtn.setOnClickListener(this);

        shareBtn = (Button) findViewById(R.id.invite_code_share);
        shareBtn.setOnClickListener(this);

        initData();
    }

    private void initData(){
        // The overlay is shown first and dismissed only inside the non-empty branch below.
        dialog = new LoadingProgressDialog(context,"正在加载...",R.anim.loading_lemon);
        dialog.show();
        // The caller must put the code under the key "invitecode".
        String code = getIntent().getStringExtra("invitecode");
        if(!code.equals("")){
            codeTv.setText(code);
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; any id not listed falls through and does nothing.
        switch (v.getId()){
            case R.id.close:
                finish();
                break;
            case R.id.invite_code_copy:
                // The text is trimmed, so the clipboard holds the code as displayed without
                // surrounding whitespace, stored under the label "code".
                String invite = codeTv.getText().toString().trim();
                ClipData clip = ClipData.newPlainText("code",invite);
                clipboard.setPrimaryClip(clip);
                T.showShort(context,"复制成功");
                break;
            case R.id.invite_code_share:
                showPopup();
                break;
        }
    }

    private void showPopup(){
        // These five platforms are the only ones offered on the share board.
        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]
                {
                        SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.SINA,SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE
                };
        // open() shows the board, and the result of sharing to the chosen platform goes to
        // umShareListener.
        new ShareAction(this).setDisplayList(displaylist).withText("天然萌萌哒").withTitle("天然萌")
                .withTargetUrl("http://www.baidu.com").setListenerList(umShareListener).open();


    }
     UMImage image = new UMImage(MyinviteDialog.this, "http://www.umeng.com/images/pic/social/integrated_3.png");
    private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {

        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            if (share_media == null){
                if (snsPlatform.mKeyword.equals("11")) {
                    Toast.makeText(context, "add button success", Toast.LENGTH_LONG).show();
                }
            }else {
                new ShareAction(MyinviteDialog.this).setPlatform(share_media).setCallback(umShareListener)
                        .withText("多平台分享")
                        .share();
            }
        }
    };

    /**
     * Each callback shows a short toast that starts with the platform's name; only a success is
     * also logged, under the tag "plat".
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);

            Toast.makeText(context, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(context, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(context, platform + " 分享取消了", Toast.LENGTH_SHORT).show();

        }
    };
}
