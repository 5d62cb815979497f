/*
 * Tests TimingFragment with stub lamps that hold two timers, each given as hour, minute, a third
 * value and a day byte, where bit 7 marks the timer on and bits 0 to 6 stand for Monday to Sunday.
 * Each test presets the lamp, attaches it, opens MainActivity and waits in both real and looper
 * time until CommonControl reports the lamp connected. It then taps the timing tab and idles.
 * Checks use the frames the lamp received after the tap, its stored timers and clock, and the
 * times and pressed day images the screen shows.
 */
package com.calderio.colorful.timing;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.fragment.TimingFragment;
import com.calderio.colorful.stubs.Host;
import com.calderio.colorful.stubs.StubBroadcastLamp;
import com.calderio.colorful.stubs.StubGattLamp;
import com.calderio.colorful.stubs.StubLamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimingFragmentTest {
    /**
     * Pressed-day drawables in order from Monday to Sunday; index i matches child i of a week view
     * and bit i of a day mask.
     */
    private static final int[] DAYS_DOWN = {R.drawable.week_mo_en_d, R.drawable.week_tu_en_d, R.drawable.week_we_en_d,
            R.drawable.week_th_en_d, R.drawable.week_fr_en_d, R.drawable.week_sa_en_d, R.drawable.week_su_en_d};

    private MainActivity main;
    /**
     * Frame count just before the timing tab is tapped, so frames sent while connecting are left
     * out of the checks.
     */
    private int framesBeforeTab;

    @Test
    public void gattLampTimersAreReadShownAndSet() throws Exception {
        Application app = Host.prepare();
        StubGattLamp lamp = new StubGattLamp(Host.GATT_LAMP_NAME, Host.GATT_LAMP_ADDRESS);
        presetTimers(lamp);
        lamp.attach(app);
        openTimingTab(lamp);
        idle(6000);

        List<String> frames = hex(lamp.getFrames().subList(framesBeforeTab, lamp.getFrames().size()));
        assertEquals(Arrays.asList("7E0882FFFFFF0000EF", "7E0486FFFFFFFF00EF", "7E0882FFFFFF0100EF",
                "7E0486FFFFFFFF00EF"), frames.subList(0, 4));
        // The first four frames after the tap are compared byte for byte; the fifth is only
        // counted.
        assertEquals(5, frames.size());
        Calendar now = Calendar.getInstance();
        // Calendar counts Sunday as 1 and Saturday as 7, and (d + 5) % 7 + 1 turns Monday (2) into
        // 1 and Sunday (1) into 7, so the lamp's clock must hold today with Monday as 1.
        assertEquals((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, lamp.getClock()[3]);
        assertEquals("07:30", text(R.id.id_tv_timing_alarm_on_time));
        assertEquals("22:15", text(R.id.id_tv_timing_alarm_off_time));
        // The preset day byte 0x85 shows as 0x05, because the on bit is not one of the days.
        assertEquals(0x05, shownDays(R.id.id_ws_alarm_on));
        assertEquals(0x60, shownDays(R.id.id_ws_alarm_off));

        click(main.findViewById(R.id.id_ll_time_alarm_on));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // Picking 06:45 keeps the on bit and the Monday and Wednesday bits: 0x80 | 0x05 = 0x85.
        assertArrayEquals(new int[]{6, 45, 0, 0x85}, lamp.getTimer(0));
        assertEquals("06:45", text(R.id.id_tv_timing_alarm_on_time));

        // Several days at once: Tuesday is added, Saturday taken away.
        click(day(R.id.id_ws_alarm_off, R.id.id_fl_week_tu));
        click(day(R.id.id_ws_alarm_off, R.id.id_fl_week_sa));
        // 0x60 (Saturday and Sunday) plus Tuesday (bit 1) minus Saturday (bit 5) gives 0x42; the
        // on bit stays clear, as it was in the preset.
        assertArrayEquals(new int[]{22, 15, 0, 0x42}, lamp.getTimer(1));
        assertEquals(0x42, shownDays(R.id.id_ws_alarm_off));

        click(main.findViewById(R.id.id_sb_alarm_on));
        click(main.findViewById(R.id.id_sb_alarm_off));
        // Each switch flips bit 7: timer 0 goes from 0x85 to 0x05, and timer 1 from 0x42 to 0xC2.
        assertEquals(0x05, lamp.getTimer(0)[3]);
        assertEquals(0x80 | 0x42, lamp.getTimer(1)[3]);
    }

    @Test
    public void broadcastLampEchoFillsBothTimers() throws Exception {
        Application app = Host.prepare();
        StubBroadcastLamp lamp = new StubBroadcastLamp(Host.BROADCAST_LAMP_NAME, Host.BROADCAST_LAMP_ADDRESS);
        presetTimers(lamp);
        lamp.attach(app);
        openTimingTab(lamp);
        idle(3000);

        assertEquals("07:30", text(R.id.id_tv_timing_alarm_on_time));
        assertEquals("22:15", text(R.id.id_tv_timing_alarm_off_time));
        assertEquals(0x05, shownDays(R.id.id_ws_alarm_on));
        assertEquals(0x60, shownDays(R.id.id_ws_alarm_off));
    }

    /**
     * A Y58c foot lamp gets count-down frames, and its week view holds one day at a time.
     */
    @Test
    public void y58cLampGetsCountDownWithOneDay() throws Exception {
        Application app = Host.prepare();
        StubGattLamp lamp = new StubGattLamp("ELK-Y58C", "11:22:33:44:55:03");
        lamp.attach(app);
        openTimingTab(lamp);
        idle(6000);

        click(main.findViewById(R.id.id_sb_alarm_on));
        click(main.findViewById(R.id.id_ll_time_alarm_on));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(1, 30);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // On this lamp the picked 01:30 goes into count-down 1 with no day, and timer 0 is left
        // alone.
        assertArrayEquals(new int[]{1, 30, 0, 0}, lamp.getCountDown(1));

        click(day(R.id.id_ws_alarm_on, R.id.id_fl_week_tu));
        click(day(R.id.id_ws_alarm_on, R.id.id_fl_week_fr));
        // Only the later day is kept: the view shows Friday (bit 4), and the count-down holds 5,
        // Friday counted from Monday as 1.
        assertArrayEquals(new int[]{1, 30, 0, 5}, lamp.getCountDown(1));
        assertEquals(1 << 4, shownDays(R.id.id_ws_alarm_on));
        // Tapping the held day again clears it, leaving the count-down with no day.
        click(day(R.id.id_ws_alarm_on, R.id.id_fl_week_fr));
        assertEquals(0, lamp.getCountDown(1)[3]);
        assertArrayEquals(new int[]{0, 0, 0, 0}, lamp.getTimer(0));
    }

    @Test
    public void repliesFromAnotherLampOrOfAnotherKindAreIgnored() throws Exception {
        Application app = Host.prepare();
        StubGattLamp lamp = new StubGattLamp(Host.GATT_LAMP_NAME, Host.GATT_LAMP_ADDRESS);
        presetTimers(lamp);
        lamp.attach(app);
        openTimingTab(lamp);
        idle(1500);
        assertEquals("07:30", text(R.id.id_tv_timing_alarm_on_time));

        // Still waiting after timer 1's reply: these must not replace it.
        TimingFragment fragment = timingFragment();
        // Each of these replies differs from the accepted form in one way: here the address.
        fragment.onDataRead(Host.BROADCAST_LAMP_ADDRESS, bytes(0x7E, 0x08, 0x82, 9, 0, 0, 0, 0x85, 0xEF));
        // Here the third byte differs.
        fragment.onDataRead(Host.GATT_LAMP_ADDRESS, bytes(0x7E, 0x08, 0x84, 9, 0, 0, 0, 0x85, 0xEF));
        // Here the last byte differs.
        fragment.onDataRead(Host.GATT_LAMP_ADDRESS, bytes(0x7E, 0x08, 0x82, 9, 0, 0, 0, 0x85, 0x00));
        // Here the length and the second and third bytes differ.
        fragment.onDataRead(Host.GATT_LAMP_ADDRESS, bytes(0x7E, 0x09, 0x85, 9, 0, 0x85, 9, 0, 0x85, 0xEF));
        idle(100);
        // None of the four replies with hour 9 reached the screen.
        assertEquals("07:30", text(R.id.id_tv_timing_alarm_on_time));
    }

    /**
     * The lamp already holds timers from an earlier session: on 07:30 Mon+Wed (on), off 22:15 Sat+Sun.
     */
    private static void presetTimers(StubLamp lamp) {
        System.arraycopy(new int[]{7, 30, 0, 0x80 | 0x05}, 0, lamp.getTimer(0), 0, 4);
        System.arraycopy(new int[]{22, 15, 0, 0x60}, 0, lamp.getTimer(1), 0, 4);
    }

    /**
     * Opens the tab once the lamp is connected and confirmed. MainActivity's connection check runs
     * on an executor thread in real time, so real time passes as well as looper time.
     */
    private void openTimingTab(StubLamp lamp) throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Up to 100 rounds of 100 ms looper time plus 100 ms sleep, about ten seconds of real time
        // at most, before the assertion below fails.
        for (int i = 0; i < 100 && !CommonControl.getInstance().isConnected(lamp.getAddress()); i++) {
            idle(100);
            Thread.sleep(100);
        }
        assertTrue(CommonControl.getInstance().isConnected(lamp.getAddress()));
        idle(100);
        // Taken after the extra idle, so frames from the connection are all counted before the tab
        // opens.
        framesBeforeTab = lamp.getFrames().size();
        click(main.findViewById(R.id.id_ll_timing));
    }

    private TimingFragment timingFragment() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TimingFragment) return (TimingFragment) fragment;
        }
        throw new AssertionError("no TimingFragment");
    }

    private static void click(View view) {
        view.performClick();
        // Gives each tap 300 ms of looper time so the frames it sends and the screen updates it
        // causes are done before the checks.
        idle(300);
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private View day(int weekViewId, int dayId) {
        return main.findViewById(weekViewId).findViewById(dayId);
    }

    /**
     * Days the week view shows pressed, bit 0 Monday.
     */
    private int shownDays(int weekViewId) {
        ViewGroup week = main.findViewById(weekViewId);
        int days = 0;
        for (int i = 0; i < 7; i++) {
            // Each day child is a group whose first child is the day image; the day counts as
            // pressed when its drawable was made from the matching DAYS_DOWN resource.
            ImageView image = (ImageView) ((ViewGroup) week.getChildAt(i)).getChildAt(0);
            if (shadowOf(image.getDrawable()).getCreatedFromResId() == DAYS_DOWN[i]) days |= 1 << i;
        }
        return days;
    }

    private static List<String> hex(List<byte[]> frames) {
        List<String> result = new ArrayList<>();
        for (byte[] frame : frames) {
            StringBuilder builder = new StringBuilder();
            // Masking to 0 to 255 gives two uppercase hex digits per byte, so 0xEF prints as EF.
            for (byte b : frame) builder.append(String.format("%02X", b & 0xFF));
            result.add(builder.toString());
        }
        return result;
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        // The cast keeps the low 8 bits, so 0xEF becomes the byte -17, as it would arrive in a
        // frame.
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }
}
