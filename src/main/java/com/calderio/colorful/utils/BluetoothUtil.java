/*
 * Keeps one process-wide object that binds BluetoothLEService and forwards the scan, connection
 * and frame calls to it. Callbacks set before the binding completes are stored and handed to the
 * service in onServiceConnected, and callbacks set later go to both places. Each call that reaches
 * the service goes through runOnMain, so the service is always used from the main thread. The
 * frame methods build a 9-byte array that starts with 0x7E and ends with 0xEF and has the command
 * in byte 2. They pass it with the lastTime flag to sendFrame, which uses byte 2 to replace queued
 * frames of the same command.
 */
package com.calderio.colorful.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.calderio.colorful.callback.BluetoothCallback;
import com.calderio.colorful.callback.BluetoothConnectionPendingCallback;
import com.calderio.colorful.callback.BluetoothReadTimingCallback;
import com.calderio.colorful.service.BluetoothLEService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The screens' way to the lamps: builds the 9-byte frames and hands them, with the scan and
 * connection calls, to the bound BluetoothLEService. Calls may come from any thread; the work
 * always runs on the main thread. While no service is bound the calls do nothing.
 */
public class BluetoothUtil {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile BluetoothUtil bluetoothUtil;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLEService bluetoothLEService;
    private BluetoothCallback bluetoothCallback;
    private BluetoothConnectionPendingCallback bluetoothConnectionPendingCallback;
    private BluetoothReadTimingCallback bluetoothReadTimingCallback;
    /**
     * This is set from the return value of bindService, so a failed bind leaves it false and
     * allows another attempt.
     */
    private boolean isBound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only for a binder from the same process, where onBind returns a
            // BluetoothLEBinder.
            bluetoothLEService = ((BluetoothLEService.BluetoothLEBinder) service).getService();
            bluetoothLEService.setBluetoothCallback(bluetoothCallback);
            bluetoothLEService.setBluetoothConnectionPendingCallback(bluetoothConnectionPendingCallback);
            bluetoothLEService.setBluetoothReadTimingCallback(bluetoothReadTimingCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped. isBound stays true, so bindService does not
            // bind again, and the existing binding is reused when the system brings the service
            // back.
            bluetoothLEService = null;
        }
    };

    private BluetoothUtil() {
    }

    public static BluetoothUtil getInstance() {
        if (bluetoothUtil == null) {
            synchronized (BluetoothUtil.class) {
                if (bluetoothUtil == null) {
                    bluetoothUtil = new BluetoothUtil();
                }
            }
        }
        return bluetoothUtil;
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the work runs at once, so its effect is in place when the call
        // returns; from any other thread it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public void bindService(Context context) {
        runOnMain(() -> {
            if (isBound) return;
            Intent intent = new Intent("wl.action.service.BluetoothLEService");
            // setPackage limits the action to this app, which bindService requires of an implicit
            // intent from Android 5.0 on.
            intent.setPackage(context.getPackageName());
            isBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        });
    }

    public void unbindService(Context context) {
        runOnMain(() -> {
            if (!isBound) return;
            context.unbindService(serviceConnection);
            isBound = false;
            // The service reference is cleared here as well, because onServiceDisconnected is not
            // called for an unbind the app asks for.
            bluetoothLEService = null;
        });
    }

    public void setBluetoothServiceCallback(BluetoothCallback callback) {
        runOnMain(() -> {
            bluetoothCallback = callback;
            // The callback is stored for a later bind and, if a service is bound, set on it now.
            if (bluetoothLEService != null) bluetoothLEService.setBluetoothCallback(callback);
        });
    }

    public void setBluetoothConnectionPendingCallback(BluetoothConnectionPendingCallback callback) {
        runOnMain(() -> {
            bluetoothConnectionPendingCallback = callback;
            if (bluetoothLEService != null) bluetoothLEService.setBluetoothConnectionPendingCallback(callback);
        });
    }

    public void setBluetoothReadTimingCallback(BluetoothReadTimingCallback callback) {
        runOnMain(() -> {
            bluetoothReadTimingCallback = callback;
            if (bluetoothLEService != null) bluetoothLEService.setBluetoothReadTimingCallback(callback);
        });
    }

    /**
     * flush restarts a scan already running; otherwise a running scan goes on.
     */
    public void scanLEDevice(Context context, boolean flush) {
        runOnMain(() -> {
            if (bluetoothLEService != null) bluetoothLEService.scanLEDevice(flush);
        });
    }

    public void stopScanLEDevice(Context context) {
        runOnMain(() -> {
            if (bluetoothLEService != null) bluetoothLEService.stopScanLEDevice();
        });
    }

    public void connectDevice(Context context, String address) {
        runOnMain(() -> {
            if (bluetoothLEService != null) bluetoothLEService.connectDevice(address);
        });
    }

    public void disconnectDevice(Context context, String address) {
        runOnMain(() -> {
            if (bluetoothLEService != null) bluetoothLEService.disconnectDevice(address);
        });
    }

    public void releaseResource(Context context, String address) {
        runOnMain(() -> {
            if (bluetoothLEService != null) bluetoothLEService.releaseResource(address);
        });
    }

    private void send(List<String> addressList, byte[] frame, boolean lastTime) {
        // A null or empty list sends nothing.
        if (addressList == null || addressList.isEmpty()) return;
        // The list is copied on the caller's thread, so changes the caller makes after this call
        // do not alter the targets of the frame.
        List<String> addresses = new ArrayList<>(addressList);
        runOnMain(() -> {
            if (bluetoothLEService != null) bluetoothLEService.sendFrame(addresses, frame, lastTime);
        });
    }

    private void send(String address, byte[] frame, boolean lastTime) {
        // A null address sends nothing.
        if (address == null) return;
        send(Collections.singletonList(address), frame, lastTime);
    }

    private static byte[] frame(int... values) {
        byte[] frame = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value keeps its low 8 bits: 0xEF becomes the byte 0xEF, and 300 becomes 0x2C.
            frame[i] = (byte) values[i];
        }
        return frame;
    }

    private static int red(int color) {
        // For example, the color 0xFF336699 gives red 0x33, green 0x66 and blue 0x99, and the top
        // byte is ignored.
        return (color >> 16) & 0xFF;
    }

    private static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    private static int blue(int color) {
        return color & 0xFF;
    }

    public void readConnectionState(Context context, String address) {
        // lastTime is always true here, so repeated state reads collapse into one queued frame per
        // lamp.
        send(address, frame(0x7E, 0x04, 0x87, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xEF), true);
    }

    public void readTimingInformation(Context context, String address, boolean lastTime) {
        send(address, frame(0x7E, 0x04, 0x86, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xEF), lastTime);
    }

    /**
     * The phone's clock; the day of week goes 1 for Monday to 7 for Sunday.
     */
    public void sendSystemTime(Context context, String address, boolean lastTime) {
        Calendar calendar = Calendar.getInstance();
        // Calendar counts Sunday as 1 through Saturday as 7. Adding 5, taking mod 7 and adding 1
        // maps Monday (2) to 1 and Sunday (1) to 7.
        int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        send(address, frame(0x7E, 0x07, 0x83, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), dayOfWeek, 0xFF, 0xEF), lastTime);
    }

    public void sendBrightnessChange(Context context, List<String> addressList, int brightness, boolean lastTime) {
        // The mode defaults to 0x01.
        sendBrightnessChange(context, addressList, brightness, 0x01, lastTime);
    }

    public void sendBrightnessChange(Context context, List<String> addressList, int brightness, int mode, boolean lastTime) {
        send(addressList, frame(0x7E, 0x04, 0x01, brightness, mode, 0xFF, 0xFF, 0x00, 0xEF), lastTime);
    }

    public void sendModeChangeSpeed(Context context, List<String> addressList, int speed, boolean lastTime) {
        send(addressList, frame(0x7E, 0x04, 0x02, speed, 0xFF, 0xFF, 0xFF, 0x00, 0xEF), lastTime);
    }

    public void sendModeChange(Context context, List<String> addressList, int mode, boolean lastTime) {
        send(addressList, frame(0x7E, 0x05, 0x03, mode, 0x03, 0xFF, 0xFF, 0x00, 0xEF), lastTime);
    }

    public void sendLightOn(Context context, String address, boolean on, boolean lastTime) {
        send(address, lightOnFrame(on), lastTime);
    }

    public void sendLightOn(Context context, List<String> addressList, boolean on, boolean lastTime) {
        send(addressList, lightOnFrame(on), lastTime);
    }

    private static byte[] lightOnFrame(boolean on) {
        int value = on ? 0x01 : 0x00;
        // The same on/off value goes into both byte 3 and byte 5.
        return frame(0x7E, 0x04, 0x04, value, 0x00, value, 0xFF, 0x00, 0xEF);
    }

    public void sendColor(Context context, List<String> addressList, int color, boolean lastTime) {
        // sendColor, sendColorTemperature and sendSingleColor all use command 0x05 in byte 2, so
        // with lastTime each of them replaces a queued frame from any of the three.
        send(addressList, frame(0x7E, 0x07, 0x05, 0x03, red(color), green(color), blue(color), 0x10, 0xEF), lastTime);
    }

    public void sendColorTemperature(Context context, List<String> addressList, int warm, int cold, boolean lastTime) {
        // warm and cold go into bytes 4 and 5, after the 0x02 in byte 3.
        send(addressList, frame(0x7E, 0x06, 0x05, 0x02, warm, cold, 0xFF, 0x08, 0xEF), lastTime);
    }

    public void sendSingleColor(Context context, List<String> addressList, int value, boolean lastTime) {
        // The value goes into byte 4, after the 0x01 in byte 3.
        send(addressList, frame(0x7E, 0x05, 0x05, 0x01, value, 0xFF, 0xFF, 0x08, 0xEF), lastTime);
    }

    public void sendRGBWCCTStatus(Context context, List<String> addressList, boolean rgbOn, boolean wOn, boolean cctOn, int mode, boolean lastTime) {
        // Each flag becomes 1 or 0 in bytes 3 to 5, and mode follows in byte 6.
        send(addressList, frame(0x7E, 0x07, 0x06, rgbOn ? 1 : 0, wOn ? 1 : 0, cctOn ? 1 : 0, mode, 0x00, 0xEF), lastTime);
    }

    public void sendMusicAmplitude(Context context, List<String> addressList, int color, int amplitude, boolean lastTime) {
        // The color is split as in sendColor, but into bytes 3 to 5, with the amplitude in byte 6.
        send(addressList, frame(0x7E, 0x07, 0x07, red(color), green(color), blue(color), amplitude, 0x00, 0xEF), lastTime);
    }

    private void sendValue(List<String> addressList, int command, int value, boolean lastTime) {
        // Commands 0x08 to 0x0D share this layout, with the command in byte 2 and the value in
        // byte 3.
        send(addressList, frame(0x7E, 0x04, command, value, 0xFF, 0xFF, 0xFF, 0x00, 0xEF), lastTime);
    }

    public void sendSensitiveMode(Context context, List<String> addressList, int sensitive, boolean lastTime) {
        sendValue(addressList, 0x08, sensitive, lastTime);
    }

    public void sendExternalMicOnOff(Context context, List<String> addressList, boolean on, boolean lastTime) {
        // true sends 1 and false sends 0.
        sendValue(addressList, 0x09, on ? 1 : 0, lastTime);
    }

    public void sendExternalMicEqMode(Context context, List<String> addressList, int eqMode, boolean lastTime) {
        sendValue(addressList, 0x0A, eqMode, lastTime);
    }

    public void sendLaser(Context context, List<String> addressList, int value, boolean lastTime) {
        sendValue(addressList, 0x0B, value, lastTime);
    }

    public void sendLaserMode(Context context, List<String> addressList, int laserMode, boolean lastTime) {
        sendValue(addressList, 0x0C, laserMode, lastTime);
    }

    public void sendLaserSpeed(Context context, List<String> addressList, int speed, boolean lastTime) {
        sendValue(addressList, 0x0D, speed, lastTime);
    }

    public void sendPinSequence(Context context, List<String> addressList, int r, int g, int b, boolean lastTime) {
        // r, g and b go into bytes 3 to 5 as given, and frame cuts each one to 8 bits.
        send(addressList, frame(0x7E, 0x06, 0x81, r, g, b, 0xFF, 0x00, 0xEF), lastTime);
    }

    /**
     * hour = minute = second = 255 only selects the timer index for the next read.
     */
    public void sendTimingStatus(Context context, String address, int hour, int minute, int second, int weeks, int index, boolean lastTime) {
        // Both overloads build the same frame. The single-address form skips a null address, and
        // the list form skips a null or empty list.
        send(address, timingFrame(0x82, hour, minute, second, weeks, index), lastTime);
    }

    public void sendTimingStatus(Context context, List<String> addressList, int hour, int minute, int second, int weeks, int index, boolean lastTime) {
        send(addressList, timingFrame(0x82, hour, minute, second, weeks, index), lastTime);
    }

    public void sendCountDown(Context context, List<String> addressList, int hour, int minute, int second, int weeks, int index) {
        // lastTime is always false, so every countdown frame is appended, even when a frame with
        // command 0x84 is already queued.
        send(addressList, timingFrame(0x84, hour, minute, second, weeks, index), false);
    }

    private static byte[] timingFrame(int command, int hour, int minute, int second, int weeks, int index) {
        // The frame order differs from the parameter order: index goes into byte 6 and weeks into
        // byte 7.
        return frame(0x7E, 0x08, command, hour, minute, second, index, weeks, 0xEF);
    }
}
