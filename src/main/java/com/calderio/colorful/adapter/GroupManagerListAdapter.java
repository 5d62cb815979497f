/*
 * Shows the device groups in an ExpandableListView, with each group's DeviceBean list as its
 * children, and turns taps on row buttons into index-based callbacks. Rows are inflated once and
 * then recycled, with their view holder kept in the plain view tag. Each bind writes the current
 * group index, and for device rows also the device index, into keyed tags on the row and its
 * buttons. The adapter is the single click listener for those buttons. onClick reads the tags
 * back, so a recycled view always reports the position it shows now, and passes the indices to
 * OnControlerClickListener. Which buttons appear depends on how the group position compares with
 * CommonControl's nearby and recent-connection group indices.
 */
package com.calderio.colorful.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.data.CommonControl;

import java.util.List;

/**
 * 分组管理列表：分组及组内设备
 * 分组0为附近设备（可刷新），分组1为最近连接的设备，其后为用户分组（可添加设备、重命名）
 */
public class GroupManagerListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    private final Context context;
    /**
     * Kept by reference, so changes the owner makes to the groups or their device lists appear
     * after notifyDataSetChanged.
     */
    private final List<DeviceGroupBean> deviceGroupBeanList;
    private final LayoutInflater inflater;
    /**
     * Stays null until it is set; until then onClick drops every click.
     */
    private OnControlerClickListener onControlerClickListener;

    public GroupManagerListAdapter(Context context, List<DeviceGroupBean> deviceGroupBeanList) {
        this.context = context;
        this.deviceGroupBeanList = deviceGroupBeanList;
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnControlerClickListener(OnControlerClickListener onControlerClickListener) {
        this.onControlerClickListener = onControlerClickListener;
    }

    /**
     * Both indices go straight to List.get, so an index out of range throws
     * IndexOutOfBoundsException.
     */
    public DeviceBean getDevice(int groupIndex, int deviceIndex) {
        return deviceGroupBeanList.get(groupIndex).getDeviceList().get(deviceIndex);
    }

    @Override
    public int getGroupCount() {
        return deviceGroupBeanList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return deviceGroupBeanList.get(groupPosition).getDeviceList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return deviceGroupBeanList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getDevice(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so the first child of every group has id 0; hasStableIds
        // returning false tells the list not to rely on them across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        // Inflation and listener wiring happen only for a new view; a recycled view already
        // carries its holder and listeners.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_manager_group_item, parent, false);
            holder = new GroupViewHolder();
            holder.selected = convertView.findViewById(R.id.id_v_group_selected);
            holder.name = convertView.findViewById(R.id.id_tv_group_name);
            holder.refresh = convertView.findViewById(R.id.id_iv_group_refresh);
            holder.add = convertView.findViewById(R.id.id_iv_group_device_add);
            holder.rename = convertView.findViewById(R.id.id_iv_group_rename);
            holder.light = convertView.findViewById(R.id.id_iv_group_light);
            holder.refresh.setOnClickListener(this);
            holder.add.setOnClickListener(this);
            holder.rename.setOnClickListener(this);
            holder.light.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        DeviceGroupBean deviceGroupBean = deviceGroupBeanList.get(groupPosition);
        // Keyed tags live beside the holder tag. They are rewritten on every bind because a
        // recycled row may have shown another group before.
        convertView.setTag(R.id.tag_group_index, groupPosition);
        holder.refresh.setTag(R.id.tag_group_index, groupPosition);
        holder.add.setTag(R.id.tag_group_index, groupPosition);
        holder.rename.setTag(R.id.tag_group_index, groupPosition);
        holder.light.setTag(R.id.tag_group_index, groupPosition);

        holder.name.setText(deviceGroupBean.getGroupName());
        holder.selected.setVisibility(deviceGroupBean.isSelected() ? View.VISIBLE : View.INVISIBLE);
        convertView.setBackgroundResource(deviceGroupBean.isSelected() ? R.color.group_row_selected_background : R.color.group_row_background);
        // Only groups after CommonControl.RECENT_CONNECT_DEVICE_GROUP_INDEX get add and rename,
        // and only the group at NEARBY_DEVICE_GROUP_INDEX shows refresh. GONE removes the hidden
        // buttons from the layout instead of leaving gaps.
        boolean isUserGroup = groupPosition > CommonControl.RECENT_CONNECT_DEVICE_GROUP_INDEX;
        holder.refresh.setVisibility(groupPosition == CommonControl.NEARBY_DEVICE_GROUP_INDEX ? View.VISIBLE : View.GONE);
        holder.add.setVisibility(isUserGroup ? View.VISIBLE : View.GONE);
        holder.rename.setVisibility(isUserGroup ? View.VISIBLE : View.GONE);
        holder.light.setImageResource(deviceGroupBean.isOn() ? R.drawable.ic_light_on : R.drawable.ic_light_off);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_manager_device_item, parent, false);
            holder = new DeviceViewHolder();
            holder.index = convertView.findViewById(R.id.id_tv_device_index);
            holder.name = convertView.findViewById(R.id.id_tv_device_name);
            holder.address = convertView.findViewById(R.id.id_tv_device_address);
            holder.state = convertView.findViewById(R.id.id_tv_device_state);
            holder.light = convertView.findViewById(R.id.id_iv_device_light);
            holder.light.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }
        DeviceBean deviceBean = getDevice(groupPosition, childPosition);
        convertView.setTag(R.id.tag_group_index, groupPosition);
        convertView.setTag(R.id.tag_device_index, childPosition);
        holder.light.setTag(R.id.tag_group_index, groupPosition);
        holder.light.setTag(R.id.tag_device_index, childPosition);

        // Shown numbering is 1-based, so childPosition 0 reads "1.".
        holder.index.setText((childPosition + 1) + ".");
        holder.name.setText(deviceBean.getDeviceName());
        holder.address.setText(deviceBean.getAddress());
        holder.state.setText(getStateText(deviceBean.getState()));
        // The connected colour needs both the CONNECTED state and confirmConnected. A CONNECTED
        // but unconfirmed device shows the connected text in the not-connected colour.
        holder.state.setTextColor(context.getResources().getColor(deviceBean.getState() == DeviceBean.DEVICE_STATE_CONNECTED && deviceBean.isConfirmConnected()
                ? R.color.device_state_connected : R.color.device_state_not_connected, null));
        convertView.setBackgroundResource(deviceBean.isSelected() ? R.color.device_row_selected_background : R.color.device_row_background);
        holder.light.setImageResource(deviceBean.isOn() ? R.drawable.ic_light_on : R.drawable.ic_light_off);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (onControlerClickListener == null) {
            return;
        }
        // Every view wired to this listener received tag_group_index during bind, so the unboxing
        // cast has a value to read.
        int groupIndex = (int) v.getTag(R.id.tag_group_index);
        int id = v.getId();
        if (id == R.id.id_iv_group_refresh) {
            onControlerClickListener.onRefreshClick(groupIndex);
        } else if (id == R.id.id_iv_group_device_add) {
            onControlerClickListener.onAddClick(groupIndex);
        } else if (id == R.id.id_iv_group_rename) {
            onControlerClickListener.onRenameClick(groupIndex);
        } else if (id == R.id.id_iv_group_light) {
            onControlerClickListener.onGroupLightOnClick(groupIndex);
            // Only the two light buttons refresh the list here, so the lamp icons re-read isOn
            // from the beans the listener has just changed. Refresh, add and rename leave
            // redrawing to the listener.
            notifyDataSetChanged();
        } else if (id == R.id.id_iv_device_light) {
            onControlerClickListener.onDeviceLightOnClick(groupIndex, (int) v.getTag(R.id.tag_device_index));
            notifyDataSetChanged();
        }
    }

    /**
     * Maps a DeviceBean state to its label. DEVICE_STATE_IDLE and any value outside the five
     * listed cases show the idle text.
     */
    private String getStateText(int state) {
        switch (state) {
            case DeviceBean.DEVICE_STATE_CONNECTING:
                return context.getString(R.string.string_device_state_connecting);
            case DeviceBean.DEVICE_STATE_CONNECTED:
                return context.getString(R.string.string_device_state_connected);
            case DeviceBean.DEVICE_STATE_DISCONNECTING:
                return context.getString(R.string.string_device_state_disconnecting);
            case DeviceBean.DEVICE_STATE_DISCONNECTED:
                return context.getString(R.string.string_device_state_disconnected);
            case DeviceBean.DEVICE_STATE_READ_PENDING:
                return context.getString(R.string.string_device_state_read_pending);
            default:
                return context.getString(R.string.string_device_state_idle);
        }
    }

    /**
     * onClick ignores the boolean each method returns.
     */
    public interface OnControlerClickListener {
        boolean onAddClick(int groupIndex);

        boolean onRefreshClick(int groupIndex);

        boolean onRenameClick(int groupIndex);

        boolean onGroupLightOnClick(int groupIndex);

        boolean onDeviceLightOnClick(int groupIndex, int position);
    }

    /**
     * Caches the row's child views so each bind skips the findViewById lookups.
     */
    private static class GroupViewHolder {
        private View selected;
        private TextView name;
        private ImageView refresh;
        private ImageView add;
        private ImageView rename;
        private ImageView light;
    }

    private static class DeviceViewHolder {
        private TextView index;
        private TextView name;
        private TextView address;
        private TextView state;
        private ImageView light;
    }
}
