/*
 * Checks BluetoothUtil's frames and write queue against the GATT lamp with no activity. Then,
 * through MainScreen, checks MainActivity's timer states and the broadcast lamps' advertised id
 * list. connectGattLamp binds the service through BluetoothUtil and connects before any send,
 * because the first two tests write straight to a connected lamp. Expected frames are built from
 * unsigned ints by bytes and compared as Arrays.toString text, so failures print readable bytes.
 * Timer cases are pushed forward with aged, which sets a bean's time under the group list's
 * monitor instead of waiting seconds.
 */
package com.calderio.colorful.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.service.BluetoothLEService;
import com.calderio.colorful.stubs.Host;
import com.calderio.colorful.stubs.StubBroadcastLamp;
import com.calderio.colorful.utils.BluetoothUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.calderio.colorful.ble.MainScreen.NEARBY;
import static com.calderio.colorful.ble.MainScreen.RECENT;
import static com.calderio.colorful.ble.MainScreen.device;
import static com.calderio.colorful.ble.MainScreen.isConfirmed;
import static com.calderio.colorful.ble.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the lamp jobs rest on: the frames, the write queue, MainActivity's timer
 * states with the real service, and the broadcast lamps' packed id list.
 */
@RunWith(RobolectricTestRunner.class)
public class LampRulesTest {
    private MainScreen screen;

    @After
    public void tearDown() {
        // Only the screen tests set screen; the first two leave it null.
        if (screen != null) screen.close();
    }

