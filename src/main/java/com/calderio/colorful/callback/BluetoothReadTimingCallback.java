package com.calderio.colorful.callback;

/**
 * Callback interface for handling data read events based on timing.
 */
public interface BluetoothReadTimingCallback {

    /**
     * Called when data has been read from a Bluetooth device.
     *
     * @param deviceAddress The address of the device from which data was read.
     * @param data          The data that was read, in byte format.
     */
    void onDataRead(String deviceAddress, byte[] data);
}
