package com.calderio.colorful.callback;

import java.util.List;

/**
 * Callback interface for handling Bluetooth events.
 */
public interface BluetoothCallback {

    /**
     * Called when a device is found during a Bluetooth scan.
     *
     * @param deviceName   The name of the found device.
     * @param deviceAddress The address of the found device.
     */
    void onScanResult(String deviceName, String deviceAddress);

    /**
     * Called when the state of a Bluetooth connection changes.
     *
     * @param deviceName   The name of the device.
     * @param deviceAddress The address of the device.
     * @param newState     The new state of the connection.
     */
    void onConnectionStateChange(String deviceName, String deviceAddress, int newState);

    /**
     * Called when Bluetooth is enabled or disabled.
     *
     * @param success True if the Bluetooth operation was successful; false otherwise.
     */
    void onBluetoothEnabled(boolean success);

    /**
     * Called when data has been read from a Bluetooth device.
     *
     * @param deviceAddress The address of the device from which data was read.
     * @param data         The data that was read.
     */
    void onDataRead(String deviceAddress, byte[] data);

    /**
     * Called to get the list of broadcast devices.
     *
     * @param devices List of broadcast device addresses.
     */
    void getBroadcastDeviceList(List<String> devices);
}
