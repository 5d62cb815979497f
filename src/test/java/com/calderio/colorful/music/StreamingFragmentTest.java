package com.calderio.colorful.music;

import com.calderio.colorful.R;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.calderio.colorful.music.MusicJobsTest.await;
import static com.calderio.colorful.music.MusicJobsTest.feedMicrophone;
import static com.calderio.colorful.music.MusicJobsTest.idle;
import static com.calderio.colorful.music.MusicJobsTest.startMain;
import static com.calderio.colorful.music.MusicJobsTest.tapTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * StreamingFragment's volume averaging, which decides what the phone's microphone sends to the
 * lamps (the phone's microphone is the choice the other flavours show).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingFragmentTest {

    @Test
    public void aSteadyLevelSendsNothingAndALouderOneSendsItsExcessOverTheAverage() throws Exception {
        Host host = Host.start();
        ActivityController<MainActivity> controller = startMain(host);
        MainActivity main = controller.get();
        feedMicrophone((short) 1000);

        tapTab(main, R.id.id_ll_streaming);
        main.findViewById(R.id.id_rb_external_mic).performClick();
        main.findViewById(R.id.id_rb_phone_mic).performClick();
        // once 200 values of 60 dB are kept, 60 dB is their average and sends 0 (black)
        await(() -> host.gattLamp.getFrames().stream().anyMatch(frame -> frame[2] == 0x07));
        assertEquals(0, host.gattLamp.getAmplitude());
        assertEquals(0, host.gattLamp.getColor());
        // a level near the average takes the place of kept values, so no more than 200 are kept
        List<?> kept = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "fmStreaming"), "temporaryList");
        Thread.sleep(1000);
        assertEquals(200, kept.size());

        feedMicrophone((short) 10000);
        await(() -> host.gattLamp.getAmplitude() == 80 - 60);
        assertNotEquals(0, host.gattLamp.getColor());
        controller.pause().stop().destroy();
    }
}
