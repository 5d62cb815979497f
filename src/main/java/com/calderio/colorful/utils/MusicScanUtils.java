/*
 * Loads every audio row of the external media store into Music objects and returns them through
 * ScanResultListener. start launches one plain thread that runs scan, then posts the list to a
 * Handler on the main looper, so the listener is called on the main thread. isRunning and
 * isStopped are shared between that thread and the main thread. start refuses a second scan while
 * one runs. stop makes the scan loop quit early and drops a result that is still pending.
 */
package com.calderio.colorful.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.calderio.colorful.beans.Music;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the audio files of the media store on a background thread and hands the songs to the
 * listener on the main looper.
 */
public class MusicScanUtils {
    /**
     * Columns read for each song; scan looks up each one by name with getColumnIndexOrThrow.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME
    };
    private final Context context;
    private final ScanResultListener listener;
    /**
     * Bound to the main looper, so the result runnable and the listener call inside it run on the
     * main thread, whatever thread called start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because these flags are written on one thread and read on the other: the scan loop
     * reads isStopped, and the main thread writes it.
     */
    private volatile boolean isRunning;
    private volatile boolean isStopped;

    public MusicScanUtils(Context context, ScanResultListener listener) {
        // Only the application context is kept, so a scanner that outlives a screen does not hold
        // on to that Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void start() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        isStopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Music> musicList = scan();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isRunning = false;
                        // Checked again here because stop may come after the post but before this
                        // runnable runs.
                        if (!isStopped && listener != null) {
                            listener.onScanResult(musicList);
                        }
                    }
                });
            }
        }).start();
    }

    public void stop() {
        isStopped = true;
        isRunning = false;
        // A null token removes every pending runnable of this handler, including a result that is
        // posted but not yet run.
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isRunning() {
        return isRunning;
    }

    private List<Music> scan() {
        List<Music> musicList = new ArrayList<>();
        // Queries the whole external audio table with no selection, sorted by title.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, null, null, MediaStore.Audio.Media.TITLE);
        // A null cursor gives an empty list, and start still hands that list to the listener.
        if (cursor == null) {
            return musicList;
        }
        try {
            // isStopped is checked once per row, so stop ends a long scan after the current song.
            while (cursor.moveToNext() && !isStopped) {
                Music music = new Music();
                music.setType(Music.Type.LOCAL);
                music.setId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                music.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                music.setArtist(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                music.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                music.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                music.setFileName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                musicList.add(music);
            }
        } finally {
            // In finally, so the cursor is closed even when a column lookup throws.
            cursor.close();
        }
        return musicList;
    }

    public interface ScanResultListener {
        void onScanResult(List<Music> musicList);
    }
}
