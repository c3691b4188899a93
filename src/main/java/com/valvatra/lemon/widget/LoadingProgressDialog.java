package com.valvatra.lemon.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatra.lemon.R;

/**
 * A modal loading dialog: a spinning image above a message. The animation runs while the
 * dialog is shown.
 */
public class LoadingProgressDialog extends Dialog {
    private ImageView mImageView;
    private Animation mAnimation;

    /**
     * @param message the text under the image
     * @param animRes a tween animation resource, such as R.anim.loading_lemon
     */
    public LoadingProgressDialog(Context context, String message, int animRes) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.loading_dialog);
        setCanceledOnTouchOutside(false);
        mImageView = (ImageView) findViewById(R.id.loading_image);
        TextView textView = (TextView) findViewById(R.id.loading_text);
        textView.setText(message);
        mAnimation = AnimationUtils.loadAnimation(context, animRes);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mImageView.startAnimation(mAnimation);
    }

    @Override
    protected void onStop() {
        mImageView.clearAnimation();
        super.onStop();
    }
}
