/*
 * Stand-in for a physical broadcast lamp (no connection, e.g. "ELK_BT02"). Its id is the last two
 * bytes of its address. It listens to the phone's advertisement; when the 12 packed id bytes
 * contain its id it decodes and applies the frame behind them and advertises the 12 bytes it heard
 * followed by 7E 09 85 h1 m1 w1 h2 m2 w2 EF (its two timers). A heard advertisement that did not
 * change is not applied again.
 */
package com.calderio.colorful.stubs;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.SystemClock;

import com.calderio.colorful.service.BluetoothLEService;
import com.calderio.colorful.utils.CompressUtil;
import com.calderio.colorful.utils.EncryptUtil;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public class StubBroadcastLamp extends StubLamp {
    private static final long LISTEN_INTERVAL = 100;
    private static final int IDS_LENGTH = 12;
    private static final int DATA_LENGTH = IDS_LENGTH + 9;

    private final byte[] id;
    private boolean inRange;
    private byte[] heard;
    private byte[] echo;
    private long lastAdvertiseTime;
    private final Runnable listenRunnable = new Runnable() {
        @Override
        public void run() {
            listen();
            long now = SystemClock.uptimeMillis();
            if (now - lastAdvertiseTime >= ADVERTISE_INTERVAL) {
                lastAdvertiseTime = now;
                advertise(echo != null ? concat(echo, timersFrame()) : null, BluetoothLEService.MANUFACTURER_ID);
            }
            handler.postDelayed(this, LISTEN_INTERVAL);
        }
    };

    public StubBroadcastLamp(String name, String address) {
        super(name, address);
        String[] parts = address.split(":");
        id = new byte[]{(byte) Integer.parseInt(parts[4], 16), (byte) Integer.parseInt(parts[5], 16)};
    }

    /**
     * Puts the lamp in range: it listens to the phone and shows up in scans.
     */
    public void attach(Context context) {
        attachAdapter(context);
        if (!inRange) {
            inRange = true;
            lastAdvertiseTime = 0;
            handler.post(listenRunnable);
        }
    }

    /**
     * Takes the lamp out of range: it neither hears the phone nor appears in scans.
     */
    public void detach() {
        inRange = false;
        handler.removeCallbacks(listenRunnable);
    }

    /**
     * True while the lamp finds its id in what the phone advertises, i.e. while it echoes.
     */
    public boolean isEchoing() {
        return echo != null;
    }

    private void listen() {
        BluetoothLeAdvertiser advertiser = adapter.isEnabled() ? adapter.getBluetoothLeAdvertiser() : null;
        if (advertiser == null) return;
        AdvertiseData data = shadowOf(advertiser).getLastAdvertisingData();
        byte[] manufacturerData = data != null ? data.getManufacturerSpecificData().get(BluetoothLEService.MANUFACTURER_ID) : null;
        if (manufacturerData == null || manufacturerData.length < DATA_LENGTH || Arrays.equals(manufacturerData, heard)) return;
        heard = manufacturerData.clone();
        byte[] ids = Arrays.copyOfRange(manufacturerData, 0, IDS_LENGTH);
        if (!CompressUtil.isContains(ids, id)) {
            echo = null;
            return;
        }
        byte[] frame = Arrays.copyOfRange(manufacturerData, IDS_LENGTH, DATA_LENGTH);
        EncryptUtil.encode(frame, 0, frame.length - 1, BluetoothLEService.SEG_BOND);
        apply(frame);
        echo = ids;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
