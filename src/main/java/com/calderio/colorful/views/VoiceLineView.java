/*
 * Draws a grey centre line and, over it, a blue path that swings above and below that line.
 * setVolume clamps the level to 0..100, stores it and shifts the phase by half a radian. onDraw
 * rebuilds the path from those two fields, one point per pixel, so the wave moves only as often as
 * setVolume is called.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A wave across the view whose height follows the volume (0 to 100); every new volume moves the
 * wave on a little, so a running level looks like a moving line.
 */
public class VoiceLineView extends View {
    private static final int MAX_VOLUME = 100;
    private static final int WAVE_COUNT = 3;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint middlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int volume;
    private float phase;

    public VoiceLineView(Context context) {
        this(context, null);
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
        middlePaint.setStrokeWidth(1 * density);
        middlePaint.setColor(Color.LTGRAY);
    }

    public void setVolume(int volume) {
        if (volume < 0) {
            volume = 0;
        } else if (volume > MAX_VOLUME) {
            volume = MAX_VOLUME;
        }
        this.volume = volume;
        // Advances on every call, even with the same volume, so steady input still moves the wave.
        phase += 0.5f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float middle = getHeight() / 2f;
        canvas.drawLine(0, middle, width, middle, middlePaint);
        // Full volume reaches the top and bottom edges. With a height of 200 and volume 50, the
        // peaks can reach 50 px from the centre line.
        float amplitude = middle * volume / MAX_VOLUME;
        path.reset();
        path.moveTo(0, middle);
        for (int x = 1; x <= width; x++) {
            // Three full sine periods across the width, shifted by phase.
            double angle = 2 * Math.PI * WAVE_COUNT * x / width + phase;
            // the wave is pinned to the middle line at both ends
            double envelope = Math.sin(Math.PI * x / width);
            // Subtracting sends positive sine values upward, because canvas y grows downward.
            // Volume 0 gives a flat line on the centre.
            path.lineTo(x, (float) (middle - amplitude * envelope * Math.sin(angle)));
        }
        canvas.drawPath(path, linePaint);
    }
}
