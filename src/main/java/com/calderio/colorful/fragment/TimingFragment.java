/*
 * Reads and edits two daily timers on a Bluetooth light: a first one drawn with the "alarm on"
 * views and a second one with the "alarm off" views, each holding hour, minute, weekday bits and
 * an on flag in TimingControl. A main-looper Handler runs a polling state machine: it checks the
 * first connected device every second, and when that device is new or not yet configured it starts
 * a timed chain of sends and reads. For the common device type the chain resets and reads each
 * slot, then sends the system time. Other device types do one read and then the time send. Replies
 * arrive through onDataRead and are parsed against the step held in currentMsg. User edits in the
 * week views, time pickers and switches bypass the chain and send the changed timer to every
 * selected connected address.
 */
package com.calderio.colorful.fragment;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.callback.BluetoothReadTimingCallback;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.data.TimingControl;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.utils.ListUtil;
import com.calderio.colorful.views.SwitchButton;
import com.calderio.colorful.views.WeekSelectView;

import java.util.List;
import java.util.Locale;

public class TimingFragment extends Fragment implements WeekSelectView.WeekSelectCallback, View.OnClickListener, SwitchButton.OnSwitchListener, BluetoothReadTimingCallback {

    /**
     * Message codes for the Handler. Most of them are also stored in currentMsg, so that a reply
     * frame is accepted only during the step that asked for it.
     */
    private static final int START_SEND_ADDRESS_CHECK = 100;
    private static final int SEND_TIMING_SETTINGS_MSG1 = 101;
    private static final int SEND_TIMING_SETTINGS_MSG2 = 102;
    private static final int SEND_TIMING_SETTINGS_FF_MSG1 = 201;
    private static final int SEND_TIMING_SETTINGS_FF_MSG2 = 202;
    private static final int READ_TIMING_SETTINGS_MSG1 = 203;
    private static final int READ_TIMING_SETTINGS_MSG2 = 204;
    private static final int SEND_SYSTEM_TIME_MSG = 205;
    private static final int SEND_TIMING_BROADCAST_MSG = 207;
    private final static int READ_SYSTEM_TIME_MSG = 206;
    /**
     * The delays between chained steps and between address polls are all 1000 ms, so each reply
     * has about one second to arrive before the next step runs.
     */
    private static final long ADDRESS_CHECK_TIMEOUT_INTERVAL = 1000;
    private static final long READ_WRITE_DATA_TIMEOUT_TEST_INTERVAL = 1000;
    private static final long READ_WRITE_DATA_TIMEOUT_INTERVAL = 1000;
    /**
     * Serves both as the timeout message after a read and as the idle state in currentMsg, in
     * which the poll may reset configSuccess when the device disappears.
     */
    private static final int READING_TIMEOUT_MSG = 200;
    /**
     * Set true once the views are looked up and polling is started. It is never cleared here, so
     * that setup runs once per fragment instance.
     */
    private boolean isFindView = false;
    private LinearLayout timeSelectAlarmOn, timeSelectAlarmOff;
    private SwitchButton alarmOn, alarmOff;
    private WeekSelectView weekSelectViewAlarmOn, weekSelectViewAlarmOff;
    private TextView timeSelectAlarmOnText, timeSelectAlarmOffText;
    private TimePickerDialog alarmOnTimePickerDialog, alarmOffTimePickerDialog;
    //address sends configuration
    private String currentSendAddress;
    /**
     * Becomes true when the chain reaches READ_SYSTEM_TIME_MSG. While it is true and the first
     * device's address still equals currentSendAddress, the poll does not restart the chain.
     */
    private boolean configSuccess;
    /**
     * Recomputed from the connected device names before each user-triggered send. It picks between
     * sendTimingStatus and sendCountDown.
     */
    private boolean isY58c;
    private int currentDeviceType;
    /**
     * Starts at 0, which matches no step. It is written only on the main looper, by the Handler or
     * during setup.
     */
    private int currentMsg = 0;

    @Override
    public void onDataRead(String address, byte[] data) {
        // Posting to the main-looper handler means the parsing and the view updates run on the
        // same thread as the state machine that writes currentMsg.
        handler.post(() -> handleReadData(address, data));
    }

