/*
 * Backs a device picker list in which each row shows a device's number, name and address next to a
 * checkbox, and the adapter itself listens for checkbox changes. Check states live in
 * deviceSelect, a Boolean list parallel to deviceList that starts with one false entry per device
 * present at construction. getDeviceSelect exposes that list and getDeviceSelectCount tallies it.
 */
package com.calderio.colorful.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.DeviceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备选择选配器
 */
public class DevicePickerAdapter extends ArrayAdapter<Object> implements CompoundButton.OnCheckedChangeListener{

    private final List<DeviceBean> deviceList;
    private final List<Boolean> deviceSelect = new ArrayList<>();
    private final LayoutInflater inflater;

    public DevicePickerAdapter(Context context, int res, List<DeviceBean> deviceList) {
        // The ArrayAdapter is given no items; getCount and getItem are overridden to read
        // deviceList instead.
        super(context, res);
        this.deviceList = deviceList;
        this.inflater = LayoutInflater.from(context);
        for (int i = 0; i < deviceList.size(); i++) {
            deviceSelect.add(false);
        }
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    /**
     * Returns the adapter's own list, so callers see later check changes and any edits they make
     * reach the adapter.
     */
    public List<Boolean> getDeviceSelect() {
        return deviceSelect;
    }

    /**
     * Counts the true entries, e.g. [true, false, true] gives 2.
     */
    public int getDeviceSelectCount(){
        int num = 0;
        for (Boolean select:deviceSelect) {
            if (select){
                num ++;
            }
        }
        return num;
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.newgroup_pick_item, parent, false);
            holder = new ViewHolder();
            holder.index = convertView.findViewById(R.id.id_tv_pick_index);
            holder.name = convertView.findViewById(R.id.id_tv_pick_name);
            holder.address = convertView.findViewById(R.id.id_tv_pick_address);
            holder.picker = convertView.findViewById(R.id.id_cb_pick);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.index.setText((position + 1) + ".");
        holder.name.setText(deviceList.get(position).getDeviceName());
        holder.address.setText(deviceList.get(position).getAddress());
        // The listener and tag are set before setChecked. On a recycled row, the callback that
        // setChecked may fire then writes this row's stored state back to this row's position
        // rather than to the previous row's.
        holder.picker.setOnCheckedChangeListener(this);
        holder.picker.setTag(position);
        holder.picker.setChecked(deviceSelect.get(position));
        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag holds the row position set in getView.
        int position = (int) buttonView.getTag();
        deviceSelect.set(position,isChecked);
    }

    private static class ViewHolder {
        private TextView index;
        private TextView name;
        private TextView address;
        private CheckBox picker;
    }
}
