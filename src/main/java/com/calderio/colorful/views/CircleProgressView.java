/*
 * Draws a grey full ring with a blue arc over it, sized to the largest square that fits inside the
 * padding, and writes the number in the middle. setProgress clamps the value to 0..100 and
 * redraws. onDraw reads only that stored value, so the view shows 0 until the first call.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc shows a progress from 0 to 100, with the value written in its middle.
 */
public class CircleProgressView extends View {
    private static final int MAX_PROGRESS = 100;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        // The ring and the arc share one stroke width, and onDraw uses it to inset the oval.
        ringPaint.setStrokeWidth(8 * density);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        // Round caps round off both ends of the arc.
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(24 * density);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, not rejected: -5 shows 0 and 130 shows 100.
        if (progress < 0) {
            progress = 0;
        } else if (progress > MAX_PROGRESS) {
            progress = MAX_PROGRESS;
        }
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke width. The stroke is centred on the oval's edge, so insetting by this
        // much keeps the whole stroke inside the square.
        float half = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres the square in the spare space. For a 200x120 view with no padding and a 16 px
        // stroke, size is 120, left 40 and top 0, and the oval becomes (48, 8, 152, 112).
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        // Starts at -90 degrees, the top, and sweeps clockwise 3.6 degrees per point: progress 25
        // gives 90 degrees, ending at three o'clock.
        canvas.drawArc(oval, -90, 360f * progress / MAX_PROGRESS, false, arcPaint);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the middle of the digits sits on the oval's centre.
        float textY = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(progress), oval.centerX(), textY, textPaint);
    }
}
