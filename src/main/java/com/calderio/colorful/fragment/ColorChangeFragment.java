/*
 * Drives the LED color screen: a palette view, two color selector strips, an on/off switch and
 * brightness, speed and laser-mode controls turn user input into commands sent through
 * BluetoothUtil to the connected addresses held by CommonControl. The palette has four modes;
 * MODE1 and MODE2 pick RGB colors, MODE3 and MODE4 pick a level that goes out as a brightness or
 * laser value, and the mode button cycles through them in that order. The fields lastSelect and
 * lastPalette remember which customized slot and which RGB wheel mode to return to after leaving
 * MODE3 or MODE4. Per-channel on/off flags live in the RGBWControl singleton and are read back to
 * set the switch whenever the mode changes. The selection, palette, switch, slider-release and
 * RGB-row handlers call checkPermission first, which only broadcasts a request and does not stop
 * the command that follows.
 */
package com.calderio.colorful.fragment;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calderio.colorful.R;
import com.calderio.colorful.adapter.ColorSelectorAdapter;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.constants.Permissions;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.data.RGBWControl;
import com.calderio.colorful.permission.PermissionReq;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.utils.ListUtil;
import com.calderio.colorful.utils.PermissionsBroadcastUtils;
import com.calderio.colorful.views.ColorSelector;
import com.calderio.colorful.views.RainbowPalette;
import com.calderio.colorful.views.SwitchButton;

import java.util.List;

/**
 * Fragment of changing LED color
 */

