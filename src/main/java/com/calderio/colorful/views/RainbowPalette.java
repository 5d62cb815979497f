/*
 * Draws a square circular color picker, sized from the screen at construction, and reports picked
 * colors through a listener. In the rainbow mode it strokes a sweep-gradient ring around a filled
 * center disc, and a touch angle becomes a color by blending the same gradient stops. In the other
 * modes setMode decodes a drawable and scales it into a square, and the color is the bitmap pixel
 * under the touch. onTouchEvent stores the color, the center-relative indicator position and the
 * angle, notifies the listener and invalidates, and onDraw then renders from that shared state. A
 * non-rainbow mode needs setMode first, since only setMode assigns backgroundBitmap.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.calderio.colorful.R;
import com.calderio.colorful.utils.Utils;

public class RainbowPalette extends View {
    /**
     * onDraw and setMode compare mode against these values, and setMode treats any value other
     * than MODE1, MODE2 and MODE3 like MODE4.
     */
    public static int MODE1 = 0;
    public static int MODE2 = 1;
    public static int MODE3 = 2;
    public static int MODE4 = 3;
    /**
     * Static, so one flag is shared by every instance; initPaint and onTouchEvent set it, and
     * drawMode1 draws the indicator dot and the fading arc only while it is true.
     */
    public static boolean isNeedShowIndictor;
    private static final int DEF_INDICTOR_COLOR = 0xFF00FF00;
    private static final int DEF_CIRCLE_COLOR = 0xFF00FF00;
    private static final int CENTER_CIRCLE_WIDTH = 1;
    private static final int POSITION_CIRCLE_WIDTH = 3;
    private static final int BORDER_WIDTH = 2;
    private static final int INDICTOR_WIDTH = 1;
    /**
     * centerPosition is in view pixels, while indictorPosition is relative to that center (touch
     * minus half the size), which is why atan2 can be applied to it directly.
     */
    private Point centerPosition;
    private Point indictorPosition;
    private float centerRadius;
    private float paletteRadius;
    private float paletteWidth;
    private float indictorRadius;
    /**
     * Side length of the square background bitmap, 0.9 of the view width.
     */
    private float drawBackgroundWidth;
    private float borderRadius;
    // gradient.
    private final int[] gradientColors = {
            0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF,
            0xFFFF0000, 0xFFFFFF00, 0xFF00FF00};
    private Bitmap backgroundBitmap;
    private Bitmap indicatorBitmap;
    private int centerCircleColor;
    private int indictorColor;
    /**
     * Radians in [0, 2π) after a touch; setMode resets it to 0.
     */
    private double currentDegree;

    private OnColorChangedListener listener;
    private Paint borderPaint;
    private Paint palettePaint;
    private Paint centerPaint;
    private Paint indictorPaint;
    private Paint positionPaint;
    private int indictorResId;
    private int width, height;
    private int mode = MODE1;

    private Context context;

    public RainbowPalette(Context context) {
        this(context, null);
    }

    public RainbowPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);

    }

    public RainbowPalette(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(attrs);
    }

    /**
     * Linear interpolation rounded to int, e.g. s=0, d=255, p=0.5 gives 0 + round(127.5) = 128.
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    /**
     * The 0.5 is added but the float is not truncated, so density 2 and dp 3 give 6.5; returns 0
     * without a context, which is why the constructors assign context before init.
     */
    private float dp2Px(float dp) {
        if (context != null) {
            float scale = context.getResources().getDisplayMetrics().density;
            return dp * scale + 0.5f;
        }
        return 0;
    }

    /**
     * Translating to the center makes every draw below center-relative, matching indictorPosition
     * and the SweepGradient built at the origin.
     */
    private void drawMode1(Canvas canvas) {

        canvas.translate(centerPosition.x, centerPosition.y);
        // draw center circle.
        centerPaint.setColor(centerCircleColor);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setAlpha(255);
        centerPaint.setStrokeWidth(dp2Px(CENTER_CIRCLE_WIDTH));
        canvas.drawCircle(0, 0, centerRadius / 3f * 2, centerPaint);

        centerPaint.setStyle(Paint.Style.STROKE);
        int alpha = 255;
        // 160 thin rings fill the band from 2/3 to the full centerRadius, with alpha falling from
        // 255 to 255 - int(1.59375 * 159) = 2, so the disc edge fades out.
        for (int i = 0; i < 160; i++) {
            centerPaint.setStrokeWidth(centerRadius / 3 / 160);
            centerPaint.setAlpha((255 - (int) (1.59375f * i)));
            // Each ring sits in the middle of its band: with centerRadius 90 the step is 30/160 =
            // 0.1875, so ring 0 has radius 60 + 0.09375.
            canvas.drawCircle(0, 0, (centerRadius / 3 * 2) + ((centerRadius / 3) / 160) * (i) + ((centerRadius / 3) / 160) / 2, centerPaint);
        }

        // draw color gradient.
        palettePaint.setStyle(Paint.Style.STROKE);
        // With stroke width paletteWidth = 0.4r centered on paletteRadius = 0.7r, the ring covers
        // radius 0.5r to 0.9r, where r is half the width.
        canvas.drawCircle(0, 0, paletteRadius, palettePaint);
        if (isNeedShowIndictor) {
            // start draw the indictor circle.
            double degree = Math.atan2(indictorPosition.y, indictorPosition.x);

            indictorPaint.setColor(indictorColor);
            indictorPaint.setStyle(Paint.Style.FILL);
            indictorPaint.setStrokeWidth(dp2Px(INDICTOR_WIDTH));

            // The dot is projected onto borderRadius along the touch angle, so it sits on the
            // outer border however far from the center the touch was.
            canvas.drawCircle((float) (borderRadius * Math.cos(degree)),
                    (float) (borderRadius * Math.sin(degree)), indictorRadius, indictorPaint);
            // drawArc takes degrees; the loop draws 160 one-degree arcs with negative sweep,
            // stepping backwards from the indicator angle, drawn first at alpha 255, then 238, and
            // fading to 3 on the last arc.
            float r = (float) (180 * degree / Math.PI);
            borderPaint.setAlpha(alpha);
            for (int i = 0; i < 160; i++) {
                canvas.drawArc(new RectF(-borderRadius, -borderRadius, borderRadius, borderRadius), r, -1, false, borderPaint);
                borderPaint.setAlpha(238 - (int) (1.4875f * i));
                r = r - 1;
            }
        }
    }

    /**
     * Moves the origin to the top-left of the bitmap square centered in the view, draws the
     * bitmap, then moves the origin to the view center for the ring and the dot.
     */
    private void drawMode2(Canvas canvas) {
        canvas.translate(centerPosition.x - drawBackgroundWidth / 2, centerPosition.y - drawBackgroundWidth / 2);
        // draw background.
        palettePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        canvas.translate(drawBackgroundWidth / 2, drawBackgroundWidth / 2);
        indictorPaint.setStyle(Paint.Style.STROKE);
        indictorPaint.setStrokeWidth(dp2Px(8));
        indictorPaint.setColor(indictorColor);
        // 0.46 of the width, just outside the bitmap's 0.45 radius, so the 8dp ring frames the
        // image.
        canvas.drawCircle(0, 0, width / 2f * 0.92f, indictorPaint);
        // Inside the image circle the dot stays at the touch; outside it is projected onto the
        // edge. isEfectiveTouch is false at exactly (0,0), and atan2(0,0) is 0, so a touch at the
        // center draws the dot at (radius, 0).
        if (isEfectiveTouch(indictorPosition.x, indictorPosition.y, drawBackgroundWidth / 2, 0)) {
            canvas.drawCircle(indictorPosition.x, indictorPosition.y, indictorRadius, positionPaint);
        } else {
            double degree = Math.atan2(indictorPosition.y, indictorPosition.x);
            canvas.drawCircle((float) (drawBackgroundWidth / 2 * Math.cos(
                    degree)), (float) (drawBackgroundWidth / 2 * Math.sin(degree)), indictorRadius, positionPaint);

        }

    }

    /**
     * Same drawing steps as drawMode2.
     */
    private void drawMode3(Canvas canvas) {
        canvas.translate(centerPosition.x - drawBackgroundWidth / 2, centerPosition.y - drawBackgroundWidth / 2);
        // draw background.
        palettePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        canvas.translate(drawBackgroundWidth / 2, drawBackgroundWidth / 2);
        indictorPaint.setStyle(Paint.Style.STROKE);
        indictorPaint.setStrokeWidth(dp2Px(8));
        indictorPaint.setColor(indictorColor);
        canvas.drawCircle(0, 0, width / 2f * 0.92f, indictorPaint);
        if (isEfectiveTouch(indictorPosition.x, indictorPosition.y, drawBackgroundWidth / 2, 0)) {
            canvas.drawCircle(indictorPosition.x, indictorPosition.y, indictorRadius, positionPaint);
        } else {
            double degree = Math.atan2(indictorPosition.y, indictorPosition.x);
            canvas.drawCircle((float) (drawBackgroundWidth / 2 * Math.cos(
                    degree)), (float) (drawBackgroundWidth / 2 * Math.sin(degree)), indictorRadius, positionPaint);

        }
    }

    private void drawMode4(Canvas canvas) {
        canvas.translate(centerPosition.x - drawBackgroundWidth / 2, centerPosition.y - drawBackgroundWidth / 2);
        // draw background.
        palettePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        canvas.translate(drawBackgroundWidth / 2, drawBackgroundWidth / 2);
        indictorPaint.setStyle(Paint.Style.STROKE);
        indictorPaint.setStrokeWidth(dp2Px(8));
        indictorPaint.setColor(indictorColor);
        canvas.drawCircle(0, 0, width / 2f * 0.92f, indictorPaint);
        if (isEfectiveTouch(indictorPosition.x, indictorPosition.y, drawBackgroundWidth / 2, 0)) {
            canvas.drawCircle(indictorPosition.x, indictorPosition.y, indictorRadius, positionPaint);
        } else {
            double degree = Math.atan2(indictorPosition.y, indictorPosition.x);
            canvas.drawCircle((float) (drawBackgroundWidth / 2 * Math.cos(
                    degree)), (float) (drawBackgroundWidth / 2 * Math.sin(degree)), indictorRadius, positionPaint);

        }
    }


    /**
     * Clamps unit to the first or last stop, then splits [0,1] into colors.length - 1 segments;
     * with 7 stops, unit 0.25 gives p = 1.5, so i = 1 and the result is colors[1] and colors[2]
     * blended half and half on each channel. unit below 1 keeps i + 1 within the array.
     */
    private int getColorByTouchPalette(int[] colors, float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];

        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);
        return Color.argb(a, r, g, b);
    }

    private int getPaletteColor(MotionEvent event, float x, float y) {
        int color = 0;
        if (mode == MODE1)//color rainbow
        {
            // Angle as a fraction of a full turn, wrapped into [0,1): atan2 of -π/2 gives -0.25,
            // then 0.75. Screen y points down, so this angle turns clockwise like the
            // SweepGradient, and the picked color matches the ring drawn under the finger.
            float anagle = (float) ((float) Math.atan2(y, x) / (2 * Math.PI));
            if (anagle < 0) {
                anagle = anagle + 1;
            }

            color = getColorByTouchPalette(gradientColors, anagle);
        } else {
            float colorX;
            float colorY;
            // Inside the image circle, raw event coordinates are shifted by the bitmap's top-left
            // to get bitmap pixels; outside, the point is projected 6 px inside the circle edge
            // and then offset by half the side. With side 540 and angle 0 this reads pixel (534,
            // 270).
            if (isEfectiveTouch(x, y, drawBackgroundWidth / 2, 0)) {
                colorX = event.getX() - (centerPosition.x - drawBackgroundWidth / 2);
                colorY = event.getY() - (centerPosition.y - drawBackgroundWidth / 2);
            } else {
                double degree = Math.atan2(y, x);
                colorX = (float) ((drawBackgroundWidth / 2 - 6) * Math.cos(degree) + (drawBackgroundWidth / 2));
                colorY = (float) ((drawBackgroundWidth / 2 - 6) * Math.sin(degree) + (drawBackgroundWidth / 2));
            }
            color = getImagePixel(colorX, colorY, backgroundBitmap);
        }
        return color;
    }

    /**
     * Order matters: setPaletteSize sets width, which initRadiusWidth scales, whose paletteWidth
     * initPaint uses, and initPosition reads palettePaint's stroke width.
     */
    private void init(AttributeSet attrs) {
        setPaletteSize();

        initAttrColor(attrs);

        initRadiusWidth(attrs);

        initPaint();

        initPosition();
    }

    /**
     * init attrs color resources.
     */
    private void initAttrColor(AttributeSet attrs) {
        // Colors fall back to the defaults when the attribute is absent; recycle runs in finally
        // even if a lookup throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.rainbow_palette);
        try {
            // init center color.
            centerCircleColor = typedArray.getColor(R.styleable.rainbow_palette_centerColor,
                    DEF_CIRCLE_COLOR);
            indictorColor = typedArray.getColor(R.styleable.rainbow_palette_indictorColor,
                    DEF_INDICTOR_COLOR);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Create all of paints, e.g:gradient.
     */
    private void initPaint() {
        // Centered at (0,0) because drawing happens after translating to the view center;
        // gradientColors ends on its first color, so the sweep wraps without a seam and the touch
        // lookup gives the same color at 0 and 1.
        SweepGradient rainBowGradient = new SweepGradient(0, 0, gradientColors, null);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setShader(rainBowGradient);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp2Px(BORDER_WIDTH));
        // color gradient.
        palettePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        palettePaint.setAntiAlias(true);
        palettePaint.setDither(true);
        palettePaint.setShader(rainBowGradient);
        // Only the stroke width is set here; drawMode1 sets the style before drawing.
        palettePaint.setStrokeWidth(paletteWidth);

        // center circle color
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(centerCircleColor);

        // indictor color
        indictorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indictorPaint.setAntiAlias(true);
        indictorPaint.setColor(indictorColor);

        positionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        positionPaint.setStrokeWidth(dp2Px(POSITION_CIRCLE_WIDTH));
        positionPaint.setStyle(Paint.Style.STROKE);
        positionPaint.setColor(Color.GRAY);
        positionPaint.setAntiAlias(true);

        isNeedShowIndictor = true;
    }

    /**
     * set the center point and the indictor circle point.
     */
    private void initPosition() {
        centerPosition = new Point();
        // Uses the size from setPaletteSize, not the laid-out size; onMeasure forces the view to
        // that size so both agree.
        centerPosition.set(width / 2, height / 2);

        indictorPosition = new Point();
        // Starts the indicator at angle 0 on the ring's outer edge, paletteRadius + paletteWidth/2
        // = 0.9 of half the width.
        indictorPosition.set((int) (paletteRadius + palettePaint.getStrokeWidth() / 2), 0);
    }

    private void initRadiusWidth(AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.rainbow_palette);
        try {
            // color gradient width is palette radius * 0.4
            int radius = width / 2;
            paletteWidth = radius * 0.4f;
            paletteRadius = radius * 0.5f + paletteWidth * 0.5f;
            centerRadius = radius * 0.3f;
            drawBackgroundWidth = width * 0.9f;
            borderRadius = radius * 0.96f;
            // 0 when the attribute is absent.
            indictorResId = typedArray.getResourceId(R.styleable.rainbow_palette_indictorResId, 0);
            indictorRadius = (float) (centerRadius * 0.14);
        } finally {
            typedArray.recycle();
        }
    }


    /**
     * 这里判断触摸点或移动的点是否在圆形有效范围内
     */
    private boolean isEfectiveTouch(float x, float y, float radius, float centerRadius) {
        // Compares squared distance with squared radius, so no square root is needed; the test is
        // strict, so the edge itself and the exact center both count as outside.
        double pointRadius = x * x + y * y;
        if (pointRadius < radius * radius && pointRadius > 0) {
            return true;
        }
        return false;
    }


    /**
     * 当移动的点在颜色有效范围内时，设置小圆圈指示器的位置
     */
    private Point setIndictorPositionBorder(int x, int y) {
        // Keeps the dot inside the band: if it would cross paletteRadius it is pulled back, if it
        // is closer than paletteRadius - 160 it is pushed out, else it stays. With paletteRadius
        // 283.5, indictorRadius 17.01 and point (300, 0), radiusDistance is 33.51 and x becomes
        // 266. Writes and returns the shared indictorPosition.
        Point bottomPoint = new Point(x, y);
        Point centerPoint = new Point(0, 0);
        float angle = getRadian(bottomPoint, centerPoint);
        float distance = getTwoPointDistance(centerPoint, bottomPoint);
        float TempJust = 160;//临界点变化
        float radiusDistance = 0;
        if (distance + indictorRadius > (int) paletteRadius) {
            radiusDistance = Math.abs(distance - paletteRadius + indictorRadius);
            if (Math.abs(Math.cos(angle)) == 1) {
                indictorPosition.set(x < 0 ? -(int) (paletteRadius - 20) :
                        (int) (paletteRadius - 20), 0);
            }
            indictorPosition.set((int) (x - Math.cos(angle) * radiusDistance),
                    (int) (y - Math.sin(angle) * radiusDistance));

        } else if (distance < (int) paletteRadius - TempJust) {
            radiusDistance = Math.abs(paletteRadius - TempJust -
                    distance + indictorRadius);
            indictorPosition.set((int) (x + Math.cos(angle) * radiusDistance),
                    (int) (y + Math.sin(angle) * radiusDistance));
        } else {
            indictorPosition.set(x, y);
        }
        return indictorPosition;
    }

    /**
     * int the color palette big size.
     */
    private void setPaletteSize() {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Three quarters of the shorter screen side, e.g. 1080 x 1920 gives 810; height equals
        // width, so the view is square.
        width = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.75f);
        height = width;
    }


    public int getCurrentColor() {
        // Updated by every touch and reset by setMode.
        return indictorColor;
    }

    public double getCurrentDegree() {
        return currentDegree;
    }

    /**
     * get the color of the point.
     */
    public int getImagePixel(float pointX, float pointY, Bitmap bm) {
        // Truncates, then clamps into [0, width-1] x [0, height-1] so getPixel is never called out
        // of range.
        int x = (int) pointX;
        int y = (int) pointY;
        if (x <= 0) {
            x = 0;
        }
        if (y <= 0) {
            y = 0;
        }
        if (x >= bm.getWidth()) {
            x = bm.getWidth() - 1;
        }
        if (y >= bm.getHeight()) {
            y = bm.getHeight() - 1;
        }
        return bm.getPixel(x, y);// 注意坐标的顺序
    }

    public int getMode() {
        return mode;
    }

    /**
     * Calculate the radian.
     */
    public float getRadian(Point bottomPoint, Point centerPoint) {
        // Returns sign * acos(|dx| / d), so the result lies in [-π/2, π/2] and is negative when
        // bottomPoint is below centerPoint; left and right points with the same |dx| give the same
        // angle, and equal points give NaN.
        int sign = 1;
        float distanceX = Math.abs(centerPoint.x - bottomPoint.x);
        float disranceY = Math.abs(centerPoint.y - bottomPoint.y);
        if (centerPoint.y < bottomPoint.y) {
            sign = -1;
        }
        float distance = (float) Math.sqrt(distanceX * distanceX + disranceY * disranceY);
        return sign * (float) Math.acos(distanceX / distance);
    }

    /**
     * Calculate the distance between two points.
     */
    public float getTwoPointDistance(Point current, Point lastPoint) {
        double distance = Math.pow((current.x - lastPoint.x), 2) + Math.pow((current.y - lastPoint.y), 2);
        return (float) Math.sqrt(distance);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save/restore undoes the draw methods' translations so the next frame starts at the view
        // origin.
        canvas.save();
        if (mode == MODE1) {
            drawMode1(canvas);
        } else if (mode == MODE2 || mode == MODE3|| mode == MODE4) {
            // All three non-rainbow modes share drawMode2's drawing.
            drawMode2(canvas);
        }
        canvas.restore();
        Log.e("Position", "indictorPosition: X:" + indictorPosition.x + "Y:" + indictorPosition.y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent specs are ignored; the measured size is always width x height from
        // setPaletteSize.
        super.onMeasure(width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Center-relative coordinates, using the fixed half size, as every color and angle
        // calculation expects.
        float x = event.getX() - width / 2;
        float y = event.getY() - height / 2;


        // get the color of the point.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture while the user drags;
                // ACTION_UP lets it intercept again.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                this.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        // Runs for every action, including up, so the color at the last position wins.
        int color = getPaletteColor(event, x, y);
        centerCircleColor = color;
        indictorColor = color;
        // Stores the raw touch position; the draw methods do the projection onto the edge.
        indictorPosition.set((int) x, (int) y);
        // Wraps into [0, 2π): atan2 of -π/2 becomes 3π/2.
        currentDegree = Math.atan2(y, x);
        if (currentDegree < 0) {
            currentDegree = currentDegree + 2 * Math.PI;
        }
        if (listener != null) {
            // The listener gets the view's own indictorPosition instance, which later touches
            // overwrite.
            listener.onColorChanged(color, indictorPosition, currentDegree);
        }
        isNeedShowIndictor = true;
        invalidate();
        return true;
    }

    /**
     * Non-rainbow modes decode a drawable and scale it to a drawBackgroundWidth square, decoding
     * again on every call; each branch sets the indicator color and resets the angle, and the
     * indicator is then moved back to the start position used by initPosition.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == MODE1) {
            indictorColor = 0xFF00FF00;
            centerCircleColor = 0xFF00FF00;
            currentDegree = 0;
        } else if (mode == MODE2) {
            backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.ic_big_solorwheel);
            backgroundBitmap = Utils.zoomBitmap(backgroundBitmap, (int) drawBackgroundWidth, (int) drawBackgroundWidth);
            indictorColor = 0xffff0907;
            currentDegree = 0;
        } else if (mode == MODE3) {
            int temperaturePicId = TextUtils.equals("astronautLamp", "astronautLamp")
                    ? R.drawable.green_l: R.drawable.temprature_l;
            if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                temperaturePicId = R.drawable.green_l;
            }else {
                temperaturePicId = R.drawable.temprature_l;
            }
            backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                    temperaturePicId);
            backgroundBitmap = Utils.zoomBitmap(backgroundBitmap, (int) drawBackgroundWidth, (int) drawBackgroundWidth);
            indictorColor = 0xfffefefa;
            currentDegree = 0;
        } else {
            backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.black_l);
            backgroundBitmap = Utils.zoomBitmap(backgroundBitmap, (int) drawBackgroundWidth, (int) drawBackgroundWidth);
            indictorColor = Color.WHITE;
            currentDegree = 0;
        }
        indictorPosition.set((int) (paletteRadius + palettePaint.getStrokeWidth() / 2), 0);
        invalidate();
    }

    public void setOnChangeListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Called only from onTouchEvent with the picked ARGB color, the center-relative indicator
     * point and the angle in radians in [0, 2π).
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color, Point indictorPoint, double currentDegree);
    }
}
