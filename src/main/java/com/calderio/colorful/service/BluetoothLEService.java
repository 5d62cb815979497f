/*
 * Keeps the Bluetooth LE state for the app. It asks for permissions on create, reports whether the
 * adapter is on or off, scans for lamps by name prefix and delivers 9-byte frames to them. Frames
 * for connected lamps go into one queue per address and are written over GATT one at a time, and
 * each write's completion starts the next. Frames for broadcast lamps share one queue and are
 * placed one by one into a non-connectable advertisement, together with the packed ids of the
 * wanted lamps. Every GATT and scan callback is posted to the main-looper handler, so the maps and
 * flags are changed only there. The connection-state, discovery and write callbacks are checked
 * against gattMap, so a connection that was released or replaced is closed or ignored.
 */
package com.calderio.colorful.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.callback.BluetoothCallback;
import com.calderio.colorful.callback.BluetoothConnectionPendingCallback;
import com.calderio.colorful.callback.BluetoothReadTimingCallback;
import com.calderio.colorful.constants.Global;
import com.calderio.colorful.constants.Messages;
import com.calderio.colorful.constants.Permissions;
import com.calderio.colorful.utils.CompressUtil;
import com.calderio.colorful.utils.EncryptUtil;
import com.calderio.colorful.utils.PermissionsBroadcastUtils;
import com.calderio.colorful.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the Bluetooth adapter, the LE scan, one GATT connection per common lamp (names ELK- and
 * ELK~) and the advertiser that talks to broadcast lamps (ELK_). Everything runs on the main
 * thread; the callbacks get their results there too.
 */
