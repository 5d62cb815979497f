/*
 * Tests the music-side tabs of MainActivity: mode and speed, local songs whose spectrum drives the
 * lamp, the online music page with microphone levels, and the streaming tab's microphone controls.
 * Each test starts a Host, waits in startMain until the GATT lamp is confirmed, then works through
 * the views and checks what the lamp reports. The app's scan, recorder and timer run on their own
 * threads or on the real clock. For this reason the helpers pair main-looper idling with
 * Thread.sleep, and await polls conditions that way. Every tab switch goes through tapTab, so a
 * second switch inside the app's short lockout is not lost.
 */
package com.calderio.colorful.music;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calderio.colorful.R;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.activity.OnlineMusicActivity;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.service.PlayService;
import com.calderio.colorful.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6 to 9 from the README's start: MainActivity with the stand-in lamps in range.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

    /**
     * MainActivity finds the lamps and connects them; it confirms a connection by a read that its
     * 500 ms timer (a thread on the real clock) starts, so both clocks run until the GATT lamp is
     * confirmed.
     */
    static ActivityController<MainActivity> startMain(Host host) throws InterruptedException {
        // visible() lays the views out, so they have the widths that tap measures against.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        // Only the GATT lamp's address is awaited; the test fails here if it is never confirmed.
        await(() -> CommonControl.getInstance().getSelectConnectedAddressList().contains(host.gattLamp.getAddress()));
        return main;
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper and lets the app's threads (scan, recorder, timer) work until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 100 ms looper time and 40 ms real time, about 16 s of real time at
        // most. The final assert reports a condition that never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(40);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A finger put down and lifted at a fraction of the view's width. */
    static void tap(View view, float fraction) {
        long now = SystemClock.uptimeMillis();
        // For example, 0.8 on a 500 px wide bar puts the finger at x = 400, halfway down.
        float x = view.getWidth() * fraction;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps a tab, then waits out the 200 ms (on the real clock) in which MainActivity drops another switch. */
    static void tapTab(MainActivity main, int id) throws InterruptedException {
        main.findViewById(id).performClick();
        idle(500);
        // 250 ms of sleep covers the 200 ms lockout.
        Thread.sleep(250);
    }

    static void tapItem(AbsListView list, int position) {
        // performItemClick needs the row's child view, which is indexed from the first visible
        // row; the position also serves as the id. A row that is scrolled out of view has no child
        // here.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /** Sound at a steady sample level (1000 gives 60 dB in AudioRecorderService's measure). */
    static void feedMicrophone(short level) {
        // Sets the shared AudioRecord source. Each read fills the requested range with level and
        // reports it full, so each buffer is a constant signal.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, level);
                return size;
            }
        });
    }

    @Test
    public void modeTabSetsTheLampsModeAndSpeed() throws Exception {
        Host host = Host.start();
        MainActivity main = startMain(host).get();

        tapTab(main, R.id.id_ll_mode);
        // Row 3 of the mode list must set the lamp's mode to 0x83.
        tapItem(main.findViewById(R.id.id_lv_mode), 3);
        SeekBar speed = main.findViewById(R.id.id_sb_mode_speed);
        // Tapping at 80% of the width moves the bar off 50; the speed the lamp reports must match
        // the bar's new progress.
        tap(speed, 0.8f);
        idle(500);

        assertEquals(0x83, host.gattLamp.getMode());
        assertNotEquals(50, speed.getProgress());
        assertEquals(speed.getProgress(), host.gattLamp.getSpeed());
    }

    /** A song put into the media store; the player learns its length as a phone reads it from the file. */
    private static void addSong(ContentResolver resolver, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, "Band");
        // 180000 ms is a three-minute song.
        values.put(MediaStore.Audio.Media.DURATION, 180000);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Reads back the DATA path the store gave the row and registers 180 s of media under it,
        // so ShadowMediaPlayer can prepare that file; the 0 is the preparation delay.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cursor.getString(0)),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
    }

    /** Binds PlayService as any client would and hands over the instance. */
    private static PlayService bindPlayService(Application app) {
        // A one-element array lets the anonymous connection hand out the service. The bind
        // finishes only during idle, so null is returned if no binder arrived by then.
        PlayService[] service = new PlayService[1];
        app.bindService(new Intent(app, PlayService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((PlayService.PlayBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle(100);
        return service[0];
    }

    @Test
    @Config(shadows = CaptureVisualizer.class)
    public void localMusicIsListedPlayedAndItsSpectrumReachesTheLamp() throws Exception {
        Host host = Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // Beta is added first, but position 1 is the one that plays Beta later, so the list shows
        // Alpha first.
        addSong(app.getContentResolver(), "Beta");
        addSong(app.getContentResolver(), "Alpha");
        ActivityController<MainActivity> controller = startMain(host);
        MainActivity main = controller.get();

        // the notification's content intent: the music tab is hidden in this flavour
        Intent fromNotification = new Intent(app, MainActivity.class)
                .setAction("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CHANGE_MODE")
                .putExtra("wl.extra.music.service.notification.change.mode", 2);
        // newIntent delivers the notification's intent to the running activity, which opens the
        // music tab.
        controller.newIntent(fromNotification);
        idle(100);
        AbsListView songs = main.findViewById(R.id.id_lv_music);
        // The songs are loaded off the main thread, so await waits until both are in the adapter.
        await(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 2);
        PlayService service = bindPlayService(app);
        // the phone runs the start command MusicFragment asked for, which puts up the notification
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle(500);

        TextView playing = main.findViewById(R.id.id_tv_music_playing_name);
        tapItem(songs, 1);
        idle(500);
        assertEquals("Beta", playing.getText().toString());
        // Only the playing row shows its select marker.
        assertEquals(View.VISIBLE, songs.getChildAt(1).findViewById(R.id.id_select_music).getVisibility());
        assertEquals(View.INVISIBLE, songs.getChildAt(0).findViewById(R.id.id_select_music).getVisibility());
        assertTrue(service.isPlaying());

        byte[] spectrum = new byte[1024];
        // The service's Visualizer is read by reflection, and its shadow is given a source that
        // hands out the current content of spectrum on each capture.
        ShadowVisualizer visualizer = Shadow.extract(ReflectionHelpers.getField(service, "visualizer"));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                System.arraycopy(spectrum, 0, fft, 0, fft.length);
                return Visualizer.SUCCESS;
            }
        });
        visualizer.triggerDataCapture();
        idle(500);
        // An all-zero spectrum gives amplitude 0 and black; Color.BLACK & 0xFFFFFF is 0, the RGB
        // part without alpha.
        assertEquals(0, host.gattLamp.getAmplitude());
        assertEquals(Color.BLACK & 0xFFFFFF, host.gattLamp.getColor());
        // In Visualizer's FFT layout, bytes 2 and 3 are the real and imaginary parts of bin 1,
        // with magnitude sqrt(900 + 1600) = 50, the amplitude expected next.
        spectrum[2] = 30;
        spectrum[3] = 40;
        visualizer.triggerDataCapture();
        idle(500);
        assertEquals(50, host.gattLamp.getAmplitude());
        assertNotEquals(Color.BLACK & 0xFFFFFF, host.gattLamp.getColor());

        main.findViewById(R.id.id_iv_music_play_pause).performClick();
        idle(500);
        assertFalse(service.isPlaying());
        // Next from Beta, the second of two songs, gives Alpha, and prev brings Beta back.
        main.findViewById(R.id.id_iv_music_next).performClick();
        idle(500);
        assertEquals("Alpha", playing.getText().toString());
        main.findViewById(R.id.id_iv_music_prev).performClick();
        idle(500);
        assertEquals("Beta", playing.getText().toString());

        // from another tab, the notification's buttons bring the music tab back
        tapTab(main, R.id.id_ll_color_change);
        assertFalse(songs.isShown());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // tab extra is checked next on its own.
        assertTrue(content.filterEquals(fromNotification));
        assertEquals(2, content.getIntExtra("wl.extra.music.service.notification.change.mode", 0));
        // Inflates the notification's RemoteViews into real views; the clicks below press their
        // buttons.
        View buttons = notification.contentView.apply(app, null);
        buttons.findViewById(R.id.id_iv_play_next_music).performClick();
        idle(500);
        assertEquals("Alpha", playing.getText().toString());
        // The next button has also brought the music tab back into view.
        assertTrue(songs.isShown());
        buttons.findViewById(R.id.id_iv_play_prev_music).performClick();
        idle(500);
        assertEquals("Beta", playing.getText().toString());
        buttons.findViewById(R.id.id_iv_play_pause_music).performClick();
        idle(500);
        assertFalse(service.isPlaying());
        buttons.findViewById(R.id.id_iv_play_pause_music).performClick();
        idle(500);
        assertTrue(service.isPlaying());
        // Close stops playback and takes the service out of the foreground.
        buttons.findViewById(R.id.id_iv_close_notification).performClick();
        idle(500);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void onlineMusicOpensASiteAndSendsTheMicrophoneLevel() throws Exception {
        Host host = Host.start();
        MainActivity main = startMain(host).get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.id_ll_l_music).getVisibility());
        tapTab(main, R.id.id_ll_l_music);
        tapItem(main.findViewById(R.id.id_gv_online_music), 1);
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The chosen site arrives in this extra. setup loads a fixed start address instead, and
        // the home button later loads the site.
        String site = opened.getStringExtra("wl.extra.online.music.url");
        assertEquals(OnlineMusicActivity.class.getName(), opened.getComponent().getClassName());

        feedMicrophone((short) 1000);
        ActivityController<OnlineMusicActivity> controller = Robolectric.buildActivity(OnlineMusicActivity.class, opened).setup();
        OnlineMusicActivity online = controller.get();
        WebView web = online.findViewById(R.id.id_wb_music_website);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("https://m.y.qq.com", shadowWeb.getLastLoadedUrl());
        // the page is shown and a link on it is followed
        shadowWeb.pushEntryToHistory(site);
        String song = site + "/song";
        // Calls the client the way WebView would for a clicked link; the page must load the link
        // itself.
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, song);
        assertEquals(song, shadowWeb.getLastLoadedUrl());
        shadowWeb.pushEntryToHistory(song);

        online.findViewById(R.id.id_fab_navigation_back).performClick();
        assertEquals(site, web.getUrl());
        online.findViewById(R.id.id_fab_navigation_next).performClick();
        assertEquals(song, web.getUrl());
        online.findViewById(R.id.id_fab_navigation_home).performClick();
        assertEquals(site, shadowWeb.getLastLoadedUrl());

        // 60 dB is (60 - 20) * 100 / 63 = 63 on the lamp; after a pause, 80 dB gives 95
        await(() -> host.gattLamp.getAmplitude() == 63);
        // The louder level is set only after the pause and resume, so the 95 must come from
        // recording after the page is resumed.
        controller.pause().resume();
        feedMicrophone((short) 10000);
        await(() -> host.gattLamp.getAmplitude() == 95);

        online.findViewById(R.id.id_fab_navigation_close).performClick();
        assertTrue(online.isFinishing());
        // Destroying the page unbinds its recorder connection, which the next assert finds among
        // the unbound connections.
        controller.pause().stop().destroy();
        // the page lets the recorder go when it is closed
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(ReflectionHelpers.getField(online, "serviceConnection")));

        // back to the tab that was shown before the online page
        tapTab(main, R.id.id_ll_color_change);
        // The color tab shows the palette, and the online grid is no longer on screen.
        assertTrue(main.findViewById(R.id.id_palette).isShown());
        assertFalse(main.findViewById(R.id.id_gv_online_music).isShown());
    }

    @Test
    public void microphoneLevelIsShownAndTheLampsMicrophoneIsSet() throws Exception {
        Host host = Host.start();
        ActivityController<MainActivity> controller = startMain(host);
        MainActivity main = controller.get();

        feedMicrophone((short) 1000);
        tapTab(main, R.id.id_ll_streaming);
        View circle = main.findViewById(R.id.id_cpv_amplitude);
        TextView text = main.findViewById(R.id.id_tv_recording_db);
        // The text shows the lamp level and the dB level together; the circle and the voice view
        // below hold the same 63, read by reflection.
        await(() -> "Brightness=63\nDB=60".contentEquals(text.getText()));
        assertEquals(63, (int) ReflectionHelpers.getField(circle, "progress"));
        assertEquals(63, (int) ReflectionHelpers.getField(main.findViewById(R.id.id_vlv_voice), "volume"));

        main.findViewById(R.id.id_rb_classic).performClick();
        idle(500);
        // The classic button must set the lamp's EQ mode to 0.
        assertEquals(0, host.gattLamp.getEqMode());
        SeekBar sensitivity = main.findViewById(R.id.id_sb_sensitive);
        // Tapping at 20% of the width moves the bar off 50. The add and reduce steps below are not
        // checked as sizes; the lamp only has to follow the bar.
        tap(sensitivity, 0.2f);
        idle(500);
        assertNotEquals(50, sensitivity.getProgress());
        assertEquals(sensitivity.getProgress(), host.gattLamp.getSensitivity());
        main.findViewById(R.id.id_tv_add).performClick();
        idle(500);
        assertEquals(sensitivity.getProgress(), host.gattLamp.getSensitivity());
        main.findViewById(R.id.id_tv_reduce).performClick();
        main.findViewById(R.id.id_tv_reduce).performClick();
        idle(500);
        assertEquals(sensitivity.getProgress(), host.gattLamp.getSensitivity());
        // the microphone button turns the lamp's own microphone off and on again
        View microphone = main.findViewById(R.id.id_iv_start_recording);
        microphone.performClick();
        // Two clicks turn the lamp's microphone off and then on again, and the idle sends only the
        // result.
        microphone.performClick();
        idle(500);
        assertTrue(host.gattLamp.isExternalMicOn());
        microphone.performClick();
        idle(500);
        assertFalse(host.gattLamp.isExternalMicOn());

        // Ends the activity's lifecycle within the test, so its teardown runs here.
        controller.pause().stop().destroy();
    }
}
