/*
 * Maps a playback position to and from a 0–100 percentage of a track's duration, and formats
 * milliseconds as minutes and seconds.
 */
package com.calderio.colorful.utils;

import com.calderio.colorful.beans.Music;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeUtil {

    public static int calcProgress(int curProgress, Music curMusic) {
        // No track or a zero duration gives 0, which avoids dividing by zero.
        if (curMusic == null || curMusic.getDuration() == 0) {
            return 0;
        }
        return (int) (curProgress * 100 / curMusic.getDuration());
    }

    public static String ms2TimeFormat(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(ms);
    }

    public static long progress2Ms(int curProgress, Music curMusic) {
        return curMusic != null ? curProgress * curMusic.getDuration() / 100 : 0;
    }
}
