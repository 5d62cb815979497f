/*
 * Stand-in for the firmware of a physical lamp: the state the lamp keeps and the replies it gives.
 * StubGattLamp and StubBroadcastLamp put it on the air through Robolectric's Bluetooth shadows.
 */
package com.calderio.colorful.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Keeps the state a lamp holds and hands its advertisements to scans, while the subclasses decide
 * when to advertise and where frames come from. apply accepts only 9-byte frames starting 7E and
 * ending EF, records each one, updates fields by the command byte at index 2 and replies only to
 * 83, 86 and 87.
 */
public abstract class StubLamp {
    /**
     * How often the lamp's advertisement reaches a running scan.
     */
    static final long ADVERTISE_INTERVAL = 500;

    final String name;
    final String address;
    final Handler handler = new Handler(Looper.getMainLooper());
    BluetoothAdapter adapter;
    private final List<byte[]> frames = new ArrayList<>();
    private boolean on = true;
    private int color = 0xFFFFFF;
    private int warm;
    private int cold;
    private int white;
    private int brightness = 100;
    private int brightnessMode = 1;
    private int mode;
    private int speed;
    private final int[] rgbwStatus = new int[4];
    private int amplitude;
    private int sensitivity;
    private boolean externalMic;
    private int eqMode;
    private int laser;
    private int laserMode;
    private int laserSpeed;
    private final int[] pinOrder = {1, 2, 3};
    private final int[][] timers = new int[2][4];
    private final int[][] countDowns = new int[2][4];
    private int timerIndex;
    private final int[] clock = new int[4];

    StubLamp(String name, String address) {
        this.name = name;
        this.address = address;
    }

    void attachAdapter(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter.getRemoteDevice(address)).setName(name);
    }

    /**
     * Hands the lamp's advertisement to every scan the phone runs.
     */
    void advertise(byte[] manufacturerData, int manufacturerId) {
        if (adapter == null || adapter.getBluetoothLeScanner() == null) return;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        if (manufacturerData != null) {
            record.write(manufacturerData.length + 3);
            record.write(0xFF);
            record.write(manufacturerId & 0xFF);
            record.write((manufacturerId >> 8) & 0xFF);
            record.write(manufacturerData, 0, manufacturerData.length);
        }
        // Every result carries a fixed RSSI of -50 and reaches every registered scan callback as
        // CALLBACK_TYPE_ALL_MATCHES, whatever filters or settings the scan started with; a real
        // scanner reports the measured signal and applies its filters.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.toByteArray()),
                -50, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Applies one frame the lamp received and returns its reply, or null when it gives none.
     */
    byte[] apply(byte[] f) {
        if (f == null || f.length != 9 || f[0] != 0x7E || (f[8] & 0xFF) != 0xEF) return null;
        frames.add(f.clone());
        switch (f[2] & 0xFF) {
            case 0x01:
                brightness = f[3] & 0xFF;
                brightnessMode = f[4] & 0xFF;
                break;
            case 0x02:
                speed = f[3] & 0xFF;
                break;
            case 0x03:
                mode = f[3] & 0xFF;
                break;
            case 0x04:
                on = f[3] != 0;
                break;
            case 0x05:
                if (f[3] == 0x03) {
                    color = rgb(f[4], f[5], f[6]);
                } else if (f[3] == 0x02) {
                    warm = f[4] & 0xFF;
                    cold = f[5] & 0xFF;
                } else if (f[3] == 0x01) {
                    white = f[4] & 0xFF;
                }
                break;
            case 0x06:
                for (int i = 0; i < 4; i++) rgbwStatus[i] = f[3 + i] & 0xFF;
                break;
            case 0x07:
                color = rgb(f[3], f[4], f[5]);
                amplitude = f[6] & 0xFF;
                break;
            case 0x08:
                sensitivity = f[3] & 0xFF;
                break;
            case 0x09:
                externalMic = f[3] != 0;
                break;
            case 0x0A:
                eqMode = f[3] & 0xFF;
                break;
            case 0x0B:
                laser = f[3] & 0xFF;
                break;
            case 0x0C:
                laserMode = f[3] & 0xFF;
                break;
            case 0x0D:
                laserSpeed = f[3] & 0xFF;
                break;
            case 0x81:
                for (int i = 0; i < 3; i++) pinOrder[i] = f[3 + i] & 0xFF;
                break;
            case 0x82:
                timerIndex = f[6] & 0x01;
                if ((f[3] & 0xFF) != 0xFF || (f[4] & 0xFF) != 0xFF || (f[5] & 0xFF) != 0xFF) {
                    timers[timerIndex] = new int[]{f[3] & 0xFF, f[4] & 0xFF, f[5] & 0xFF, f[7] & 0xFF};
                }
                break;
            case 0x84:
                countDowns[f[6] & 0x01] = new int[]{f[3] & 0xFF, f[4] & 0xFF, f[5] & 0xFF, f[7] & 0xFF};
                break;
            case 0x83:
                for (int i = 0; i < 4; i++) clock[i] = f[3 + i] & 0xFF;
                return bytes(0x7E, 0x07, 0x83, clock[0], clock[1], clock[2], clock[3], 0xFF, 0x00);
            case 0x86:
                int[] timer = timers[timerIndex];
                return bytes(0x7E, 0x08, 0x82, timer[0], timer[1], timer[2], timerIndex, timer[3], 0xEF);
            case 0x87:
                return bytes(0x7E, 0x04, 0x87, on ? 1 : 0, 0xFF, 0xFF, 0xFF, 0x00, 0xEF);
            default:
                break;
        }
        return null;
    }

    /**
     * 7E 09 85 h1 m1 w1 h2 m2 w2 EF: both timers, as a broadcast lamp advertises them.
     */
    byte[] timersFrame() {
        return bytes(0x7E, 0x09, 0x85, timers[0][0], timers[0][1], timers[0][3], timers[1][0], timers[1][1], timers[1][3], 0xEF);
    }

    private static int rgb(byte r, byte g, byte b) {
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Every well-formed frame the lamp received, oldest first.
     */
    public List<byte[]> getFrames() {
        return frames;
    }

    public boolean isOn() {
        return on;
    }

    /**
     * 0xRRGGBB from the last colour or music frame.
     */
    public int getColor() {
        return color;
    }

    public int getWarm() {
        return warm;
    }

    public int getCold() {
        return cold;
    }

    public int getWhite() {
        return white;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getBrightnessMode() {
        return brightnessMode;
    }

    public int getMode() {
        return mode;
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * rgb on, w on, cct on, mode from the last 06 frame.
     */
    public int[] getRgbwStatus() {
        return rgbwStatus;
    }

    public int getAmplitude() {
        return amplitude;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public boolean isExternalMicOn() {
        return externalMic;
    }

    public int getEqMode() {
        return eqMode;
    }

    public int getLaser() {
        return laser;
    }

    public int getLaserMode() {
        return laserMode;
    }

    public int getLaserSpeed() {
        return laserSpeed;
    }

    public int[] getPinOrder() {
        return pinOrder;
    }

    /**
     * hour, minute, second, weeks (bit 7 on) of timer 0 or 1.
     */
    public int[] getTimer(int index) {
        return timers[index];
    }

    public int[] getCountDown(int index) {
        return countDowns[index];
    }

    public int getTimerIndex() {
        return timerIndex;
    }

    /**
     * hour, minute, second, day of week (1 Monday … 7 Sunday) from the last 83 frame.
     */
    public int[] getClock() {
        return clock;
    }
}
