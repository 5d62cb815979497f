/*
 * Lets the user set the order of R, G and B by tapping a 3-by-3 grid, then sends that order over
 * Bluetooth and closes. Rows are the colors and columns the sequence positions; rgbTypeInColumn
 * holds the chosen row per column or -1, and diplayButtonMap holds each cell's state of down, up
 * or invalid. A tap runs checkDisplayPinIdAndModifyImage, which updates both arrays and redraws
 * the grid, the send button and the three-slot preview from them. Once all three slots are set,
 * pressing send transmits the positions and releasing it schedules finish() 600 ms later.
 */
package com.calderio.colorful.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.utils.BluetoothUtil;


public class PinSequenceActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    
    private ImageView ivBack;
    private LinearLayout llCon;
    private static final int DISPLAY_BUTTON_NUMBER = 3;
    private static final int R_TYPE = 0;
    private static final int G_TYPE = 1;
    private static final int B_TYPE = 2;
    /**
     * These states double as column indexes into each row of displayButtonImageIdMap, so their
     * order must match the down, up, invalid drawables there.
     */
    private static final int BUTTON_TYPE_DOWN = 0;
    private static final int BUTTON_TYPE_UP = 1;
    private static final int BUTTON_TYPE_INVALID = 2;
    private static final int EXIT_MESSAGE_ID = 100;
    
    private static final int[][] diplayButtonIdMap = {
            //R
            {R.id.id_iv_pin_r00, R.id.id_iv_pin_r01, R.id.id_iv_pin_r02},
            //G
            {R.id.id_iv_pin_r10, R.id.id_iv_pin_r11, R.id.id_iv_pin_r12},
            //B
            {R.id.id_iv_pin_r20, R.id.id_iv_pin_r21, R.id.id_iv_pin_r22}
    };
    
    private final ImageView[][] diplayButtonImageViewMap = new ImageView[3][3];
    private static final int[][] displayButtonImageIdMap = {
            //R
            {R.drawable.ic_pin_r_down, R.drawable.ic_pin_r_up, R.drawable.ic_pin_r_invalid},
            //G
            {R.drawable.ic_pin_g_down, R.drawable.ic_pin_g_up, R.drawable.ic_pin_g_invalid},
            
            {R.drawable.ic_pin_b_down, R.drawable.ic_pin_b_up, R.drawable.ic_pin_b_invalid}
    };
    
    private final ImageView[] diplayPinSequenceImageView = new ImageView[DISPLAY_BUTTON_NUMBER];
    /**
     * Indexes 0 to 2 match the R, G, B row types; index 3, equal to DISPLAY_BUTTON_NUMBER, is the
     * image for an unset slot.
     */
    private static final int[] displayPinImageId = {
            R.drawable.ic_pin_sequence_pr,
            R.drawable.ic_pin_sequence_pg,
            R.drawable.ic_pin_sequence_pb,
            R.drawable.ic_pin_sequence_pn,
    };
    
    /**
     * Being static, this and diplayButtonMap keep their values for the life of the process, so
     * reopening the screen shows the last selection, which onCreate redraws. Initially no column
     * is set and only column 0 is selectable.
     */
    private static final int[] rgbTypeInColumn = {-1, -1, -1,};
    
    private static final int[][] diplayButtonMap = {
            //R
            {BUTTON_TYPE_UP, BUTTON_TYPE_INVALID, BUTTON_TYPE_INVALID},
            //G
            {BUTTON_TYPE_UP, BUTTON_TYPE_INVALID, BUTTON_TYPE_INVALID},
            //B
            {BUTTON_TYPE_UP, BUTTON_TYPE_INVALID, BUTTON_TYPE_INVALID}
    };
    
    private ImageView ivSendCommand;
    
    /**
     * Created on the main thread with no looper argument, it uses that thread's looper; it handles
     * only the delayed exit message.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == EXIT_MESSAGE_ID) {
                finish();
            }
        }
    };
    
    private boolean checkDisplayPinIdAndModifyImage(int id) {
        for (int i = 0; i < diplayButtonIdMap.length; i++) {
            for (int j = 0; j < diplayButtonIdMap[i].length; j++) {
                if (diplayButtonIdMap[i][j] == id) {
                    boolean isNeedUpdate = false;
                    // A down cell is deselected, emptying its column; an up cell is selected and
                    // any other down cell in its column goes up, so a column has at most one down
                    // cell. Invalid cells change nothing, yet the click still counts as handled.
                    if (diplayButtonMap[i][j] == BUTTON_TYPE_DOWN) {
                        rgbTypeInColumn[j] = -1;
                        diplayButtonMap[i][j] = BUTTON_TYPE_UP;
                        isNeedUpdate = true;
                    } else if (diplayButtonMap[i][j] == BUTTON_TYPE_UP) {
                        rgbTypeInColumn[j] = i;
                        diplayButtonMap[i][j] = BUTTON_TYPE_DOWN;
                        isNeedUpdate = true;
                        for (int k = 0; k < diplayButtonIdMap.length; k++) {
                            if (k != i && diplayButtonMap[k][j] == BUTTON_TYPE_DOWN)
                                diplayButtonMap[k][j] = BUTTON_TYPE_UP;
                        }
                    }
    
                    if (isNeedUpdate) {
                        // A change in column j voids every later choice, since those depended on
                        // which colors were already used.
                        for (int k = j + 1; k < rgbTypeInColumn.length; k++) {
                            rgbTypeInColumn[k] = -1;
                        }
        
                        for (int a = 0; a < diplayButtonIdMap.length; a++) {
                            for (int b = j + 1; b < diplayButtonIdMap[a].length; b++) {
                                // Only column j+1 can become selectable, because for later columns
                                // the previous slot was just reset to -1; in it, rows already used
                                // become invalid. Example: choosing G in column 0 makes column 1 R
                                // up, G invalid, B up, and leaves column 2 all invalid.
                                if (rgbTypeInColumn[b - 1] == -1 || isRGBTypeInColumn(a))
                                    diplayButtonMap[a][b] = BUTTON_TYPE_INVALID;
                                else
                                    diplayButtonMap[a][b] = BUTTON_TYPE_UP;
                            }
                        }
        
                        setDisplayButtonImage();
                        setRGBSendCommandImage();
                        setPinSequenceRGBDisplay();
                    }
                    // True for any grid id even when nothing changed; false means the id is not a
                    // grid button.
                    return true;
                }
            }
        }
        return false;
    }
    
    private boolean isRGBTypeInColumn(int rgbType) {
        boolean retVal = false;
        for (int i = 0; i < rgbTypeInColumn.length; i++) {
            if (rgbTypeInColumn[i] == rgbType) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }
    
    private boolean isAllRGBSet() {
        boolean retVal = true;
        for (int i = 0; i < rgbTypeInColumn.length; i++) {
            if (rgbTypeInColumn[i] == -1) {
                retVal = false;
                break;
            }
        }
        return retVal;
    }
    
    private void setDisplayButtonImage() {
        for (int i = 0; i < diplayButtonIdMap.length; i++) {
            for (int j = 0; j < diplayButtonIdMap[i].length; j++) {
                // The cell's state picks the drawable within its color row.
                diplayButtonImageViewMap[i][j].setImageResource(displayButtonImageIdMap[i][diplayButtonMap[i][j]]);
            }
        }
    }
    
    private void setRGBSendCommandImage() {
        // The send button looks active only when every column has a color; onTouch applies the
        // same check before sending.
        if (isAllRGBSet()) {
            ivSendCommand.setImageResource(R.drawable.ic_pin_sequence_send_up);
        } else {
            ivSendCommand.setImageResource(R.drawable.ic_pin_sequence_send_invalid);
        }
    }
    
    private void setPinSequenceRGBDisplay() {
        for (int i = 0; i < rgbTypeInColumn.length; i++) {
            if (rgbTypeInColumn[i] == -1) {
                diplayPinSequenceImageView[i].setImageResource(displayPinImageId[DISPLAY_BUTTON_NUMBER]);
            } else {
                diplayPinSequenceImageView[i].setImageResource(displayPinImageId[rgbTypeInColumn[i]]);
            }
        }
    }
    
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.id_iv_back) {
            // Clears a pending delayed exit so the handler does not call finish() again later.
            handler.removeMessages(EXIT_MESSAGE_ID);
            finish();
        } else {
            checkDisplayPinIdAndModifyImage(id);
        }
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_sequence);
        
        ivBack = findViewById(R.id.id_iv_back);
        llCon = findViewById(R.id.id_ll_con);
        ivBack.setOnClickListener(this);
        
        ivSendCommand = findViewById(R.id.id_iv_pin_sequence_send);
        ivSendCommand.setOnTouchListener(this);
        
        diplayPinSequenceImageView[0] = findViewById(R.id.id_iv_pin_sequence_display_r);
        diplayPinSequenceImageView[1] = findViewById(R.id.id_iv_pin_sequence_display_g);
        diplayPinSequenceImageView[2] = findViewById(R.id.id_iv_pin_sequence_display_b);
        
        // Views follow diplayButtonIdMap, so diplayButtonImageViewMap[i][j] is the view for color
        // i at position j.
        for (int i = 0; i < diplayButtonIdMap.length; i++) {
            for (int j = 0; j < diplayButtonIdMap[i].length; j++) {
                ImageView item = findViewById(diplayButtonIdMap[i][j]);
                diplayButtonImageViewMap[i][j] = item;
                item.setOnClickListener(this);
            }
        }
        
        // Draws from the current static state, which may hold a selection from an earlier visit.
        setDisplayButtonImage();
        setRGBSendCommandImage();
        setPinSequenceRGBDisplay();
    
        // Skins 0 to 3 each pick a background; any other value keeps the layout's own.
        switch (CurrentModeBean.getSkin(this)) {
            case 0: {
                llCon.setBackgroundResource(R.drawable.ic_bg);
                break;
            }
            case 1: {
                llCon.setBackgroundResource(R.drawable.ic_bright);
                break;
            }
            case 2: {
                llCon.setBackgroundResource(R.drawable.ic_girl);
                break;
            }
            case 3: {
                llCon.setBackgroundResource(R.drawable.ic_boys);
                break;
            }
            default:
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending exit so the handler does not call finish() on a destroyed activity.
        handler.removeMessages(EXIT_MESSAGE_ID);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.id_iv_pin_sequence_send) {
            // Touches on send are consumed even when the order is incomplete, but then nothing is
            // sent or redrawn.
            if (isAllRGBSet()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ivSendCommand.setImageResource(R.drawable.ic_pin_sequence_send_down);
                        // Rows are 0-based, so positions go out as 1 to 3; e.g. G, B, R sends 2,
                        // 3, 1.
                        BluetoothUtil.getInstance().sendPinSequence(this, CommonControl.getInstance().getSelectConnectedAddressList(), rgbTypeInColumn[0] + 1, rgbTypeInColumn[1] + 1, rgbTypeInColumn[2] + 1, true);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        setRGBSendCommandImage();
                        // The hasMessages check keeps repeated presses from queuing more than one
                        // exit; the activity closes 600 ms after the first release.
                        if (!handler.hasMessages(EXIT_MESSAGE_ID))
                            handler.sendEmptyMessageDelayed(EXIT_MESSAGE_ID, 600L);
                        break;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
