/*
 * Bound service that measures microphone loudness once the record-audio permission is confirmed
 * through a local broadcast round trip. onCreate registers a receiver and broadcasts a request for
 * the RECORDING_MODE permissions. The matching reply is turned into a message for the main-thread
 * handler, which starts recording when arg1 is 1 and otherwise stops the service. Recording runs
 * on a worker thread that reports a decibel-style level to the MicStatusListener about every 100
 * ms until onDestroy clears the run flag. Clients reach the instance through the binder to set the
 * listener.
 */
package com.calderio.colorful.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calderio.colorful.constants.Messages;
import com.calderio.colorful.constants.Permissions;
import com.calderio.colorful.utils.PermissionsBroadcastUtils;

import java.util.Arrays;

public class AudioRecorderService extends Service {
    private static final String TAG = "AudioRecorderService";
    static final int SAMPLE_RATE_IN_HZ = 8000;
    /**
     * Used both as the recorder buffer size and as the number of 16-bit samples read in each pass.
     */
    static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    private Object mLock;
    private AudioRecord mAudioRecord;
    /**
     * Volatile because it is written on the main thread and read by the worker loop.
     */
    private volatile boolean isGetVoiceRun;
    private Thread mThread;
    private MicStatusListener micStatusListener;
    /**
     * Runs on the main looper and receives the permission result message forwarded by
     * PermissionsBroadcastUtils.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == Messages.PERMISSION_RESULT_MESSAGE) {
                if (msg.arg1 == 1) {
                    startRecord();
                } else {
                    AudioRecorderService.this.stopSelf();
                }
            }
        }
    };

    private void startRecord() {
        // Prevents a second worker thread while one is still running.
        if (isGetVoiceRun) {
            Log.e(TAG, "还在录着呢");
            return;
        }
        mLock = new Object();
        // Returns silently if the permission is not held, leaving the flag false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mAudioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT,
                BUFFER_SIZE
        );
        // On failed initialisation the recorder is released and the flag stays false, so a later
        // start can retry.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            android.util.Log.e("sound", "mAudioRecord初始化失败");
            mAudioRecord.release();
            mAudioRecord = null;
            return;
        }
        isGetVoiceRun = true;

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mAudioRecord.startRecording();
                short[] buffer = new short[BUFFER_SIZE];
                try {
                    while (isGetVoiceRun) {
                        // r is the number of samples actually read, which can be fewer than
                        // BUFFER_SIZE.
                        int r = mAudioRecord.read(buffer, 0, BUFFER_SIZE);
                        long v = 0;
                        // Squares are summed in a long; a single square of a 16-bit sample, at
                        // most 32768 squared, still fits in an int.
                        for (int i = 0; i < r; i++) {
                            v += buffer[i] * buffer[i];
                        }
                        // Ten times log10 of the mean square: samples all equal to 100 give 10000,
                        // which is 40 dB; full-scale 32767 gives about 90.3 dB.
                        double amplitude = 10 * Math.log10(v / (double) r);
                        // Called on the worker thread, not the main thread.
                        if (micStatusListener != null) {
                            micStatusListener.onUpdateAmplitude(amplitude);
                        }
                        // A timed wait on the lock acts as a pause of up to SPACE ms between
                        // reads.
                        synchronized (mLock) {
                            mLock.wait(SPACE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mAudioRecord.stop();
                    mAudioRecord.release();
                    mAudioRecord = null;
                }
            }
        });
        mThread.start();
    }

    private void stopRecord() {
        // Only clears the flag; the worker exits after its current read and pause.
        isGetVoiceRun = false;
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        return new RecorderServiceBinder();
    }

    @Override
    public void onCreate() {
        // Registered before the request is sent, so the reply cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("wl.action.PERMISSIONSRESULT"));
        PermissionsBroadcastUtils.sendRequestPermissionBroadcast(this, Permissions.RECORDING_MODE);
        super.onCreate();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("wl.action.PERMISSIONSRESULT")) {
                String[] permissionsCallback = intent.getStringArrayExtra("wl.extra.permission");
                // Only a reply for exactly the RECORDING_MODE array is handled; replies for other
                // permission sets are ignored.
                if (Arrays.equals(permissionsCallback, Permissions.RECORDING_MODE)) {
                    PermissionsBroadcastUtils.sendPermissionsMessageResult(intent, handler);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        stopRecord();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The service is not restarted after the system kills it.
        return Service.START_NOT_STICKY;
    }


    /**
     * Pause between amplitude reads, in milliseconds.
     */
    private final int SPACE = 100;// 间隔取样时间

    public interface MicStatusListener{
        void onUpdateAmplitude(double amplitude);
    }

    public void setMicStatusListener(MicStatusListener listener){
        micStatusListener = listener;
    }

    public class RecorderServiceBinder extends Binder {
        public AudioRecorderService getService() {
            return AudioRecorderService.this;
        }
    }

}
