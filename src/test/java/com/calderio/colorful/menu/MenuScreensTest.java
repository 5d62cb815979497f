/*
 * Drives the app's menu screens under Robolectric: the shake switch, the pin-order screen, the
 * guide, the about page and the feedback mail. Lamp tests use Host.start and startMain, then check
 * what the GATT lamp received. The other screens use Host.prepare. Screens are reached through
 * open, which clicks an entry on MainActivity, checks the started intent and builds that screen
 * from it. Parts of the app work on other threads or on the real clock, so the helpers pair idle,
 * which moves only the main looper's clock, with Thread.sleep, and poll until the work is visible.
 */
package com.calderio.colorful.menu;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calderio.colorful.R;
import com.calderio.colorful.activity.AboutActivity;
import com.calderio.colorful.activity.FeedbackActivity;
import com.calderio.colorful.activity.GuideActivity;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.activity.PinSequenceActivity;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.stubs.Host;
import com.calderio.colorful.stubs.StubLamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * Pin views by [row][column]: rows are the colours R, G, B and columns are the places in the
     * order. The lamp's pin order holds row + 1 for each column.
     */
    private static final int[][] PINS = {
            {R.id.id_iv_pin_r00, R.id.id_iv_pin_r01, R.id.id_iv_pin_r02},
            {R.id.id_iv_pin_r10, R.id.id_iv_pin_r11, R.id.id_iv_pin_r12},
            {R.id.id_iv_pin_r20, R.id.id_iv_pin_r21, R.id.id_iv_pin_r22}};
    /**
     * Drawables per colour row: [0] chosen, [1] can be chosen, [2] cannot; pins compares each
     * view's drawable with the first two.
     */
    private static final int[][] PIN_IMAGES = {
            {R.drawable.ic_pin_r_down, R.drawable.ic_pin_r_up, R.drawable.ic_pin_r_invalid},
            {R.drawable.ic_pin_g_down, R.drawable.ic_pin_g_up, R.drawable.ic_pin_g_invalid},
            {R.drawable.ic_pin_b_down, R.drawable.ic_pin_b_up, R.drawable.ic_pin_b_invalid}};

    @Test
    public void shakingSendsRandomColoursWhileTheYyySwitchIsOn() throws Exception {
        Host host = Host.start();
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer so getDefaultSensor finds one, both in shake and in the app.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity main = startMain(host.gattLamp);
        View yyy = main.findViewById(R.id.id_sb_yyy);

        // Baseline count, so frames sent while connecting are not counted.
        int colours = colourFrames(host.gattLamp);
        yyy.performClick();
        idle(100);
        shake(sensorManager);
        // Five strong readings add exactly one colour frame while the switch is on.
        assertEquals(colours + 1, colourFrames(host.gattLamp));

        // Turning the switch off must unbind exactly one more service connection.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        yyy.performClick();
        idle(100);
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
        shake(sensorManager);
        // Once the switch is off, the count stays at colours + 1 whatever shakes follow.
        assertEquals(colours + 1, colourFrames(host.gattLamp));

        // switched on and off again before the service is bound
        yyy.performClick();
        // Both clicks land before the looper runs; the shake after them must still leave the count
        // at colours + 1.
        yyy.performClick();
        idle(100);
        shake(sensorManager);
        assertEquals(colours + 1, colourFrames(host.gattLamp));
    }

    @Test
    public void pinOrderIsSentAndTheScreenCloses() throws Exception {
        Host host = Host.start();
        MainActivity main = startMain(host.gattLamp);
        PinSequenceActivity pin = open(main, R.id.id_ll_pin_sequence, PinSequenceActivity.class);

        // Column 0 gets G (row 1), column 1 gets B (row 2) and column 2 gets R (row 0), so the
        // lamp reports {2, 3, 1}.
        pin.findViewById(PINS[1][0]).performClick();
        pin.findViewById(PINS[2][1]).performClick();
        pin.findViewById(PINS[0][2]).performClick();
        // Sending is a touch down and up on the send view; the looper is then advanced so the send
        // and the closing are handled.
        touchSend(pin);
        idle(700);

        assertArrayEquals(new int[]{2, 3, 1}, host.gattLamp.getPinOrder());
        assertTrue(pin.isFinishing());
    }

    /**
     * A column takes one colour not used to its left, only once the column before it is set;
     * taking a colour back clears the columns after it. Nothing is sent until all three are set.
     */
    @Test
    public void pinColumnsFollowTheChoicesToTheirLeft() throws Exception {
        Host host = Host.start();
        MainActivity main = startMain(host.gattLamp);
        PinSequenceActivity pin = open(main, R.id.id_ll_pin_sequence, PinSequenceActivity.class);

        // R in column 0 leaves G and B open there, opens column 1 to G and B but not R, and keeps
        // column 2 closed.
        pin.findViewById(PINS[0][0]).performClick();
        assertEquals("D--|UU-|UU-", pins(pin));
        // R is used to the left and column 1 is still unset, so both clicks are ignored and the
        // state stays the same.
        pin.findViewById(PINS[0][1]).performClick();
        pin.findViewById(PINS[2][2]).performClick();
        assertEquals("D--|UU-|UU-", pins(pin));
        // G in column 1 opens column 2, where only B is left: "UUU" in the B row.
        pin.findViewById(PINS[1][1]).performClick();
        assertEquals("D--|UD-|UUU", pins(pin));
        // Column 2 is still unset, so this touch must leave the screen open.
        touchSend(pin);
        idle(700);
        assertArrayEquals(new int[]{1, 2, 3}, host.gattLamp.getPinOrder());
        assertFalse(pin.isFinishing());

        // Taking R back from column 0 clears columns 1 and 2 and leaves only column 0 open, to
        // every colour.
        pin.findViewById(PINS[0][0]).performClick();
        assertEquals("U--|U--|U--", pins(pin));
    }

    @Test
    public void guidePagesAndDotsFollowThePager() throws Exception {
        // No lamp is needed here, so only prepare is called and MainActivity is built without
        // waiting for a connection.
        Host.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GuideActivity guide = open(main, R.id.id_ll_guide, GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.guide_vp);
        ViewGroup dots = guide.findViewById(R.id.guide_ll_point);

        // Nine pages and nine dots; whiteDot also fails if more than one dot is white.
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(9, dots.getChildCount());
        assertEquals(0, whiteDot(dots));
        // Moving the pager moves the single white dot to the same index.
        pager.setCurrentItem(5);
        assertEquals(5, whiteDot(dots));
        pager.setCurrentItem(8);
        assertEquals(8, whiteDot(dots));

        guide.findViewById(R.id.id_iv_back).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePolicy() throws Exception {
        Host.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AboutActivity about = open(main, R.id.id_ll_about, AboutActivity.class);

        // The whole text is compared, so any change to its wording or numbers fails here.
        assertEquals("Version 1.1.1 (20230221)", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        // The policy link starts an ACTION_VIEW intent with the page as data, not a screen inside
        // the app.
        about.findViewById(R.id.tv_privacy_policy).performClick();
        Intent policy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://www.vendor.example/download_custom/customer-d/app-d/PrivacyPolicy/", policy.getDataString());
    }

    /**
     * The feedback entry is hidden in this flavour, so the screen is started directly.
     */
    @Test
    public void feedbackMailCarriesThePickedPictureAndVideo() throws Exception {
        Application app = Host.prepare();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().visible().get();
        // Submitting with no text must only show the toast and start no activity.
        feedback.findViewById(R.id.id_tv_submit).performClick();
        assertEquals(app.getString(R.string.string_feedback_please_enter_feedback), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(feedback).getNextStartedActivity());

        Uri picture = Uri.parse("content://com.example.files/picture.png");
        Uri video = Uri.parse("content://com.example.files/video.mp4");
        // Real PNG bytes are registered for the picture URI, so the activity's decoder can read an
        // image from it.
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png()));
        ImageView pictureView = feedback.findViewById(R.id.id_iv_picture_add);
        pick(feedback, R.id.id_iv_picture_add, "image/*", picture);
        // The picture is decoded off the main thread. The view keeps a resource drawable, or none,
        // until the decoded image replaces it. Poll up to 100 rounds of 50 ms looper time and 50
        // ms real time.
        for (int i = 0; i < 100 && fromResource(pictureView.getDrawable()); i++) {
            idle(50);
            Thread.sleep(50);
        }
        assertFalse(fromResource(pictureView.getDrawable()));
        pick(feedback, R.id.id_iv_video_add, "video/*", video);
        // A picked video is shown as the ic_video resource, not as a decoded frame.
        assertEquals(R.drawable.ic_video, shadowOf(((ImageView) feedback.findViewById(R.id.id_iv_video_add)).getDrawable()).getCreatedFromResId());

        ((EditText) feedback.findViewById(R.id.id_et_question)).setText("It blinks");
        feedback.findViewById(R.id.id_tv_submit).performClick();
        // The mail is wrapped in a chooser, and the chooser's EXTRA_INTENT carries the send
        // itself.
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("It blinks", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Both attachments are sent, picture first and then video, in the order they were picked.
        assertEquals(Arrays.asList(picture, video), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // what is removed is no longer attached
        feedback.findViewById(R.id.id_tv_picture_remove).performClick();
        feedback.findViewById(R.id.id_tv_submit).performClick();
        mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(video), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        feedback.findViewById(R.id.id_tv_video_remove).performClick();
        feedback.findViewById(R.id.id_tv_submit).performClick();
        mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
    }

    /**
     * Builds MainActivity and waits until CommonControl reports the lamp connected. It polls up to
     * 100 rounds of 100 ms on both clocks and fails the test if the lamp is still not connected.
     */
    private static MainActivity startMain(StubLamp lamp) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's connection check runs on an executor thread in real time.
        for (int i = 0; i < 100 && !CommonControl.getInstance().isConnected(lamp.getAddress()); i++) {
            idle(100);
            Thread.sleep(100);
        }
        assertTrue(CommonControl.getInstance().isConnected(lamp.getAddress()));
        return main;
    }

    /**
     * Clicks an entry, checks that the started intent names the expected screen, and builds that
     * screen from the same intent so its extras reach it.
     */
    private static <T extends Activity> T open(MainActivity main, int entryId, Class<T> screen) {
        main.findViewById(entryId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Five strong readings; YyyService times them with System.currentTimeMillis, which runs in
     * real time here, so real time passes between them.
     */
    private static void shake(SensorManager sensorManager) throws InterruptedException {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 5; i++) {
            idle(120);
            Thread.sleep(120);
            // x swings between 150 and -150 on each reading, while z stays at 9.8.
            float x = i % 2 == 0 ? 150 : -150;
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, 0, 9.8f}).build());
        }
        // Runs the main-looper work the last reading posted, before the caller counts frames.
        idle(500);
    }

    /**
     * Counts received frames whose bytes 2 and 3 are 0x05 and 0x03; the shake test treats these as
     * colour frames.
     */
    private static int colourFrames(StubLamp lamp) {
        int count = 0;
        for (byte[] frame : lamp.getFrames()) {
            if (frame[2] == 0x05 && frame[3] == 0x03) count++;
        }
        return count;
    }

    /**
     * Delivers a down and an up 50 ms later at (0, 0) straight to the send view; the pin tests
     * send this way instead of with performClick.
     */
    private static void touchSend(Activity pin) {
        View send = pin.findViewById(R.id.id_iv_pin_sequence_send);
        long now = SystemClock.uptimeMillis();
        send.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Rows R|G|B, one letter a column: D chosen, U can be chosen, - cannot.
     */
    private static String pins(Activity pin) {
        StringBuilder builder = new StringBuilder();
        for (int row = 0; row < 3; row++) {
            if (row > 0) builder.append('|');
            for (int column = 0; column < 3; column++) {
                // getCreatedFromResId gives the drawable resource the view's image was loaded
                // from.
                int image = shadowOf(((ImageView) pin.findViewById(PINS[row][column])).getDrawable()).getCreatedFromResId();
                // The invalid image, or any other resource, reads as '-'.
                builder.append(image == PIN_IMAGES[row][0] ? 'D' : image == PIN_IMAGES[row][1] ? 'U' : '-');
            }
        }
        return builder.toString();
    }

    /**
     * Returns the index of the one dot with the white background, or -1 if there is none. The
     * inner assert fails as soon as a second white dot turns up.
     */
    private static int whiteDot(ViewGroup dots) {
        int white = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.guide_dot_white) {
                assertEquals(-1, white);
                white = i;
            }
        }
        return white;
    }

    /**
     * Clicks the add button, checks that it asked for GET_CONTENT of the given MIME type, and
     * answers RESULT_OK with the URI as data, as a picker would.
     */
    private static void pick(Activity feedback, int buttonId, String type, Uri result) {
        feedback.findViewById(buttonId).performClick();
        Intent request = shadowOf(feedback).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals(type, request.getType());
        shadowOf(feedback).receiveResult(request, Activity.RESULT_OK, new Intent().setData(result));
        idle(100);
    }

    /**
     * True while the view has no drawable or a resource one; a drawable decoded from a stream has
     * -1 and ends the polling.
     */
    private static boolean fromResource(Drawable drawable) {
        return drawable == null || shadowOf(drawable).getCreatedFromResId() != -1;
    }

    /**
     * An 8x8 RGB image, all black because a new BufferedImage is zero-filled, encoded by ImageIO
     * as real PNG bytes.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Moves only the paused main looper's clock by ms and runs what falls due; no real time
     * passes, so callers sleep too.
     */
    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