@SuppressLint("MissingPermission")
public class BluetoothLEService extends Service {
    private static final String TAG = "BluetoothLEService";
    /**
     * These are the lamps' GATT service, the characteristic that frames are written to, and the
     * characteristic that notifies replies. 0x2902 is the standard Client Characteristic
     * Configuration descriptor, which switches notifications on.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Manufacturer id of the advertised data, both the phone's and the broadcast lamps' echo.
     */
    public static final int MANUFACTURER_ID = 0xFFFF;
    /**
     * Key given to EncryptUtil.encode for the frame part of the advertised data.
     */
    public static final int SEG_BOND = 0x5A;
    /**
     * The phone's data: 12 bytes of packed lamp ids, then the 9-byte frame.
     */
    private static final int ADVERTISE_IDS_LENGTH = 12;
    /**
     * The 12 id bytes plus the 9-byte frame make 21 bytes. updateAdvertising copies the whole of
     * advertiseFrame after the ids, so a frame longer than 9 bytes would not fit this array.
     */
    private static final int ADVERTISE_DATA_LENGTH = ADVERTISE_IDS_LENGTH + 9;
    /**
     * At most 8 broadcast lamps are addressed at once, at 2 id bytes each, which fills the 16-byte
     * broadcastIds.
     */
    private static final int BROADCAST_DEVICE_LIMIT = 8;
    /**
     * Each frame for broadcast lamps stays on the air at least this long before the next one.
     */
    private static final int ADVERTISE_FRAME_INTERVAL = 300;
    /**
     * Android 12 (S) split up the Bluetooth permissions, so a different list is requested from
     * that version on. The same array is compared in permissionReceiver to pick out this service's
     * result.
     */
    private final String[] permissions = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? Permissions.BLUETOOTH_MODE : Permissions.BLUETOOTH_MODE_12;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // checkBluetooth runs only for a permission-result message whose arg1 is 1, and any
            // other message is ignored.
            if (msg.what == Messages.PERMISSION_RESULT_MESSAGE && msg.arg1 == 1) {
                checkBluetooth();
            }
        }
    };
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothCallback bluetoothCallback;
    private BluetoothConnectionPendingCallback bluetoothConnectionPendingCallback;
    private BluetoothReadTimingCallback bluetoothReadTimingCallback;
    /**
     * Last on/off state given to onBluetoothEnabled; null before the first report. A state is
     * reported once, so the permission check MainActivity sends on "on" does not loop.
     */
    private Boolean reportedEnabled;
    /**
     * Tracks whether startScan was called and not yet stopped. It is reset when the adapter turns
     * off or the scan fails, so that scanLEDevice does not skip a restart it needs.
     */
    private boolean isScanning;
    /**
     * Holds the name last seen in a scan for each address. It decides whether an address is
     * handled as a broadcast lamp, and it supplies the name in connection reports.
     */
    private final Map<String, String> deviceNames = new HashMap<>();
    /**
     * Holds the live connection for each address. writeCharacteristicMap is filled only after
     * discovery succeeds, and sendFrame queues frames for a common lamp only when both maps hold
     * its address.
     */
    private final Map<String, BluetoothGatt> gattMap = new HashMap<>();
    private final Map<String, BluetoothGattCharacteristic> writeCharacteristicMap = new HashMap<>();
    private final Map<String, LinkedList<byte[]>> writeQueueMap = new HashMap<>();
    /**
     * Lamps with a GATT write (frame or notification switch) not yet completed.
     */
    private final Set<String> writingSet = new HashSet<>();
    /**
     * One queue serves all broadcast lamps, and advertiseNext drains it.
     */
    private final LinkedList<byte[]> advertiseQueue = new LinkedList<>();
    /**
     * Holds the frame carried in the advertisement. Until a frame is sent it holds the same bytes
     * that readConnectionState builds, with command 0x87.
     */
    private byte[] advertiseFrame = {0x7E, 0x04, (byte) 0x87, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xEF};
    /**
     * Is true while the current frame is still inside its ADVERTISE_FRAME_INTERVAL hold.
     */
    private boolean isAdvertiseFrameHeld;
    /**
     * updateAdvertising rebuilds broadcastAddressList and broadcastIds together, so slot i of the
     * list matches bytes 2i and 2i+1 of the ids. advertisingData is the data last started, or null
     * when nothing is advertised.
     */
    private final List<String> broadcastAddressList = new ArrayList<>();
    private final byte[] broadcastIds = new byte[BROADCAST_DEVICE_LIMIT * 2];
    private byte[] advertisingData;
    /**
     * Broadcast lamps already reported CONNECTED; one leaves when it leaves the id list.
     */
    private final Set<String> broadcastConnectedSet = new HashSet<>();

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] permissionsCallback = intent.getStringArrayExtra("wl.extra.permission");
            // Only a result for exactly this service's permission list is passed on, and results
            // for any other list arriving on the same action are ignored.
            if (Arrays.equals(permissionsCallback, permissions)) {
                PermissionsBroadcastUtils.sendPermissionsMessageResult(intent, handler);
            }
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    reportBluetoothEnabled(true);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    // The scan ends with the adapter, so the flag is cleared to let the next
                    // scanLEDevice start a new scan.
                    isScanning = false;
                    reportBluetoothEnabled(false);
                }
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Posting runs handleScanResult on the main-looper handler, in order with the other
            // state changes.
            handler.post(() -> handleScanResult(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Each result of a batch is posted on its own, so each one goes through the name
                // filter separately.
                handler.post(() -> handleScanResult(result));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "onScanFailed: " + errorCode);
            // The flag is cleared on the handler, like every other change to isScanning, so the
            // next scanLEDevice starts over.
            handler.post(() -> isScanning = false);
        }
    };

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Log.w(TAG, "advertise onStartFailure: " + errorCode);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // GATT callbacks are posted so that the connection maps are changed only from the
            // handler.
            handler.post(() -> handleConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> handleServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Any completion of the notification descriptor write moves on to reporting the lamp
            // connected, whatever its status.
            handler.post(() -> handleNotificationEnabled(gatt));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // This ends the single outstanding write for the lamp and lets writeNext send the next
            // queued frame.
            handler.post(() -> handleWriteDone(gatt));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value != null) {
                // The value is copied before posting, so a later notification cannot change the
                // bytes handed to the callbacks.
                byte[] data = value.clone();
                handler.post(() -> dispatchDataRead(gatt.getDevice().getAddress(), data));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Newer platforms pass the value as a parameter, and it takes the same copy-and-post
            // path.
            byte[] data = value.clone();
            handler.post(() -> dispatchDataRead(gatt.getDevice().getAddress(), data));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Adapter on/off changes are followed for the whole life of the service; onDestroy
        // unregisters the receiver.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver, new IntentFilter("wl.action.PERMISSIONSRESULT"));
        // The permission request is answered asynchronously through permissionReceiver, which
        // leads on to checkBluetooth.
        PermissionsBroadcastUtils.sendRequestPermissionBroadcast(this, permissions);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BluetoothLEBinder();
    }

    @Override
    public void onDestroy() {
        // Scan and advertising are stopped and every connection is closed before the handler is
        // cleared. Clearing the handler drops posted callbacks and the advertise hold timer, so
        // none of them runs on a destroyed service.
        stopScanLEDevice();
        stopAdvertising();
        for (BluetoothGatt gatt : gattMap.values()) {
            gatt.close();
        }
        gattMap.clear();
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    public void setBluetoothCallback(BluetoothCallback callback) {
        bluetoothCallback = callback;
    }

    public void setBluetoothConnectionPendingCallback(BluetoothConnectionPendingCallback callback) {
        bluetoothConnectionPendingCallback = callback;
    }

    public void setBluetoothReadTimingCallback(BluetoothReadTimingCallback callback) {
        bluetoothReadTimingCallback = callback;
    }

    /**
     * Runs once the permissions are granted: reports Bluetooth on, or reports it off and asks
     * for it to be switched on.
     */
    private void checkBluetooth() {
        if (bluetoothAdapter == null) return;
        reportBluetoothEnabled(bluetoothAdapter.isEnabled());
    }

    private void reportBluetoothEnabled(boolean isEnabled) {
        // The enable request is broadcast on every off report, even a repeated one; only the
        // callback is deduplicated.
        if (!isEnabled) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("wl.action.REQUESTENABLEBLUETOOTH"));
        }
        // While no callback is set, reportedEnabled is not updated, so the state is not taken as
        // reported before a callback exists to receive it.
        if (bluetoothCallback == null || (reportedEnabled != null && reportedEnabled == isEnabled)) return;
        reportedEnabled = isEnabled;
        bluetoothCallback.onBluetoothEnabled(isEnabled);
    }

    private BluetoothLeScanner getScanner() {
        // A scanner is fetched only while the adapter is on. A null scanner turns scanLEDevice and
        // stopScanLEDevice into no-ops apart from the flag.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return null;
        return bluetoothAdapter.getBluetoothLeScanner();
    }

    public void scanLEDevice(boolean flush) {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) return;
        // Without flush a running scan is left alone. With flush the scan is stopped and started
        // again.
        if (isScanning) {
            if (!flush) return;
            scanner.stopScan(scanCallback);
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // An empty filter list scans for every device, and handleScanResult does the filtering by
        // name prefix.
        scanner.startScan(new ArrayList<>(), settings, scanCallback);
        isScanning = true;
    }

    public void stopScanLEDevice() {
        BluetoothLeScanner scanner = getScanner();
        // stopScan is called only while the adapter is on; otherwise only the flag is cleared.
        if (scanner != null && isScanning) {
            scanner.stopScan(scanCallback);
        }
        isScanning = false;
    }

    private void handleScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord scanRecord = result.getScanRecord();
        // The name advertised in the scan record takes priority over the device's cached name.
        String name = scanRecord != null ? scanRecord.getDeviceName() : null;
        if (name == null) {
            name = device.getName();
        }
        if (name == null || !(name.startsWith(Global.NAME_FILTER) || name.startsWith(Global.NAME_BROADCAST_FILTER) || name.startsWith(Global.NAME_WAVY_FILTER))) {
            return;
        }
        String address = device.getAddress();
        // The name is stored before the callback, so that isBroadcastDevice and the connection
        // reports know this address from now on.
        deviceNames.put(address, name);
        if (bluetoothCallback != null) {
            bluetoothCallback.onScanResult(name, address);
        }
        // Every sighting of a broadcast lamp first refreshes the advertised id list from the
        // callback. The echo check after it needs advertisingData, which updateAdvertising sets
        // whenever that list is not empty.
        if (name.startsWith(Global.NAME_BROADCAST_FILTER)) {
            updateAdvertising();
            checkBroadcastEcho(address, scanRecord);
        }
    }

    private boolean isBroadcastDevice(String address) {
        String name = deviceNames.get(address);
        return name != null && name.startsWith(Global.NAME_BROADCAST_FILTER);
    }

    public void connectDevice(String address) {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        // Any earlier connection to this address is closed first, so its late callbacks fail the
        // gattMap identity check.
        releaseResource(address);
        if (bluetoothConnectionPendingCallback != null) {
            bluetoothConnectionPendingCallback.onConnectionPending(true);
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect is false, so this is a direct connection attempt. The TRANSPORT_LE
            // overload exists only from API 23 (M).
            gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, false, gattCallback);
        }
        // When connectGatt returns null, nothing is stored and no state change follows.
        if (gatt != null) {
            gattMap.put(address, gatt);
        }
    }

    public void disconnectDevice(String address) {
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt != null) {
            // This only asks the lamp to disconnect. Cleanup and the DISCONNECTED report follow in
            // handleConnectionStateChange once the stack confirms.
            gatt.disconnect();
        }
    }

    /**
     * Drops the lamp's connection, write queue and broadcast report without a callback.
     */
    public void releaseResource(String address) {
        BluetoothGatt gatt = gattMap.remove(address);
        if (gatt != null) {
            gatt.close();
        }
        writeCharacteristicMap.remove(address);
        writeQueueMap.remove(address);
        // The flag must be cleared here; otherwise writeNext would never start for a new
        // connection to the same address.
        writingSet.remove(address);
        // Once removed, the lamp's next matching echo reports CONNECTED again.
        broadcastConnectedSet.remove(address);
    }

    private void handleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        // A callback from a connection that is no longer in gattMap, because it was released or
        // replaced by a newer connectDevice, is closed and dropped.
        if (gattMap.get(address) != gatt) {
            gatt.close();
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // If discovery cannot start, the disconnect leads to the DISCONNECTED branch, which
            // releases the lamp and reports it.
            if (!gatt.discoverServices()) {
                gatt.disconnect();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            releaseResource(address);
            reportConnectionState(address, DeviceBean.DEVICE_STATE_DISCONNECTED);
        }
    }

    private void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        String address = gatt.getDevice().getAddress();
        if (gattMap.get(address) != gatt) return;
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic writeCharacteristic = service != null ? service.getCharacteristic(WRITE_CHARACTERISTIC_UUID) : null;
        BluetoothGattCharacteristic notifyCharacteristic = service != null ? service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID) : null;
        // A failed discovery, or a lamp missing the service or either characteristic, leads to a
        // disconnect, and the lamp is never reported connected.
        if (status != BluetoothGatt.GATT_SUCCESS || writeCharacteristic == null || notifyCharacteristic == null) {
            gatt.disconnect();
            return;
        }
        writeCharacteristicMap.put(address, writeCharacteristic);
        // setCharacteristicNotification only enables delivery on the phone's side; writing the
        // descriptor below switches notifications on at the lamp.
        gatt.setCharacteristicNotification(notifyCharacteristic, true);
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The lamp is marked as writing before the descriptor write. Frames queued in the
            // meantime then wait for its completion, because a GATT connection handles one
            // operation at a time.
            writingSet.add(address);
            if (gatt.writeDescriptor(descriptor)) {
                return;
            }
        }
        // With no descriptor, or a descriptor write that cannot start, the lamp is reported
        // connected at once.
        handleNotificationEnabled(gatt);
    }

    private void handleNotificationEnabled(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        if (gattMap.get(address) != gatt) return;
        writingSet.remove(address);
        // CONNECTED is reported only now, after notifications are set up. Frames queued during
        // setup are sent next.
        reportConnectionState(address, DeviceBean.DEVICE_STATE_CONNECTED);
        writeNext(address);
    }

    private void handleWriteDone(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        if (gattMap.get(address) != gatt) return;
        writingSet.remove(address);
        writeNext(address);
    }

    /**
     * Queues the frame for each lamp. A common lamp gets it over its own connection; the
     * broadcast lamps share the advertiser, so they get it once. With lastTime a queued frame of
     * the same command is replaced in place.
     */
    public void sendFrame(List<String> addressList, byte[] frame, boolean lastTime) {
        boolean toBroadcast = false;
        for (String address : addressList) {
            // Whether a lamp is broadcast comes from its scanned name, so an address never seen in
            // a scan is handled as a common lamp.
            if (isBroadcastDevice(address)) {
                toBroadcast = true;
            } else if (gattMap.containsKey(address) && writeCharacteristicMap.containsKey(address)) {
                LinkedList<byte[]> queue = writeQueueMap.get(address);
                if (queue == null) {
                    queue = new LinkedList<>();
                    writeQueueMap.put(address, queue);
                }
                // Each queue gets its own copy, so replacing a queued frame never touches another
                // lamp's queue or the caller's array.
                enqueue(queue, frame.clone(), lastTime);
                writeNext(address);
            }
        }
        // One frame goes to the shared queue however many broadcast lamps are listed, because they
        // all hear the same advertisement.
        if (toBroadcast) {
            enqueue(advertiseQueue, frame.clone(), lastTime);
            advertiseNext();
        }
    }

    /**
     * Byte 2 is the command byte of every frame that BluetoothUtil builds. With lastTime, the
     * first queued frame with the same command is replaced where it stands, which keeps the order.
     * For example, a queue of brightness 10 then color, given brightness 50, becomes brightness 50
     * then color. Without lastTime, or when no frame matches, the new frame is appended.
     */
    private static void enqueue(LinkedList<byte[]> queue, byte[] frame, boolean lastTime) {
        if (lastTime) {
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i)[2] == frame[2]) {
                    queue.set(i, frame);
                    return;
                }
            }
        }
        queue.add(frame);
    }

    private void writeNext(String address) {
        // Only one write per lamp is outstanding at a time. handleWriteDone and
        // handleNotificationEnabled call back in to continue.
        if (writingSet.contains(address)) return;
        LinkedList<byte[]> queue = writeQueueMap.get(address);
        BluetoothGatt gatt = gattMap.get(address);
        BluetoothGattCharacteristic characteristic = writeCharacteristicMap.get(address);
        if (queue == null || queue.isEmpty() || gatt == null || characteristic == null) return;
        // The frame leaves the queue before the write is tried.
        byte[] frame = queue.poll();
        Log.d(TAG, "write " + address + " " + Utils.bytes2hex(frame));
        characteristic.setValue(frame);
        writingSet.add(address);
        // If the write cannot start, the flag is cleared and writeNext is tried again on a later
        // handler turn, with the next frame in the queue. The polled frame is not put back.
        if (!gatt.writeCharacteristic(characteristic)) {
            writingSet.remove(address);
            handler.post(() -> writeNext(address));
        }
    }

    private void reportConnectionState(String address, int state) {
        if (bluetoothCallback != null) {
            // The name comes from deviceNames, so it is null for an address never seen in a scan.
            bluetoothCallback.onConnectionStateChange(deviceNames.get(address), address, state);
        }
    }

    /**
     * Notifications from common lamps and the echoed frames of broadcast lamps both arrive here,
     * and both callbacks get the same array.
     */
    private void dispatchDataRead(String address, byte[] data) {
        Log.d(TAG, "read " + address + " " + Utils.bytes2hex(data));
        if (bluetoothCallback != null) {
            bluetoothCallback.onDataRead(address, data);
        }
        if (bluetoothReadTimingCallback != null) {
            bluetoothReadTimingCallback.onDataRead(address, data);
        }
    }

    /**
     * Puts the next queued broadcast frame on the air and keeps it there for
     * ADVERTISE_FRAME_INTERVAL.
     */
    private void advertiseNext() {
        // A new frame waits in the queue while the current one is still held; the timer below
        // drains the queue.
        if (isAdvertiseFrameHeld) return;
        byte[] frame = advertiseQueue.poll();
        // With an empty queue, the last frame stays in advertiseFrame and goes on being
        // advertised.
        if (frame == null) return;
        advertiseFrame = frame;
        // updateAdvertising restarts the advertiser only if the new frame makes the data differ.
        updateAdvertising();
        isAdvertiseFrameHeld = true;
        // After 300 ms the hold ends and the next queued frame, if any, goes out, so a burst of
        // frames is spaced 300 ms apart.
        handler.postDelayed(() -> {
            isAdvertiseFrameHeld = false;
            advertiseNext();
        }, ADVERTISE_FRAME_INTERVAL);
    }

    /**
     * The last two bytes of a lamp's address are its id.
     */
    private static byte[] getBroadcastId(String address) {
        // The address needs at least two colon-separated parts. For example, an address ending in
        // 1A:2B gives {0x1A, 0x2B}. Each part is parsed as base 16 and cast, which keeps the low 8
        // bits, so F0 becomes the byte 0xF0.
        String[] parts = address.split(":");
        return new byte[]{(byte) Integer.parseInt(parts[parts.length - 2], 16), (byte) Integer.parseInt(parts[parts.length - 1], 16)};
    }

    /**
     * Advertises the ids of getBroadcastDeviceList packed 16 to 12 bytes, then the current frame
     * encoded; restarts the advertiser only when that data changes, and stops it when no
     * broadcast lamp is wanted.
     */
    private void updateAdvertising() {
        List<String> addressList = new ArrayList<>();
        if (bluetoothCallback != null) {
            // The callback fills the list with the broadcast lamps the screens want. Without a
            // callback the list stays empty and advertising stops.
            bluetoothCallback.getBroadcastDeviceList(addressList);
        }
        broadcastAddressList.clear();
        // Zeroing the ids first leaves the unused slots at 0 when fewer than 8 lamps are listed.
        Arrays.fill(broadcastIds, (byte) 0);
        for (String address : addressList) {
            // Any address after the eighth is left out of this round.
            if (broadcastAddressList.size() >= BROADCAST_DEVICE_LIMIT) break;
            byte[] id = getBroadcastId(address);
            broadcastIds[broadcastAddressList.size() * 2] = id[0];
            broadcastIds[broadcastAddressList.size() * 2 + 1] = id[1];
            broadcastAddressList.add(address);
        }
        // A lamp that left the list loses its CONNECTED mark, so it is reported again if it comes
        // back into the list.
        Iterator<String> iterator = broadcastConnectedSet.iterator();
        while (iterator.hasNext()) {
            if (!broadcastAddressList.contains(iterator.next())) {
                iterator.remove();
            }
        }
        if (broadcastAddressList.isEmpty()) {
            stopAdvertising();
            return;
        }
        byte[] data = new byte[ADVERTISE_DATA_LENGTH];
        CompressUtil.convert16to12(broadcastIds, data);
        // The frame goes after the 12 id bytes, and it must be 9 bytes long to fit the 21-byte
        // array.
        System.arraycopy(advertiseFrame, 0, data, ADVERTISE_IDS_LENGTH, advertiseFrame.length);
        // The range given to EncryptUtil.encode starts at the frame, at index 12, and the 12 id
        // bytes before it are outside that range. checkBroadcastEcho compares the lamp's echo
        // against broadcastIds.
        EncryptUtil.encode(data, ADVERTISE_IDS_LENGTH, ADVERTISE_DATA_LENGTH - 1, SEG_BOND);
        // Unchanged data leaves the advertiser running, so repeated scan results do not restart
        // it.
        if (Arrays.equals(data, advertisingData)) return;
        BluetoothLeAdvertiser advertiser = bluetoothAdapter != null && bluetoothAdapter.isEnabled() ? bluetoothAdapter.getBluetoothLeAdvertiser() : null;
        // With the adapter off nothing starts and advertisingData keeps its old value, so the next
        // call tries again.
        if (advertiser == null) return;
        // The same AdvertiseCallback identifies the running advertisement, so that advertisement
        // is stopped before a new one starts with this callback.
        if (advertisingData != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        // The settings are non-connectable, high power and low latency: the lamps only read the
        // data, so nothing has to connect.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build();
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addManufacturerData(MANUFACTURER_ID, data)
                .build();
        advertiser.startAdvertising(settings, advertiseData, advertiseCallback);
        // The data is recorded as running, for the equality check above and for the echo check.
        advertisingData = data;
    }

    private void stopAdvertising() {
        // advertisingData doubles as the running flag. It is cleared before the stop, so a later
        // updateAdvertising starts fresh even when no advertiser can be fetched now.
        if (advertisingData == null) return;
        advertisingData = null;
        BluetoothLeAdvertiser advertiser = bluetoothAdapter != null && bluetoothAdapter.isEnabled() ? bluetoothAdapter.getBluetoothLeAdvertiser() : null;
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
    }

    /**
     * A broadcast lamp that heard its id advertises the 12 id bytes it heard, then its 85 frame.
     * When those bytes match what the phone sends, the lamp counts as connected (reported once)
     * and the 85 frame goes to onDataRead.
     */
    private void checkBroadcastEcho(String address, ScanRecord scanRecord) {
        // Only lamps in the current id list are checked, and only while advertising is running.
        if (scanRecord == null || advertisingData == null || !broadcastAddressList.contains(address)) return;
        byte[] data = scanRecord.getManufacturerSpecificData(MANUFACTURER_ID);
        // The echo must carry at least the 12 id bytes and a 9-byte frame.
        if (data == null || data.length < ADVERTISE_DATA_LENGTH) return;
        if (!CompressUtil.isEquals(broadcastIds, Arrays.copyOfRange(data, 0, ADVERTISE_IDS_LENGTH))) return;
        // Set.add returns false for a lamp that is already marked, so CONNECTED is reported once
        // for each stay in the list.
        if (broadcastConnectedSet.add(address)) {
            reportConnectionState(address, DeviceBean.DEVICE_STATE_CONNECTED);
        }
        // Every matching echo hands its bytes from index 12 on, as received, to the read
        // callbacks.
        dispatchDataRead(address, Arrays.copyOfRange(data, ADVERTISE_IDS_LENGTH, data.length));
    }

    /**
     * onBind hands this out, and BluetoothUtil casts the binder to reach the service directly,
     * which works only within the same process.
     */
    public class BluetoothLEBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }
}
