/*
 * Implements a row of seven weekday buttons, Monday first. Each button is a FrameLayout whose
 * first child ImageView shows an up or down drawable, taken from the Chinese or English table. A
 * click toggles that day in weekImageType and redraws all seven images. In single mode it also
 * resets every other day to up, then reports the state to the registered callback. The state is
 * reported as a 1-based day index in single mode or a bitmask otherwise, while setWeekSelectStatus
 * always reads a bitmask. The weeks array is only filled in onFinishInflate, so images cannot be
 * drawn before inflation completes.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calderio.colorful.R;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.utils.LanguageUtil;
import com.calderio.colorful.utils.ListUtil;

public class WeekSelectView extends LinearLayout implements View.OnClickListener{
    private static final int DAYS_OF_ONE_WEEK = 7;
    private boolean isSingleMode = false;
    /**
     * Index of the most recently clicked day, or -1 before any click; single mode keeps this day
     * out of the reset.
     */
    private int currentWeekDown = -1;
    
    private final FrameLayout[] weeks = new FrameLayout[DAYS_OF_ONE_WEEK];

    private WeekSelectCallback weekSelectCallback;
    /**
     * Per-day state with Monday at index 0; each value is a row index into the drawable tables, 0
     * for up and 1 for down.
     */
    private final int[] weekImageType = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Read once per instance, so the choice of drawable table is fixed for this view's lifetime.
     */
    private final boolean isChnMode = (LanguageUtil.isChnMode());
    
    /**
     * Rows are indexed by button state and columns by day from Monday, so
     * weekImageCnId[BUTTON_TYPE_DOWN][2] is Wednesday pressed.
     */
    private static final int[][] weekImageCnId = {
        {
            R.drawable.week_mo_cn_u, R.drawable.week_tu_cn_u, R.drawable.week_we_cn_u,
            R.drawable.week_th_cn_u, R.drawable.week_fr_cn_u, R.drawable.week_sa_cn_u,
            R.drawable.week_su_cn_u
        }, 
        {
            R.drawable.week_mo_cn_d, R.drawable.week_tu_cn_d, R.drawable.week_we_cn_d,
            R.drawable.week_th_cn_d, R.drawable.week_fr_cn_d, R.drawable.week_sa_cn_d,
            R.drawable.week_su_cn_d
        }
    };
    private static final int[][] weekImageEnId = {
        {
            R.drawable.week_mo_en_u, R.drawable.week_tu_en_u, R.drawable.week_we_en_u,
            R.drawable.week_th_en_u, R.drawable.week_fr_en_u, R.drawable.week_sa_en_u,
            R.drawable.week_su_en_u
        }, 
        {
            R.drawable.week_mo_en_d, R.drawable.week_tu_en_d, R.drawable.week_we_en_d,
            R.drawable.week_th_en_d, R.drawable.week_fr_en_d, R.drawable.week_sa_en_d,
            R.drawable.week_su_en_d
        }
    };
    private static final int BUTTON_TYPE_UP = 0;
    private static final int BUTTON_TYPE_DOWN = 1;
    
    public WeekSelectView(Context context){
        this(context, null);
    }

    public WeekSelectView(Context context, AttributeSet attrs){
        this(context, attrs, -1);
    }

    public WeekSelectView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    /**
     * If the last click just toggled its own day back up, nothing is left down after this reset.
     */
    private void clearSelectedState() {
        for (int i = 0; i < weekImageType.length; i++) {
            if (i != currentWeekDown) {
                weekImageType[i] = BUTTON_TYPE_UP;
            }
        }
    }
    
    void changeSelectedMode(boolean singleMode) {
        isSingleMode = singleMode;
    }
    
    /**
     * Because the array only ever holds 0 or 1, any day from 0 to 6 toggles and returns true; 7 or
     * more returns false, and a negative day throws.
     */
    boolean changeWeekType(int day) {
        if (day < DAYS_OF_ONE_WEEK) {
            if (weekImageType[day] == BUTTON_TYPE_DOWN) {
                weekImageType[day] = BUTTON_TYPE_UP;
                return true;
            } else if (weekImageType[day] == BUTTON_TYPE_UP) {
                weekImageType[day] = BUTTON_TYPE_DOWN;
                return true;
            }
        }
        return false;
    }

    void changeWeeksImage() {
        for (int i = 0; i < DAYS_OF_ONE_WEEK; i++) {
            // Assumes each day's first child is an ImageView and that onFinishInflate has already
            // filled weeks.
            ImageView weekImageView = (ImageView) weeks[i].getChildAt(0);
            if (isChnMode) {
                weekImageView.setImageResource(weekImageCnId[weekImageType[i]][i]);
            } else {
                weekImageView.setImageResource(weekImageEnId[weekImageType[i]][i]);
            }
        }
    }
    
    // Single mode: 1-based index of the selected day (0 if none); otherwise a bitmask with bit 0 for Monday.
    int getWeekSelectStatus() {
        int status = 0;
        if (isSingleMode) {
            for (int i = 0; i < DAYS_OF_ONE_WEEK; i++) {
                if (weekImageType[i] == BUTTON_TYPE_DOWN) {
                    // The break keeps the first pressed day, e.g. Wednesday alone gives 3.
                    status = i + 1;
                    break;
                }
            }
        } else {
            for (int i = 0; i < DAYS_OF_ONE_WEEK; i++) {
                if (weekImageType[i] == BUTTON_TYPE_DOWN) {
                    // For example, Monday and Wednesday pressed give 1 | 4 = 5.
                    status |= 1 << i;
                }
            }
        }

        return status;
    }

    @Override
    public void onClick(View v) {
        // The mode is re-evaluated on every click from the connected device names, so it can
        // change between clicks.
        changeSelectedMode(ListUtil.isY58cFootLampDevice(
            CommonControl.getInstance().getConnectedDeviceNameList()));
        boolean hasChange = false;
        switch(v.getId()) {
        case R.id.id_fl_week_sa:
            hasChange = changeWeekType(5);
            currentWeekDown = 5;
            break;
        case R.id.id_fl_week_we:
            hasChange = changeWeekType(2);
            currentWeekDown = 2;
            break;
        case R.id.id_fl_week_mo:
            hasChange = changeWeekType(0);
            currentWeekDown = 0;
            break;
        case R.id.id_fl_week_su:
            hasChange = changeWeekType(6);
            currentWeekDown = 6;
            break;
        case R.id.id_fl_week_fr:
            hasChange = changeWeekType(4);
            currentWeekDown = 4;
            break;
        case R.id.id_fl_week_th:
            hasChange = changeWeekType(3);
            currentWeekDown = 3;
            break;
        case R.id.id_fl_week_tu:
            hasChange = changeWeekType(1);
            currentWeekDown = 1;
            break;
        default:
            break;
        }
        
        // Runs after the toggle, so the clicked day keeps its new state while all others go up.
        if (isSingleMode) {
            clearSelectedState();
        }
       
        // An unknown view id leaves hasChange false, so nothing is redrawn and no callback fires.
        if (hasChange) {
            changeWeeksImage();
            if (weekSelectCallback != null) {
                weekSelectCallback.onWeekSelectChange(this, getWeekSelectStatus());
            }
        }
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        // The array order must match the day indices used in onClick and in the drawable tables.
        weeks[0] = findViewById(R.id.id_fl_week_mo);
        weeks[1] = findViewById(R.id.id_fl_week_tu);
        weeks[2] = findViewById(R.id.id_fl_week_we);
        weeks[3] = findViewById(R.id.id_fl_week_th);
        weeks[4] = findViewById(R.id.id_fl_week_fr);
        weeks[5] = findViewById(R.id.id_fl_week_sa);
        weeks[6] = findViewById(R.id.id_fl_week_su);
        
        weeks[0].setOnClickListener(this);
        weeks[1].setOnClickListener(this);
        weeks[2].setOnClickListener(this);
        weeks[3].setOnClickListener(this);
        weeks[4].setOnClickListener(this);
        weeks[5].setOnClickListener(this);
        weeks[6].setOnClickListener(this);
        
        // Draws the initial state, all up unless the state was already set.
        changeWeeksImage();
    }

    public void setWeekSelectCallback(WeekSelectCallback onWeekSelectChangeListener){
        weekSelectCallback = onWeekSelectChangeListener;
    }

    /**
     * Always decodes a bitmask whatever the mode, ignores bits above 6, leaves currentWeekDown
     * unchanged and fires no callback; e.g. 65 sets Monday (bit 0) and Sunday (bit 6) down.
     */
    public void setWeekSelectStatus(int weekStatus){
        for (int i = 0; i < DAYS_OF_ONE_WEEK; i++) {
            if (((weekStatus >> i) & 1) == 0) {
                weekImageType[i] = BUTTON_TYPE_UP;
            } else {
                weekImageType[i] = BUTTON_TYPE_DOWN;
            }
        }
        changeWeeksImage();
    }
    
    public interface WeekSelectCallback{
        void onWeekSelectChange(View weekSelectView, int weekStatus);
    }
    
}
