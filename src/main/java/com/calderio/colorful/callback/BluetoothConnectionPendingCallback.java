package com.calderio.colorful.callback;

/**
 * BluetoothConnectionPendingCallback:
 * An interface used for handling Bluetooth connection pending operations.
 */
public interface BluetoothConnectionPendingCallback {

    /**
     * Gets the number of devices currently connecting or waiting for connection.
     *
     * @return The number of devices in a connecting or waiting state.
     */
    int getPendingDeviceCount();

    /**
     * Called when the Bluetooth connection is initially pending.
     *
     * @param isPending True if the connection is pending; false otherwise.
     */
    void onConnectionPending(boolean isPending);
}
