package com.calderio.colorful.constants;

/**
 * Messages interface.
 * Contains message codes used for communication within the app.
 */
public interface Messages {
    // Constants for different types of messages
    int BLUETOOTHLE_SCAN_REQUEST_MESSAGE = 102; // Request message for scanning Bluetooth devices
    int LIST_DATA_REFRESH_MESSAGE = 104; // A message indicating data refresh for a list
    int PERMISSION_REQUEST_MESSAGE = 100; // Request message for obtaining permissions
    int PERMISSION_RESULT_MESSAGE = 101; // Result message regarding permissions
    int RECORDING_UPDATE_BRIGHTNESS_MESSAGE = 103; // Message for updating brightness during recording
}
