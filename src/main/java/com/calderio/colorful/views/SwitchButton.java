/*
 * Draws a pill-shaped track, green when on and grey when off, with a white round thumb at the
 * right or left end. performClick flips the state, redraws and then reports the new value.
 * openButton and closeButton set the state directly. onMeasure falls back to 48 by 26 dp unless
 * the layout fixes the size.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮：点击切换开/关并通知OnSwitchListener；openButton/closeButton只改变显示，不通知
 */
public class SwitchButton extends View {

    /**
     * ARGB colours with full alpha.
     */
    private static final int COLOR_TRACK_OPEN = 0xFF4CD964;
    private static final int COLOR_TRACK_CLOSE = 0xFFBDBDBD;
    private static final int COLOR_THUMB = 0xFFFFFFFF;
    private static final int DEFAULT_WIDTH_DP = 48;
    private static final int DEFAULT_HEIGHT_DP = 26;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private boolean isOpen = false;
    private OnSwitchListener onSwitchListener;

    public SwitchButton(Context context) {
        super(context);
        init();
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Without this a tap would not reach performClick, so the switch would never toggle on
        // touch.
        setClickable(true);
    }

    public void openButton() {
        isOpen = true;
        invalidate();
    }

    public void closeButton() {
        isOpen = false;
        invalidate();
    }

    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        this.onSwitchListener = onSwitchListener;
    }

    @Override
    public boolean performClick() {
        // The state flips before the listeners run, so the value passed to OnSwitchListener is the
        // new one.
        isOpen = !isOpen;
        invalidate();
        boolean handled = super.performClick();
        if (onSwitchListener != null) {
            // Called after super.performClick, so a listener set with setOnClickListener runs
            // first.
            onSwitchListener.onSwitchChange(this, isOpen);
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize takes the exact size when the layout fixes one, the smaller of the default
        // and the limit under an at-most spec, and the default otherwise. At density 3 the default
        // is 144 by 78 px.
        int width = resolveSize((int) (DEFAULT_WIDTH_DP * density), widthMeasureSpec);
        int height = resolveSize((int) (DEFAULT_HEIGHT_DP * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        // If the padding leaves no room, nothing is drawn.
        if (right <= left || height <= 0) {
            return;
        }
        // A corner radius of half the height turns both ends of the track into half circles.
        float radius = height / 2;
        trackRect.set(left, top, right, bottom);
        paint.setColor(isOpen ? COLOR_TRACK_OPEN : COLOR_TRACK_CLOSE);
        canvas.drawRoundRect(trackRect, radius, radius, paint);
        float thumbRadius = radius * 0.8f;
        // The thumb's centre sits one radius in from the end, on the centre of that half circle.
        // In a 144 by 78 view with no padding, the radius is 39 and the thumb radius 31.2; the
        // thumb sits at x 105 when on and at x 39 when off.
        float thumbX = isOpen ? right - radius : left + radius;
        paint.setColor(COLOR_THUMB);
        canvas.drawCircle(thumbX, top + radius, thumbRadius, paint);
    }

    public interface OnSwitchListener {
        void onSwitchChange(View view, boolean isOpen);
    }
}
