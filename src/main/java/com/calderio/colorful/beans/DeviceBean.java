/*
 * Holds the state of one device row. Address, name and type are fixed when the bean is made.
 * Connection state, the time and retry counters, confirmation, selection and the lamp flag are
 * changed by whatever drives the connections. The type is worked out once, from the name, in the
 * constructor.
 */
package com.calderio.colorful.beans;

import android.bluetooth.BluetoothProfile;

import com.calderio.colorful.constants.Global;

/**
 * 设备信息，列表中的一行
 */
public class DeviceBean {

    /**
     * The first four states are the values BluetoothCallback.onConnectionStateChange reports
     * (the BluetoothProfile connection states); IDLE and READ_PENDING are kept by MainActivity only.
     */
    public static final int DEVICE_STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;
    public static final int DEVICE_STATE_CONNECTING = BluetoothProfile.STATE_CONNECTING;
    public static final int DEVICE_STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;
    public static final int DEVICE_STATE_DISCONNECTING = BluetoothProfile.STATE_DISCONNECTING;
    /**
     * The values 4 and 5 lie past the four BluetoothProfile states 0 to 3, so all six states stay
     * distinct in a switch.
     */
    public static final int DEVICE_STATE_IDLE = 4;
    public static final int DEVICE_STATE_READ_PENDING = 5;

    /**
     * A common device is a GATT peripheral, an advertise device (name starting with
     * Global.NAME_BROADCAST_FILTER) is reached by advertising only.
     */
    public static final int DEVICE_TYPE_COMMON = 0;
    public static final int DEVICE_TYPE_ADVERTISE = 1;

    private final String address;
    private final String deviceName;
    private final int deviceType;
    private int state;
    private int time;
    private int tryConnectTimes;
    /**
     * GroupManagerListAdapter shows the connected colour only when this flag is set together with
     * the CONNECTED state.
     */
    private boolean confirmConnected;
    private boolean selected;
    private boolean on;

    public DeviceBean(String address, String deviceName, int state) {
        this.address = address;
        this.deviceName = deviceName;
        this.state = state;
        // The prefix test is case-sensitive, and a null name gives DEVICE_TYPE_COMMON.
        if (deviceName != null && deviceName.startsWith(Global.NAME_BROADCAST_FILTER)) {
            deviceType = DEVICE_TYPE_ADVERTISE;
        } else {
            deviceType = DEVICE_TYPE_COMMON;
        }
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getTryConnectTimes() {
        return tryConnectTimes;
    }

    public void setTryConnectTimes(int tryConnectTimes) {
        this.tryConnectTimes = tryConnectTimes;
    }

    public boolean isConfirmConnected() {
        return confirmConnected;
    }

    public void setConfirmConnected(boolean confirmConnected) {
        this.confirmConnected = confirmConnected;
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
