/*
 * Lists the lamp mode names from an array resource and sends commands to the addresses that
 * CommonControl returns as selected and connected. Tapping a row sends the mode code for that
 * position. Releasing the speed bar sends its progress. Progress changes while dragging send
 * nothing, so each drag produces one speed message.
 */
package com.calderio.colorful.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.utils.BluetoothUtil;

/**
 * Fragment of the lamp's dynamic modes: picking a mode sends it, the bar sets its speed.
 */
public class ModeFragment extends Fragment implements AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * The first mode of the list is 0x80 on the lamp, the next ones follow in list order.
     */
    private static final int MODE_BASE = 0x80;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mode, container, false);

        ListView lvMode = view.findViewById(R.id.id_lv_mode);
        lvMode.setAdapter(new ArrayAdapter<>(inflater.getContext(),
                android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.array_lamp_modes)));
        lvMode.setOnItemClickListener(this);

        SeekBar sbModeSpeed = view.findViewById(R.id.id_sb_mode_speed);
        sbModeSpeed.setOnSeekBarChangeListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The code is the list position added to MODE_BASE: the third row, position 2, sends 0x82,
        // which is 130.
        BluetoothUtil.getInstance().sendModeChange(getContext(),
                CommonControl.getInstance().getSelectConnectedAddressList(), MODE_BASE + position, true);
    }

    /**
     * Left empty because the speed goes out only when the drag ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress goes out as-is; its range comes from the bar's maximum in the layout.
        BluetoothUtil.getInstance().sendModeChangeSpeed(getContext(),
                CommonControl.getInstance().getSelectConnectedAddressList(), seekBar.getProgress(), true);
    }
}
