/*
 * Runs the main screen: it keeps a Bluetooth LE scan cycle going, connects to devices and watches
 * their connections, lists them by group in an ExpandableListView, and swaps six feature fragments
 * in one container. Device state lives in DeviceBean objects inside the group lists that
 * CommonControl returns. Group 0 is held as scanList and group 1 as recentList. The Bluetooth
 * callbacks and a 500 ms background timer both change these beans while holding the
 * deviceGroupBeanList lock. Scan results and state changes come in through the callback methods,
 * the timer enforces timeouts, and every list refresh goes through handler message 104 on the main
 * looper. onCreate runs initView, initEvent, list loading and service start in that order, and
 * onDestroy undoes them.
 */
package com.calderio.colorful.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calderio.colorful.R;
import com.calderio.colorful.adapter.GroupManagerListAdapter;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.callback.BluetoothCallback;
import com.calderio.colorful.callback.BluetoothConnectionPendingCallback;
import com.calderio.colorful.constants.Messages;
import com.calderio.colorful.constants.ModeInfos;
import com.calderio.colorful.constants.Permissions;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.fragment.ColorChangeFragment;
import com.calderio.colorful.fragment.ModeFragment;
import com.calderio.colorful.fragment.MusicFragment;
import com.calderio.colorful.fragment.OnlineMusicFragment;
import com.calderio.colorful.fragment.StreamingFragment;
import com.calderio.colorful.fragment.TimingFragment;
import com.calderio.colorful.permission.PermissionReq;
import com.calderio.colorful.permission.PermissionResult;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.utils.CircleProgressDialogUtil;
import com.calderio.colorful.utils.LanguageUtil;
import com.calderio.colorful.utils.ListUtil;
import com.calderio.colorful.utils.LocationUtil;
import com.calderio.colorful.utils.PermissionsBroadcastUtils;
import com.calderio.colorful.utils.ToastUtil;
import com.calderio.colorful.utils.YyyUtil;
import com.calderio.colorful.views.SwitchButton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.calderio.colorful.beans.DeviceBean.DEVICE_STATE_CONNECTED;
import static com.calderio.colorful.beans.DeviceBean.DEVICE_STATE_CONNECTING;
import static com.calderio.colorful.beans.DeviceBean.DEVICE_STATE_DISCONNECTED;
import static com.calderio.colorful.beans.DeviceBean.DEVICE_STATE_DISCONNECTING;
import static com.calderio.colorful.beans.DeviceBean.DEVICE_STATE_IDLE;
import static com.calderio.colorful.beans.DeviceBean.DEVICE_STATE_READ_PENDING;
import static com.calderio.colorful.beans.DeviceBean.DEVICE_TYPE_ADVERTISE;
import static com.calderio.colorful.beans.DeviceBean.DEVICE_TYPE_COMMON;

