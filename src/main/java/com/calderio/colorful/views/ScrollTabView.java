/*
 * Horizontal tab strip with arrow hints, built from three inflated children in order: left
 * ImageView, a HorizontalScrollView wrapping a LinearLayout of tab ViewGroups, and right
 * ImageView. On the first layout each visible tab is set to a fifth of the scroll view's width so
 * five fit per page. A scroll listener shows the arrows by whether the strip is at its start or
 * end, and arrows appear only when more than five tabs are visible.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ScrollTabView extends LinearLayout{
    private LinearLayout childView;
    private HorizontalScrollView scrollView;
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * One-shot flag: setLayoutParams starts another layout pass, and clearing this stops the
     * widths being set again; tabs made visible later keep their earlier width.
     */
    private boolean changeWidth = true;

    private static final int TAB_COUNT_PER_PAGE = 5;

    public ScrollTabView(Context context) {
        this(context, null);
    }

    public ScrollTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }


    /**
     * Counts only VISIBLE children; INVISIBLE and GONE tabs are excluded.
     */
    private int getVisibilityChildCount(ViewGroup vg) {
        int count = 0;
        for (int i = 0; i < vg.getChildCount(); i++) {
            if (vg.getChildAt(i).getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        return count;
    }


    /**
     * start means scrolled to the left edge and end to the right edge; at the start only the right
     * arrow shows, at the end only the left, otherwise both. INVISIBLE keeps the arrows' space so
     * the strip does not shift.
     */
    void displayArrow(boolean start, boolean end) {
        if (getVisibilityChildCount(childView) > TAB_COUNT_PER_PAGE) {
            if (start && !end) {
                leftArrow.setVisibility(View.INVISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
            } else if (!start && end) {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);
            } else {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
            }

        } else {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Casts by index, so the layout must declare the children in exactly this order or a
        // ClassCastException is thrown.
        leftArrow = ((ImageView) getChildAt(0));
        rightArrow = ((ImageView) getChildAt(2));
        scrollView = ((HorizontalScrollView) getChildAt(1));
        childView = (LinearLayout) scrollView.getChildAt(0);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
            // Uses a 10 px tolerance at both ends: with content 1000, viewport 500 and scrollX
            // 495, 1000 <= 1005 counts as the end; scrollX of 10 or less counts as the start.
            if (childView.getMeasuredWidth()<=scrollView.getScrollX()+scrollView.getWidth()+ 10) {
                displayArrow(false,true);
            }else {
                displayArrow(scrollView.getScrollX() > 10 ?false:true,false);
            }
            }
        });
        // Initial state assumes the strip starts at the left edge.
        displayArrow(true, false);


    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changeWidth) {
            // Integer division, so a 1083 px viewport gives 216 px tabs with 3 px left over.
            int w = scrollView.getWidth() / TAB_COUNT_PER_PAGE;
            int cnt = childView.getChildCount();
            for (int i = 0; i < cnt; i++) {
                ViewGroup vg = (ViewGroup) childView.getChildAt(i);
                if (vg.getVisibility() == View.VISIBLE) {
                    ViewGroup.LayoutParams lp = vg.getLayoutParams();
                    lp.width = w;
                    vg.setLayoutParams(lp);
                }
            }
            changeWidth = false;
        }
    }
}