    private void handleReadData(String address, byte[] data) {
        // Non-common devices are parsed only during the broadcast read step. In that reply, one
        // 9-byte frame carries both timers, with the seconds forced to 0.
        if (currentDeviceType != DeviceBean.DEVICE_TYPE_COMMON) {
            if (currentMsg == SEND_TIMING_BROADCAST_MSG) {
                if (address != null && address.equals(currentSendAddress)
                        && data != null && data.length >= 9
                        && data[0] == 0x7e
                        && data[1] == 0x09
                        && data[2] == (byte) 0x85) {
                    TimingControl.getsInstance().setHour1(data[3]);
                    TimingControl.getsInstance().setMinute1(data[4]);
                    TimingControl.getsInstance().setSecond1(0);
                    TimingControl.getsInstance().setWeeks1(data[5]);
                    // data[5] is a signed byte, but shifting and masking still isolates bit 7. For
                    // example, 0x85 is -123, -123 >> 7 is -1, and -1 & 1 is 1, so the timer reads
                    // as on. The weekday value passed to setWeeks1 keeps the whole byte, flag bit
                    // included.
                    TimingControl.getsInstance().setOn1(((data[5] >> 7) & 0x01) == 1);
                    if (TimingControl.getsInstance().isOn1()) {
                        alarmOn.openButton();
                    } else {
                        alarmOn.closeButton();
                    }
                    weekSelectViewAlarmOn.setWeekSelectStatus(TimingControl.getsInstance().getWeeks1());
                    setTimeText();
                    TimingControl.getsInstance().setHour2(data[6]);
                    TimingControl.getsInstance().setMinute2(data[7]);
                    TimingControl.getsInstance().setSecond2(0);
                    TimingControl.getsInstance().setWeeks2(data[8]);
                    TimingControl.getsInstance().setOn2(((data[8] >> 7) & 0x01) == 1);
                    if (TimingControl.getsInstance().isOn2()) {
                        alarmOff.openButton();
                    } else {
                        alarmOff.closeButton();
                    }
                    weekSelectViewAlarmOff.setWeekSelectStatus(TimingControl.getsInstance().getWeeks2());
                    setTimeText();
                }
            }
        } else {
            // For the common type, each read reply holds one slot. Byte 6 selects the slot, and a
            // frame for the wrong slot is ignored, so the pending timeout still fires.
            if (currentMsg == READ_TIMING_SETTINGS_MSG1) {
                // The frame must be at least 9 bytes, start with 0x7e 0x08 0x82 and carry 0xef at
                // index 8. Otherwise it is dropped.
                if (address != null && address.equals(currentSendAddress)
                        && data != null && data.length >= 9
                        && data[0] == 0x7e
                        && data[1] == 0x08
                        && data[2] == (byte) 0x82
                        && data[8] == (byte) 0xef) {
                    if (data[6] == 0) {
                        TimingControl.getsInstance().setHour1(data[3]);
                        TimingControl.getsInstance().setMinute1(data[4]);
                        TimingControl.getsInstance().setSecond1(data[5]);
                        TimingControl.getsInstance().setWeeks1(data[7]);
                        TimingControl.getsInstance().setOn1(((data[7] >> 7) & 0x01) == 1);
                        if (TimingControl.getsInstance().isOn1()) {
                            alarmOn.openButton();
                        } else {
                            alarmOn.closeButton();
                        }
                        weekSelectViewAlarmOn.setWeekSelectStatus(TimingControl.getsInstance().getWeeks1());
                        setTimeText();
                        // Cancelling the timeout keeps READING_TIMEOUT_MSG from restarting the
                        // poll. The chain then moves on to reset and read slot 1 one second later.
                        handler.removeMessages(READING_TIMEOUT_MSG);
                        handler.sendEmptyMessageDelayed(SEND_TIMING_SETTINGS_FF_MSG2, READ_WRITE_DATA_TIMEOUT_TEST_INTERVAL);
                    }
                }
            } else if (currentMsg == READ_TIMING_SETTINGS_MSG2) {
                if (address != null && address.equals(currentSendAddress)
                        && data.length >= 9
                        && data[0] == 0x7e
                        && data[1] == 0x08
                        && data[2] == (byte) 0x82
                        && data[8] == (byte) 0xef) {
                    // Slot 1 fills the second timer in the same layout as slot 0. On success, the
                    // chain moves on to sending the system time.
                    if (data[6] == 1) {
                        TimingControl.getsInstance().setHour2(data[3]);
                        TimingControl.getsInstance().setMinute2(data[4]);
                        TimingControl.getsInstance().setSecond2(data[5]);
                        TimingControl.getsInstance().setWeeks2(data[7]);
                        TimingControl.getsInstance().setOn2(((data[7] >> 7) & 0x01) == 1);
                        if (TimingControl.getsInstance().isOn2()) {
                            alarmOff.openButton();
                        } else {
                            alarmOff.closeButton();
                        }
                        weekSelectViewAlarmOff.setWeekSelectStatus(TimingControl.getsInstance().getWeeks2());
                        setTimeText();
                        handler.removeMessages(READING_TIMEOUT_MSG);
                        handler.sendEmptyMessageDelayed(SEND_SYSTEM_TIME_MSG, READ_WRITE_DATA_TIMEOUT_TEST_INTERVAL);
                    }
                }
            } else if (currentMsg == READ_SYSTEM_TIME_MSG) {
                // A system-time reply is matched only while currentMsg is READ_SYSTEM_TIME_MSG. It
                // needs the header 0x7e 0x07 0x83 and 0xff at index 7.
                if (address != null && address.equals(currentSendAddress)
                        && data.length >= 9
                        && data[0] == 0x7e
                        && data[1] == 0x07
                        && data[2] == (byte) 0x83
                        && data[7] == (byte) 0xff) {
                    byte status = data[8];
                }
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wires every listener to this fragment and registers it as the timing callback.
        // currentMsg is set to the idle state before the first poll, so a missing device at start
        // can clear configSuccess.
        if (!isFindView) {
            weekSelectViewAlarmOn = view.findViewById(R.id.id_ws_alarm_on);
            weekSelectViewAlarmOn.setWeekSelectCallback(this);
            weekSelectViewAlarmOff = view.findViewById(R.id.id_ws_alarm_off);
            weekSelectViewAlarmOff.setWeekSelectCallback(this);
            timeSelectAlarmOn = view.findViewById(R.id.id_ll_time_alarm_on);
            timeSelectAlarmOn.setOnClickListener(this);
            timeSelectAlarmOff = view.findViewById(R.id.id_ll_time_alarm_off);
            timeSelectAlarmOff.setOnClickListener(this);
            alarmOn = view.findViewById(R.id.id_sb_alarm_on);
            alarmOn.setOnSwitchListener(this);
            alarmOff = view.findViewById(R.id.id_sb_alarm_off);
            alarmOff.setOnSwitchListener(this);

            timeSelectAlarmOnText = view.findViewById(R.id.id_tv_timing_alarm_on_time);
            timeSelectAlarmOffText = view.findViewById(R.id.id_tv_timing_alarm_off_time);

            setTimeText();
            isFindView = true;
            //初始化
            BluetoothUtil.getInstance().setBluetoothReadTimingCallback(this);

            configSuccess = false;
            currentMsg = READING_TIMEOUT_MSG;
            handler.sendEmptyMessage(START_SEND_ADDRESS_CHECK);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Showing the fragment again redraws the stored times, re-registers the callback and
            // restarts polling. configSuccess is left as it was, so an already configured,
            // unchanged device is not read again.
            setTimeText();
            BluetoothUtil.getInstance().setBluetoothReadTimingCallback(this);
            currentMsg = READING_TIMEOUT_MSG;
            handler.sendEmptyMessage(START_SEND_ADDRESS_CHECK);
        } else {
            // On hide, open pickers are closed, queued messages are removed and the callback is
            // cleared, so replies and steps stop until the fragment is shown again.
            if (alarmOnTimePickerDialog != null && alarmOnTimePickerDialog.isShowing()) {
                alarmOnTimePickerDialog.dismiss();
            }
            if (alarmOffTimePickerDialog != null && alarmOffTimePickerDialog.isShowing()) {
                alarmOffTimePickerDialog.dismiss();
            }
            removeMessages();
            BluetoothUtil.getInstance().setBluetoothReadTimingCallback(null);
        }
    }

    /**
     * Both labels use two-digit fields. For example, hour 7 and minute 5 give "07:05".
     */
    private void setTimeText() {
        timeSelectAlarmOnText.setText(String.format(Locale.getDefault(), "%02d:%02d", TimingControl.getsInstance().getHour1(), TimingControl.getsInstance().getMinute1()));
        timeSelectAlarmOffText.setText(String.format(Locale.getDefault(), "%02d:%02d", TimingControl.getsInstance().getHour2(), TimingControl.getsInstance().getMinute2()));
    }

    @Override
    public void onWeekSelectChange(View selectView, int weeks) {
        // If selectView matches neither week view, message.what stays 0, and the Handler has no
        // case for it.
        Message message = Message.obtain();
        if (weekSelectViewAlarmOn == selectView) {
            TimingControl.getsInstance().setWeeks1(weeks);
            message.what = SEND_TIMING_SETTINGS_MSG1;
        } else if (weekSelectViewAlarmOff == selectView) {
            TimingControl.getsInstance().setWeeks2(weeks);
            message.what = SEND_TIMING_SETTINGS_MSG2;
        }
        handler.sendMessage(message);
    }

    @Override
    public void onClick(View v) {
        if (v == timeSelectAlarmOn) {
            // Any picker already showing is closed before a new one replaces the field. The new
            // picker opens at the stored time in 24-hour mode, because the last argument is true.
            if (alarmOnTimePickerDialog != null && alarmOnTimePickerDialog.isShowing()) {
                alarmOnTimePickerDialog.dismiss();
            }
            alarmOnTimePickerDialog = new TimePickerDialog(getContext(),
                    TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // The chosen time is stored and shown at once, and the first timer is then
                    // sent to the selected addresses without waiting for the device to confirm it.
                    TimingControl.getsInstance().setHour1(hourOfDay);
                    TimingControl.getsInstance().setMinute1(minute);
                    timeSelectAlarmOnText.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
                    handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG1);
                }
            }, TimingControl.getsInstance().getHour1(), TimingControl.getsInstance().getMinute1(), true);
            alarmOnTimePickerDialog.show();
        } else if (v == timeSelectAlarmOff) {
            if (alarmOffTimePickerDialog != null && alarmOffTimePickerDialog.isShowing()) {
                alarmOffTimePickerDialog.dismiss();
            }
            alarmOffTimePickerDialog = new TimePickerDialog(getContext(),
                    TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Same as the first picker, but the values go to the second timer and MSG2 is
                    // sent.
                    TimingControl.getsInstance().setHour2(hourOfDay);
                    TimingControl.getsInstance().setMinute2(minute);
                    timeSelectAlarmOffText.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
                    handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG2);
                }
            }, TimingControl.getsInstance().getHour2(), TimingControl.getsInstance().getMinute2(), true);
            alarmOffTimePickerDialog.show();
        }
    }

    @Override
    public void onSwitchChange(View switchView, boolean isOpen) {
        // The switch state becomes the timer's on flag. The whole timer is then resent, so the
        // flag travels together with the stored time and weekdays.
        if (switchView == alarmOn) {
            TimingControl.getsInstance().setOn1(isOpen);
            handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG1);
        } else if (switchView == alarmOff) {
            TimingControl.getsInstance().setOn2(isOpen);
            handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG2);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            List<String> addressList;
            switch (msg.what) {
                // Writes slot 0 with 255 for the hour, minute and second fields, then reads slot 0
                // back one second later. This is the first step of the chain for the common type.
                case SEND_TIMING_SETTINGS_FF_MSG1:
                    currentMsg = SEND_TIMING_SETTINGS_FF_MSG1;
                    BluetoothUtil.getInstance().sendTimingStatus(getContext(), currentSendAddress,
                            255, 255, 255, 0, 0, false);
                    handler.sendEmptyMessageDelayed(READ_TIMING_SETTINGS_MSG1, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                    break;
                case SEND_TIMING_SETTINGS_FF_MSG2:
                    currentMsg = SEND_TIMING_SETTINGS_FF_MSG2;
                    BluetoothUtil.getInstance().sendTimingStatus(getContext(), currentSendAddress,
                            255, 255, 255, 0, 1, false);
                    handler.sendEmptyMessageDelayed(READ_TIMING_SETTINGS_MSG2, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                    break;
                // Each read step arms READING_TIMEOUT_MSG. A matching reply in handleReadData
                // cancels it, and if no reply comes, the poll takes over again with configSuccess
                // still false.
                case READ_TIMING_SETTINGS_MSG1:
                    currentMsg = READ_TIMING_SETTINGS_MSG1;
                    BluetoothUtil.getInstance().readTimingInformation(getContext(), currentSendAddress, false);
                    handler.sendEmptyMessageDelayed(READING_TIMEOUT_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                    break;
                case READ_TIMING_SETTINGS_MSG2:
                    currentMsg = READ_TIMING_SETTINGS_MSG2;
                    BluetoothUtil.getInstance().readTimingInformation(getContext(), currentSendAddress, false);
                    handler.sendEmptyMessageDelayed(READING_TIMEOUT_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                    break;
                // A timeout does not resend anything itself. It waits one second and hands control
                // back to START_SEND_ADDRESS_CHECK, which restarts the chain because configSuccess
                // is false.
                case READING_TIMEOUT_MSG:
                    currentMsg = READING_TIMEOUT_MSG;
                    handler.sendEmptyMessageDelayed(START_SEND_ADDRESS_CHECK, ADDRESS_CHECK_TIMEOUT_INTERVAL);
                    break;
                // Sends the phone's time and, one second later, marks configuration done. No reply
                // has to arrive for that to happen.
                case SEND_SYSTEM_TIME_MSG:
                    currentMsg = SEND_SYSTEM_TIME_MSG;
                    BluetoothUtil.getInstance().sendSystemTime(getContext(), currentSendAddress, false);
                    handler.sendEmptyMessageDelayed(READ_SYSTEM_TIME_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                    break;
                case SEND_TIMING_SETTINGS_MSG1:
                    addressList = CommonControl.getInstance().getSelectConnectedAddressList();
                    isY58c = ListUtil.isY58cFootLampDevice(CommonControl.getInstance().getConnectedDeviceNameList());
                    if (!isY58c) {
                        // Packs the on flag into bit 7 and the weekdays into bits 0 to 6. Because
                        // & binds tighter than |, the mask applies only to getWeeks1(). For
                        // example, on with weeks 0x05 gives 0x80 | 0x05 = 0x85.
                        int weeks = 0x00;
                        weeks = weeks | (TimingControl.getsInstance().isOn1() ? (0x01 << 7) : 0x00);
                        weeks = weeks | TimingControl.getsInstance().getWeeks1() & 0x7f;
                        BluetoothUtil.getInstance().sendTimingStatus(getContext(), addressList,
                                TimingControl.getsInstance().getHour1(), TimingControl.getsInstance().getMinute1(),
                                0, weeks, 0, true);
                    } else {
                        int hour = TimingControl.getsInstance().getHour1();
                        int minute = TimingControl.getsInstance().getMinute1();
                        boolean isOn = TimingControl.getsInstance().isOn1();
                        int weeks = TimingControl.getsInstance().getWeeks1();
                        // On Y58c devices the timer goes out through sendCountDown instead. The
                        // hour and minute are sent as 0 when the timer is off, and this slot
                        // argument is 1 for the first timer.
                        BluetoothUtil.getInstance().sendCountDown(getContext(), addressList,
                                isOn ? hour : 0, isOn ? minute : 0,
                                0, weeks, 1);
                    }
                    break;
                // Mirrors MSG1 for the second timer. sendTimingStatus uses slot 1 here, while the
                // Y58c sendCountDown path below uses slot 0.
                case SEND_TIMING_SETTINGS_MSG2:
                    addressList = CommonControl.getInstance().getSelectConnectedAddressList();
                    isY58c = ListUtil.isY58cFootLampDevice(CommonControl.getInstance().getConnectedDeviceNameList());
                    if (!isY58c) {
                        int weeks = 0x00;
                        weeks = weeks | (TimingControl.getsInstance().isOn2() ? (0x01 << 7) : 0x00);
                        weeks = weeks | TimingControl.getsInstance().getWeeks2() & 0x7f;
                        BluetoothUtil.getInstance().sendTimingStatus(getContext(), addressList,
                                TimingControl.getsInstance().getHour2(), TimingControl.getsInstance().getMinute2(),
                                0, weeks, 1, true);
                    } else {
                        int hour = TimingControl.getsInstance().getHour2();
                        int minute = TimingControl.getsInstance().getMinute2();
                        int weeks = TimingControl.getsInstance().getWeeks2();
                        boolean isOn = TimingControl.getsInstance().isOn2();
                        BluetoothUtil.getInstance().sendCountDown(getContext(), addressList,
                                isOn ? hour : 0, isOn ? minute : 0,
                                0, weeks, 0);
                    }
                    break;
                // Reaching this step marks the device configured. It then falls back to the idle
                // timeout, which keeps the one-second polling alive.
                case READ_SYSTEM_TIME_MSG:
                    configSuccess = true;
                    currentMsg = READ_SYSTEM_TIME_MSG;
                    handler.sendEmptyMessageDelayed(READING_TIMEOUT_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                    break;
                case START_SEND_ADDRESS_CHECK:
                    //check
                    DeviceBean bean = CommonControl.getInstance().getFirstDevice();
                    // A null device or a null address means there is nothing to configure yet, so
                    // the poll only reschedules itself.
                    String address = bean != null ? bean.getAddress() : null;
                    // The chain restarts when the device is not yet configured or when the first
                    // device has changed. It is skipped when the same configured device is still
                    // present.
                    if (address != null && (!configSuccess || !address.equals(currentSendAddress))) {
                        //start send
                        currentSendAddress = address;
                        currentDeviceType = bean.getDeviceType();
                        configSuccess = false;
                        // Non-common devices take the short path, a single read followed by the
                        // time send. The common type first resets and reads each slot.
                        if (currentDeviceType != DeviceBean.DEVICE_TYPE_COMMON) {
                            handler.sendEmptyMessage(SEND_TIMING_BROADCAST_MSG);
                        } else {
                            //start send reset timing settings
                            handler.sendEmptyMessage(SEND_TIMING_SETTINGS_FF_MSG1);
                        }
                        currentMsg = START_SEND_ADDRESS_CHECK;
                    } else {
                        // The reset happens only in the idle state, and only when a device had
                        // been used and none is connected now. A device that shows up later is
                        // then configured from scratch.
                        if (currentMsg == READING_TIMEOUT_MSG) {
                            if (currentSendAddress != null && address == null) {
                                //change address
                                configSuccess = false;
                            }
                        }
                        // Repolls in one second. Because a restart never reaches this line, at
                        // most one poll chain is kept alive by each path.
                        handler.sendEmptyMessageDelayed(START_SEND_ADDRESS_CHECK, ADDRESS_CHECK_TIMEOUT_INTERVAL);
                    }
                    break;
                // Reads the timers of a non-common device. The time send is scheduled after one
                // second whether or not the reply in handleReadData arrived.
                case SEND_TIMING_BROADCAST_MSG:
                    currentMsg = SEND_TIMING_BROADCAST_MSG;
                    BluetoothUtil.getInstance().readTimingInformation(getContext(), currentSendAddress, false);
                    handler.sendEmptyMessageDelayed(SEND_SYSTEM_TIME_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                    break;
            }
        }
    };

    /**
     * Cancels queued steps, including the poll and user sends, so that nothing runs while the
     * fragment is hidden.
     */
    private void removeMessages() {
        handler.removeMessages(READING_TIMEOUT_MSG);
        handler.removeMessages(SEND_TIMING_SETTINGS_FF_MSG1);
        handler.removeMessages(SEND_TIMING_SETTINGS_FF_MSG2);
        handler.removeMessages(READ_TIMING_SETTINGS_MSG1);
        handler.removeMessages(READ_TIMING_SETTINGS_MSG2);
        handler.removeMessages(SEND_SYSTEM_TIME_MSG);
        handler.removeMessages(READ_SYSTEM_TIME_MSG);
        handler.removeMessages(START_SEND_ADDRESS_CHECK);
        handler.removeMessages(SEND_TIMING_SETTINGS_MSG1);
        handler.removeMessages(SEND_TIMING_SETTINGS_MSG2);
    }
}