    private static BluetoothAdapter adapter(Application app) {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Each int is cut to its low byte, so 0xFF becomes -1 and frames can be written as unsigned
     * values.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    /** The service bound through BluetoothUtil, the GATT lamp connected, no screen. */
    private static Host connectGattLamp() throws Exception {
        Host host = Host.start();
        // Binding completes on the main looper, so the looper is idled before connecting.
        BluetoothUtil.getInstance().bindService(RuntimeEnvironment.getApplication());
        shadowOf(getMainLooper()).idle();
        BluetoothUtil.getInstance().connectDevice(RuntimeEnvironment.getApplication(), host.gattLamp.getAddress());
        // One second of looper time, with no real sleep; the assert below fails the test if the
        // lamp is still not connected.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.gattLamp.isConnected());
        return host;
    }

    private static void bytesEqual(String what, byte[] expected, byte[] actual) {
        assertEquals(what, Arrays.toString(expected), Arrays.toString(actual));
    }

    @Test
    public void eachSendCallWritesItsFrame() throws Exception {
        Host host = connectGattLamp();
        BluetoothUtil util = BluetoothUtil.getInstance();
        Context context = RuntimeEnvironment.getApplication();
        String address = host.gattLamp.getAddress();
        List<String> lamps = Collections.singletonList(address);
        // Each row holds a name for the failure message, the send call and the expected nine
        // bytes, which run from 0x7E to 0xEF with the command in byte 2. Colour, colour
        // temperature and single colour share command 0x05, and byte 3 tells them apart (0x03,
        // 0x02, 0x01). In the colour row, 0xFF123456 gives 12 34 56: the top byte is not sent.
        Object[][] table = {
                {"brightness with mode", (Runnable) () -> util.sendBrightnessChange(context, lamps, 50, 4, false), bytes(0x7E, 0x04, 0x01, 50, 4, 0xFF, 0xFF, 0x00, 0xEF)},
                {"brightness", (Runnable) () -> util.sendBrightnessChange(context, lamps, 60, false), bytes(0x7E, 0x04, 0x01, 60, 1, 0xFF, 0xFF, 0x00, 0xEF)},
                {"mode speed", (Runnable) () -> util.sendModeChangeSpeed(context, lamps, 30, false), bytes(0x7E, 0x04, 0x02, 30, 0xFF, 0xFF, 0xFF, 0x00, 0xEF)},
                {"mode", (Runnable) () -> util.sendModeChange(context, lamps, 0x85, false), bytes(0x7E, 0x05, 0x03, 0x85, 0x03, 0xFF, 0xFF, 0x00, 0xEF)},
                {"light off, one lamp", (Runnable) () -> util.sendLightOn(context, address, false, false), bytes(0x7E, 0x04, 0x04, 0, 0, 0, 0xFF, 0x00, 0xEF)},
                {"light on, list", (Runnable) () -> util.sendLightOn(context, lamps, true, false), bytes(0x7E, 0x04, 0x04, 1, 0, 1, 0xFF, 0x00, 0xEF)},
                {"colour", (Runnable) () -> util.sendColor(context, lamps, 0xFF123456, false), bytes(0x7E, 0x07, 0x05, 0x03, 0x12, 0x34, 0x56, 0x10, 0xEF)},
                {"colour temperature", (Runnable) () -> util.sendColorTemperature(context, lamps, 20, 80, false), bytes(0x7E, 0x06, 0x05, 0x02, 20, 80, 0xFF, 0x08, 0xEF)},
                {"single colour", (Runnable) () -> util.sendSingleColor(context, lamps, 66, false), bytes(0x7E, 0x05, 0x05, 0x01, 66, 0xFF, 0xFF, 0x08, 0xEF)},
                {"RGBW CCT", (Runnable) () -> util.sendRGBWCCTStatus(context, lamps, true, false, true, 2, false), bytes(0x7E, 0x07, 0x06, 1, 0, 1, 2, 0x00, 0xEF)},
                {"music", (Runnable) () -> util.sendMusicAmplitude(context, lamps, 0x0A0B0C, 99, false), bytes(0x7E, 0x07, 0x07, 0x0A, 0x0B, 0x0C, 99, 0x00, 0xEF)},
                {"sensitivity", (Runnable) () -> util.sendSensitiveMode(context, lamps, 3, false), bytes(0x7E, 0x04, 0x08, 3, 0xFF, 0xFF, 0xFF, 0x00, 0xEF)},
                {"external mic", (Runnable) () -> util.sendExternalMicOnOff(context, lamps, true, false), bytes(0x7E, 0x04, 0x09, 1, 0xFF, 0xFF, 0xFF, 0x00, 0xEF)},
                {"mic EQ", (Runnable) () -> util.sendExternalMicEqMode(context, lamps, 2, false), bytes(0x7E, 0x04, 0x0A, 2, 0xFF, 0xFF, 0xFF, 0x00, 0xEF)},
                {"laser", (Runnable) () -> util.sendLaser(context, lamps, 77, false), bytes(0x7E, 0x04, 0x0B, 77, 0xFF, 0xFF, 0xFF, 0x00, 0xEF)},
                {"laser mode", (Runnable) () -> util.sendLaserMode(context, lamps, 1, false), bytes(0x7E, 0x04, 0x0C, 1, 0xFF, 0xFF, 0xFF, 0x00, 0xEF)},
                {"laser speed", (Runnable) () -> util.sendLaserSpeed(context, lamps, 9, false), bytes(0x7E, 0x04, 0x0D, 9, 0xFF, 0xFF, 0xFF, 0x00, 0xEF)},
                {"pin order", (Runnable) () -> util.sendPinSequence(context, lamps, 1, 3, 2, false), bytes(0x7E, 0x06, 0x81, 1, 3, 2, 0xFF, 0x00, 0xEF)},
                {"timer, one lamp", (Runnable) () -> util.sendTimingStatus(context, address, 7, 30, 0, 0x85, 1, false), bytes(0x7E, 0x08, 0x82, 7, 30, 0, 1, 0x85, 0xEF)},
                {"timer, list", (Runnable) () -> util.sendTimingStatus(context, lamps, 8, 15, 0, 0x81, 0, false), bytes(0x7E, 0x08, 0x82, 8, 15, 0, 0, 0x81, 0xEF)},
                {"count down", (Runnable) () -> util.sendCountDown(context, lamps, 0, 10, 0, 0x80, 1), bytes(0x7E, 0x08, 0x84, 0, 10, 0, 1, 0x80, 0xEF)},
                {"read timers", (Runnable) () -> util.readTimingInformation(context, address, false), bytes(0x7E, 0x04, 0x86, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xEF)},
                {"read state", (Runnable) () -> util.readConnectionState(context, address), bytes(0x7E, 0x04, 0x87, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xEF)},
        };
        // The lamp's own list, which it appends to, so after each idle its last element is the
        // newest frame.
        List<byte[]> frames = host.gattLamp.getFrames();
        for (Object[] row : table) {
            ((Runnable) row[1]).run();
            // Writes go out on the main looper, so each call is followed by an idle before its
            // frame is read.
            shadowOf(getMainLooper()).idle();
            bytesEqual((String) row[0], (byte[]) row[2], frames.get(frames.size() - 1));
        }

        // Expected clock frames from just before and just after the call. If a second ticks over
        // during the call, the frame still matches one of them.
        byte[] before = clockFrame(Calendar.getInstance());
        util.sendSystemTime(context, address, false);
        byte[] after = clockFrame(Calendar.getInstance());
        shadowOf(getMainLooper()).idle();
        byte[] clock = frames.get(frames.size() - 1);
        assertTrue("clock " + Arrays.toString(clock), Arrays.equals(before, clock) || Arrays.equals(after, clock));
    }

    private static byte[] clockFrame(Calendar now) {
        // Same Monday 1 to Sunday 7 mapping as FindAndConnectTest; hour, minute and second fill
        // bytes 3 to 5.
        int day = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
        return bytes(0x7E, 0x07, 0x83, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), day, 0xFF, 0xEF);
    }

