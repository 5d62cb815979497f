/*
 * Provides the colors for a six-slot ColorSelector. Each instance uses either a fixed default
 * palette or a customizable palette, which is read through CurrentModeBean with the built-in
 * CustomizedColor array passed along. The colorType attribute from XML decides which palette an
 * instance uses. Static fields shared by all instances record which selector currently owns the
 * selection, and onSelect moves that ownership and hides the previous owner's hint. For customized
 * instances, setColor updates a slot's color, keeps its degree and Point in static arrays and
 * persists the degree array.
 */
package com.calderio.colorful.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.calderio.colorful.R;
import com.calderio.colorful.SmartLedApplication;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.views.ColorSelector;

public class ColorSelectorAdapter extends ColorSelector {

    public final static int COLOR_DEFAULT = 1;
    public final static int COLOR_CUSTOMIZED = 2;
    public final static int COLOR_TEMPERATURE_INDEX = 4;
    public final static int SINGLE_COLOR_INDEX = 5;

    private final static int COLOR_SELECTOR_NUMBER = 6;
    private static final int[] DefaultColor = {Color.YELLOW, Color.WHITE, Color.CYAN, Color.RED, Color.GREEN, Color.BLUE};
    private static final int[] CustomizedColor = {0xFF62C16F, 0xFFEE00F5, 0xFF54A8F1, 0xFF7848FD,
            0xFFFFFD7C, 0xFFCDCDCD};
    private static ColorSelectorAdapter selectorAdapter;
    private static int selectColorType = COLOR_CUSTOMIZED;//记录当前选择的ColorSelectorAdapter
    /**
     * Shared by all instances. Every entry stays null until setColor stores a point for that slot,
     * so getCustomizedPoint can return null.
     */
    private static final Point[] CustomizedPoint = new Point[COLOR_SELECTOR_NUMBER];
    /**
     * Shared by all instances, and replaced with the stored array each time getCustomizedDegree
     * runs.
     */
    private static final double[] CustomizedDegree = new double[]{0, 0, 0, 0, 0, 6.28};

    private int colorType = COLOR_DEFAULT;//默认为默认颜色

    public ColorSelectorAdapter(Context context) {
        super(context);
    }

    public ColorSelectorAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.equals("astronautLamp", "astronautLamp")) {
            CustomizedColor[COLOR_TEMPERATURE_INDEX] = 0xFF0F6D25;
        } else {
            CustomizedColor[COLOR_TEMPERATURE_INDEX] = 0xFFFFFD7C;
        }

        // Reads colorType from the XML attribute and falls back to COLOR_DEFAULT when the
        // attribute is absent; the TypedArray is recycled right after.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.color_selector);
        colorType = ta.getInteger(R.styleable.color_selector_colorType, COLOR_DEFAULT);
        ta.recycle();
        // A customized selector claims the shared selection as soon as it is built, so it starts
        // as the active selector with its hint shown.
        if (colorType == COLOR_CUSTOMIZED) {
            selectorAdapter = this;
            selectColorType = COLOR_CUSTOMIZED;
            showSelectHint();
            String info = TextUtils.equals("astronautLamp", "astronautLamp") ? "LASER" : "CCT";
            int color = TextUtils.equals("astronautLamp", "astronautLamp") ? android.R.color.holo_green_dark : android.R.color.holo_orange_dark;
            showTextHint(COLOR_TEMPERATURE_INDEX, info, color);
            String single = TextUtils.equals("astronautLamp", "astronautLamp") ? "M" : "W";
            showTextHint(SINGLE_COLOR_INDEX, single, android.R.color.white);
        }
    }

    /**
     * index must be 0 to 5 for both palettes, and any type other than the two known ones yields 0.
     * Customized colors are fetched from storage on every call.
     */
    public static int getColor(int colorType, int index) {
        if (colorType == COLOR_DEFAULT) {
            return DefaultColor[index];
        } else if (colorType == COLOR_CUSTOMIZED) {
            return CurrentModeBean.getCustomColors(SmartLedApplication.getContextObject(), CustomizedColor)[index];
        } else {
            return 0;
        }
    }

    public static int getSelectColorType() {
        return selectColorType;
    }

    private void saveDegree() {
        CurrentModeBean.saveCustomDegree(SmartLedApplication.getContextObject(), CustomizedDegree);
    }


    /**
     * Fills des slot by slot, so for the default palette des may hold at most six entries. For an
     * unknown colorType des is left unchanged, yet true is still returned.
     */
    @Override
    protected boolean getColor(int[] des) {
        for (int i = 0; i < des.length; i++) {
            if (colorType == COLOR_DEFAULT) {
                des[i] = DefaultColor[i];
            } else if (colorType == COLOR_CUSTOMIZED) {
                des[i] = CurrentModeBean.getCustomColors(SmartLedApplication.getContextObject(), CustomizedColor)[i];
            }
        }
        return true;
    }

    public int getColorType() {
        return colorType;
    }

    /**
     * Copies the whole stored degree array into the shared CustomizedDegree before reading from
     * it, so the stored array must hold no more than six values.
     */
    public double getCustomizedDegree(int index) {
        double[] tmp = CurrentModeBean.getCustomDegree(SmartLedApplication.getContextObject());
        System.arraycopy(tmp, 0, CustomizedDegree, 0, tmp.length);
        return CustomizedDegree[index];
    }

    public Point getCustomizedPoint(int pointIndex) {
        return CustomizedPoint[pointIndex];
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the shared reference so that onSelect will not call hideSelectHint on a detached
        // view and the static field does not keep holding it.
        selectorAdapter = null;
    }

    @Override
    protected void onSelect(final View view, int selectedIndex) {
        // Ownership moves only when the touched selector has a different type. Example: the
        // customized selector owns it (type 2) and the default one is touched, so the customized
        // hint is hidden and selectColorType becomes 1; touching the default one again changes
        // nothing.
        if (colorType != selectColorType) {
            if (selectorAdapter != null) {
                selectorAdapter.hideSelectHint();
            }
            selectorAdapter = this;
            selectColorType = colorType;
        }
    }

    /**
     * 设置当前单独可编辑颜色
     */
    public void setColor(int index, int color, double degree, Point point) {
        // Default-palette selectors ignore this call.
        if (colorType == COLOR_CUSTOMIZED) {
            super.setColor(index, color);
            CustomizedDegree[index] = degree;
            CustomizedPoint[index] = point;
            // Only the degree array is persisted; the points live in memory only.
            saveDegree();
        }
    }

    public void setSelectColor(int color) {
        int index = getSelect();
        // Recolors the selected slot while keeping its stored degree and point.
        setColor(index, color, CustomizedDegree[index], CustomizedPoint[index]);
    }

    /**
     * 设置colorselector可编辑的颜色参数
     */
    public void setSelectColor(int color, double degree, Point point) {
        int index = getSelect();
        setColor(index, color, degree, point);
    }
}
