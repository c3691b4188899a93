package com.valvatra.lemon.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;

/**
 * A banner page showing a drawable resource. An id of -1 (a missing drawable) leaves the page
 * empty.
 */
public class LocalImageHolderView implements Holder<Integer> {
    private ImageView imageView;

    @Override
    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    @Override
    public void UpdateUI(Context context, int position, Integer data) {
        if (data != null && data != -1) {
            imageView.setImageResource(data);
        } else {
            imageView.setImageDrawable(null);
        }
    }
}
