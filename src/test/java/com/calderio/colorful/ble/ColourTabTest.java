/*
 * Robolectric tests that drive the colour tab's controls and check the state both stub lamps
 * report afterwards. setUp starts a Host and connects a MainScreen to the host's GATT lamp and
 * broadcast lamp; tearDown closes the screen after each test. Every step clicks or drags a view,
 * then bothLamps waits through MainScreen.until with a limit of 2000. Steps build on each other:
 * each check sees the state left by the steps before it.
 */
package com.calderio.colorful.ble;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.calderio.colorful.R;
import com.calderio.colorful.adapter.ColorSelectorAdapter;
import com.calderio.colorful.stubs.Host;
import com.calderio.colorful.stubs.StubLamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.Predicate;

import static com.calderio.colorful.ble.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each control of the colour tab changes the selected group's (recent, by
 * default) connected lamps, the GATT lamp and the broadcast lamp alike.
 */
@RunWith(RobolectricTestRunner.class)
public class ColourTabTest {
    private Host host;
    private MainScreen screen;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        screen = new MainScreen();
        screen.connectBoth(host.gattLamp.getAddress(), host.broadcastLamp.getAddress());
    }

    @After
    public void tearDown() {
        screen.close();
    }

    /**
     * The return type is inferred at the call site, so asking for the wrong view class fails there
     * with ClassCastException.
     */
    private <T extends View> T view(int id) {
        return screen.main.findViewById(id);
    }

    private void bothLamps(String what, Predicate<StubLamp> condition) throws InterruptedException {
        // Both lamps have to meet the condition in the same check; what is the label passed to
        // MainScreen.until.
        until(what, () -> condition.test(host.gattLamp) && condition.test(host.broadcastLamp), 2000);
    }

    /**
     * Clicks the child at index in the row's first child, which must be a ViewGroup.
     */
    private static void tapColour(ColorSelectorAdapter row, int index) {
        ((ViewGroup) row.getChildAt(0)).getChildAt(index).performClick();
    }

    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener that
        // Robolectric recorded, as if the finger were lifted at that progress.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** A finger lifted a quarter turn round the palette. */
    private void quarterTurn() {
        View palette = view(R.id.id_palette);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, at the horizontal centre and a third of the width below the
        // vertical centre.
        palette.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                palette.getWidth() / 2f, palette.getHeight() / 2f + palette.getWidth() / 3f, 0));
    }

    @Test
    public void paletteColourRowsAndRgbDialogSetTheColour() throws Exception {
        // half way from cyan to blue
        quarterTurn();
        bothLamps("palette colour", lamp -> lamp.getColor() == 0x0080FF);
        // The palette colour is also stored as custom colour 0, with full alpha added.
        assertEquals("custom colour saved", 0xFF0080FF, ColorSelectorAdapter.getColor(ColorSelectorAdapter.COLOR_CUSTOMIZED, 0));

        // Position 3 of the default row is expected to give red.
        tapColour(view(R.id.id_color_default_select), 3);
        bothLamps("default red", lamp -> lamp.getColor() == 0xFF0000);
        // Tapping custom colour 0 sends the saved palette colour again.
        tapColour(view(R.id.id_color_customized_select), 0);
        bothLamps("custom colour", lamp -> lamp.getColor() == 0x0080FF);

        view(R.id.id_ll_rgb_adjust).performClick();
        // The dialog is looked up by its tag only after MainScreen.pass(100); requireView throws
        // if the fragment has no view yet.
        MainScreen.pass(100);
        DialogFragment dialog = (DialogFragment) screen.main.getSupportFragmentManager().findFragmentByTag("RGBAdjustDialogFragment");
        dialog.requireView().findViewById(R.id.id_fl_r_plus).performClick();
        dialog.requireView().findViewById(R.id.id_fl_b_minus).performClick();
        dialog.requireView().findViewById(R.id.id_cb_ok).performClick();
        // R plus one and B minus one turn 0x0080FF into 0x0180FE, with G unchanged.
        bothLamps("RGB dialog colour", lamp -> lamp.getColor() == 0x0180FE);
    }

    @Test
    public void brightnessLaserAndRgbwSwitchReachTheLamps() throws Exception {
        drag(view(R.id.id_sb_brightness_change), 40);
        // Dragging the brightness bar is also expected to set brightness mode 1.
        bothLamps("brightness", lamp -> lamp.getBrightness() == 40 && lamp.getBrightnessMode() == 1);
        view(R.id.id_iv_add).performClick();
        bothLamps("brightness +", lamp -> lamp.getBrightness() == 41);
        view(R.id.id_iv_reduce).performClick();
        // From 41, two steps down give 39.
        view(R.id.id_iv_reduce).performClick();
        bothLamps("brightness -", lamp -> lamp.getBrightness() == 39);

        view(R.id.id_sb_rgbw_onoff).performClick();
        // The first click turns the RGBW switch on, giving status {1, 1, 1, 0}; the second click
        // turns it off again.
        bothLamps("RGBW on", lamp -> Arrays.equals(lamp.getRgbwStatus(), new int[]{1, 1, 1, 0}));
        view(R.id.id_sb_rgbw_onoff).performClick();
        bothLamps("RGBW off", lamp -> Arrays.equals(lamp.getRgbwStatus(), new int[]{0, 0, 0, 0}));

        ColorSelectorAdapter custom = view(R.id.id_color_customized_select);
        // The colour temperature entry of the custom row is expected to switch to the laser page,
        // setting brightness 0 in mode 4.
        tapColour(custom, ColorSelectorAdapter.COLOR_TEMPERATURE_INDEX);
        bothLamps("laser page brightness", lamp -> lamp.getBrightness() == 0 && lamp.getBrightnessMode() == 4);
        // a quarter turn, 1.57 rad, is (1.57 - 0.01) * 100 / 6.25 = 24 percent
        quarterTurn();
        bothLamps("laser page quarter turn", lamp -> lamp.getBrightness() == 24);
        view(R.id.id_rb_laser_mode1).performClick();
        bothLamps("laser mode 1", lamp -> lamp.getLaserMode() == 1);
        view(R.id.id_rb_laser_mode2).performClick();
        bothLamps("laser mode 2", lamp -> lamp.getLaserMode() == 2);
        drag(view(R.id.id_sb_speed_change), 70);
        bothLamps("laser speed", lamp -> lamp.getLaserSpeed() == 70);
        // The single colour entry of the same row is expected to set laser to 100.
        tapColour(custom, ColorSelectorAdapter.SINGLE_COLOR_INDEX);
        bothLamps("laser", lamp -> lamp.getLaser() == 100);
    }
}
