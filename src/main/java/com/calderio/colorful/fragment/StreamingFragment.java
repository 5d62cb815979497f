/*
 * Drives sound-reactive lighting for the lamps in CommonControl's selected connected list, sending
 * commands through BluetoothUtil. It binds AudioRecorderService and, as its MicStatusListener,
 * receives amplitude readings. Each reading feeds two paths: the on-screen level, posted through a
 * main-looper Handler, and a rolling average that turns loud peaks into music amplitude commands.
 * Those commands go out only in phone-mic mode while sending is on. In external-mic mode the lamps
 * are told to take audio themselves, and the EQ mode and sensitivity are sent instead.
 * onCreateView binds the service and creates the handler; onHiddenChanged and onDestroyView detach
 * the listener, drop pending messages and unbind.
 */
package com.calderio.colorful.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.constants.Messages;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.service.AudioRecorderService;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.utils.Utils;
import com.calderio.colorful.views.CircleProgressView;
import com.calderio.colorful.views.VoiceLineView;

import java.util.ArrayList;
import java.util.Random;

public class StreamingFragment extends Fragment implements
        AudioRecorderService.MicStatusListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private VoiceLineView voiceLineView;
    private CircleProgressView circleProgressView;
    private TextView recordingDb;
    private Handler handler;

    private ImageView startRecording;
    private AudioRecorderService recorderService;
    /**
     * Once bound, this fragment registers itself as the service's mic listener, so amplitude
     * callbacks only start after this connection succeeds.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            recorderService = ((AudioRecorderService.RecorderServiceBinder) iBinder).getService();
            recorderService.setMicStatusListener(StreamingFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            recorderService = null;
        }
    };
    /**
     * Records whether bindService succeeded, so unbindService is only called on a live binding.
     */
    private boolean isServiceBind;
    /**
     * 是否发送音量值
     */
    private boolean isSendAmplitude = true;
    private AppCompatRadioButton phoneMic;
    private AppCompatRadioButton externalMic;
    private RadioButton classic;
    private RadioButton soft;
    private RadioButton dynamic;
    private RadioButton disco;
    /**
     * Chooses where the sound comes from: true sends amplitudes computed on the phone, false
     * leaves audio capture to the lamps.
     */
    private boolean isPhoneMic = true;
    private View externalMicOptions;
    private TextView sensitiveText;
    private SeekBar sensitiveSeekBar;
    private TextView tvReduce;
    private TextView tvAdd;
    /**
     * 临时存放音量值
     */
    private ArrayList<Double> temporaryList = new ArrayList<>();
    /**
     * EQ preset sent in external-mic mode, from 0 to 3 matching classic, soft, dynamic and disco;
     * it starts at 3, the disco button's value.
     */
    private int externalMicEqMode = 3;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.id_rb_phone_mic:
                // Switching source turns sending back on and restores the active microphone icon,
                // so a paused state does not carry over to the new source.
                isPhoneMic = true;
                //之前已经停止发送
                if (!isSendAmplitude) {
                    isSendAmplitude = true;
                    startRecording.setImageResource(R.drawable.ic_microphone);
                }
                externalMicOptions.setVisibility(View.GONE);
                //让灯不传输音频数据
                BluetoothUtil.getInstance().sendExternalMicOnOff(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), false, true);
                break;
            case R.id.id_rb_external_mic:
                isPhoneMic = false;
                if (!isSendAmplitude) {
                    isSendAmplitude = true;
                    startRecording.setImageResource(R.drawable.ic_microphone);
                }
                externalMicOptions.setVisibility(View.VISIBLE);
                //让灯传输音频数据
                BluetoothUtil.getInstance().sendExternalMicOnOff(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), true, true);
                BluetoothUtil.getInstance().sendExternalMicEqMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), externalMicEqMode, true);
                break;
            // Choosing a preset both stores it, so later re-enables resend it, and sends it
            // immediately.
            case R.id.id_rb_classic:
                externalMicEqMode = 0;
                BluetoothUtil.getInstance().sendExternalMicEqMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), externalMicEqMode, true);
                break;
            case R.id.id_rb_soft:
                externalMicEqMode = 1;
                BluetoothUtil.getInstance().sendExternalMicEqMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), externalMicEqMode, true);
                break;
            case R.id.id_rb_dynamic:
                externalMicEqMode = 2;
                BluetoothUtil.getInstance().sendExternalMicEqMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), externalMicEqMode, true);
                break;
            case R.id.id_rb_disco:
                externalMicEqMode = 3;
                BluetoothUtil.getInstance().sendExternalMicEqMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), externalMicEqMode, true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_iv_start_recording:
                // Toggles sending. In phone mode, audioEffects checks this flag on every reading;
                // in external mode, the lamps are told directly, and the EQ mode is resent when
                // sending resumes.
                isSendAmplitude = !isSendAmplitude;
                startRecording.setImageResource(isSendAmplitude ? R.drawable.ic_microphone : R.drawable.ic_microphone_normal);
                if (!isPhoneMic) {
                    //切换灯是否传输音频数据
                    BluetoothUtil.getInstance().sendExternalMicOnOff(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), isSendAmplitude, true);
                    //当前是外接麦克风模式
                    if (isSendAmplitude) {
                        BluetoothUtil.getInstance().sendExternalMicEqMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), externalMicEqMode, true);
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_streaming, container, false);
        recordingDb = view.findViewById(R.id.id_tv_recording_db);
        phoneMic = view.findViewById(R.id.id_rb_phone_mic);
        externalMic = view.findViewById(R.id.id_rb_external_mic);
        classic = view.findViewById(R.id.id_rb_classic);
        soft = view.findViewById(R.id.id_rb_soft);
        dynamic = view.findViewById(R.id.id_rb_dynamic);
        disco = view.findViewById(R.id.id_rb_disco);
        RadioGroup rgMic= view.findViewById(R.id.id_rg_mic);
        phoneMic.setOnCheckedChangeListener(this);
        externalMic.setOnCheckedChangeListener(this);
        classic.setOnCheckedChangeListener(this);
        soft.setOnCheckedChangeListener(this);
        dynamic.setOnCheckedChangeListener(this);
        disco.setOnCheckedChangeListener(this);

        externalMicOptions = view.findViewById(R.id.id_ll_external_mic_options);
        sensitiveText = view.findViewById(R.id.id_tv_sensitive);
        sensitiveSeekBar = view.findViewById(R.id.id_sb_sensitive);
        sensitiveSeekBar.setOnSeekBarChangeListener(this);
        tvReduce = view.findViewById(R.id.id_tv_reduce);
        tvAdd = view.findViewById(R.id.id_tv_add);
        // Both literals are identical, so this branch runs: the source group is hidden, the
        // external options are shown and the fragment works in external-mic mode.
        if (TextUtils.equals("astronautLamp", "astronautLamp")) {
            rgMic.setVisibility(View.GONE);
            externalMicOptions.setVisibility(View.VISIBLE);
            isPhoneMic = false;
        } else {
            rgMic.setVisibility(View.VISIBLE);
            externalMicOptions.setVisibility(View.GONE);
        }
        // Each step is bounded to the range 0 to 100 and is sent to the lamps at once; setProgress
        // also refreshes the number through onProgressChanged.
        tvReduce.setOnClickListener(v -> {
            int sensitive = sensitiveSeekBar.getProgress();
            if (sensitive > 0) {
                sensitive--;
                sensitiveSeekBar.setProgress(sensitive);
                BluetoothUtil.getInstance().sendSensitiveMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), sensitive, true);
            }
        });
        tvAdd.setOnClickListener(v -> {
            int sensitive = sensitiveSeekBar.getProgress();
            if (sensitive < 100) {
                sensitive++;
                sensitiveSeekBar.setProgress(sensitive);
                BluetoothUtil.getInstance().sendSensitiveMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), sensitive, true);
            }
        });

        voiceLineView = view.findViewById(R.id.id_vlv_voice);
        circleProgressView = view.findViewById(R.id.id_cpv_amplitude);
        startRecording = view.findViewById(R.id.id_iv_start_recording);
        startRecording.setOnClickListener(this);
        // Binding happens before the handler is created, and onUpdateAmplitude checks for null, so
        // readings that arrive in between are skipped safely.
        startRecorder(true);
        // Uses the main looper so that readings from the service callback update the views on the
        // UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Messages.RECORDING_UPDATE_BRIGHTNESS_MESSAGE) {
                    int progress = msg.arg1;
                    int db = msg.arg2;
                    circleProgressView.setProgress(progress);
                    recordingDb.setText("Brightness=" + progress + "\nDB=" + db);
                    voiceLineView.setVolume(progress);
                }
            }
        };
        return view;
    }
    @Override
    public void onDestroyView() {
        if (recorderService != null) {
            recorderService.setMicStatusListener(null);
        }
        //释放handle，防止泄露
        handler.removeMessages(Messages.RECORDING_UPDATE_BRIGHTNESS_MESSAGE);
        handler = null;
        startRecorder(false);
        super.onDestroyView();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (recorderService != null) {
                recorderService.setMicStatusListener(null);
            }
            //清除未处理的消息
            handler.removeMessages(Messages.RECORDING_UPDATE_BRIGHTNESS_MESSAGE);
            startRecorder(false);
        } else {
            startRecorder(true);
            //当前是外接麦克风模式且正在发送
            if (!isPhoneMic && isSendAmplitude) {
                //让灯传输音频数据
                BluetoothUtil.getInstance().sendExternalMicOnOff(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), true, false);
                BluetoothUtil.getInstance().sendExternalMicEqMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), externalMicEqMode, false);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only updates the label while the bar moves; the value is sent to the lamps once, when
        // the drag ends.
        sensitiveText.setText(progress + "");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        BluetoothUtil.getInstance().sendSensitiveMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), progress, true);
    }

    @Override
    public void onUpdateAmplitude(double amplitude) {
        //计算音量
        calculateVolume(amplitude);
        // Maps the reading onto a 0 to 100 display scale; for example, 51.5 gives (31.5 × 100 /
        // 63) = 50, while readings below 20 clamp to 0 and readings from 83 up clamp to 100.
        int progress = (int) ((amplitude - 20) * 100 / 63);
        if (handler != null) {
            if (progress < 0) {
                progress = 0;
            } else if (progress > 100) {
                progress = 100;
            }
            Message msg = Message.obtain();
            msg.arg1 = progress;
            // The raw reading is truncated to an int for the dB text.
            msg.arg2 = (int) amplitude;
            msg.what = Messages.RECORDING_UPDATE_BRIGHTNESS_MESSAGE;
            handler.sendMessage(msg);
        }
    }

    /**
     * 计算音量
     */
    private void calculateVolume(double amplitude) {
        // The first 20 readings each add 10 copies of themselves, filling the pool to 200 before
        // any light command is sent.
        if (amplitude < 0) {
            amplitude = 0;
        }
        int size = temporaryList.size();
        if (size < 200) {
            for (int i = 0; i < 10; i++) {
                temporaryList.add(amplitude);
            }
        } else {
            // With a full pool, readings below average + 5 replace five random slots and give
            // offset 0, which sends black. Louder readings give the excess as the offset; for
            // example, an average of 40 and a reading of 47 give 7, while 43 refills the pool and
            // gives 0.
            int average = calculateAverage();
            int offset = 0;
            if (amplitude < average + 5) {//补水
                for (int i = 0; i < 5; i++) {
                    temporaryList.set(new Random().nextInt(200), amplitude);
                }
            } else if (amplitude > average) {
                offset = (int) (amplitude - average);
            }
            //发送灯光值
            audioEffects(offset);
        }
    }

    /**
     * 计算平均值
     */
    private int calculateAverage() {
        // The running total is truncated to an int at each step, so fractional parts of the
        // readings are dropped; it is only called once the pool holds 200 entries, so the division
        // never divides by zero.
        int total = 0;
        for (Double value : temporaryList) {
            total = (int) (total + value);
        }
        return total / temporaryList.size();
    }

    /**
     * 声音效果
     *
     * @param offset 偏差值
     */
    private void audioEffects(int offset) {
        // An offset of zero means no peak, so black is sent; otherwise a colour from Utils is sent
        // along with the offset.
        int color = offset == 0 ? Color.BLACK : Utils.getMusicSingleColor();
        //发送音量到设备,只发送手机的
        if (isSendAmplitude && isPhoneMic) {
            //蓝牙音频传输
            BluetoothUtil.getInstance().sendMusicAmplitude(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), color, offset, true);
        }
    }

    /**
     * 绑定或解绑录音服务
     */
    private void startRecorder(boolean isBind) {
        // Binding is skipped while a service is already connected; the implicit action is
        // restricted to this app's own package.
        if (isBind) {
            if (recorderService == null) {
                Intent intent = new Intent();
                intent.setAction("wl.action.service.RecorderService");
                intent.setPackage(getActivity().getPackageName());
                isServiceBind = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            if (isServiceBind) {
                getActivity().unbindService(serviceConnection);
                isServiceBind = false;
            }
            // Cleared by hand because unbinding does not trigger onServiceDisconnected, and the
            // next bind checks this field to decide whether to bind again.
            recorderService = null;
        }
    }
}