public class MainActivity extends BaseActivity implements View.OnClickListener, BluetoothCallback, BluetoothConnectionPendingCallback, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, SwitchButton.OnSwitchListener, GroupManagerListAdapter.OnControlerClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "MainActivity";
    private static final int READ_CONNECTION_STATE_TIMEOUT_FORCE_CLOSE_INTERVAL = 10 * 1000;
    /**
     * With the 500 ms timer tick and time reset to 0 on entering READ_PENDING, a device still
     * unconfirmed is disconnected on the tenth tick: 10 × 500 = 5000.
     */
    private static final int READ_CONNECTION_STATE_TIMEOUT_INTERVAL = 5 * 1000;
    /**
     * Limit for three timeouts: a scan entry stuck in CONNECTING, a recent entry stuck in
     * DISCONNECTING, and a confirmed advertise device no scan has seen; each is 16 timer ticks of
     * 500 ms.
     */
    private static final int RECONNECTING_WAIT_INTERVAL = 8 * 1000;
    /**
     * Added to each bean's time on every timer run; it must stay equal to the 500 ms period given
     * to scheduleAtFixedRate, or the time values stop tracking milliseconds.
     */
    private static final int CHECK_TIME_INTERVAL = 500;
    /**
     * connect() tries only while getTryConnectTimes() is below this, so a device gets at most four
     * attempts (counts 0 to 3) until resetTryConnectTimes or onDataRead sets the count back to 0.
     */
    private static final int RCONNECT_TIMES_COUNT_LIMIT = 4;
    /**
     * recentList is cut back to this length after each newly reported connection in
     * onConnectionStateChange.
     */
    private static final int RECENT_CONNECTED_DEVICES_LIMIT = 20;
    /**
     * Caps both the advertise devices connect() will move to CONNECTING, checked against
     * CommonControl's broadcast count, and the addresses getBroadcastDeviceList puts in its list.
     */
    private static final int BROADCAST_CONNECTION_DEVICE_LIMIT = 8;
    /**
     * Handler case 102 scans for this long, then pauses for SCAN_STOP_INTERVAL, so one full cycle
     * takes 4000 + 2500 = 6500 ms.
     */
    private static final int SCAN_START_INTERVAL = 4 * 1000;
    private static final int SCAN_STOP_INTERVAL = 2500;
    /**
     * Minimum gap between taps on fragment buttons in onClick; a second tap that comes sooner is
     * dropped.
     */
    private static final int FRAGMENT_SWITCH_INTERVAL = 200;
    /**
     * After this long in CONNECTED without confirmation the timer starts a connection-state read;
     * in READ_PENDING it is also the point from which reads repeat.
     */
    private static final int CONNECTED_TIMEOUT_INTERVAL = 1000;
    /**
     * Request code for the location settings screen opened by checkHasLocation; onActivityResult
     * matches it to send the permission check broadcast again.
     */
    private static final int LOCATION_REQUEST_CODE = 10;
    /**
     * Ids of the six fragment buttons; onClick sorts this array in place before binarySearch,
     * because binarySearch needs ascending input and resource ids are not declared in that order
     * here.
     */
    private static final int[] fragmentList = {R.id.id_ll_color_change, R.id.id_ll_music, R.id.id_ll_l_music, R.id.id_ll_mode, R.id.id_ll_streaming, R.id.id_ll_timing};
    /**
     * Addresses the user disconnected by tapping; connect() skips them, so scans will not
     * reconnect them until the user taps again, auto-connect is switched on, or a refresh clears
     * the set.
     */
    private final Set<String> manualDisconnectSet = new HashSet<>();
    /**
     * Scratch arrays filled by getLocationInWindow in onDrawerSlide, index 0 holding x; reusing
     * them avoids allocating on every slide step.
     */
    private final int[] buttonLocation = new int[2];
    private final int[] targetLocation = new int[2];
    /**
     * One background thread runs the 500 ms timer started in initEvent; its work takes the
     * deviceGroupBeanList lock and reaches the views only by sending messages to handler.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * 5 is outside the values 0 to 4 that switchToMode acts on, so the first switchToMode call
     * with any of them always differs from it and goes through.
     */
    private int currentMode = 5;
    /**
     * Addresses tapped while idle or disconnected; manualConnect uses up an entry on the next scan
     * result for that address, giving one connect attempt when auto-connect is off.
     */
    private final Set<String> manualSets = new HashSet<>();
    /**
     * Set when the key permission was denied in a way the user has to undo in system settings;
     * onRestart checks it to hide the permission banner once all permissions are granted.
     */
    private boolean isSetManualOpenPermission = false;
    /**
     * The permission set is chosen by API level, with API 31 and later using
     * Permissions.BLUETOOTH_MODE_12.
     */
    private final String[] permissions = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? Permissions.BLUETOOTH_MODE : Permissions.BLUETOOTH_MODE_12;
    @SuppressLint("NewApi")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Permission request: reads the string array under "wl.extra.permission" and
                // starts the request; a missing or empty array is ignored.
                case Messages.PERMISSION_REQUEST_MESSAGE:
                    Bundle data = msg.getData();
                    String[] permissions = data.getStringArray("wl.extra.permission");
                    if (permissions == null || permissions.length <= 0) {
                        return;
                    }
                    showPermission(permissions);
                    break;
                // Scan cycle that reschedules itself. arg1 == 1 means stop now and queue a start
                // in 2.5 s; any other value means start now and queue a stop in 4 s. Pending 102
                // messages are removed first, so only one cycle stays alive when several starts
                // arrive.
                case Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE:
                    handler.removeMessages(Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE);
                    Message message = Message.obtain();
                    message.what = Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE;
                    if (msg.arg1 == 1) {
                        BluetoothUtil.getInstance().stopScanLEDevice(MainActivity.this);
                        message.arg1 = 0;
                        message.arg2 = 0;
                        handler.sendMessageDelayed(message, SCAN_STOP_INTERVAL);
                    } else {
                        // Only the start sent by onBluetoothEnabled or onRefreshClick carries arg2
                        // = 1; every rescheduled message has arg2 = 0, so later starts keep the
                        // lists.
                        boolean flush = msg.arg2 != 0;
                        if (flush) {
                            clearDataForRefresh();
                        }
                        BluetoothUtil.getInstance().scanLEDevice(MainActivity.this, flush);
                        message.arg1 = 1;
                        message.arg2 = 0;
                        handler.sendMessageDelayed(message, SCAN_START_INTERVAL);
                    }
                    break;
                // Merges list refreshes: queued 104 messages are dropped, so a burst of callbacks
                // gives fewer notifyDataSetChanged calls. The adapter is notified under the same
                // lock its writers hold.
                case Messages.LIST_DATA_REFRESH_MESSAGE:
                    handler.removeMessages(Messages.LIST_DATA_REFRESH_MESSAGE);
                    synchronized (deviceGroupBeanList) {
                        groupManagerListAdapter.notifyDataSetChanged();
                    }
                    // The progress dialog from showConnectionPending is closed only here, once no
                    // scan entry is in a pending state. util is then reset so a later pending
                    // event can open a new dialog.
                    if (util != null && getPendingDeviceCount() == 0) {
                        util.hideDialog();
                        util = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private SlideBarButtonListener slideBarButtonListener;
    /**
     * Group list from CommonControl; it is also the lock for every change to DeviceBean states in
     * scanList and recentList.
     */
    private List<DeviceGroupBean> deviceGroupBeanList;
    /**
     * scanList refers to group 0's device list and recentList to group 1's, so changes made
     * through them are what the adapter shows.
     */
    private List<DeviceBean> scanList;
    private List<DeviceBean> recentList;
    private GroupManagerListAdapter groupManagerListAdapter;
    /**
     * Non-null only while the pending-connection progress dialog is shown.
     */
    private CircleProgressDialogUtil util;
    /**
     * The skin picker built in showPeelingList; applySkin and the picker's cancel button dismiss
     * it through this field.
     */
    private AlertDialog dialog;
    private LinearLayout llRightMenu;
    private LinearLayout llAbout;
    private LinearLayout llPinSequence;
    private LinearLayout llPeeling;
    private LinearLayout llFeedback;
    private LinearLayout llLeftMenu;
    private LinearLayout llColorChange;
    private LinearLayout llMusic;
    private LinearLayout llLMusic;
    private LinearLayout llMode;
    private LinearLayout llStreaming;
    private LinearLayout llTiming;
    private LinearLayout llGuide;
    private LinearLayout llCon;
    private LinearLayout llToast;
    private ImageView ivGroupAdd;
    private Fragment fmColorChange;
    private Fragment fmMusic;
    private Fragment fmLMusic;
    private Fragment fmMode;
    private Fragment fmStreaming;
    private Fragment fmTiming;
    private AppCompatTextView tvColorChange;
    private AppCompatTextView tvMusic;
    private TextView tvLMusic;
    private AppCompatTextView tvMode;
    private AppCompatTextView tvStreaming;
    private AppCompatTextView tvTiming;
    private SwitchButton sbYyy;
    private SwitchButton sbAutoConnect;
    private ImageView ivColorChange;
    private ImageView ivMusic;
    private ImageView ivLMusic;
    private ImageView ivMode;
    private ImageView ivStreaming;
    private ImageView ivTiming;
    private ImageView ivLightManage;
    private ImageView ivCurrentMode;
    private ImageView ivSetting;
    private ImageView ivLightManageN;
    private ImageView ivSettingN;
    private ExpandableListView elvGroupList;
    private DrawerLayout dlMain;
    /**
     * Time of the last accepted onClick, used by the 200 ms filter on fragment buttons.
     */
    private long lastClickTime;
    /**
     * Registered through LocalBroadcastManager in initEvent and removed the same way in onDestroy; handles
     * three actions raised inside the app.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || action.isEmpty()) return;
            switch (action) {
                case "wl.action.REQUESTENABLEBLUETOOTH":
                    // The permission checked before asking to enable Bluetooth depends on API
                    // level; if it is not granted the request is skipped without notice.
                    String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
                    if (ContextCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED)
                        return;
                    // Request code 0 is not matched in onActivityResult, so this result only
                    // reaches super.
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
                    break;
                case "wl.action.PERMISSIONS":
                    // The intent goes to PermissionsBroadcastUtils together with handler; handler
                    // case 100 is the branch that reads a "wl.extra.permission" array from a
                    // message.
                    PermissionsBroadcastUtils.sendPermissionsMessage(intent, handler);
                    break;
                case "wl.action.music.MUSIC_SERVICE_NOTIFICATION_CHANGE_MODE":
                    // If the extra is missing the default is currentMode, which switchToMode
                    // treats as no change.
                    switchToMode(intent.getIntExtra("wl.extra.music.service.notification.change.mode", currentMode));
                    break;
            }
        }
    };
    /**
     * Registered with registerReceiver in initEvent and unregistered in onDestroy.
     */
    private final BroadcastReceiver localeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 语言变化时关闭Activity
            if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                finish();
            }
        }
    };

    /**
     * Connects at once through BluetoothUtil; the connect logic instead goes through
     * connectDevice, which delays this call.
     */
    private void connectDeviceNow(final String address) {
        BluetoothUtil.getInstance().connectDevice(this, address);
    }

    /**
     * Used while auto-connect is on: each scan result for an eligible device may start an attempt,
     * whereas manualConnect needs a prior tap.
     */
    private boolean autoConnect(boolean isAdd, String address, DeviceBean deviceBean) {
        return connect(isAdd, address, deviceBean);
    }

    /**
     * Takes a View so that it fits View.OnClickListener for the method reference in initView; it
     * opens the system app-details settings page for this package.
     */
    private void openAppSettings(View v) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * The same address can appear as a DeviceBean in several groups, so a state and confirmation
     * flag are copied to every bean ListUtil.findInGroupBeanList returns for it; a null result
     * changes nothing.
     */
    private void changeAllStateInGroup(String address, int state, boolean isconfirmConnected) {
        List<DeviceBean> deviceBeans = ListUtil.findInGroupBeanList(address);
        if (deviceBeans != null) {
            for (DeviceBean deviceBean : deviceBeans) {
                deviceBean.setState(state);
                deviceBean.setConfirmConnected(isconfirmConnected);
            }
        }
    }

    /**
     * With location off, reports the permission request as failed, opens the location settings
     * screen with request code 10 and returns false; onActivityResult then sends the permission
     * check broadcast again.
     */
    private boolean checkHasLocation() {
        if (!LocationUtil.isHasLocation(this)) {
            PermissionsBroadcastUtils.sendRequestPermissionResultBroadcast(this, false, permissions);
            PermissionReq.openLocationActivityForResult(this, LOCATION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * Called from onCreate: empties both manual sets and both lists whatever the device states,
     * and notifies the adapter only if a list had entries.
     */
    private void clearAllDataForRefresh() {
        manualDisconnectSet.clear();
        manualSets.clear();
        if (clearAllList()) {
            groupManagerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true if either list had at least one entry before clearing.
     */
    private boolean clearAllList() {
        boolean isChange = false;
        if (scanList.size() > 0) {
            scanList.clear();
            isChange = true;
        }
        if (recentList.size() > 0) {
            for (int i = recentList.size() - 1; i >= 0; i--) {
                CommonControl.getInstance().deleteDevice(CommonControl.RECENT_CONNECT_DEVICE_GROUP_INDEX, i);
            }
            isChange = true;
        }
        return isChange;
    }

    /**
     * Milder refresh used by a flushing scan start: CONNECTING scan entries and active recent
     * entries are kept. Only a change to recentList queues message 104 here.
     */
    private void clearDataForRefresh() {
        manualDisconnectSet.clear();
        manualSets.clear();
        clearScanList();
        if (clearRecentList()) {
            handler.sendEmptyMessage(Messages.LIST_DATA_REFRESH_MESSAGE);
        }
    }

    /**
     * Each idle or disconnected entry is passed to CommonControl.deleteDevice with group 1 and its
     * index, and i is stepped back so the entry that then sits at i is checked next; e.g. with
     * states [IDLE, IDLE, CONNECTED] both deletions happen at index 0.
     */
    private boolean clearRecentList() {
        boolean isChange;
        synchronized (deviceGroupBeanList) {
            isChange = false;
            for (int i = 0; i < recentList.size(); i++) {
                DeviceBean deviceBean = recentList.get(i);
                if (deviceBean.getState() == DEVICE_STATE_DISCONNECTED || deviceBean.getState() == DEVICE_STATE_IDLE) {
                    CommonControl.getInstance().deleteDevice(CommonControl.RECENT_CONNECT_DEVICE_GROUP_INDEX, i);
                    i--;
                    isChange = true;
                }
            }
        }
        return isChange;
    }

    /**
     * Keeps only CONNECTING entries, so an attempt already under way is not lost. Stepping i back
     * after each remove catches neighbouring matches, e.g. [IDLE, IDLE, CONNECTING] leaves only
     * the CONNECTING entry. The lock is deviceGroupBeanList, as wherever scanList is read.
     */
    private boolean clearScanList() {
        boolean isChange = false;
        synchronized (deviceGroupBeanList) {
            for (int i = 0; i < scanList.size(); i++) {
                if (scanList.get(i).getState() != DEVICE_STATE_CONNECTING) {
                    scanList.remove(i);
                    i--;
                    isChange = true;
                }
            }
        }
        return isChange;
    }

    /**
     * Shared by autoConnect and manualConnect. A device qualifies only if it is not manually
     * disconnected, is idle or disconnected, and has fewer than four tries. A common device gets a
     * delayed connectDevice call. An advertise device gets no call here and is only marked
     * CONNECTING, and only while CommonControl counts fewer than 8 broadcast devices. On an
     * attempt the try count rises, time resets, CONNECTING is copied to all groups and true is
     * returned; otherwise isAdd comes back unchanged.
     */
    private boolean connect(boolean isAdd, String address, DeviceBean deviceBean) {
        boolean shouldConnect = !manualDisconnectSet.contains(address) && (deviceBean.getState() == DEVICE_STATE_IDLE || deviceBean.getState() == DEVICE_STATE_DISCONNECTED) && deviceBean.getTryConnectTimes() < RCONNECT_TIMES_COUNT_LIMIT;
        if (shouldConnect) {
            boolean connect = false;
            int deviceType = deviceBean.getDeviceType();
            if (deviceType == DEVICE_TYPE_COMMON) {
                connectDevice(address);
                connect = true;
            } else if (deviceType == DEVICE_TYPE_ADVERTISE && CommonControl.getInstance().getBroadcastDeviceCount() < BROADCAST_CONNECTION_DEVICE_LIMIT) {
                connect = true;
            }
            if (connect) {
                deviceBean.setTryConnectTimes(deviceBean.getTryConnectTimes() + 1);
                deviceBean.setTime(0);
                deviceBean.setState(DEVICE_STATE_CONNECTING);
                changeAllStateInGroup(deviceBean.getAddress(), deviceBean.getState(), false);
                isAdd = true;
            }
        }
        return isAdd;
    }

    /**
     * The connect runs 500 ms later on the main looper. The bean is already CONNECTING by then, so
     * the timer's 8 s timeout counts from the connect() call.
     */
    private void connectDevice(String address) {
        handler.postDelayed(() -> connectDeviceNow(address), 500);
    }

    /**
     * Called from onDestroy; only recent entries in CONNECTED are disconnected, not ones still
     * connecting or reading.
     */
    private void disconnectDevices() {
        if (recentList.size() > 0) {
            for (DeviceBean deviceBean : recentList) {
                if (deviceBean.getState() == DEVICE_STATE_CONNECTED) {
                    BluetoothUtil.getInstance().disconnectDevice(this, deviceBean.getAddress());
                }
            }
        }
    }

    /**
     * Starting sets the service callback before binding, and stopping clears it before unbinding,
     * so callbacks are registered only while bound. The service is addressed by action, with the
     * package set to this app.
     */
    private void doBKService(boolean isStart) {
        Intent intent = new Intent("wl.action.service.BluetoothLEService");
        intent.setPackage(getPackageName());
        if (isStart) {
            startService(intent);
        } else {
            stopService(intent);
        }
        if (isStart) {
            BluetoothUtil.getInstance().setBluetoothServiceCallback(this);
            BluetoothUtil.getInstance().bindService(this);
        } else {
            BluetoothUtil.getInstance().setBluetoothServiceCallback(null);
            BluetoothUtil.getInstance().unbindService(this);
        }
    }

    /**
     * Only ever shows the dialog, and a false argument does nothing; hiding is left to handler
     * case 104 once getPendingDeviceCount reaches 0. The null check stops repeated pending events
     * from opening a second dialog.
     */
    private void showConnectionPending(boolean isPending) {
        if (isPending) {
            if (util != null) return;
            util = new CircleProgressDialogUtil();
            util.show(this);
        }
    }

    /**
     * Called on each pick in the skin list, so the choice is saved before the complete button is
     * pressed.
     */
    private void saveSkin(DialogInterface dialog, int which) {
        CurrentModeBean.saveSkin(this, which);
    }

    /**
     * Calls hide on the given FragmentTransaction for each fragment created so far; fragments never created are null
     * and skipped. initFragment runs this before calling show or add for the chosen one.
     */
    private void hideFragment(FragmentTransaction beginTransaction) {
        if (fmColorChange != null) {
            beginTransaction.hide(fmColorChange);
        }
        if (fmMusic != null) {
            beginTransaction.hide(fmMusic);
        }
        if (fmMode != null) {
            beginTransaction.hide(fmMode);
        }
        if (fmStreaming != null) {
            beginTransaction.hide(fmStreaming);
        }
        if (fmTiming != null) {
            beginTransaction.hide(fmTiming);
        }
        if (fmLMusic != null) {
            beginTransaction.hide(fmLMusic);
        }
    }

    /**
     * Reads the skin back from CurrentModeBean instead of using which, because the list callback
     * already saved the pick; values outside 0 to 3 leave the background as it is. Then dismisses
     * the picker stored in the dialog field.
     */
    private void applySkin(DialogInterface dialog, int which) {
        switch (CurrentModeBean.getSkin(this)) {
            case 0:
                llCon.setBackgroundResource(R.drawable.ic_bg);
                break;
            case 1:
                llCon.setBackgroundResource(R.drawable.ic_bright);
                break;
            case 2:
                llCon.setBackgroundResource(R.drawable.ic_girl);
                break;
            case 3:
                llCon.setBackgroundResource(R.drawable.ic_boys);
                break;
        }
        this.dialog.dismiss();
    }

    /**
     * Sets up listeners, receivers and the background timer. The timer reads deviceGroupBeanList,
     * scanList and recentList, which onCreate assigns after this method returns; its first run
     * comes 500 ms after scheduling.
     */
    private void initEvent() {
        ivGroupAdd.setOnClickListener(this);
        llColorChange.setOnClickListener(this);
        llLMusic.setOnClickListener(this);
        llMode.setOnClickListener(this);
        llMusic.setOnClickListener(this);
        llStreaming.setOnClickListener(this);
        llTiming.setOnClickListener(this);
        llGuide.setOnClickListener(this);
        llAbout.setOnClickListener(this);
        llPinSequence.setOnClickListener(this);
        llPeeling.setOnClickListener(this);
        llFeedback.setOnClickListener(this);
        sbYyy.setOnSwitchListener(this);
        sbAutoConnect.setOnSwitchListener(this);
        ivLightManage.setOnClickListener(this);
        ivSetting.setOnClickListener(this);
        slideBarButtonListener = new SlideBarButtonListener();
        dlMain.addDrawerListener(slideBarButtonListener);
        BluetoothUtil.getInstance().setBluetoothConnectionPendingCallback(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wl.action.REQUESTENABLEBLUETOOTH");
        intentFilter.addAction("wl.action.PERMISSIONS");
        intentFilter.addAction("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CHANGE_MODE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        IntentFilter localeFilter = new IntentFilter();
        localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeChangeReceiver, localeFilter);
        // Every 500 ms this adds CHECK_TIME_INTERVAL to bean times and moves stuck devices on to
        // their next state. All of it runs under the deviceGroupBeanList lock; views refresh only
        // through message 104, sent once at the end if a visible state changed.
        executorService.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "scheduleAtFixedRate");
                boolean needUpdate = false;
                synchronized (deviceGroupBeanList) {
                    for (int i = 0; i < scanList.size(); i++) {
                        DeviceBean deviceBean = scanList.get(i);
                        // Only CONNECTING scan entries age here; after 16 runs (8000 ms) the
                        // attempt counts as timed out and its time restarts at 0.
                        if (deviceBean.getState() == DEVICE_STATE_CONNECTING) {
                            deviceBean.setTime(deviceBean.getTime() + CHECK_TIME_INTERVAL);
                            if (deviceBean.getTime() >= RECONNECTING_WAIT_INTERVAL) {
                                Log.d(TAG, "scheduleAtFixedRate --> connecting timeout = " + deviceBean.getAddress());
                                deviceBean.setTime(0);
                                // An advertise device stays CONNECTING and gets another counted
                                // try until the count reaches 4, then drops to IDLE; e.g. starting
                                // at count 1 after connect(), timeouts at 8, 16 and 24 s raise it
                                // to 2, 3 and 4, and the one at 32 s sets IDLE.
                                if (deviceBean.getDeviceType() == DEVICE_TYPE_ADVERTISE) {
                                    int times = deviceBean.getTryConnectTimes();
                                    if (times >= RCONNECT_TIMES_COUNT_LIMIT) {
                                        deviceBean.setState(DEVICE_STATE_IDLE);
                                        changeAllStateInGroup(deviceBean.getAddress(), deviceBean.getState(), false);
                                    } else {
                                        deviceBean.setTryConnectTimes(++times);
                                    }
                                } else {
                                    // A common device goes straight to IDLE and BluetoothUtil
                                    // releases resources for its address, so a later scan result
                                    // can retry it while its count is under 4.
                                    deviceBean.setState(DEVICE_STATE_IDLE);
                                    changeAllStateInGroup(deviceBean.getAddress(), deviceBean.getState(), false);
                                    BluetoothUtil.getInstance().releaseResource(MainActivity.this, deviceBean.getAddress());
                                }
                                needUpdate = true;
                            }
                        }
                    }
                    for (int i = 0; i < recentList.size(); i++) {
                         DeviceBean deviceBean = recentList.get(i);
                        // Recent entries age on every run whatever their state; each branch below
                        // compares this time with its own limit.
                        deviceBean.setTime(deviceBean.getTime() + CHECK_TIME_INTERVAL);
                        // A disconnect still unfinished after 8000 ms: the connection state is
                        // read once more and the device is shown IDLE without waiting for the
                        // reply.
                        if (deviceBean.getState() == DEVICE_STATE_DISCONNECTING) {
                            if (deviceBean.getTime() >= RECONNECTING_WAIT_INTERVAL) {
                                Log.d(TAG, "scheduleAtFixedRate --> connection timeout2 = " + deviceBean.getAddress());
                                BluetoothUtil.getInstance().readConnectionState(MainActivity.this, deviceBean.getAddress());
                                deviceBean.setState(DEVICE_STATE_IDLE);
                                changeAllStateInGroup(deviceBean.getAddress(), deviceBean.getState(), false);
                                needUpdate = true;
                            }
                        } else if (deviceBean.getState() == DEVICE_STATE_READ_PENDING) {
                            // READ_PENDING starts at time 0. From 1000 ms on, the state is read
                            // again on each run (at 1000, 1500 … 4500 ms, eight reads); at 5000 ms
                            // with no onDataRead confirmation the device is disconnected and moved
                            // to DISCONNECTING with time reset.
                            if (deviceBean.getTime() >= READ_CONNECTION_STATE_TIMEOUT_INTERVAL) {
                                Log.d(TAG, "scheduleAtFixedRate --> connection timeout1 = " + deviceBean.getAddress());
                                BluetoothUtil.getInstance().disconnectDevice(MainActivity.this, deviceBean.getAddress());
                                deviceBean.setTime(0);
                                deviceBean.setState(DEVICE_STATE_DISCONNECTING);
                                changeAllStateInGroup(deviceBean.getAddress(), deviceBean.getState(), false);
                            } else if (deviceBean.getTime() >= CONNECTED_TIMEOUT_INTERVAL) {
                                Log.d(TAG, "scheduleAtFixedRate --> reading connection2 = " + deviceBean.getAddress());
                                BluetoothUtil.getInstance().readConnectionState(MainActivity.this, deviceBean.getAddress());
                            }
                        } else if (deviceBean.getState() == DeviceBean.DEVICE_STATE_CONNECTED) {
                            //先读再断连
                            if (!deviceBean.isConfirmConnected() && deviceBean.getTime() >= CONNECTED_TIMEOUT_INTERVAL) {
                                // An unconfirmed CONNECTED device becomes READ_PENDING after 1000
                                // ms and its state is read; only onDataRead marks it confirmed.
                                Log.d(TAG, "scheduleAtFixedRate --> reading connection1 = " + deviceBean.getAddress());
                                deviceBean.setTime(0);
                                deviceBean.setState(DEVICE_STATE_READ_PENDING);
                                changeAllStateInGroup(deviceBean.getAddress(), deviceBean.getState(), deviceBean.isConfirmConnected());
                                BluetoothUtil.getInstance().readConnectionState(MainActivity.this, deviceBean.getAddress());
                            } else if (deviceBean.getDeviceType() == DeviceBean.DEVICE_TYPE_ADVERTISE && deviceBean.getTime() >= RECONNECTING_WAIT_INTERVAL) {
                                Log.d(TAG, "scheduleAtFixedRate --> checking broadcast = " + deviceBean.getAddress());
                                deviceBean.setTime(0);
                                deviceBean.setState(DEVICE_STATE_IDLE);
                                changeAllStateInGroup(deviceBean.getAddress(), deviceBean.getState(), deviceBean.isConfirmConnected());
                                needUpdate = true;
                            }
                        }
                    }
                }
                // The refresh goes through handler because this code runs on the executor thread.
                if (needUpdate) {
                    handler.sendEmptyMessage(Messages.LIST_DATA_REFRESH_MESSAGE);
                }
            }
        }, CHECK_TIME_INTERVAL, CHECK_TIME_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Indexes here are ColorChange 0, Mode 1, Music 2, Streaming 3, Timing 4 and OnlineMusic 5,
     * matching the mode numbers in onClick and switchToMode. Each fragment is created on first use
     * and reused after that; the transaction ends with commit().
     */
    private void initFragment(final int sort) {
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        hideFragment(beginTransaction);
        switch (sort) {
            case ModeInfos.color_change:
                if (fmColorChange != null) {
                    beginTransaction.show(fmColorChange);
                } else {
                    fmColorChange = new ColorChangeFragment();
                    beginTransaction.add(R.id.id_fl_container, fmColorChange);
                }
                break;
            case ModeInfos.mode_change:
                if (fmMode != null) {
                    beginTransaction.show(fmMode);
                } else {
                    fmMode = new ModeFragment();
                    beginTransaction.add(R.id.id_fl_container, fmMode);
                }
                break;
            case ModeInfos.local_music:
                if (fmMusic != null) {
                    beginTransaction.show(fmMusic);
                } else {
                    fmMusic = new MusicFragment();
                    beginTransaction.add(R.id.id_fl_container, fmMusic);
                }
                break;
            case ModeInfos.streaming:
                if (fmStreaming != null) {
                    beginTransaction.show(fmStreaming);
                } else {
                    fmStreaming = new StreamingFragment();
                    beginTransaction.add(R.id.id_fl_container, fmStreaming);
                }
                break;
            case ModeInfos.timing:
                if (fmTiming != null) {
                    beginTransaction.show(fmTiming);
                } else {
                    fmTiming = new TimingFragment();
                    beginTransaction.add(R.id.id_fl_container, fmTiming);
                }
                break;
            case 5:
                if (fmLMusic != null) {
                    beginTransaction.show(fmLMusic);
                } else {
                    fmLMusic = new OnlineMusicFragment();
                    beginTransaction.add(R.id.id_fl_container, fmLMusic);
                }
                break;
        }
        beginTransaction.commit();
    }

    /**
     * Looks up the views, hides the online music entry when LanguageUtil.isChnMode() is false,
     * applies the saved skin and auto-connect switch position, and hides some menu entries through
     * fixed string comparisons.
     */
    private void initView() {
        tvColorChange = findViewById(R.id.id_tv_color_change);
        tvMusic = findViewById(R.id.id_tv_music);
        tvLMusic = findViewById(R.id.id_tv_l_music);
        tvMode = findViewById(R.id.id_tv_mode);
        tvStreaming = findViewById(R.id.id_tv_streaming);
        tvTiming = findViewById(R.id.id_tv_timing);
        llGuide = findViewById(R.id.id_ll_guide);
        ivGroupAdd = findViewById(R.id.id_iv_group_add);
        sbYyy = findViewById(R.id.id_sb_yyy);
        sbAutoConnect = findViewById(R.id.id_sb_auto_connect);
        ivColorChange = findViewById(R.id.id_iv_color_change);
        ivMusic = findViewById(R.id.id_iv_music);
        ivLMusic = findViewById(R.id.id_iv_l_music);
        ivMode = findViewById(R.id.id_iv_mode);
        ivStreaming = findViewById(R.id.id_iv_streaming);
        ivTiming = findViewById(R.id.id_iv_timing);
        ivLightManage = findViewById(R.id.id_iv_light_manage);
        ivCurrentMode = findViewById(R.id.id_iv_current_mode);
        ivSetting = findViewById(R.id.id_iv_setting);
        ivLightManageN = findViewById(R.id.id_iv_light_manage_n);
        ivSettingN = findViewById(R.id.id_iv_setting_n);
        llCon = findViewById(R.id.id_ll_con);
        llColorChange = findViewById(R.id.id_ll_color_change);
        llMusic = findViewById(R.id.id_ll_music);
        llMode = findViewById(R.id.id_ll_mode);
        llStreaming = findViewById(R.id.id_ll_streaming);
        llTiming = findViewById(R.id.id_ll_timing);
        llLMusic = findViewById(R.id.id_ll_l_music);
        if (!LanguageUtil.isChnMode()) {
            llLMusic.setVisibility(View.GONE);
        }
        // Both arguments are the same literal, so this is always true and llMusic is always
        // hidden.
        if (TextUtils.equals("astronautLamp", "astronautLamp")) {
            llMusic.setVisibility(View.GONE);
        } else {
            llMusic.setVisibility(View.VISIBLE);
        }
        llLeftMenu = findViewById(R.id.id_ll_left_menu);
        llRightMenu = findViewById(R.id.id_ll_right_menu);
        llPinSequence = findViewById(R.id.id_ll_pin_sequence);
        llPeeling = findViewById(R.id.id_ll_peeling);
        llAbout = findViewById(R.id.id_ll_about);
        llFeedback = findViewById(R.id.id_ll_feedback);
        elvGroupList = findViewById(R.id.id_elv_group_list);
        dlMain = findViewById(R.id.id_dl_main);
        TextView tvOpen = findViewById(R.id.id_tv_open);
        TextView tvPermission = findViewById(R.id.id_tv_permission);
        llToast = findViewById(R.id.id_ll_toast);
        tvOpen.setText(R.string.string_turn_on);
        tvPermission.setText(R.string.string_open_permissions);
        tvOpen.setOnClickListener(this::openAppSettings);
        // Same skin mapping as applySkin, applied at startup; other values keep the layout's own
        // background.
        switch (CurrentModeBean.getSkin(this)) {
            case 0:
                llCon.setBackgroundResource(R.drawable.ic_bg);
                break;
            case 1:
                llCon.setBackgroundResource(R.drawable.ic_bright);
                break;
            case 2:
                llCon.setBackgroundResource(R.drawable.ic_girl);
                break;
            case 3:
                llCon.setBackgroundResource(R.drawable.ic_boys);
                break;
        }
        if (CurrentModeBean.getAutoConnect(this)) {
            sbAutoConnect.openButton();
        } else {
            sbAutoConnect.closeButton();
        }

        LinearLayout llAutoConnect = findViewById(R.id.id_ll_auto_connect);
        // These locals are found by the same ids as the llPeeling and llFeedback fields.
        LinearLayout llPeeling = findViewById(R.id.id_ll_peeling);
        LinearLayout llFeedback = findViewById(R.id.id_ll_feedback);

        // The last comparison uses one literal twice, so the auto-connect, skin and feedback
        // entries are always hidden.
        if (TextUtils.equals("astronautLamp", "duoCoStrip") || TextUtils.equals("astronautLamp", "nowyey") || TextUtils.equals("astronautLamp", "astronautLamp")) {
            llAutoConnect.setVisibility(View.GONE);
            llPeeling.setVisibility(View.GONE);
            llFeedback.setVisibility(View.GONE);
        }
    }

    /**
     * Static so that the inner SlideBarButtonListener can call it with the outer activity's
     * resources.
     */
    public static boolean isRtl(Resources resources) {
        return resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Gives an address one connect() pass per tap: the address leaves manualSets after the call
     * whether or not an attempt started, e.g. a tapped device already at four tries is dropped
     * from the set and nothing happens. The boxed Boolean is unboxed in onScanResult.
     */
    private Boolean manualConnect(boolean isAdd, String address, DeviceBean deviceBean) {
        if (manualSets.contains(address)) {
            isAdd = connect(isAdd, address, deviceBean);
            manualSets.remove(address);
        }
        return isAdd;
    }

    /**
     * Sets every fragment button to its _u icon and the normal text color; onClick then marks the
     * chosen one.
     */
    private void resetButtons() {
        ivColorChange.setImageResource(R.drawable.ic_adjust_u);
        ivMusic.setImageResource(R.drawable.ic_music_u);
        ivLMusic.setImageResource(R.drawable.ic_l_music_u);
        ivMode.setImageResource(R.drawable.ic_mod_u);
        ivStreaming.setImageResource(R.drawable.ic_recording_u);
        ivTiming.setImageResource(R.drawable.ic_timing_u);
        @SuppressLint("ResourceType") int colorTextNormal = ContextCompat.getColor(this, R.color.colorTextNormal);
        tvColorChange.setTextColor(colorTextNormal);
        tvMusic.setTextColor(colorTextNormal);
        tvLMusic.setTextColor(colorTextNormal);
        tvMode.setTextColor(colorTextNormal);
        tvStreaming.setTextColor(colorTextNormal);
        tvTiming.setTextColor(colorTextNormal);
    }

    /**
     * Clears the try count only on the scan-list bean, which is the bean onScanResult passes to
     * connect().
     */
    private void resetTryConnectTimes(String address) {
        synchronized (deviceGroupBeanList) {
            int index = ListUtil.containsDeviceBean(scanList, address);
            if (index != -1) {
                DeviceBean deviceBean = scanList.get(index);
                deviceBean.setTryConnectTimes(0);
            }
        }
    }

    /**
     * isAdd selects between creating a group and renaming the group at index; an empty name only
     * shows a toast, and the list is refreshed after a change.
     */
    private void showGroupNameDialog(String title, String groupName, final boolean isAdd, final int index) {
        final EditText inputGroupName = new EditText(this);
        inputGroupName.setText(groupName);
        inputGroupName.setSelection(0, groupName.length());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_menu_edit);
        builder.setView(inputGroupName);
        builder.setNegativeButton(getString(android.R.string.cancel), null);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newGroupName = inputGroupName.getText().toString();
                if (newGroupName != null && !newGroupName.isEmpty()) {
                    if (isAdd) {
                        CommonControl.getInstance().addNewGroup(newGroupName);
                    } else {
                        CommonControl.getInstance().renameGroup(index, newGroupName);
                    }
                    groupManagerListAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showToast(MainActivity.this, R.string.string_empty_data);
                }
            }
        });
        AlertDialog groupNameDialog = builder.create();
        // Clearing these window flags and asking for SOFT_INPUT_STATE_VISIBLE lets the EditText
        // take focus and brings up the keyboard when the dialog opens.
        groupNameDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        groupNameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        groupNameDialog.show();
    }

    /**
     * Lists the skins with the saved one checked. Each pick is saved at once, complete applies the
     * saved value, and cancel only dismisses, so the saved pick remains.
     */
    private void showPeelingList() {
        final String[] peelings = this.getResources().getStringArray(R.array.peelings);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setSingleChoiceItems(peelings, CurrentModeBean.getSkin(MainActivity.this), (dialogInterface, which) -> saveSkin(dialogInterface, which));
        builder.setPositiveButton(getString(R.string.string_dialog_complete), (dialogInterface, which) -> applySkin(dialogInterface, which));
        builder.setNegativeButton(getString(R.string.string_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs a PermissionReq request for the given array. The banner llToast depends on one key
     * permission: fine location below API 31, BLUETOOTH_CONNECT from 31. On grant, success is
     * broadcast only if location is on; otherwise checkHasLocation reports failure and opens
     * location settings. On denial of the key permission the banner shows and the bulletin flag is
     * saved, so onCreate shows it on later launches.
     */
    private void showPermission(String[] permissions) {
        PermissionReq.with(this).permissions(permissions).result(new PermissionResult() {
            @Override
            public void onGranted() {
                String permission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.BLUETOOTH_CONNECT;
                if (Arrays.asList(permissions).contains(permission)) {
                    llToast.setVisibility(View.GONE);
                }
                if (checkHasLocation()) {
                    PermissionsBroadcastUtils.sendRequestPermissionResultBroadcast(MainActivity.this, true, permissions);
                }
            }


            @Override
            public void onDenied() {
                String permission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.BLUETOOTH_CONNECT;
                if (Arrays.asList(permissions).contains(permission)) {
                    llToast.setVisibility(View.VISIBLE);
                    isSetManualOpenPermission = true;
                    CurrentModeBean.saveBulletin(MainActivity.this, true);
                    CurrentModeBean.isFirstDenyPermission = true;
                }
                PermissionsBroadcastUtils.sendRequestPermissionResultBroadcast(MainActivity.this, false, permissions);
            }
        }).request();
    }

    /**
     * Used for the menu screens; the intent is tied to this package and the given class.
     */
    private void startActivity(Class<?> cls, Intent intent) {
        intent.setPackage(getPackageName());
        intent.setClass(this, cls);
        startActivity(intent);
    }

    /**
     * Goes through onClick with the matching button, so it gets the same icon updates and the same
     * 200 ms tap filter, and a call within 200 ms of the last accepted click is dropped. Values
     * outside 0 to 4, and the mode already current, do nothing.
     */
    private void switchToMode(int mode) {
        if (mode != currentMode) {
            switch (mode) {
                case ModeInfos.color_change:
                    onClick(llColorChange);
                    break;
                case ModeInfos.mode_change:
                    onClick(llMode);
                    break;
                case ModeInfos.local_music:
                    onClick(llMusic);
                    break;
                case ModeInfos.streaming:
                    onClick(llStreaming);
                    break;
                case ModeInfos.timing:
                    onClick(llTiming);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills list with up to 8 advertise addresses: first those CONNECTING in scanList, then those
     * CONNECTED in recentList not already listed. Entries already in list count toward the limit;
     * e.g. with 6 connecting and 3 connected, the list ends with the 6 and the first 2 connected.
     */
    @Override
    public void getBroadcastDeviceList(List<String> list) {
        synchronized (deviceGroupBeanList) {
            Iterator<DeviceBean> iterator = scanList.iterator();
            while (iterator.hasNext()) {
                DeviceBean deviceBean = iterator.next();
                if (deviceBean.getDeviceType() == DEVICE_TYPE_ADVERTISE && deviceBean.getState() == DEVICE_STATE_CONNECTING) {
                    if (list.size() >= BROADCAST_CONNECTION_DEVICE_LIMIT) {
                        break;
                    } else {
                        list.add(deviceBean.getAddress());
                    }
                }
            }
                Iterator<DeviceBean> connectedIterator = recentList.iterator();
                while (connectedIterator.hasNext()) {
                    DeviceBean deviceBean = connectedIterator.next();
                    if (deviceBean.getDeviceType() == DEVICE_TYPE_ADVERTISE && deviceBean.getState() == DEVICE_STATE_CONNECTED) {
                        String address = deviceBean.getAddress();
                        int index = -1;
                        for (int i = 0; i < list.size(); i++) {
                            String scanAddress = list.get(i);
                            if (scanAddress != null && scanAddress.equals(address)) {
                                index = i;
                                break;
                            }
                        }
                        if (index == -1) {
                            if (list.size() >= BROADCAST_CONNECTION_DEVICE_LIMIT) {
                                break;
                            } else {
                                list.add(deviceBean.getAddress());
                            }
                        }
                    }
                }
        }
    }

    /**
     * Counts scan entries still awaiting an outcome: connecting, disconnecting, reading, or
     * connected but unconfirmed. Handler case 104 hides the progress dialog when this is 0.
     */
    @Override
    public int getPendingDeviceCount() {
        int count = 0;
        for (DeviceBean deviceBean : scanList) {
            if (deviceBean.getState() == DEVICE_STATE_CONNECTING || deviceBean.getState() == DEVICE_STATE_DISCONNECTING ||
                    deviceBean.getState() == DEVICE_STATE_READ_PENDING || (deviceBean.getState() == DEVICE_STATE_CONNECTED && !deviceBean.isConfirmConnected())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Request 100 comes from the device picker opened by onAddClick and refreshes the list unless
     * cancelled; request 10 comes from checkHasLocation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DevicePickActivity.DEVICE_PICK_ACTIVITY_CODE == requestCode) {
            if (resultCode != Activity.RESULT_CANCELED) {
                groupManagerListAdapter.notifyDataSetChanged();
            }
        } else if (LOCATION_REQUEST_CODE == requestCode) {
            PermissionsBroadcastUtils.sendCheckPermissionBroadcast(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens DevicePickActivity for the tapped group, passing its index as "wl.extra.group.index";
     * onActivityResult refreshes the list afterwards.
     */
    @Override
    public boolean onAddClick(int groupIndex) {
        Intent intent = new Intent();
        intent.putExtra("wl.extra.group.index", groupIndex);
        intent.setPackage(getPackageName());
        intent.setClass(this, DevicePickActivity.class);
        startActivityForResult(intent, DevicePickActivity.DEVICE_PICK_ACTIVITY_CODE);
        return false;
    }

    /**
     * The right menu is checked before the left, and at most one is acted on per press; when
     * neither matches, the task moves to the background, so back never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        if (dlMain != null) {
            if (dlMain.isDrawerOpen(llRightMenu)) {
                dlMain.closeDrawer(llRightMenu);
                return;
            } else if (dlMain.isDrawerOpen(llLeftMenu)) {
                dlMain.closeDrawer(llLeftMenu);
                return;
            }
        }
        moveTaskToBack(true);
    }

    /**
     * The scan cycle is stopped first, so disabling Bluetooth leaves scanning stopped; enabling
     * restarts the cycle 100 ms later with arg2 = 1, so that first start clears stale entries.
     */
    @Override
    public void onBluetoothEnabled(boolean isEnabled) {
        handler.removeMessages(Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE);
        if (isEnabled) {
            Message msg = Message.obtain();
            msg.what = Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE;
            msg.arg1 = 0;
            msg.arg2 = 1;
            handler.sendMessageDelayed(msg, 100);
            PermissionsBroadcastUtils.sendCheckPermissionBroadcast(this);
        }
    }

    /**
     * Indexes come from view tags, not from the listener's position arguments. Tapping an active
     * device marks it manually disconnected: an advertise device is only marked DISCONNECTED, a
     * common one goes DISCONNECTING and is told to disconnect. Tapping an idle or disconnected
     * device clears its block and try count and queues it in manualSets for the next scan result.
     * Other states only change the selection. Returning true consumes the click.
     */
    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        int groupIndex = (int) view.getTag(R.id.tag_group_index);
        int deviceIndex = (int) view.getTag(R.id.tag_device_index);
        if (deviceGroupBeanList.size() > 0) {
            DeviceBean deviceBean = groupManagerListAdapter.getDevice(groupIndex, deviceIndex);
            String address = deviceBean.getAddress();
            if (deviceBean.getState() == DEVICE_STATE_CONNECTED || deviceBean.getState() == DEVICE_STATE_READ_PENDING) {
                manualDisconnectSet.add(address);
                if (deviceBean.getDeviceType() == DEVICE_TYPE_ADVERTISE) {
                    changeAllStateInGroup(address, DEVICE_STATE_DISCONNECTED, false);
                } else {
                    changeAllStateInGroup(address, DEVICE_STATE_DISCONNECTING, false);
                    BluetoothUtil.getInstance().disconnectDevice(this, address);
                }
            } else if (deviceBean.getState() == DEVICE_STATE_IDLE || deviceBean.getState() == DEVICE_STATE_DISCONNECTED) {
                manualDisconnectSet.remove(address);
                resetTryConnectTimes(address);
                manualSets.add(address);
            }
            CommonControl.getInstance().setSelectDevice(address);
            handler.sendEmptyMessage(Messages.LIST_DATA_REFRESH_MESSAGE);
        }
        return true;
    }

    /**
     * Handles every button. Fragment buttons pass through a 200 ms filter and resetButtons; the
     * button for the mode already shown sets no mode and leaves the fragment as it is. A mode
     * chosen here is shown, stored in currentMode and saved.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        int id = view.getId();
        @SuppressLint("ResourceType") int colorTextPressed = ContextCompat.getColor(this, R.color.colorTextPressed);
        int mode = -1;
        long diff = System.currentTimeMillis() - lastClickTime;
        // Sorting on each call keeps binarySearch correct; once sorted, the array stays in order.
        Arrays.sort(fragmentList);
        boolean isContainer = Arrays.binarySearch(fragmentList, id) >= 0;
        // diff > 0 lets the tap through when the clock moved backwards or did not move; e.g. taps
        // at 1000 and 1150 ms give diff 150, so the second is dropped and lastClickTime stays
        // 1000.
        if (diff > 0 && diff < FRAGMENT_SWITCH_INTERVAL && isContainer) return;
        lastClickTime = System.currentTimeMillis();
        if (isContainer) {
            resetButtons();
        }
        switch (id) {
            case R.id.id_iv_group_add:
                showGroupNameDialog(getString(R.string.string_group_name), "", true, deviceGroupBeanList.size());
                break;
            case R.id.id_ll_color_change:
                if (currentMode != ModeInfos.color_change) {
                    resetButtons();
                    ivColorChange.setImageResource(R.drawable.ic_adjust_n);
                    ivCurrentMode.setImageResource(R.drawable.ic_adjust_n);
                    tvColorChange.setTextColor(colorTextPressed);
                    mode = ModeInfos.color_change;
                }
                break;
            case R.id.id_ll_mode:
                if (currentMode != ModeInfos.mode_change) {
                    resetButtons();
                    ivMode.setImageResource(R.drawable.ic_mod_n);
                    ivCurrentMode.setImageResource(R.drawable.ic_mod_n);
                    tvMode.setTextColor(colorTextPressed);
                    mode = ModeInfos.mode_change;
                }
                break;
            case R.id.id_ll_music:
                if (currentMode != ModeInfos.local_music) {
                    ivMusic.setImageResource(R.drawable.ic_music_n);
                    ivCurrentMode.setImageResource(R.drawable.ic_music_n);
                    tvMusic.setTextColor(colorTextPressed);
                    mode = ModeInfos.local_music;
                }
                break;
            case R.id.id_ll_l_music:
                // the online music page is shown without changing the saved mode
                ivLMusic.setImageResource(R.drawable.ic_l_music_n);
                ivCurrentMode.setImageResource(R.drawable.ic_l_music_n);
                tvLMusic.setTextColor(colorTextPressed);
                initFragment(5);
                currentMode = 5;
                break;
            case R.id.id_ll_streaming:
                if (currentMode != ModeInfos.streaming) {
                    ivStreaming.setImageResource(R.drawable.ic_recording_n);
                    ivCurrentMode.setImageResource(R.drawable.ic_recording_n);
                    tvStreaming.setTextColor(colorTextPressed);
                    mode = ModeInfos.streaming;
                }
                break;
            case R.id.id_ll_timing:
                if (currentMode != ModeInfos.timing) {
                    resetButtons();
                    ivTiming.setImageResource(R.drawable.ic_timing_n);
                    ivCurrentMode.setImageResource(R.drawable.ic_timing_n);
                    tvTiming.setTextColor(colorTextPressed);
                    mode = ModeInfos.timing;
                }
                break;
            case R.id.id_ll_guide:
                startActivity(GuideActivity.class, new Intent());
                break;
            case R.id.id_ll_about:
                startActivity(AboutActivity.class, new Intent());
                break;
            case R.id.id_ll_feedback:
                startActivity(FeedbackActivity.class, new Intent());
                break;
            case R.id.id_ll_pin_sequence:
                startActivity(PinSequenceActivity.class, new Intent());
                break;
            case R.id.id_ll_peeling:
                showPeelingList();
                break;
            case R.id.id_iv_light_manage:
                dlMain.openDrawer(llLeftMenu);
                break;
            case R.id.id_iv_setting:
                dlMain.openDrawer(llRightMenu);
                break;
            default:
                break;
        }
        if (mode >= 0) {
            initFragment(mode);
            currentMode = mode;
            CurrentModeBean.saveCurrentMode(this, mode);
        }
    }

    /**
     * The dialog work is posted with runOnUiThread, whichever thread calls this.
     */
    @Override
    public void onConnectionPending(boolean isPending) {
        runOnUiThread(() -> showConnectionPending(isPending));
    }

    /**
     * For CONNECTED: if CommonControl does not already count the address as connected, a new bean
     * is added to group 1, unless it is an advertise device the user disconnected. recentList is
     * then cut to 20 by deleting index 20 once per extra entry, e.g. 23 entries give three
     * deletions. For other states the scan entry's time restarts and the address's resources are
     * released. The state is then copied to every group, except when the connect was ignored.
     */
    @Override
    public void onConnectionStateChange(String deviceName, String address, int state) {
        synchronized (deviceGroupBeanList) {
            Log.d(TAG, "onConnectionStateChange, state = " + state + ", scanList = " + scanList.size() + ", connectList = " + recentList.size());
            boolean stateChanged = true;
            if (state == DeviceBean.DEVICE_STATE_CONNECTED) {
                if (!CommonControl.getInstance().isConnected(address)) {
                    DeviceBean deviceBean = new DeviceBean(address, deviceName, state);
                    if (deviceBean.getDeviceType() == DEVICE_TYPE_ADVERTISE && manualDisconnectSet.contains(address)) {
                        stateChanged = false;
                    } else {
                        CommonControl.getInstance().addNewControlBean(deviceBean, CommonControl.RECENT_CONNECT_DEVICE_GROUP_INDEX, stateChanged, true);
                        int count = recentList.size();
                        for (int i = RECENT_CONNECTED_DEVICES_LIMIT; i < count; i++) {
                            CommonControl.getInstance().deleteDevice(CommonControl.RECENT_CONNECT_DEVICE_GROUP_INDEX, RECENT_CONNECTED_DEVICES_LIMIT);
                        }
                    }
                } else {
                    stateChanged = false;
                }
            } else {
                int index = ListUtil.containsDeviceBean(scanList, address);
                if (index != -1) {
                    DeviceBean deviceBean = scanList.get(index);
                    deviceBean.setTime(0);
                }
                BluetoothUtil.getInstance().releaseResource(this, address);
            }
            if (stateChanged) {
                changeAllStateInGroup(address, state, false);
            }
            handler.sendEmptyMessage(Messages.LIST_DATA_REFRESH_MESSAGE);
        }
    }

    /**
     * Views come before listeners, and the group lists before the adapter and the service binding,
     * since Bluetooth callbacks read scanList and recentList. The permission banner shows only if
     * some permission is still denied and an earlier denial saved the bulletin flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initEvent();
        deviceGroupBeanList = CommonControl.getInstance().getDeviceGroupBeanList();
        scanList = deviceGroupBeanList.get(CommonControl.NEARBY_DEVICE_GROUP_INDEX).getDeviceList();
        recentList = deviceGroupBeanList.get(CommonControl.RECENT_CONNECT_DEVICE_GROUP_INDEX).getDeviceList();
        groupManagerListAdapter = new GroupManagerListAdapter(this, deviceGroupBeanList);
        groupManagerListAdapter.setOnControlerClickListener(this);
        elvGroupList.setAdapter(groupManagerListAdapter);
        elvGroupList.setOnChildClickListener(this);
        elvGroupList.setOnGroupClickListener(this);
        elvGroupList.setOnItemLongClickListener(this);
        elvGroupList.expandGroup(0);
        doBKService(true);
        clearAllDataForRefresh();
        switchToMode(CurrentModeBean.getSavedMode(this));
        if (PermissionReq.getDeniedPermissions(this, permissions).size() != 0 && CurrentModeBean.getBulletin(this)) {
            isSetManualOpenPermission = true;
            llToast.setVisibility(View.VISIBLE);
        } else {
            llToast.setVisibility(View.GONE);
        }
    }

    /**
     * Any data from a device counts as proof of connection. A recent entry in READ_PENDING, or an
     * unconfirmed advertise entry in CONNECTED, becomes confirmed CONNECTED with time and tries
     * reset; the list refreshes and the system time is sent. Confirmed devices are skipped, so the
     * time is sent once per confirmation.
     */
    @Override
    public void onDataRead(String address, byte[] data) {
        Log.d(TAG, "onDataRead, address = " + address);
        resetTryConnectTimes(address);

        synchronized (deviceGroupBeanList) {
            int index = ListUtil.containsDeviceBean(recentList, address);
            if (index != -1) {
                DeviceBean deviceBean = recentList.get(index);
                if (!deviceBean.isConfirmConnected() && (deviceBean.getState() == DEVICE_STATE_READ_PENDING || (deviceBean.getState() == DEVICE_STATE_CONNECTED && deviceBean.getDeviceType() == DEVICE_TYPE_ADVERTISE))) {
                    deviceBean.setState(DEVICE_STATE_CONNECTED);
                    deviceBean.setTime(0);
                    deviceBean.setConfirmConnected(true);
                    deviceBean.setTryConnectTimes(0);
                    changeAllStateInGroup(address, DeviceBean.DEVICE_STATE_CONNECTED, true);
                    handler.sendEmptyMessage(Messages.LIST_DATA_REFRESH_MESSAGE);
                    BluetoothUtil.getInstance().sendSystemTime(this, deviceBean.getAddress(), false);
                }
            }
        }
    }

    /**
     * Pending handler work is dropped first so no scan cycle restarts during teardown; connected
     * devices are then disconnected before the timer, drawer listener, service and receivers are
     * released.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        disconnectDevices();
        executorService.shutdown();
        dlMain.removeDrawerListener(slideBarButtonListener);
        doBKService(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(localeChangeReceiver);
        super.onDestroy();
    }

    /**
     * Flips the stored on flag first, then sends the new value to that one device.
     */
    @Override
    public boolean onDeviceLightOnClick(int groupIndex, int position) {
        DeviceBean deviceBean = groupManagerListAdapter.getDevice(groupIndex, position);
        deviceBean.setOn(!deviceBean.isOn());
        BluetoothUtil.getInstance().sendLightOn(this, deviceBean.getAddress(), deviceBean.isOn(), true);
        return true;
    }

    /**
     * An unselected group is selected and the click consumed, so it does not expand or collapse;
     * clicking the selected group returns false and leaves the ExpandableListView's default
     * toggle.
     */
    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        int groupIndex = (int) view.getTag(R.id.tag_group_index);
        DeviceGroupBean deviceGroupBean = deviceGroupBeanList.get(groupIndex);
        if (!deviceGroupBean.isSelected()) {
            CommonControl.getInstance().setSelectGroup(groupIndex);
            groupManagerListAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Flips the group's on flag and sends the new value to the group's connected addresses from
     * CommonControl.
     */
    @Override
    public boolean onGroupLightOnClick(int groupIndex) {
        deviceGroupBeanList.get(groupIndex).setOn(!deviceGroupBeanList.get(groupIndex).isOn());
        BluetoothUtil.getInstance().sendLightOn(this, CommonControl.getInstance().getConnectedAddressList(groupIndex), deviceGroupBeanList.get(groupIndex).isOn(), true);
        return true;
    }

    /**
     * Groups 0 and 1, the scan and recent lists, cannot be edited here: only indexes above 1 get a
     * delete dialog and consume the long press. A device is deleted by group and device index, a
     * group by its id.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        final Object object = adapterView.getAdapter().getItem(position);
        if (object instanceof DeviceBean) {
            final Integer groupIndex = (Integer) view.getTag(R.id.tag_group_index);
            final Integer deviceIndex = (Integer) view.getTag(R.id.tag_device_index);
            if (groupIndex > CommonControl.RECENT_CONNECT_DEVICE_GROUP_INDEX) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_menu_delete);
                builder.setTitle(groupManagerListAdapter.getDevice(groupIndex, deviceIndex).getDeviceName());
                builder.setMessage(getString(R.string.string_delete_device));
                builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonControl.getInstance().deleteDevice(groupIndex, deviceIndex);
                        groupManagerListAdapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return true;
            }
        } else if (object instanceof DeviceGroupBean) {
            final int groupIndex = (int) view.getTag(R.id.tag_group_index);
            final DeviceGroupBean deviceGroupBean = (DeviceGroupBean) object;
            if (groupIndex > CommonControl.RECENT_CONNECT_DEVICE_GROUP_INDEX) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_menu_delete);
                builder.setTitle(deviceGroupBean.getGroupName());
                builder.setMessage(getString(R.string.string_delete_group));
                builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonControl.getInstance().deleteDeviceGroup(deviceGroupBean.getId());
                        groupManagerListAdapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the same music notification mode change as receiver, for an intent delivered to this
     * existing activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CHANGE_MODE".equals(intent.getAction())) {
            switchToMode(intent.getIntExtra("wl.extra.music.service.notification.change.mode", currentMode));
        }
    }

    /**
     * Empties the scan list at once, stops scanning and restarts the cycle 500 ms later with a
     * flushing start.
     */
    @Override
    public boolean onRefreshClick(int groupIndex) {
        synchronized (deviceGroupBeanList) {
            scanList.clear();
            groupManagerListAdapter.notifyDataSetChanged();
        }
        handler.removeMessages(Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE);
        BluetoothUtil.getInstance().stopScanLEDevice(this);
        Message msg = Message.obtain();
        msg.what = Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE;
        msg.arg1 = 0;
        msg.arg2 = 1;
        handler.sendMessageDelayed(msg, 500);
        PermissionsBroadcastUtils.sendCheckPermissionBroadcast(this);
        return true;
    }

    /**
     * Reuses the name dialog in rename mode, with the group's current name filled in.
     */
    @Override
    public boolean onRenameClick(int groupIndex) {
        showGroupNameDialog(getString(R.string.string_rename), deviceGroupBeanList.get(groupIndex).getGroupName(), false, groupIndex);
        return false;
    }

    /**
     * If the key permission was requested, the first result is denied and shouldShowRequestPermissionRationale returns false for
     * it, the banner is shown, the bulletin flag saved and a failure broadcast sent; every other
     * result goes to PermissionReq.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String permission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.BLUETOOTH_CONNECT;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && Arrays.asList(permissions).contains(permission)) {
            isSetManualOpenPermission = true;
            llToast.setVisibility(View.VISIBLE);
            CurrentModeBean.saveBulletin(this, true);
            PermissionsBroadcastUtils.sendRequestPermissionResultBroadcast(this, false, permissions);
        } else {
            PermissionReq.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    /**
     * Each return to the screen reapplies the saved mode; if the banner came from a denial that
     * needs settings and everything is now granted, the banner is hidden and permissions are
     * checked again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        switchToMode(CurrentModeBean.getSavedMode(this));
        if (isSetManualOpenPermission && PermissionReq.getDeniedPermissions(this, permissions).size() == 0) {
            isSetManualOpenPermission = false;
            llToast.setVisibility(View.GONE);
            PermissionsBroadcastUtils.sendCheckPermissionBroadcast(this);
        }
    }

    /**
     * Empty, with no super call, so nothing is saved into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * A confirmed advertise device seen by a scan has its time reset, which keeps the timer's 8000
     * ms check from dropping it. The address is then found in or added to scanList and offered a
     * connect, automatically or after a tap; a refresh is queued only for a new entry or an
     * attempt.
     */
    @Override
    public void onScanResult(String deviceName, String address) {
        synchronized (deviceGroupBeanList) {
            int recentIndex = ListUtil.containsDeviceBean(recentList, address);
            if (recentIndex != -1) {
                DeviceBean recentDeviceBean = recentList.get(recentIndex);
                if (recentDeviceBean.getState() != DEVICE_STATE_IDLE && recentDeviceBean.getState() != DEVICE_STATE_DISCONNECTED) {
                    Log.w(TAG, "onScanResult: connected device found!!!");
                    if (recentDeviceBean.getState() == DeviceBean.DEVICE_STATE_CONNECTED && recentDeviceBean.isConfirmConnected() && recentDeviceBean.getDeviceType() == DEVICE_TYPE_ADVERTISE) {
                        recentDeviceBean.setTime(0);
                    }
                }
            }

            boolean isAdd = false;
            DeviceBean deviceBean;
            int index = ListUtil.containsDeviceBean(scanList, address);
            if (index != -1) {
                deviceBean = scanList.get(index);
            } else {
                deviceBean = new DeviceBean(address, deviceName, DEVICE_STATE_IDLE);
                scanList.add(deviceBean);
                isAdd = true;
            }
            if (CurrentModeBean.getAutoConnect(this)) {
                isAdd = autoConnect(isAdd, address, deviceBean);
            } else {
                isAdd = manualConnect(isAdd, address, deviceBean);
            }
            if (isAdd) {
                handler.sendEmptyMessage(Messages.LIST_DATA_REFRESH_MESSAGE);
            }
        }
    }

    /**
     * For the yyy switch, isOpen true starts YyyUtil and false stops it. For the other switch,
     * isOpen is saved as the auto-connect setting, and true also clears both manual sets, so every
     * device becomes eligible again.
     */
    @Override
    public void onSwitchChange(View view, boolean isOpen) {
        if (view.getId() == R.id.id_sb_yyy) {
            YyyUtil instance = YyyUtil.getInstance();
            if (isOpen) instance.startYyy();
            else instance.stopYyy();
        } else {
            if (isOpen) {
                manualDisconnectSet.clear();
                manualSets.clear();
            }
            CurrentModeBean.saveAutoConnect(this, isOpen);
        }
    }

    /**
     * Added to dlMain in initEvent and removed in onDestroy; only onDrawerSlide does any work.
     */
    private class SlideBarButtonListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerClosed(View view) {
        }

        @Override
        public void onDrawerOpened(View view) {
        }

        /**
         * On each slide step compares each _N image's x position in the window with its partner's.
         * In left-to-right layouts ivLightManage shows when ivLightManageN lies left of it, and
         * ivSetting hides when ivSettingN lies left of it; RTL reverses the comparison. E.g. LTR
         * with x 40 for ivLightManageN and 60 for ivLightManage shows ivLightManage.
         */
        @Override
        public void onDrawerSlide(View view, float slideOffset) {
            ivLightManageN.getLocationInWindow(buttonLocation);
            ivLightManage.getLocationInWindow(targetLocation);
            boolean isShow;
            if (MainActivity.isRtl(MainActivity.this.getResources())) {
                isShow = buttonLocation[0] > targetLocation[0];
            } else {
                isShow = buttonLocation[0] < targetLocation[0];
            }
            if (isShow) {
                ivLightManage.setVisibility(View.VISIBLE);
            } else {
                ivLightManage.setVisibility(View.INVISIBLE);
            }

            ivSettingN.getLocationInWindow(buttonLocation);
            ivSetting.getLocationInWindow(targetLocation);
            if (MainActivity.isRtl(MainActivity.this.getResources())) {
                isShow = buttonLocation[0] > targetLocation[0];
            } else {
                isShow = buttonLocation[0] < targetLocation[0];
            }
            if (isShow) {
                ivSetting.setVisibility(View.INVISIBLE);
            } else {
                ivSetting.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    }
}
