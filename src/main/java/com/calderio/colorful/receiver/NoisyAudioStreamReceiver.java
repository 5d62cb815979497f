/*
 * Broadcast receiver that sends PlayService its play/pause command for every intent it receives,
 * without checking the intent's action.
 */
package com.calderio.colorful.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calderio.colorful.service.PlayService;

public class NoisyAudioStreamReceiver extends BroadcastReceiver {
    public NoisyAudioStreamReceiver() {

    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        PlayService.startCommand(context, "wl.action.music.ACTION_MEDIA_PLAY_PAUSE");
    }
}
