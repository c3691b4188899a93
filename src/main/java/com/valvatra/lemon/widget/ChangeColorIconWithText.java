package com.valvatra.lemon.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.valvatra.lemon.R;

/**
 * A bottom-tab indicator: an icon with its label below. Icon and label are drawn in a grey that
 * turns into the tab colour as the alpha set by {@link #setIconAlpha(float)} goes from 0 to 1.
 * <p>
 * XML attributes (res/values/attrs.xml): tab_icon, tab_text, tab_color, tab_text_size.
 */
public class ChangeColorIconWithText extends View {
    private static final int BASE_COLOR = 0xFF555555;
    private static final int DEFAULT_COLOR = 0xFF41F158;

    private int mColor = DEFAULT_COLOR;
    private Drawable mIcon;
    private String mText = "";
    private float mAlpha;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mIconRect = new Rect();
    /** Space between icon and label. */
    private final int mGap;
    /** The icon is never drawn larger than this. */
    private final int mMaxIconSize;

    public ChangeColorIconWithText(Context context) {
        this(context, null);
    }

    public ChangeColorIconWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());
        mGap = dp(2);
        mMaxIconSize = dp(28);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChangeColorIconWithText);
            mIcon = a.getDrawable(R.styleable.ChangeColorIconWithText_tab_icon);
            String text = a.getString(R.styleable.ChangeColorIconWithText_tab_text);
            if (text != null) {
                mText = text;
            }
            mColor = a.getColor(R.styleable.ChangeColorIconWithText_tab_color, DEFAULT_COLOR);
            textSize = a.getDimension(R.styleable.ChangeColorIconWithText_tab_text_size, textSize);
            a.recycle();
        }
        if (mIcon != null) {
            // The colour filter set while drawing must not reach other users of the drawable.
            mIcon = mIcon.mutate();
        }
        mTextPaint.setTextSize(textSize);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * How much of the tab colour shows: 0 is plain grey (not selected), 1 the full colour.
     * Values outside 0..1 are clamped. Redraws the view.
     */
    public void setIconAlpha(float alpha) {
        mAlpha = Math.max(0f, Math.min(1f, alpha));
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int textHeight = (int) Math.ceil(mTextPaint.getFontSpacing());
        int desiredWidth = Math.max(mMaxIconSize, (int) Math.ceil(mTextPaint.measureText(mText)))
                + getPaddingLeft() + getPaddingRight();
        int desiredHeight = mMaxIconSize + mGap + textHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int textHeight = (int) Math.ceil(mTextPaint.getFontSpacing());
        int availableWidth = w - getPaddingLeft() - getPaddingRight();
        int availableHeight = h - getPaddingTop() - getPaddingBottom() - textHeight - mGap;
        int iconSize = Math.max(0, Math.min(mMaxIconSize, Math.min(availableWidth, availableHeight)));
        int left = getPaddingLeft() + (availableWidth - iconSize) / 2;
        int top = getPaddingTop() + (availableHeight - iconSize) / 2;
        mIconRect.set(left, top, left + iconSize, top + iconSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = blend(BASE_COLOR, mColor, mAlpha);
        if (mIcon != null && !mIconRect.isEmpty()) {
            mIcon.setBounds(mIconRect);
            mIcon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            mIcon.draw(canvas);
        }
        mTextPaint.setColor(color);
        float textWidth = mTextPaint.measureText(mText);
        float x = (getWidth() - textWidth) / 2f;
        // The label's baseline sits under the icon box.
        float y = mIconRect.bottom + mGap - mTextPaint.ascent();
        canvas.drawText(mText, x, y, mTextPaint);
    }

    /**
     * The colour a fraction of the way from one colour to another, channel by channel.
     */
    private static int blend(int from, int to, float fraction) {
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }
}