public class ColorChangeFragment extends Fragment implements RainbowPalette.OnColorChangedListener,
        ColorSelector.OnSelectListener, SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, SwitchButton.OnSwitchListener, RGBAdjustDialogFragment.OnExitListener {
    private static final String TAG = "ColorChangeFragment";
    private TextView rView;
    private TextView gView;
    private TextView bView;
    private View lineView;
    private View rgbAdjustView;
    private RadioGroup rgLaserMode;
    private ColorSelectorAdapter colorDefault, colorCustomized;
    private SwitchButton rgbwSwitchButton;
    private SeekBar colorChangeSeekBar; // 修改颜色亮度
    private RainbowPalette palette;
    private ImageButton changeMode;
    private LinearLayout llSpeedView, llLightnessView;
    /**
     * Position in the customized strip of the last plain color slot picked, never the temperature
     * or single-color slot; the mode button and default-strip taps reselect it when returning to a
     * wheel mode.
     */
    private int lastSelect;
    /**
     * Wheel mode, MODE1 or MODE2, to switch back to when a plain color is picked while the palette
     * is in MODE3 or MODE4; only the mode button sets it after creation.
     */
    private int lastPalette;
    /**
     * Non-null while the RGB adjust dialog is open; onOK and onCancel reset it so a later tap on
     * the RGB row can open a new one.
     */
    RGBAdjustDialogFragment dialogFragment;

    private ImageView ivReduce, ivAdd;//调节滑动条
    /**
     * Picked once per instance by API level, one set below S and the other from S onward;
     * checkPermission tests this array.
     */
    private final String[] permissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? Permissions.BLUETOOTH_MODE : Permissions.BLUETOOTH_MODE_12;//蓝牙权限

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color_change, container, false);

        colorDefault = view.findViewById(R.id.id_color_default_select);
        colorCustomized = view.findViewById(R.id.id_color_customized_select);
        // Start on the first customized slot with MODE1 as the wheel to return to, matching the
        // palette mode set further down.
        lastSelect = 0;
        lastPalette = RainbowPalette.MODE1;

        palette = view.findViewById(R.id.id_palette);
        palette.setOnChangeListener(this);

        changeMode = view.findViewById(R.id.id_change_mode);
        changeMode.setOnClickListener(this);

        rgbAdjustView = view.findViewById(R.id.id_ll_rgb_adjust);
        rgbAdjustView.setOnClickListener(this);

        llSpeedView = view.findViewById(R.id.id_ll_speed_view);
        llLightnessView = view.findViewById(R.id.id_ll_lightness_view);
        SeekBar sbSpeedView = view.findViewById(R.id.id_sb_speed_change);
        sbSpeedView.setOnSeekBarChangeListener(this);
        lineView = view.findViewById(R.id.line_view);
        // Both literals are equal, so the divider is hidden; the same constant comparison takes
        // its first branch everywhere else in this class.
        if (TextUtils.equals("astronautLamp", "astronautLamp")) {
            lineView.setVisibility(View.GONE);
        } else {
            lineView.setVisibility(View.VISIBLE);
        }
        rgLaserMode = view.findViewById(R.id.id_rg_laser_mode);
        rgLaserMode.setOnCheckedChangeListener(this::onLaserModeChecked);

        ivReduce = view.findViewById(R.id.id_iv_reduce);
        ivAdd = view.findViewById(R.id.id_iv_add);
        ivReduce.setOnClickListener(this);
        ivAdd.setOnClickListener(this);

        colorDefault.setOnSelectListener(this);
        colorCustomized.setOnSelectListener(this);

        rView = view.findViewById(R.id.id_tv_r);
        gView = view.findViewById(R.id.id_tv_g);
        bView = view.findViewById(R.id.id_tv_b);
        // Only the label text is seeded from customized slot 0; the tinted backgrounds come later
        // from changeAdjustIndicator. The text must stay a plain integer because the RGB row click
        // parses it.
        int color_temp = ColorSelectorAdapter.getColor(ColorSelectorAdapter.COLOR_CUSTOMIZED, 0);
        rView.setText("" + Color.red(color_temp));
        gView.setText("" + Color.green(color_temp));
        bView.setText("" + Color.blue(color_temp));

        rgbwSwitchButton = view.findViewById(R.id.id_sb_rgbw_onoff);
        rgbwSwitchButton.setOnSwitchListener(this);

        colorChangeSeekBar = view.findViewById(R.id.id_sb_brightness_change);
        colorChangeSeekBar.setOnSeekBarChangeListener(this);

        // The palette must be in MODE1 before this send because getPaletteMode reads it and maps
        // MODE1 to 1; the current slider progress goes out with lastTime false.
        palette.setMode(RainbowPalette.MODE1);
        BluetoothUtil.getInstance().sendBrightnessChange(getContext(),
                CommonControl.getInstance().getSelectConnectedAddressList(),
                colorChangeSeekBar.getProgress(), getPaletteMode(), false);

        return view;
    }

    /**
     * Sends laser mode 1 when the first radio button is checked and 2 for any other id, including
     * -1 when the group is cleared.
     */
    private void onLaserModeChecked(RadioGroup group, int checkedId) {
        int laserMode = 2;
        if (checkedId == R.id.id_rb_laser_mode1) {
            laserMode = 1;
        }
        List<String> addressList = CommonControl.getInstance().getSelectConnectedAddressList();
        BluetoothUtil.getInstance().sendLaserMode(getContext(), addressList, laserMode, false);
    }

    /**
     * Maps a palette angle to a 0 to 100 percent: above 6.26 gives 100, below 0.01 gives 0,
     * otherwise it is linear over the 6.25-wide span. For example 3.135 gives 3.125 * 100 / 6.25 =
     * 50.
     */
    private double Degree2Percent(double degree) {
        if (degree > 6.26) {
            return 100;
        } else if (degree < 0.01) {
            return 0;
        } else {
            return (degree - 0.01) * 100 / 6.25;
        }
    }

    /**
     * Shows each channel on its own label tinted with only that channel; for 0xFF3366 the labels
     * read 255, 51 and 102 on pure red, green and blue backgrounds.
     */
    private void changeAdjustIndicator(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        rView.setBackgroundColor(Color.rgb(r, 0, 0));
        gView.setBackgroundColor(Color.rgb(0, g, 0));
        bView.setBackgroundColor(Color.rgb(0, 0, b));
        rView.setText("" + r);
        gView.setText("" + g);
        bView.setText("" + b);
    }

    /**
     * Stores a palette pick in the customized strip: in the wheel modes it replaces the currently
     * selected slot, while MODE3 and MODE4 write the fixed temperature or single-color slot
     * together with the angle and indicator point.
     */
    private void changeColorSelector(int color, int mode, double degree, Point tabIndicatorPos) {
        if (mode == RainbowPalette.MODE1 || mode == RainbowPalette.MODE2) {
            colorCustomized.setSelectColor(color, degree, tabIndicatorPos);
        } else if (mode == RainbowPalette.MODE3) {
            colorCustomized.setColor(ColorSelectorAdapter.COLOR_TEMPERATURE_INDEX, color, degree, tabIndicatorPos);
        } else if (mode == RainbowPalette.MODE4) {
            colorCustomized.setColor(ColorSelectorAdapter.SINGLE_COLOR_INDEX, color, degree, tabIndicatorPos);
        }
    }

    /**
     * Sets the palette mode and the matching mode button icon, then resyncs the switch so it shows
     * the flag of the channel the new mode controls; an unknown value changes neither palette nor
     * icon but still resyncs.
     */
    private void changePaletteMode(int mode) {
        if (mode == RainbowPalette.MODE1) {
            palette.setMode(RainbowPalette.MODE1);
            changeMode.setBackgroundResource(R.drawable.ic_small_wheel);
        } else if (mode == RainbowPalette.MODE2) {
            palette.setMode(RainbowPalette.MODE2);
            if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                changeMode.setBackgroundResource(R.drawable.green_s);
            } else {
                changeMode.setBackgroundResource(R.drawable.temprature_s);
            }
        } else if (mode == RainbowPalette.MODE3) {
            palette.setMode(RainbowPalette.MODE3);
            changeMode.setBackgroundResource(R.drawable.black_s);
        } else if (mode == RainbowPalette.MODE4) {
            palette.setMode(RainbowPalette.MODE4);
            changeMode.setBackgroundResource(R.drawable.ic_colorwheel);
        }
        changeRGBWSwitchButtonStatus();
    }

    /**
     * MODE4 shows the W flag, MODE3 the CCT flag, and every other mode the RGB flag from
     * RGBWControl.
     */
    private void changeRGBWSwitchButtonStatus() {
        boolean isOpen;
        int curMode = palette.getMode();
        if (curMode == RainbowPalette.MODE4) {
            isOpen = RGBWControl.getsInstance().isWOn();
        } else if (curMode == RainbowPalette.MODE3) {
            isOpen = RGBWControl.getsInstance().isCCTOn();
        } else {
            isOpen = RGBWControl.getsInstance().isRGBOn();
        }
        if (isOpen) {
            rgbwSwitchButton.openButton();
        } else {
            rgbwSwitchButton.closeButton();
        }
    }

    /**
     * Does nothing without a context or when every permission in the array is granted; otherwise
     * it broadcasts a check request unless CurrentModeBean.isFirstDenyPermission is set.
     */
    private void checkPermission() {
        if (getContext() != null && PermissionReq.getDeniedPermissions(getContext(), permissions).size() != 0) {//如果没有权限
            if (!CurrentModeBean.isFirstDenyPermission) {//如果不是第一次点击不再提示权限
                PermissionsBroadcastUtils.sendCheckPermissionBroadcast(getContext());
            }
        }
    }

    /**
     * Translates the palette mode into the code sent with brightness commands: MODE1 and MODE2
     * give 1, MODE3 gives 4, MODE4 gives 2, and any other value falls back to 1.
     */
    private int getPaletteMode() {
        int curPaletteMode = palette.getMode();
        int getMode = 1;
        if (curPaletteMode == RainbowPalette.MODE1) {
            getMode = 1;
        } else if (curPaletteMode == RainbowPalette.MODE2) {
            getMode = 1;
        } else if (curPaletteMode == RainbowPalette.MODE3) {
            if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                getMode = 4;
            } else {
                getMode = 3;
            }
        } else if (curPaletteMode == RainbowPalette.MODE4) {
            getMode = 2;
        }
        return getMode;
    }

    private void sendColor(int color, double degree, int mode, boolean lastTime) {
        // The percent is truncated by the cast, e.g. an angle of 3.2 gives 3.19 * 100 / 6.25 =
        // 51.04 and sends 51.
        int brightness = (int) Degree2Percent(degree);
        // Wheel modes send the RGB color itself and do not use the angle.
        if (mode == RainbowPalette.MODE1 || mode == RainbowPalette.MODE2) {
            BluetoothUtil.getInstance().sendColor(getContext(),
                    CommonControl.getInstance().getSelectConnectedAddressList(), color, lastTime);
        } else if (mode == RainbowPalette.MODE3) {/*色温界面*/
            if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                // In MODE3 the percent goes out as a brightness change with code 4 and lastTime
                // passed as true whatever the caller gave, then the method returns.
                BluetoothUtil.getInstance().sendBrightnessChange(getContext(),
                        CommonControl.getInstance().getSelectConnectedAddressList(), brightness,
                        getPaletteMode(), true);
                return;
            } else if (ListUtil.isContainsCCTDevice(CommonControl.getInstance().getConnectedDeviceNameList())) {
                BluetoothUtil.getInstance().sendColorTemperature(getContext(),
                        CommonControl.getInstance().getSelectConnectedAddressList(),
                        100 - brightness, brightness, lastTime);
            } else {
                BluetoothUtil.getInstance().sendColor(getContext(),
                        CommonControl.getInstance().getSelectConnectedAddressList(), color, lastTime);
            }
        } else if (mode == RainbowPalette.MODE4) {
            if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                // In MODE4 the percent is sent as a laser level with the caller's lastTime.
                BluetoothUtil.getInstance().sendLaser(getContext(),
                        CommonControl.getInstance().getSelectConnectedAddressList(), brightness, lastTime);
            } else if (ListUtil.isContainsWDevice(CommonControl.getInstance().getConnectedDeviceNameList())) {
                //单独发送白光指令
                BluetoothUtil.getInstance().sendSingleColor(getContext(),
                        CommonControl.getInstance().getSelectConnectedAddressList(), brightness, lastTime);
            } else {
                BluetoothUtil.getInstance().sendColor(getContext(),
                        CommonControl.getInstance().getSelectConnectedAddressList(), color, lastTime);
            }
        }
    }

    /**
     * Handles a tap in either selector strip and returns true. It first decides whether the
     * palette must switch: the temperature and single-color slots move to MODE3 or MODE4, while a
     * plain slot or any default color moves from MODE3 or MODE4 back to lastPalette, and -1 means
     * stay. It then sends the tapped strip's color and angle and sets which controls are visible
     * for the resulting mode.
     */
    @Override
    public boolean onSelect(View colorView, int position) {
        checkPermission();
        int mPaletteMode = palette.getMode(), mode = -1;
        int type = ((ColorSelectorAdapter) colorView).getColorType();
        if (type == ColorSelectorAdapter.COLOR_CUSTOMIZED) {
            // Tapping the slot for the mode already shown leaves mode at -1, so no switch happens
            // but the color is still sent.
            if (position == ColorSelectorAdapter.COLOR_TEMPERATURE_INDEX) {
                mode = RainbowPalette.MODE3;
                if (mPaletteMode == RainbowPalette.MODE3) {
                    //当前已是色温界面并且选择的也是色温，不需要切换
                    mode = -1;
                }
            } else if (position == ColorSelectorAdapter.SINGLE_COLOR_INDEX) {
                mode = RainbowPalette.MODE4;
                if (mPaletteMode == RainbowPalette.MODE4) {
                    //当前已是白光界面并且选择的也是白光，不需要切换
                    mode = -1;
                }
            } else {
                if (mPaletteMode == RainbowPalette.MODE3 || mPaletteMode == RainbowPalette.MODE4) {
                    if (lastPalette == RainbowPalette.MODE1) {
                        mode = RainbowPalette.MODE1;
                    } else if (lastPalette == RainbowPalette.MODE2) {
                        mode = RainbowPalette.MODE2;
                    } else {
                        Log.e(TAG, "onSelect: Unknown mode.");
                    }
                }
                // Remembered only for plain customized slots, so later returns to a wheel mode can
                // reselect it.
                lastSelect = position;
            }
        } else {
            if (mPaletteMode == RainbowPalette.MODE3 || mPaletteMode == RainbowPalette.MODE4) {
                if (lastPalette == RainbowPalette.MODE1) {
                    mode = RainbowPalette.MODE1;
                } else if (lastPalette == RainbowPalette.MODE2) {
                    mode = RainbowPalette.MODE2;
                } else {
                    Log.e(TAG, "onSelect: Unknown mode.");
                }
            }
            // A default color was tapped, so the customized strip is put back on the remembered
            // slot.
            colorCustomized.setSelectWithoutHint(lastSelect);
        }
        if (mode != -1) {
            changePaletteMode(mode);
            // The new mode drives the routing in sendColor and the visibility choices below, so it
            // replaces the value read at entry.
            mPaletteMode = mode;
        }
        // Color and angle come from the tapped strip, not from the palette.
        int color = ((ColorSelectorAdapter) colorView).getSelectColor();
        double degree = ((ColorSelectorAdapter) colorView).getCustomizedDegree(position);
        sendColor(color, degree, mPaletteMode, true);
        // Wheel modes show the RGB adjust row and lightness row; MODE3 shows laser mode and speed;
        // MODE4 hides all of them.
        if (mPaletteMode == RainbowPalette.MODE1 || mPaletteMode == RainbowPalette.MODE2) {
            changeAdjustIndicator(color);
            if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                rgbAdjustView.setVisibility(View.VISIBLE);
                rgLaserMode.setVisibility(View.INVISIBLE);
                llSpeedView.setVisibility(View.INVISIBLE);
                llLightnessView.setVisibility(View.VISIBLE);
            }
        } else {
            rgbAdjustView.setVisibility(View.INVISIBLE);
            if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                if (mPaletteMode == RainbowPalette.MODE3) {
                    rgLaserMode.setVisibility(View.VISIBLE);
                    llSpeedView.setVisibility(View.VISIBLE);
                } else {
                    rgLaserMode.setVisibility(View.INVISIBLE);
                    llSpeedView.setVisibility(View.INVISIBLE);
                }
                llLightnessView.setVisibility(View.INVISIBLE);
            }
        }
        return true;
    }

    @Override
    public void onColorChanged(int color, Point tabIndicatorPos, double degree) {
        checkPermission();
        changeAdjustIndicator(color);
        changeColorSelector(color, palette.getMode(), degree, tabIndicatorPos);
        sendColor(color, degree, palette.getMode(), true);
        Log.v(TAG, "Color=" + Integer.toHexString(color) + " degree=" + degree);
    }

    @Override
    public void onClick(View v) {
        int curPaletteMode = palette.getMode();
        // The mode button cycles MODE1 to MODE2 to MODE3 to MODE4 and back to MODE1. Entering a
        // wheel mode records it in lastPalette and reselects lastSelect; entering MODE3 or MODE4
        // selects the fixed temperature or single-color slot.
        if (v.getId() == R.id.id_change_mode) {
            if (curPaletteMode == RainbowPalette.MODE1) {
                lastPalette = RainbowPalette.MODE2;
                changePaletteMode(lastPalette);
                colorCustomized.setSelect(lastSelect);
                rgbAdjustView.setVisibility(View.VISIBLE);
            } else if (curPaletteMode == RainbowPalette.MODE2) {
                changePaletteMode(RainbowPalette.MODE3);
                colorCustomized.setSelect(ColorSelectorAdapter.COLOR_TEMPERATURE_INDEX);
                rgbAdjustView.setVisibility(View.INVISIBLE);
                if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                    llSpeedView.setVisibility(View.VISIBLE);
                    llLightnessView.setVisibility(View.INVISIBLE);
                    rgLaserMode.setVisibility(View.VISIBLE);
                }
            } else if (curPaletteMode == RainbowPalette.MODE3) {
                changePaletteMode(RainbowPalette.MODE4);
                colorCustomized.setSelect(ColorSelectorAdapter.SINGLE_COLOR_INDEX);
                rgbAdjustView.setVisibility(View.INVISIBLE);
                if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                    llSpeedView.setVisibility(View.INVISIBLE);
                    llLightnessView.setVisibility(View.INVISIBLE);
                    rgLaserMode.setVisibility(View.INVISIBLE);
                }
            } else if (curPaletteMode == RainbowPalette.MODE4) {
                lastPalette = RainbowPalette.MODE1;
                changePaletteMode(lastPalette);
                colorCustomized.setSelect(lastSelect);
                rgbAdjustView.setVisibility(View.VISIBLE);
                if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                    llLightnessView.setVisibility(View.VISIBLE);
                }
            }
        } else if (v.getId() == R.id.id_ll_rgb_adjust) {//RGB调整
            checkPermission();
            // Opens at most one dialog; its defaults are parsed from the label text, so the labels
            // must always hold plain integers.
            if (dialogFragment == null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                int defaultR = Integer.parseInt(rView.getText().toString());
                int defaultG = Integer.parseInt(gView.getText().toString());
                int defaultB = Integer.parseInt(bView.getText().toString());
                dialogFragment = RGBAdjustDialogFragment.newInstance(defaultR, defaultG, defaultB);
                dialogFragment.setOnExitListener(this);
                dialogFragment.show(fragmentManager, "RGBAdjustDialogFragment");
            }
        } else if (v.getId() == R.id.id_iv_reduce) {
            int progress = colorChangeSeekBar.getProgress();
            // setProgress alone sends nothing here, since onProgressChanged is empty and
            // onStopTrackingTouch only fires on touch, so the new value is sent directly; steps
            // stop at 0.
            if (progress > 0) {
                progress--;
                colorChangeSeekBar.setProgress(progress);
                BluetoothUtil.getInstance().sendBrightnessChange(getContext(),
                        CommonControl.getInstance().getSelectConnectedAddressList(),
                        progress, getPaletteMode(), true);
            }
        } else if (v.getId() == R.id.id_iv_add) {
            int progress = colorChangeSeekBar.getProgress();
            // One step up while below 100; e.g. progress 99 becomes 100 and is sent, while at 100
            // nothing happens.
            if (progress < 100) {
                progress++;
                colorChangeSeekBar.setProgress(progress);
                BluetoothUtil.getInstance().sendBrightnessChange(getContext(),
                        CommonControl.getInstance().getSelectConnectedAddressList(),
                        progress, getPaletteMode(), true);
            }
        }
    }

    @Override
    public void onOK(int redValue, int greenValue, int blueValue) {
        int mode = palette.getMode();
        if (mode == RainbowPalette.MODE1 || mode == RainbowPalette.MODE2) {
            int color = Color.rgb(redValue, greenValue, blueValue);
            changeAdjustIndicator(color);
            colorCustomized.setSelectColor(color);
            BluetoothUtil.getInstance().sendColor(getContext(),
                    CommonControl.getInstance().getSelectConnectedAddressList(), color, true);
        }
        // Cleared in every mode so the RGB row can open a fresh dialog.
        dialogFragment = null;
    }

    @Override
    public void onCancel() {
        dialogFragment = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        checkPermission();
        int seekMode;
        if (seekBar.getId() == R.id.id_sb_speed_change) {
            List<String> addressList = CommonControl.getInstance().getSelectConnectedAddressList();
            BluetoothUtil.getInstance().sendLaserSpeed(getContext(), addressList, seekBar.getProgress(), true);
        } else {
            int curPaletteMode = palette.getMode();
            // Same mapping as getPaletteMode, MODE1 and MODE2 to 1, MODE3 to 4, MODE4 to 2, else
            // 1; since the two literals match, getPaletteMode is not consulted.
            seekMode = 1;
            if (curPaletteMode == RainbowPalette.MODE1) {
                seekMode = 1;
            } else if (curPaletteMode == RainbowPalette.MODE2) {
                seekMode = 1;
            } else if (curPaletteMode == RainbowPalette.MODE3) {
                seekMode = 4;
            } else if (curPaletteMode == RainbowPalette.MODE4) {
                seekMode = 2;
            }
            if (!TextUtils.equals("astronautLamp", "astronautLamp")) {
                seekMode = getPaletteMode();
            }
            BluetoothUtil.getInstance().sendBrightnessChange(getContext(),
                    CommonControl.getInstance().getSelectConnectedAddressList(),
                    seekBar.getProgress(), seekMode, true);
        }
    }

    @Override
    public void onSwitchChange(View switchView, boolean isOpen) {
        checkPermission();
        int currentPaletteMode = palette.getMode();
        List<String> deviceList = CommonControl.getInstance().getConnectedDeviceNameList();
        boolean isCCTContain = ListUtil.isContainsCCTDevice(deviceList);
        boolean isWContain = ListUtil.isContainsWDevice(deviceList);
        int mode;
        // White mode: with a W device only the W flag changes and the code is 2; otherwise RGB
        // follows too, and with no CCT device CCT follows as well, giving code 0 instead of 1.
        if (currentPaletteMode == RainbowPalette.MODE4) {/*白光界面*/
            RGBWControl.getsInstance().setWOn(isOpen);
            if (isWContain) {
                mode = 2;
            } else {
                RGBWControl.getsInstance().setRGBOn(isOpen);
                if (isCCTContain) {
                    mode = 1;
                } else {
                    RGBWControl.getsInstance().setCCTOn(isOpen);
                    mode = 0;
                }
            }
        } else if (currentPaletteMode == RainbowPalette.MODE3) {/*色温界面*/
            // Temperature mode: with a CCT device the code is 4; without one the code is 4 if a W
            // device is present, else the W flag also follows and the code is 0.
            RGBWControl.getsInstance().setCCTOn(isOpen);
            if (isCCTContain) {
                if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                    mode = 4;
                } else {
                    mode = 3;
                }
            } else {
                if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                    RGBWControl.getsInstance().setCCTOn(isOpen);
                } else {
                    RGBWControl.getsInstance().setRGBOn(isOpen);
                }
                if (isWContain) {
                    if (TextUtils.equals("astronautLamp", "astronautLamp")) {
                        mode = 4;
                    } else {
                        mode = 1;
                    }
                } else {
                    RGBWControl.getsInstance().setWOn(isOpen);
                    mode = 0;
                }
            }
            Log.d("aaaaa", "打印当前的值是" + mode + "..." + RGBWControl.getsInstance().isCCTOn());
        } else {
            // Wheel modes: RGB changes, and CCT and W follow when no device of that kind is
            // connected; the code is 1 if either kind is present, else 0. E.g. with only RGB
            // devices, switching off sets all three flags false and sends code 0.
            RGBWControl.getsInstance().setRGBOn(isOpen);
            if (!isCCTContain) {
                RGBWControl.getsInstance().setCCTOn(isOpen);
            }
            if (!isWContain) {
                RGBWControl.getsInstance().setWOn(isOpen);
            }
            if (isCCTContain || isWContain) {
                mode = 1;
            } else {
                mode = 0;
            }
        }
        // The full flag set goes out each time, not just the changed channel.
        List<String> addressList = CommonControl.getInstance().getSelectConnectedAddressList();
        BluetoothUtil.getInstance().sendRGBWCCTStatus(getContext(), addressList,
                RGBWControl.getsInstance().isRGBOn(), RGBWControl.getsInstance().isWOn(),
                RGBWControl.getsInstance().isCCTOn(), mode, true);
    }
}
