/*
 * Holds one group's name, id, selection and lamp flag, together with its devices. The device list
 * is made once and the getter returns the live list. Callers add and remove devices on it
 * directly, and GroupManagerListAdapter reads it for child counts and rows. The group's on flag is
 * kept apart from its devices' own flags; nothing in this class keeps them in step.
 */
package com.calderio.colorful.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备分组：组名、组序号（即在分组列表中的位置）及组内设备
 */
public class DeviceGroupBean {

    private final List<DeviceBean> deviceList = new ArrayList<>();
    private String groupName;
    private int id;
    private boolean selected;
    private boolean on;

    public DeviceGroupBean(String groupName, int id, boolean selected) {
        this.groupName = groupName;
        this.id = id;
        this.selected = selected;
    }

    public List<DeviceBean> getDeviceList() {
        return deviceList;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
