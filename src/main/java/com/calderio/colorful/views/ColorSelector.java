/*
 * Abstract TableLayout that shows one row of six color swatches inflated from color_row and tracks
 * the selection by index. On each layout pass the cells are sized to the view width. Once the
 * subclass's getColor succeeds, the colors load into colorTable and paint each swatch's
 * GradientDrawable background. setColor changes one swatch and persists all six through
 * CurrentModeBean. A click calls the onSelect hook, then lets OnSelectListener accept or veto the
 * new index, and the hint image moves only when the index is accepted.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calderio.colorful.R;
import com.calderio.colorful.SmartLedApplication;
import com.calderio.colorful.beans.CurrentModeBean;

import java.util.HashMap;

public abstract class ColorSelector extends TableLayout implements View.OnClickListener {

    public static final int COLOR_SELECTOR_COUNT = 6;
    private final Context context;
    private OnSelectListener onSelectListener;
    /**
     * Maps index to color; stays empty until getColor reports success, and setColor does nothing
     * while it is empty.
     */
    private final HashMap<Integer, Integer> colorTable = new HashMap<>();
    private final HashMap<Integer, RelativeLayout> colorTableLayout = new HashMap<>();
    /**
     * Selected swatch index, initially 0.
     */
    private int mSelect;


    public ColorSelector(Context context) {
        super(context);
        // InitRow runs before the context field is set, so it uses the parameter.
        InitRow(context);
        this.context = context;
    }

    public ColorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        InitRow(context);
        this.context = context;
    }

    private void InitRow(Context context) {
        TableRow row = new TableRow(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(layoutParams);
        {
            for (int i = 0; i < COLOR_SELECTOR_COUNT; i++) {
                // Inflating against row without attaching gives the cell TableRow layout params,
                // which changeWidth casts to MarginLayoutParams.
                RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.color_row, row, false);
                // The tag is the index that onClick reads back.
                layout.setTag(i);
                layout.setOnClickListener(this);
                row.addView(layout);
                colorTableLayout.put(i, layout);
            }
        }
        addView(row);
    }

    private void changeColor() {
        int[] colors = new int[COLOR_SELECTOR_COUNT];
        // Loads the colors once; if getColor returns false the table stays empty and the load is
        // retried on the next layout.
        if (colorTable.size() == 0 && getColor(colors)) {
            for (int i = 0; i < COLOR_SELECTOR_COUNT; i++) {
                colorTable.put(i, colors[i]);
            }
        }
        for (int i = 0; i < COLOR_SELECTOR_COUNT; i++) {
            GradientDrawable drawable = (GradientDrawable) colorTableLayout.get(i).getBackground();
            if (drawable != null && colorTable.containsKey(i)) {
                drawable.setColor(colorTable.get(i));
            }
        }

    }

    private void changeWidth() {
        // Divides by nine cell widths: six cells plus six half-width right margins. E.g. 900 px
        // wide gives 100 px cells with 50 px margins, and 6 × 150 = 900.
        int width = getWidth() / (COLOR_SELECTOR_COUNT + 3);
        int margin = width / 2;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof TableRow) {
                TableRow row = (TableRow) child;
                int rowCount = row.getChildCount();
                for (int j = 0; j < rowCount; j++) {
                    View rowChild = row.getChildAt(j);
                    if (rowChild instanceof RelativeLayout) {
                        MarginLayoutParams layoutParams = (MarginLayoutParams) rowChild.getLayoutParams();
                        layoutParams.rightMargin = margin;
                        layoutParams.width = width;
                        layoutParams.height = width;
                    }
                }
            }
        }
    }

    private ImageView getColorSelectHintImageView(int index) {
        RelativeLayout layout = colorTableLayout.get(index);
        return layout.findViewById(R.id.id_select_color);
    }

    /**
     * @param color 一组颜色值
     * @return true表示已经获得颜色值 false表示未获得
     */
    protected abstract boolean getColor(int[] color);

    public int getSelect() {
        return mSelect;
    }

    public int getSelectColor() {
        // Unboxing throws NullPointerException if the colors have not loaded yet.
        return colorTable.get(mSelect);
    }

    public void hideSelectHint() {
        getColorSelectHintImageView(mSelect).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        int select = (int) v.getTag();
        // The hook runs with the clicked index before the listener decides, even when the
        // selection is then vetoed.
        onSelect(this, select);
        int oldSelect = mSelect;
        ImageView oldHint = getColorSelectHintImageView(mSelect);

        mSelect = select;
        ImageView newHint = null;
        // With no listener, or when it returns false, mSelect reverts and no hint changes.
        if (onSelectListener != null && onSelectListener.onSelect(this, select)) {
            oldHint.setVisibility(View.INVISIBLE);
            if (select != oldSelect) {
                newHint = getColorSelectHintImageView(select);
            } else {
                newHint = oldHint;
            }
            newHint.setVisibility(View.VISIBLE);
        } else {
            mSelect = oldSelect;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Sizing and colors are set before the children are laid out.
        changeWidth();
        changeColor();
        super.onLayout(changed, l, t, r, b);
    }

    protected abstract void onSelect(View view, int selectId);

    protected void setColor(int index, int color) {
        // Out-of-range indices and calls made before the colors load are ignored.
        if (index < 0 || index >= COLOR_SELECTOR_COUNT) return;
        if (colorTable.size() == 0) {//不存在颜色表
            return;
        }
        colorTable.put(index, color);
        // Persists all six colors on every change.
        saveColor();
        for (int i = 0; i < COLOR_SELECTOR_COUNT; i++) {
            GradientDrawable drawable = (GradientDrawable) colorTableLayout.get(i).getBackground();
            if (drawable != null) {
                drawable.setColor(colorTable.get(i));
            }
        }
    }

    /**
     * 保存自定义颜色
     */
    private void saveColor() {
        int[] iColors = new int[COLOR_SELECTOR_COUNT];
        for (int i = 0; i < iColors.length; i++) {
            // The table is filled for all six indices at once, so each get here is non-null.
            iColors[i] = colorTable.get(i);
        }
        CurrentModeBean.saveCustomColors(SmartLedApplication.getContextObject(), iColors);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Works like onClick but without the listener veto; select must be 0–5, because other indices
     * have no cell and the hint lookup fails.
     */
    public void setSelect(int select) {
        onSelect(this, select);
        int oldSelect = mSelect;
        ImageView oldHint = getColorSelectHintImageView(mSelect);
        mSelect = select;
        ImageView newHint;
        oldHint.setVisibility(View.INVISIBLE);
        if (select != oldSelect) {
            newHint = getColorSelectHintImageView(select);
        } else {
            newHint = oldHint;
        }
        newHint.setVisibility(View.VISIBLE);
    }

    /**
     * Any hint already showing stays where it is.
     */
    public void setSelectWithoutHint(int select) {
        mSelect = select;//设置选择的颜色，并不会显示颜色提示
    }

    public void showSelectHint() {
        getColorSelectHintImageView(mSelect).setVisibility(View.VISIBLE);
    }

    public void showTextHint(int index, String text, int textColorResId) {
        RelativeLayout layout = colorTableLayout.get(index);
        if (layout != null) {
            TextView hintText = layout.findViewById(R.id.id_hint_text);
            TextView hintStarLightText = layout.findViewById(R.id.id_hint_star_light_text);
            hintText.setText(text);
            hintText.setTextColor(getResources().getColor(textColorResId));

            hintStarLightText.setText(text);
            hintStarLightText.setTextColor(getResources().getColor(textColorResId));
            // Both arguments are the same literal, so this branch always runs: the star-light text
            // is shown and the plain text is hidden.
            if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                hintStarLightText.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.GONE);
            } else {
                hintStarLightText.setVisibility(View.GONE);
                hintText.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface OnSelectListener {

        /**
         * Return true to accept the selection; false keeps the previous one.
         */
        boolean onSelect(View v, int select);
    }
}
