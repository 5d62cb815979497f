package com.calderio.colorful.music;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * The host's part: Robolectric's ShadowVisualizer leaves the capture size range (null) and the
 * capture rate (0) of the phone out; these are a phone's.
 */
@Implements(Visualizer.class)
public class CaptureVisualizer extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
