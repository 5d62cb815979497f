/*
 * Plays a shared in-memory music list through a MediaPlayer and keeps a foreground notification in
 * sync with the playback state. Binding or rebinding sends a permission request broadcast. The
 * local permission-result broadcast reaches the main-thread handler, which may start a media scan
 * and attach Visualizers whose FFT data goes to the single registered listener. Playback runs
 * play(int) to play(Music), then prepareAsync, onPrepared and start(); start() takes audio focus
 * and registers the noisy-audio receiver, and pause() releases both. The notification buttons,
 * startCommand actions and bound clients all call the same prev/next/playPause methods, which
 * share mPlayingPosition, the mode and the isPreparing/isPausing flags. On hardware matching
 * silentPlayPhones, a muted, looping second player runs the same track alongside the main one.
 */
package com.calderio.colorful.service;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.calderio.colorful.R;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.beans.Music;
import com.calderio.colorful.constants.Messages;
import com.calderio.colorful.constants.ModeInfos;
import com.calderio.colorful.constants.Permissions;
import com.calderio.colorful.constants.PlayModeEnum;
import com.calderio.colorful.data.MusicControl;
import com.calderio.colorful.receiver.NoisyAudioStreamReceiver;
import com.calderio.colorful.utils.MusicScanUtils;
import com.calderio.colorful.utils.PermissionsBroadcastUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Is both a started and a bound service, and registers itself as the MediaPlayer completion
 * listener, the audio focus listener, the Visualizer capture listener and the scan result
 * listener.
 */
public class PlayService extends Service implements MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener, Visualizer.OnDataCaptureListener, MusicScanUtils.ScanResultListener {
    
    private static final String TAG = "PlayService";
    /**
     * The log tag doubles as the notification channel id, so the channel created in onStartCommand
     * and the builder in getNotification always use the same id.
     */
    private static final String NOTIFICATIONCHANNEL_ID = TAG;
    /**
     * startForeground and notificationManager.notify both use this id, so each refresh replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 100;
    
    /**
     * Interval in milliseconds at which mBackgroundRunnable publishes the playback position, so
     * about ten updates per second while playing.
     */
    private static final long TIME_UPDATE = 100L;
    /**
     * What-code that makes the main-thread handler rebuild and repost the notification; callers
     * send it with a 200 ms delay.
     */
    private static final int MESSAGE_CHECK_MUSIC_PLAYING_INFO = 500;
    /**
     * Permission result message delivered by PermissionsBroadcastUtils
     */
    private static final int MESSAGE_SEND_MUSIC_PERMISSION_RESULT = Messages.PERMISSION_RESULT_MESSAGE;
    /**
     * The list object comes from the MusicControl singleton, so other code holding that list sees
     * the items that onScanResult appends here.
     */
    private final List<Music> mMusicList = MusicControl.getInstance().getMusicList();
    /**
     * Registered in start() and unregistered in pause(), so the receiver is only active while
     * audio is playing.
     */
    private final IntentFilter mNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Runs the progress runnable and the quit countdown runnable; it is separate from the message
     * handler below, which only deals with notification and permission messages.
     */
    private final Handler mHandler = new Handler();
    /**
     * -1 means no track has been chosen yet. With 5 items, playPause with -1 calls play(-1), which
     * wraps to index 4; onScanResult first moves it to 0 through updatePlayingPosition.
     */
    private int mPlayingPosition = -1;
    /**
     * The play mode
     */
    private PlayModeEnum mode = PlayModeEnum.LOOP;
    /**
     * stop() releases both players and sets them to null; play(Music) recreates both when mPlayer
     * is null, so callers must not keep their own references.
     */
    private MediaPlayer mPlayer = new MediaPlayer();
    private MediaPlayer mSilentPlayer = new MediaPlayer();
    private Music mPlayingMusic;
    private AudioManager mAudioManager;
    
    private Notification notification;
    private RemoteViews remoteViews;
    private MusicNotificationBroadcastReceiver musicNotificationBroadcastReceiver;
    /**
     * Set by onStartCommand and cleared by the notification close action; while it is false, a
     * notification refresh calls startForeground again instead of notify.
     */
    private boolean isForegroundStarted;
    private NotificationManager notificationManager;
    
