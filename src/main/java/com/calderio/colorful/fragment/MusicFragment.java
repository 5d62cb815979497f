/*
 * Starts PlayService and binds to it when the view is created. On connection the fragment
 * registers itself as the player listener and builds the list adapter from the service's songs and
 * playing position. Each user action and each player event ends in showPlayingMusic, which redraws
 * the list mark, name and play icon from the service. Spectrum frames are reduced to one amplitude
 * and sent to the selected connected lamps. Hiding the fragment unregisters the listener, and
 * onDestroyView unregisters and unbinds. Because the service was also started, it keeps running
 * after the unbind.
 */
package com.calderio.colorful.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.adapter.MusicListAdapter;
import com.calderio.colorful.beans.Music;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.service.PlayService;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.utils.Utils;

import java.util.List;

/**
 * Fragment of the local music: lists PlayService's songs, plays them and sends their spectrum to
 * the lamps.
 */
public class MusicFragment extends Fragment implements PlayService.OnPlayerEventListener,
        View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView lvMusic;
    private TextView tvPlayingName;
    private ImageView ivPlayPause;
    private MusicListAdapter musicListAdapter;
    /**
     * Null until onServiceConnected and again after unbinding, so every handler checks it first.
     */
    private PlayService playService;
    /**
     * Holds the result of bindService, so unbindService, which throws for a connection that is not
     * bound, runs only after a successful bind.
     */
    private boolean isServiceBind;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast works because the service hands back its own PlayBinder object.
            playService = ((PlayService.PlayBinder) iBinder).getService();
            playService.setOnPlayEventListener(MusicFragment.this);
            // The adapter exists only from this point. onHiddenChanged touches it only when
            // playService is non-null, and playService is set just before it here.
            musicListAdapter = new MusicListAdapter(playService.getMusicList(), getContext(),
                    playService.getPlayingPosition());
            lvMusic.setAdapter(musicListAdapter);
            showPlayingMusic();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the service's process is lost, not on unbindService.
            playService = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        lvMusic = view.findViewById(R.id.id_lv_music);
        lvMusic.setOnItemClickListener(this);
        tvPlayingName = view.findViewById(R.id.id_tv_music_playing_name);
        ivPlayPause = view.findViewById(R.id.id_iv_music_play_pause);
        ivPlayPause.setOnClickListener(this);
        view.findViewById(R.id.id_iv_music_prev).setOnClickListener(this);
        view.findViewById(R.id.id_iv_music_next).setOnClickListener(this);
        startPlayService(true);
        return view;
    }

    /**
     * While another mode is shown the spectrum is not sent, so it does not overwrite that mode.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (playService != null) {
            playService.setOnPlayEventListener(hidden ? null : this);
            if (!hidden) {
                // No events reached the fragment while it was hidden, so the list and labels are
                // refreshed when it shows again.
                musicListAdapter.notifyDataSetChanged();
                showPlayingMusic();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unbinds before super, while getActivity is still available.
        startPlayService(false);
        super.onDestroyView();
    }

    /**
     * Starts PlayService, so its notification is shown, and binds it; or unbinds it.
     */
    private void startPlayService(boolean isBind) {
        if (isBind) {
            // Skips starting and binding when a service is already connected.
            if (playService == null) {
                Intent intent = new Intent(getActivity(), PlayService.class);
                getActivity().startService(intent);
                isServiceBind = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            if (playService != null) {
                // Clears the listener first, so the service stops calling into a fragment whose
                // views are going away.
                playService.setOnPlayEventListener(null);
            }
            if (isServiceBind) {
                getActivity().unbindService(serviceConnection);
                isServiceBind = false;
            }
            playService = null;
        }
    }

    /**
     * Marks the current song in the list, writes its name and shows play or pause.
     */
    private void showPlayingMusic() {
        if (playService == null) {
            return;
        }
        musicListAdapter.setSelect(playService.getPlayingPosition());
        Music music = playService.getPlayingMusic();
        // With no current song the name is blank.
        tvPlayingName.setText(music != null ? music.getTitle() : "");
        // Preparing counts as playing, so the pause icon shows while a song loads.
        boolean isPlaying = playService.isPlaying() || playService.isPreparing();
        ivPlayPause.setImageResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    @Override
    public void onClick(View v) {
        if (playService == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.id_iv_music_prev:
                playService.prev();
                break;
            case R.id.id_iv_music_play_pause:
                playService.playPause();
                break;
            case R.id.id_iv_music_next:
                playService.next();
                break;
        }
        // Redraws at once after the action; later player events redraw again.
        showPlayingMusic();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (playService == null) {
            return;
        }
        // The row position serves as the song index; they match because the adapter was built from
        // the service's own list.
        playService.play(position);
        showPlayingMusic();
    }

    @Override
    public void onChange(Music music) {
        showPlayingMusic();
    }

    @Override
    public void onPlayerPause() {
        showPlayingMusic();
    }

    @Override
    public void onPlayerResume() {
        showPlayingMusic();
    }

    @Override
    public void onPublish(int progress) {

    }

    @Override
    public void onTimer(long remain) {

    }

    @Override
    public void onListMusic(List<Music> musicList) {
        musicListAdapter.notifyDataSetChanged();
        showPlayingMusic();
    }

    @Override
    public void onStartLoadingMusic() {

    }

    /**
     * The loudest of the spectrum values, at most 100, goes to the lamps with the next music
     * colour; silence goes as black.
     */
    @Override
    public void onMusicFftCapture(byte[] model) {
        int amplitude = 0;
        for (byte value : model) {
            // Masking reads each byte as unsigned: byte -56 becomes 200, which the next step
            // clamps to 100.
            amplitude = Math.max(amplitude, value & 0xFF);
        }
        if (amplitude > 100) {
            amplitude = 100;
        }
        // An all-zero frame sends black so the lamps go dark; any other frame takes its colour
        // from Utils.getMusicSingleColor.
        int color = amplitude == 0 ? Color.BLACK : Utils.getMusicSingleColor();
        // One message goes out per captured frame while this fragment is the registered listener.
        BluetoothUtil.getInstance().sendMusicAmplitude(getContext(),
                CommonControl.getInstance().getSelectConnectedAddressList(), color, amplitude, true);
    }
}
