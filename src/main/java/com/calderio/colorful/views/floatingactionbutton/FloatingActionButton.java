/*
 * Builds an ImageButton whose background is a filled oval in the theme's colorAccent, with the
 * icon drawn centred at its own size.
 */
package com.calderio.colorful.views.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round button drawn in the theme's accent colour with its icon in the middle.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reads colorAccent from the context's theme; when the theme lacks it, getColor falls back
        // to the given blue.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, Color.rgb(0x33, 0x99, 0xFF));
        // The TypedArray has to be recycled once it has been read.
        a.recycle();
        // The oval fills the view's bounds, so a button that is not square gets an ellipse.
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        setBackground(circle);
        setScaleType(ScaleType.CENTER);
    }
}
