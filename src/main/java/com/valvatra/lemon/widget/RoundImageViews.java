package com.valvatra.lemon.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cut to a circle (the avatar). The picture is scaled to
 * fill the circle and centred, whatever the scale type.
 */
public class RoundImageViews extends ImageView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    /** The drawable, bitmap and size the current shader was made for. */
    private Drawable mShaderDrawable;
    private Bitmap mShaderBitmap;
    private int mShaderWidth, mShaderHeight;

    public RoundImageViews(Context context) {
        super(context);
    }

    public RoundImageViews(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        if (drawable != mShaderDrawable || width != mShaderWidth || height != mShaderHeight
                || !sameBitmap(drawable)) {
            Bitmap bitmap = toBitmap(drawable, width, height);
            if (bitmap == null) {
                return;
            }
            updateShader(drawable, bitmap, width, height);
        }
        float radius = Math.min(width, height) / 2f;
        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, mPaint);
    }

    /**
     * False when a BitmapDrawable now holds another bitmap than the shader's.
     */
    private boolean sameBitmap(Drawable drawable) {
        return !(drawable instanceof BitmapDrawable)
                || ((BitmapDrawable) drawable).getBitmap() == mShaderBitmap;
    }

    /**
     * The drawable's own bitmap, or the drawable painted into a new bitmap of its own size (the
     * view's size when it has none).
     */
    private Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Scales the bitmap to cover the content box and centres it there.
     */
    private void updateShader(Drawable drawable, Bitmap bitmap, int width, int height) {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        float dx = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f;
        float dy = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f;
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate(dx, dy);
        shader.setLocalMatrix(mShaderMatrix);
        mPaint.setShader(shader);
        mShaderDrawable = drawable;
        mShaderBitmap = bitmap;
        mShaderWidth = width;
        mShaderHeight = height;
    }
}