    private MusicScanUtils musicScanUtil;
    private OnPlayerEventListener mListener;
    private NoisyAudioStreamReceiver mNoisyReceiver;
    /**
     * Set by pause() and cleared by start(); it is only read through isPausing(), which also
     * requires mPlayer to be non-null.
     */
    private boolean isPausing;
    /**
     * True from prepareAsync until onPrepared; while true, play and playPause return early, so a
     * second request cannot reset a player that is still preparing.
     */
    private boolean isPreparing;
    /**
     * Remaining time of the quit countdown
     */
    private long quitTimerRemain;
    
    private Visualizer visualizer;
    private Visualizer silentVisualizer;
    /**
     * Some models, need to play a mute music, in order to listen to music features.
     */
    private static boolean isSilentPlay;
    /**
     * Compared with startsWith against Build.HARDWARE in lower case, so "HI3" followed by any
     * suffix matches "hi3".
     */
    private static final String[] silentPlayPhones = {"hi6", "hi3"};
    /**
     * A single reused buffer. onFftDataCapture overwrites indexes 0 to 8 on each capture and
     * passes this same array to the listener; indexes 9 and 10 are never written, so they stay
     * zero.
     */
    byte[] model = new byte[11];
    
    /**
     * Bound to the main looper, so notification updates and Visualizer setup run on the main
     * thread wherever the message comes from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_CHECK_MUSIC_PLAYING_INFO:
                // Several calls can each queue a delayed refresh; removing the rest here makes a
                // burst of them produce a single rebuild.
                handler.removeMessages(MESSAGE_CHECK_MUSIC_PLAYING_INFO);
                initRemoteViews();
                if (remoteViews != null) {
                    if (mPlayingMusic != null) {
                        remoteViews.setTextViewText(R.id.id_tv_music_name, mPlayingMusic.getFileName());
                        remoteViews.setTextViewText(R.id.id_tv_music_info, mPlayingMusic.getArtist());
                    }
                    // Chooses the drawable from the live player state when the message runs, which
                    // is 200 ms after the change that queued it, not when it was queued.
                    remoteViews.setImageViewBitmap(R.id.id_iv_play_pause_music,
                            BitmapFactory.decodeResource(getResources(),
                                    isPlaying() ? R.drawable.ic_ntf_music_play : R.drawable.ic_ntf_music_stop));
                }
                getNotification(NOTIFICATIONCHANNEL_ID, remoteViews);
                // After the close button has cleared the flag, the next refresh (for example one
                // queued by play or pause) promotes the service to the foreground again.
                if (!isForegroundStarted) {
                    startForeground(NOTIFICATION_ID, notification);
                } else {
                    if (notificationManager != null) {
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
                break;
            
            // The message's arg1 is treated as granted when it equals 1; any other value leaves
            // the list and the visualizers alone.
            case MESSAGE_SEND_MUSIC_PERMISSION_RESULT:
                if (msg.arg1 == 1) {
                    // Starts a scan only when the list is empty and no scanner exists yet, so
                    // repeated permission results do not scan twice.
                    updateMusicList();
                    // The silent player's visualizer gets a listener that ignores all data,
                    // captures FFT only (waveform false, fft true) and runs at a quarter of the
                    // maximum capture rate.
                    if (isSilentPlay && silentVisualizer == null && mSilentPlayer != null) {
                        silentVisualizer = new Visualizer(mSilentPlayer.getAudioSessionId());
                        // Index 1 of getCaptureSizeRange is the largest capture size the device
                        // allows.
                        silentVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                        silentVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                                                                    @Override
                                                                    public void onWaveFormDataCapture(Visualizer visualizer,
                                                                                                      byte[] waveform, int samplingRate) {
                                                                        // ignore
                                                                    }
                                                                    
                                                                    @Override
                                                                    public void onFftDataCapture(Visualizer visualizer,
                                                                                                 byte[] fft, int samplingRate) {
                                                                        // ignore
                                                                    }
                                                                },
                                (Visualizer.getMaxCaptureRate() / 4), false, true);
                    }
                    
                    // Created once, on the audio session of the mPlayer that exists at that
                    // moment, and reports FFT data only, back to this service's onFftDataCapture.
                    if (visualizer == null && mPlayer != null) {
                        visualizer = new Visualizer(mPlayer.getAudioSessionId());
                        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                        // (half of max)
                        visualizer.setDataCaptureListener(PlayService.this,
                                Visualizer.getMaxCaptureRate() / 2, false, true);
                    }
                }
                break;
            }
        }
    };
    
    /* ----------------------
       Receives events sent by the permission Settings class
       ---------------------- */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only a permissions-result broadcast whose permission array equals MUSIC_MODE element
            // by element, in the same order, is forwarded; results for other permission sets are
            // ignored.
            if (action != null && action.equals("wl.action.PERMISSIONSRESULT")) {
                final String[] permissions = intent.getStringArrayExtra("wl.extra.permission");
                if (Arrays.equals(permissions, Permissions.MUSIC_MODE)) {
                    PermissionsBroadcastUtils.sendPermissionsMessageResult(intent, handler);
                }
            }
        }
    };
    
    
    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Cleared before start() so that the isPreparing guards in play and playPause are
            // lifted as soon as playback begins.
            isPreparing = false;
            start();
        }
    };
    
    private final Runnable mBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every TIME_UPDATE even when the player is not playing, and only
            // reports when it is; pause() is what stops the loop by removing the callback.
            if (isPlaying() && mListener != null) {
                mListener.onPublish(mPlayer.getCurrentPosition());
            }
            mHandler.postDelayed(this, TIME_UPDATE);
        }
    };
    /**
     * Background countdown Calculates the remaining time
     */
    private final Runnable mQuitRunnable = new Runnable() {
        @Override
        public void run() {
            // With startQuitTimer(3000) the remaining time starts at 4000, so the ticks report
            // 3000, 2000 and 1000, and the fourth tick reaches 0 and calls stop(), about three
            // seconds after the start.
            quitTimerRemain -= 1000;
            if (quitTimerRemain > 0) {
                if (mListener != null) {
                    mListener.onTimer(quitTimerRemain);
                }
                mHandler.postDelayed(this, 1000);
            } else {
                stop();
            }
        }
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind asks for the music permissions again; the answer returns asynchronously
        // through the receiver and the handler, not through this call.
        PermissionsBroadcastUtils.sendRequestPermissionBroadcast(this, Permissions.MUSIC_MODE);
        return new PlayBinder();
    }
    
    /**
     * Stores the result in the notification field rather than returning it; callers post that
     * field right afterwards.
     */
    private void getNotification(String channelId, RemoteViews remoteViews) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CHANGE_MODE");
        intent.putExtra("wl.extra.music.service.notification.change.mode", ModeInfos.local_music);
        Notification.Builder builder = new Notification.Builder(this);
        // Tapping the notification opens MainActivity with the same change-mode action and the
        // local_music extra that sendModeSwitchBroadcast uses; request code 0 and FLAG_IMMUTABLE
        // give one fixed PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setContentTitle(getString(R.string.app_name))
                //必须设置的
                .setSmallIcon(R.mipmap.ic_logo)
                .setWhen(System.currentTimeMillis())
                .setNumber(0)
                .setAutoCancel(false)
                .setOngoing(true);
        // The channel id only exists from API 26 up, matching the channel that onStartCommand
        // creates on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        // Public lockscreen visibility and the custom button layout are applied only from API 24;
        // older versions show the plain title and icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            
            //添加自定义视图
            builder.setCustomContentView(remoteViews);
        }
        
        notification = builder.build();
    }
    
    /**
     * Builds the views only once; later calls keep the same views, and the handler then only
     * updates the text and the play/pause icon.
     */
    private void initRemoteViews() {
        if (remoteViews == null) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.music_notification);
            
            //设置上一首
            Intent btIntentPrevious =
                    new Intent("wl.action.music.MUSIC_SERVICE_NOTIFICATION_PREVIOUS");
            // The request code is the current time cast to int. Each of the four intents has its
            // own action, so the four PendingIntents stay distinct whatever codes they get.
            PendingIntent btPendingIntentPrevious =
                    PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(),
                            btIntentPrevious, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.id_iv_play_prev_music,
                    btPendingIntentPrevious);
            //下一首
            Intent btIntentNext =
                    new Intent("wl.action.music.MUSIC_SERVICE_NOTIFICATION_NEXT");
            PendingIntent btPendingIntentNext =
                    PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(),
                            btIntentNext, PendingIntent.FLAG_IMMUTABLE);
            // These broadcasts are handled by MusicNotificationBroadcastReceiver, which
            // onStartCommand registers for exactly these four actions.
            remoteViews.setOnClickPendingIntent(R.id.id_iv_play_next_music, btPendingIntentNext);
            //播放/暂停
            Intent btIntentPlay =
                    new Intent("wl.action.music.MUSIC_SERVICE_NOTIFICATION_PLAY_PAUSE");
            PendingIntent btPendingIntentPlay =
                    PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(),
                            btIntentPlay, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.id_iv_play_pause_music, btPendingIntentPlay);
            //关闭通知
            Intent btIntentClose =
                    new Intent("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CLOSE");
            PendingIntent btPendingIntentClose =
                    PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(),
                            btIntentClose, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.id_iv_close_notification, btPendingIntentClose);
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate: " + this.getClass().getSimpleName());
        for (String silentPhone : silentPlayPhones) {
            // The hardware string is lowercased before matching, so the check ignores case; the
            // loop stops at the first prefix that matches.
            if (Build.HARDWARE.toLowerCase().startsWith(silentPhone)) {
                isSilentPlay = true;
                break;
            }
        }
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mPlayer.setOnCompletionListener(this);
        // play(Music) sets the silent player to loop, so in normal playback only the main player's
        // completion reaches onCompletion and advances the track.
        mSilentPlayer.setOnCompletionListener(this);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, new IntentFilter("wl.action.PERMISSIONSRESULT"));
    }
    
    @Override
    public void onDestroy() {
        // stop() runs first so that playback is paused, audio focus is given up and both players
        // are released before the receivers and visualizers are torn down.
        stop();
        if (musicScanUtil != null) {
            musicScanUtil.stop();
            musicScanUtil = null;
        }
        if (silentVisualizer != null) {
            silentVisualizer.setEnabled(false);
            silentVisualizer.release();
        }
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
        }
        // Drops any queued notification refresh so that none can call startForeground or notify
        // after the service is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (musicNotificationBroadcastReceiver != null) {
            unregisterReceiver(musicNotificationBroadcastReceiver);
        }
        if (isForegroundStarted) {
            stopForeground(true);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (mNoisyReceiver != null) {
            unregisterReceiver(mNoisyReceiver);
        }
        super.onDestroy();
        Log.i(TAG, "onDestroy: " + this.getClass().getSimpleName());
    }
    
    @Override
    public void onRebind(Intent intent) {
        //授予权限后获取音乐列表
        PermissionsBroadcastUtils.sendRequestPermissionBroadcast(this, Permissions.MUSIC_MODE);
        super.onRebind(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Media actions sent through startCommand are handled first; the foreground setup below
        // runs after them only on the first start, or after the close button has cleared the flag.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
            case "wl.action.music.ACTION_MEDIA_PREVIOUS":
                prev();
                break;
            case "wl.action.music.ACTION_MEDIA_NEXT":
                next();
                break;
            case "wl.action.music.ACTION_MEDIA_PLAY_PAUSE":
                playPause();
                break;
            }
        }
        if (!isForegroundStarted) {
            notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        new NotificationChannel(NOTIFICATIONCHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(false);
                channel.setBypassDnd(true);
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
            
            initRemoteViews();
            getNotification(NOTIFICATIONCHANNEL_ID, remoteViews);
            startForeground(NOTIFICATION_ID, notification);
            isForegroundStarted = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("wl.action.music.MUSIC_SERVICE_NOTIFICATION_PREVIOUS");
            intentFilter.addAction("wl.action.music.MUSIC_SERVICE_NOTIFICATION_NEXT");
            intentFilter.addAction("wl.action.music.MUSIC_SERVICE_NOTIFICATION_PLAY_PAUSE");
            intentFilter.addAction("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CLOSE");
            // Unregistering any earlier receiver before creating a new one keeps a single
            // receiver, so one button press triggers only one prev/next/playPause.
            if (musicNotificationBroadcastReceiver != null) {
                unregisterReceiver(musicNotificationBroadcastReceiver);
            }
            musicNotificationBroadcastReceiver = new MusicNotificationBroadcastReceiver();
            registerReceiver(musicNotificationBroadcastReceiver, intentFilter);
        }
        // START_STICKY is passed as the flags argument; the return value comes from the base
        // Service implementation.
        return super.onStartCommand(intent, START_STICKY, startId);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }
    
    /**
     * Appends the scanned items and keeps the current index, then picks a current track if none is
     * set. On a first scan the index is -1, updatePlayingPosition turns it into 0, and the first
     * scanned item becomes mPlayingMusic.
     */
    @Override
    public void onScanResult(List<Music> musicList) {
        if (!musicList.isEmpty()) {
            mMusicList.addAll(musicList);
            updatePlayingPosition();
            mPlayingMusic = (mPlayingMusic == null) ? musicList.get(mPlayingPosition) : mPlayingMusic;
            handler.sendEmptyMessageDelayed(MESSAGE_CHECK_MUSIC_PLAYING_INFO, 200);
        }
        // The listener is told about the scan result even when it is empty, so a UI waiting after
        // onStartLoadingMusic is always answered.
        if (mListener != null) {
            mListener.onListMusic(musicList);
        }
        
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Moves on according to the play mode: SINGLE replays the same index, SHUFFLE picks a
        // random one, and LOOP goes forward with wrap-around.
        next();
    }
    
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every kind of focus loss, including the one where ducking is allowed, pauses playback;
        // regaining focus does not resume it.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        }
    }
    
    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
    
    }
    
    /**
     * In the Visualizer FFT layout, fft[1] is the real part of the Nyquist term and each pair from
     * index 2 on is the real and imaginary part of one bin. Index 0 gets the absolute Nyquist
     * value and indexes 1 to 8 get the magnitudes of bins 1 to 8. For example, fft[2]=3 and
     * fft[3]=4 give hypot 5, so model[1]=5. Results above 127 wrap to negative values when cast to
     * byte.
     */
    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        int modelIndex = 1;
        model[0] = (byte) (Math.abs(fft[1]));
        for (int i = 2; i < 18; ) {
            model[modelIndex] = (byte) (Math.hypot(fft[i], fft[i + 1]));
            i += 2;
            modelIndex++;
        }
        if (mListener != null) {
            mListener.onMusicFftCapture(model);
        }
    }
    
    /**
     * play or pause
     */
    public void playPause() {
        // Ignored while a track is preparing or the list is empty. Otherwise it pauses when
        // playing, resumes when paused, and in any other case starts the current index again from
        // the beginning.
        if (isPreparing() || mMusicList.isEmpty()) {
            return;
        }
        if (isPlaying()) {
            pause();
        } else if (isPausing()) {
            resume();
        } else {
            play(getPlayingPosition());
        }
    }
    
    /**
     * Start a new playback
     */
    public void play(int position) {
        // Ignored while a scan is running, so an index into the list cannot be used while
        // onScanResult is still appending to it.
        if (isMusicListLoading()) {
            return;
        }
        if (isPreparing()) {
            return;
        }
        if (mMusicList.isEmpty()) {
            return;
        }
        // The wrap-around is what makes LOOP mode cycle. With 5 items, prev from index 0 asks for
        // -1 and gets 4, and next from index 4 asks for 5 and gets 0.
        if (position < 0) {
            position = mMusicList.size() - 1;
        } else if (position >= mMusicList.size()) {
            position = 0;
        }
        mPlayingPosition = position;
        Music music = mMusicList.get(mPlayingPosition);
        play(music);
        // The visualizers are switched back on here because the player is only preparing at this
        // point; they stay on until release in onDestroy.
        if (silentVisualizer != null) {
            silentVisualizer.setEnabled(true);
        }
        if (visualizer != null) {
            visualizer.setEnabled(true);
        }
    }
    
    /**
     * play music
     */
    public void play(Music music) {
        // Does not check that the track is in the list, and records it as the current track before
        // trying to open it, so getPlayingMusic changes even when opening fails.
        if (isPreparing()) {
            return;
        }
        if (mMusicList.isEmpty()) {
            return;
        }
        mPlayingMusic = music;
        // After stop() both players are null, so new ones are created together and the completion
        // listener is attached again.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mSilentPlayer = new MediaPlayer();
            mSilentPlayer.setOnCompletionListener(this);
        }
        try {
            // The silent copy is prepared synchronously and started at once, looping at zero
            // volume; the main player below is prepared asynchronously and starts later, in
            // onPrepared.
            if (isSilentPlay) {
                mSilentPlayer.reset();
                mSilentPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (music.getType() == Music.Type.ASSET) {
                    // ASSET tracks are opened through the asset manager using the start offset and
                    // length of the entry; any other type passes its path straight to
                    // setDataSource.
                    AssetFileDescriptor afd = getAssets().openFd(music.getPath());
                    mSilentPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                    // MediaPlayer does not need the descriptor after setDataSource returns, so it
                    // is closed right away.
                    afd.close();
                } else {
                    mSilentPlayer.setDataSource(music.getPath());
                }
                mSilentPlayer.setLooping(true);
                mSilentPlayer.setVolume(0F, 0F);
                mSilentPlayer.prepare();
                mSilentPlayer.start();
            }
            mPlayer.reset();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (music.getType() == Music.Type.ASSET) {
                AssetFileDescriptor afd = getAssets().openFd(music.getPath());
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                afd.close();
            } else {
                mPlayer.setDataSource(music.getPath());
            }
            mPlayer.prepareAsync();
            // Set only after prepareAsync returns without an exception; if an IOException is
            // thrown earlier, the flag stays false and play can be called again.
            isPreparing = true;
            mPlayer.setOnPreparedListener(mPreparedListener);
            if (mListener != null) {
                mListener.onChange(music);
            }
        } catch (IOException e) {
            // An IOException from opening the track is only printed; listeners are not told of the
            // change, but the notification refresh below is still scheduled.
            e.printStackTrace();
        }
        handler.sendEmptyMessageDelayed(MESSAGE_CHECK_MUSIC_PLAYING_INFO, 200);
    }
    
    /**
     * Play the previous one
     */
    public void prev() {
        // Ignored while a scan is running, like play(int), so the current index is not moved while
        // the list is growing.
        if (musicScanUtil != null) {
            if (musicScanUtil.isRunning()) {
                return;
            }
        }
        if (mMusicList.isEmpty()) {
            return;
        }
        int position;
        switch (mode) {
        case SINGLE:
            position = mPlayingPosition;
            break;
        case SHUFFLE:
            // The random index may be the current one again. It is stored here as well as being
            // passed to play(int), which stores it once more.
            position = new Random().nextInt(mMusicList.size());
            mPlayingPosition = position;
            break;
        default:
        case LOOP:
            // Stepping back from index 0 gives -1, which play(int) wraps to the last item.
            position = mPlayingPosition - 1;
            break;
        }
        play(position);
    }
    
    /**
     * Play the next song
     */
    public void next() {
        if (musicScanUtil != null) {
            if (musicScanUtil.isRunning()) {
                return;
            }
        }
        if (mMusicList.isEmpty()) {
            return;
        }
        int position;
        switch (mode) {
        case SINGLE:
            position = mPlayingPosition;
            break;
        case SHUFFLE:
            position = new Random().nextInt(mMusicList.size());
            mPlayingPosition = position;
            break;
        default:
        case LOOP:
            // Stepping past the last index gives size, which play(int) wraps to 0.
            position = mPlayingPosition + 1;
            break;
        }
        play(position);
    }
    
    /**
     * Pause playback
     */
    private void pause() {
        // Does nothing unless the main player is actually playing, so calling it twice, or from
        // stop() while paused, is harmless.
        if (!isPlaying()) {
            return;
        }
        if (isSilentPlay) {
            mSilentPlayer.pause();
        }
        mPlayer.pause();
        isPausing = true;
        // Stops the progress loop; start() posts it again when playback resumes.
        mHandler.removeCallbacks(mBackgroundRunnable);
        mAudioManager.abandonAudioFocus(this);
        if (mNoisyReceiver != null) {
            // Set to null after unregistering so that start() registers a fresh receiver and later
            // calls do not unregister twice.
            unregisterReceiver(mNoisyReceiver);
            mNoisyReceiver = null;
        }
        if (mListener != null) {
            mListener.onPlayerPause();
        }
        handler.sendEmptyMessageDelayed(MESSAGE_CHECK_MUSIC_PLAYING_INFO, 200);
    }
    
    /**
     * Recovery from paused
     */
    private void resume() {
        // Only acts after pause(); a stopped or never-started player goes through play() instead.
        if (!isPausing()) {
            return;
        }
        start();
        if (silentVisualizer != null) {
            silentVisualizer.setEnabled(true);
        }
        if (visualizer != null) {
            visualizer.setEnabled(true);
        }
        if (mListener != null) {
            mListener.onPlayerResume();
        }
        handler.sendEmptyMessageDelayed(MESSAGE_CHECK_MUSIC_PLAYING_INFO, 200);
    }
    
    /**
     * Shared by onPrepared and resume. The result of the focus request is not checked, so playback
     * starts whether or not focus is granted.
     */
    private void start() {
        mPlayer.start();
        isPausing = false;
        mHandler.post(mBackgroundRunnable);
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // The null check keeps a single noisy receiver registered when start() runs again while
        // one is already registered.
        if (mNoisyReceiver == null) {
            mNoisyReceiver = new NoisyAudioStreamReceiver();
            registerReceiver(mNoisyReceiver, mNoisyFilter);
        }
    }
    
    /**
     * Sends an action to this service
     */
    public static void startCommand(Context context, String action) {
        // The action reaches onStartCommand, which handles the three ACTION_MEDIA_* strings, and
        // on a first start the service is also promoted to the foreground.
        Intent intent = new Intent(context, PlayService.class);
        intent.setAction(action);
        context.startService(intent);
    }
    
    /**
     * Jump to the playback position
     */
    public void seekTo(int msec) {
        // Only acts while playing or paused, which both require a live mPlayer; the listener gets
        // the requested position right away instead of waiting for the next progress tick.
        if (this.isPlaying() || this.isPausing()) {
            mPlayer.seekTo(msec);
            if (isSilentPlay) {
                mSilentPlayer.seekTo(msec);
            }
            if (mListener != null) {
                mListener.onPublish(msec);
            }
        }
    }
    
    /**
     * Start the timer
     */
    public void startQuitTimer(long milli) {
        // Any running countdown is cancelled first, so calling this again restarts the countdown
        // from the new value.
        stopQuitTimer();
        if (milli > 0) {
            // The first callbacks take 1s
            this.quitTimerRemain = milli + 1000;
            mHandler.post(mQuitRunnable);
        } else {
            // A zero or negative value cancels the countdown and reports 0 once, without stopping
            // playback.
            this.quitTimerRemain = 0;
            if (mListener != null) {
                mListener.onTimer(0);
            }
        }
    }
    
    /**
     * Stops the timer
     */
    private void stopQuitTimer() {
        mHandler.removeCallbacks(mQuitRunnable);
    }
    
    /**
     * stop play
     */
    public void stop() {
        // pause() only acts if audio is playing, so an already paused player still has its
        // countdown cancelled and both players released.
        pause();
        stopQuitTimer();
        if (mSilentPlayer != null) {
            mSilentPlayer.reset();
            mSilentPlayer.release();
            mSilentPlayer = null;
        }
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            // After this, isPlaying, isPausing and isPreparing all return false, and the next
            // play(Music) creates new players.
            mPlayer = null;
        }
        
    }
    
    /**
     * Update the local list
     */
    public void updateMusicList() {
        // The scanner is kept after it finishes, so this starts at most one scan per service
        // instance; onDestroy stops it and clears it.
        if (mMusicList.size() == 0 && musicScanUtil == null) {
            musicScanUtil = new MusicScanUtils(this, this);
            musicScanUtil.start();
            if (mListener != null) {
                mListener.onStartLoadingMusic();
            }
        }
    }
    
    public PlayModeEnum getMode() {
        return mode;
    }
    
    public void setMode(PlayModeEnum mode) {
        this.mode = mode;
    }
    
    public List<Music> getMusicList() {
        return mMusicList;
    }
    
    public Music getPlayingMusic() {
        return mPlayingMusic;
    }
    
    public int getPlayingPosition() {
        return mPlayingPosition;
    }
    
    public boolean isMusicListLoading() {
        // False when no scan was ever started or the last one has finished.
        return musicScanUtil != null && musicScanUtil.isRunning();
    }
    
    public boolean isPausing() {
        // The mPlayer null check hides a flag left true by pause() before stop() released the
        // player.
        return mPlayer != null && isPausing;
    }
    
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }
    
    public boolean isPreparing() {
        return mPlayer != null && isPreparing;
    }
    
    /**
     * Requires a non-empty list, because index 0 is read when the position is -1. It finds the
     * first entry with the current track's id, so the index only changes if an earlier entry has
     * the same id.
     */
    public void updatePlayingPosition() {
        int position = 0;
        long id = mMusicList.get(mPlayingPosition >= 0 ? mPlayingPosition : 0).getId();
        for (int i = 0; i < mMusicList.size(); i++) {
            if (mMusicList.get(i).getId() == id) {
                position = i;
                break;
            }
        }
        mPlayingPosition = position;
    }
    
    /**
     * Only one listener is kept; setting a new one replaces the old one, and passing null turns
     * all callbacks off.
     */
    public void setOnPlayEventListener(OnPlayerEventListener listener) {
        mListener = listener;
    }
    
    /**
     * Every callback comes from this service's own code: the handler and runnables, the player and
     * focus methods, the scan callback and the FFT capture.
     */
    public interface OnPlayerEventListener {
        /**
         * change music
         */
        void onChange(Music music);
        
        /**
         * on player paused
         */
        void onPlayerPause();
        
        /**
         * on player resume
         */
        void onPlayerResume();
        
        /**
         * progress real time
         */
        void onPublish(int progress);
        
        /**
         * timer real time
         */
        void onTimer(long remain);
        
        /**
         * the listener when update the music list
         */
        void onListMusic(List<Music> musicList);
        
        /**
         * doing scan loading music
         */
        void onStartLoadingMusic();
        
        /**
         * get the music fft capture data
         *
         * @param model the data length is 11
         */
        void onMusicFftCapture(byte[] model);
    }
    
    /**
     * Registered dynamically in onStartCommand for the four button actions created in
     * initRemoteViews.
     */
    private class MusicNotificationBroadcastReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("wl.action.music.MUSIC_SERVICE_NOTIFICATION_PREVIOUS".equals(action)) {
                    prev();
                    // After each transport button, the app is also asked to switch to the local
                    // music mode if another mode is saved.
                    sendModeSwitchBroadcast();
                } else if ("wl.action.music.MUSIC_SERVICE_NOTIFICATION_NEXT".equals(action)) {
                    next();
                    sendModeSwitchBroadcast();
                } else if ("wl.action.music.MUSIC_SERVICE_NOTIFICATION_PLAY_PAUSE".equals(action)) {
                    playPause();
                    sendModeSwitchBroadcast();
                } else if ("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CLOSE".equals(action)) {
                    if (isPlaying()) {
                        pause();
                    }
                    // Leaves the foreground and clears the flag, then drops any queued refresh; a
                    // later play or pause that queues a refresh brings the notification back
                    // through startForeground.
                    stopForeground(true);
                    isForegroundStarted = false;
                    handler.removeMessages(MESSAGE_CHECK_MUSIC_PLAYING_INFO);
                }
            }
        }
    }
    
    /**
     * Sends the same change-mode action and local_music extra as the notification content intent,
     * through LocalBroadcastManager, but only when the saved mode is not already local music.
     */
    private void sendModeSwitchBroadcast() {
        int mode = CurrentModeBean.getSavedMode(this);
        if (mode != ModeInfos.local_music) {
            Intent changeModeToMusic = new Intent();
            changeModeToMusic.setAction("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CHANGE_MODE");
            changeModeToMusic.putExtra("wl.extra.music.service.notification.change.mode",
                    ModeInfos.local_music);
            LocalBroadcastManager.getInstance(this).sendBroadcast(changeModeToMusic);
        }
    }
    
    /**
     * Binder returning this service
     */
    public class PlayBinder extends Binder {
        /**
         * Gives clients in the same process the service object itself, so they call its public
         * methods directly.
         */
        public PlayService getService() {
            return PlayService.this;
        }
    }
}
