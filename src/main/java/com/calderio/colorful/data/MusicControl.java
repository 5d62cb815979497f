/*
 * Holds one shared, initially empty list of Music entries in a lazily created single instance.
 * getMusicList returns the list itself, so every caller reads and changes the same contents.
 */
package com.calderio.colorful.data;

import com.calderio.colorful.beans.Music;

import java.util.ArrayList;
import java.util.List;

public class MusicControl {
    private final List<Music> musicList = new ArrayList<Music>();

    private static MusicControl musicControl;

    private MusicControl() {

    }

    public static MusicControl getInstance() {
        if (musicControl == null) {
            synchronized (MusicControl.class) {
                if (musicControl == null) {
                    musicControl = new MusicControl();
                }
            }
        }
        return musicControl;
    }

    public List<Music> getMusicList() {
        return musicList;
    }
}