    @Test
    public void writesGoOneAtATimeAndLastTimeReplacesOnlyAQueuedFrameOfTheSameCommand() throws Exception {
        Host host = connectGattLamp();
        BluetoothUtil util = BluetoothUtil.getInstance();
        Context context = RuntimeEnvironment.getApplication();
        List<String> lamps = Collections.singletonList(host.gattLamp.getAddress());
        List<byte[]> frames = host.gattLamp.getFrames();
        // Frames the lamp received while connecting are skipped.
        int start = frames.size();

        // true marks a send whose queued frame the next send of the same command may replace. 50
        // is written at once, 60 waits in the queue, and 70 takes its place.
        util.sendBrightnessChange(context, lamps, 50, true);
        util.sendBrightnessChange(context, lamps, 60, true);
        util.sendBrightnessChange(context, lamps, 70, true);
        // The two colours and the later false brightness sends queue behind it in order; none of
        // them replaces another.
        util.sendColor(context, lamps, 0xFF0000, false);
        util.sendColor(context, lamps, 0x00FF00, false);
        util.sendBrightnessChange(context, lamps, 80, false);
        util.sendBrightnessChange(context, lamps, 90, false);
        // No frame but the first reaches the lamp until the looper runs and that write completes.
        assertEquals("one write in flight", start + 1, frames.size());

        shadowOf(getMainLooper()).idle();
        // Expected frames in order, where -1 marks a slot that holds the other kind. Slot 0 is
        // brightness 50, slot 1 is 70, slots 2 and 3 are the two colours, and slots 4 and 5 are
        // brightness 80 and 90: six frames from seven sends.
        int[] brightness = {50, 70, -1, -1, 80, 90};
        int[] colour = {-1, -1, 0xFF0000, 0x00FF00, -1, -1};
        assertEquals(start + brightness.length, frames.size());
        for (int i = 0; i < brightness.length; i++) {
            byte[] frame = frames.get(start + i);
            if (brightness[i] >= 0) {
                // A frame of another command maps to -1 and fails the check.
                assertEquals("frame " + i, brightness[i], frame[2] == 0x01 ? frame[3] & 0xFF : -1);
            } else {
                // RGB comes from bytes 4 to 6, because byte 3 carries the colour sub-type.
                int rgb = frame[2] == 0x05 ? ((frame[4] & 0xFF) << 16) | ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF) : -1;
                assertEquals("frame " + i, colour[i], rgb);
            }
        }
        // The lamp holds the last brightness it was sent.
        assertEquals(90, host.gattLamp.getBrightness());
    }

    /** Lets the timer's bean clock run ahead, as if that much time had passed. */
    private static void aged(DeviceBean bean, int millis) {
        // The time is set while holding the group list's monitor, the same object any code
        // synchronizing on that list locks.
        synchronized (CommonControl.getInstance().getDeviceGroupBeanList()) {
            bean.setTime(millis);
        }
    }

    @Test
    public void timerReadsAnUnconfirmedLampAndDropsItWhenSilentOrUnreachable() throws Exception {
        Host host = Host.start();
        // Only the GATT lamp is left attached, so the broadcast lamp plays no part.
        host.broadcastLamp.detach();
        CurrentModeBean.saveAutoConnect(RuntimeEnvironment.getApplication(), false);
        screen = new MainScreen();
        String address = host.gattLamp.getAddress();
        BluetoothDevice lamp = adapter(RuntimeEnvironment.getApplication()).getRemoteDevice(address);
        until("lamp listed", () -> screen.deviceRow(NEARBY, address) != null, 2000);

        screen.tapDevice(NEARBY, address);
        until("connected", host.gattLamp::isConnected, 2000);
        // the lamp goes silent: it completes no write and answers nothing
        List<BluetoothGatt> gatts = shadowOf(lamp).getBluetoothGatts();
        // The newest Gatt is the one the tap opened.
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
        BluetoothGattCallback lampSide = gatt.getGattCallback();
        // The lamp side is replaced by a callback that forwards only connection changes,
        // descriptor writes and service discovery. So characteristic writes never complete and
        // reads are never answered.
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                lampSide.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                lampSide.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                lampSide.onServicesDiscovered(g, status);
            }
        });
        byte[] readState = bytes(0x7E, 0x04, 0x87, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xEF);
        // The timer marks the lamp read-pending and writes the read-state frame (command 0x87).
        // With no answer, the lamp is never confirmed.
        until("unconfirmed, then read", () -> device(RECENT, address) != null
                && device(RECENT, address).getState() == DeviceBean.DEVICE_STATE_READ_PENDING
                && Arrays.equals(readState, gatt.getLatestWrittenBytes()), 2500);
        assertFalse(device(RECENT, address).isConfirmConnected());

        // 4.5 s in the pending state is past the point where the timer disconnects a silent lamp.
        aged(device(RECENT, address), 4500);
        until("silent lamp disconnected", () -> device(RECENT, address).getState() == DeviceBean.DEVICE_STATE_DISCONNECTED, 1500);
        assertFalse(host.gattLamp.isConnected());

        // An interceptor that does nothing leaves each new connection unanswered.
        shadowOf(lamp).setGattConnectionInterceptor(newGatt -> { });
        screen.tapDevice(NEARBY, address);
        until("connecting", () -> device(NEARBY, address).getState() == DeviceBean.DEVICE_STATE_CONNECTING, 1500);
        // Gives the connect attempt time to open its Gatt, so the newest one read below is the
        // unanswered one.
        MainScreen.pass(600);
        ShadowBluetoothGatt unanswered = shadowOf(gatts.get(gatts.size() - 1));
        // 7.5 s of connecting with no answer makes the timer give up, set the bean idle and close
        // that Gatt.
        aged(device(NEARBY, address), 7500);
        until("unreachable lamp given up", () -> device(NEARBY, address).getState() == DeviceBean.DEVICE_STATE_IDLE, 1500);
        assertTrue("its connection released", unanswered.isClosed());
    }

    @Test
    public void broadcastLampsAreFoundThroughThePackedIdListAndLost() throws Exception {
        Host host = Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // A second broadcast lamp with its own address, so two ids go into the advertisement.
        StubBroadcastLamp second = new StubBroadcastLamp("ELK_BT03", "11:22:33:44:CD:E3");
        second.attach(app);
        screen = new MainScreen();
        String first = host.broadcastLamp.getAddress();
        screen.connectBoth(first, second.getAddress());
        assertTrue(host.broadcastLamp.isEchoing() && second.isEchoing());
        // ids AB 02 and CD E3, 12 bits each, packed 16 to 12 bytes in either order
        String ids = Arrays.toString(Arrays.copyOf(advertised(app), 12));
        // Ids 0xAB0 and 0xCDE placed back to back as AB0CDE give AB 0C DE; the other order,
        // CDEAB0, gives CD EA B0; the other nine bytes stay zero.
        assertTrue("packed ids " + ids, ids.equals(Arrays.toString(bytes(0xAB, 0x0C, 0xDE, 0, 0, 0, 0, 0, 0, 0, 0, 0)))
                || ids.equals(Arrays.toString(bytes(0xCD, 0xEA, 0xB0, 0, 0, 0, 0, 0, 0, 0, 0, 0))));

        second.detach();
        shadowOf(getMainLooper()).idle();
        // Past the timeout for a lost broadcast lamp, so the timer sets it idle.
        aged(device(RECENT, second.getAddress()), 7500);
        until("lost lamp idle", () -> device(RECENT, second.getAddress()).getState() == DeviceBean.DEVICE_STATE_IDLE, 1500);
        // Only 0xAB0 is left, packed as AB 00 00.
        until("its id leaves the list", () -> Arrays.equals(Arrays.copyOf(advertised(app), 3), bytes(0xAB, 0, 0)), 1500);
        // Losing one lamp leaves the other confirmed and still echoing.
        assertTrue(isConfirmed(first));
        assertTrue(host.broadcastLamp.isEchoing());
    }

    private static byte[] advertised(Application app) {
        // The manufacturer data of the last advertisement, under the service's manufacturer id.
        return shadowOf(adapter(app).getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getManufacturerSpecificData().get(BluetoothLEService.MANUFACTURER_ID);
    }
}
