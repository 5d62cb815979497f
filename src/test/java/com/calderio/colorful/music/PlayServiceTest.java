/*
 * Drives PlayService under Robolectric over three local songs that setUp adds to the MusicControl
 * music list and registers with ShadowMediaPlayer before it builds the service. Each test starts a
 * song with play and idles the main looper so the shadow player prepares and starts it. It then
 * moves through the songs with step, which also checks that the service is playing and that its
 * playing music is the list entry at its playing position.
 */
package com.calderio.colorful.music;

import android.content.Intent;

import com.calderio.colorful.beans.Music;
import com.calderio.colorful.constants.PlayModeEnum;
import com.calderio.colorful.data.MusicControl;
import com.calderio.colorful.service.PlayService;
import com.calderio.colorful.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PlayService's next and previous in each play mode, over a list of three scanned songs; its
 * quit timer and notification receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {
    private PlayService service;
    private List<Music> songs;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        songs = MusicControl.getInstance().getMusicList();
        for (int i = 0; i < 3; i++) {
            Music music = new Music();
            music.setType(Music.Type.LOCAL);
            music.setId(i);
            music.setTitle("Song " + i);
            music.setPath("/music/song" + i + ".mp3");
            // Each path needs media info in ShadowMediaPlayer, or setting it as the data source
            // fails; here each song is 180000 ms long and is prepared with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
            songs.add(music);
        }
        // The service is built only after the list is filled, and only onCreate runs, so
        // onStartCommand is left to the test that calls it.
        service = Robolectric.buildService(PlayService.class).create().get();
    }

    /** Plays the song next or before, once the player has it ready, and returns its position. */
    private int step(boolean next) {
        if (next) {
            service.next();
        } else {
            service.prev();
        }
        // Runs what the player posted to the main looper, so the new song is prepared and started
        // before the checks.
        shadowOf(getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertSame(songs.get(service.getPlayingPosition()), service.getPlayingMusic());
        return service.getPlayingPosition();
    }

    @Test
    public void loopStepsThroughTheListAndWrapsAtBothEnds() {
        service.play(2);
        shadowOf(getMainLooper()).idle();
        // From position 2, next wraps to 0, prev from 0 wraps back to 2, and prev again gives 1.
        assertEquals(0, step(true));
        assertEquals(2, step(false));
        assertEquals(1, step(false));
    }

    @Test
    public void singleRepeatsTheSong() {
        service.setMode(PlayModeEnum.SINGLE);
        service.play(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, step(true));
        assertEquals(1, step(false));
    }

    @Test
    public void shuffleJumpsAmongTheSongsOfTheList() {
        service.setMode(PlayModeEnum.SHUFFLE);
        service.play(0);
        shadowOf(getMainLooper()).idle();
        Set<Integer> positions = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            // Alternates next and prev 30 times; the starting position 0 is not added, so more
            // than one position shows the steps did not keep landing on one song.
            positions.add(step(i % 2 == 0));
        }
        assertTrue(positions.size() > 1);
    }

    @Test
    public void playStartsAgainAfterTheQuitTimerStoppedIt() {
        service.play(0);
        shadowOf(getMainLooper()).idle();
        service.startQuitTimer(1000);
        // Three seconds of looper time let the 1000 ms timer fire and stop playback.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(service.isPlaying());
        service.playPause();
        shadowOf(getMainLooper()).idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void theNotificationReceiverIsRegisteredOnceAfterAClose() {
        service.onStartCommand(null, 0, 1);
        service.sendBroadcast(new Intent("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CLOSE"));
        shadowOf(getMainLooper()).idle();
        // After the close broadcast, a second start must leave exactly one receiver of that class
        // registered, neither none nor two.
        service.onStartCommand(null, 0, 2);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver.getClass().getSimpleName().equals("MusicNotificationBroadcastReceiver"))
                .count());
    }
}
