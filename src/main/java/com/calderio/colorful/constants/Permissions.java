package com.calderio.colorful.constants;

import android.Manifest;
import android.os.Build;

import com.calderio.colorful.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Permissions interface for the app, centralizing permission definitions and related string resources.
 */
public interface Permissions {

    // Group permissions for various functionalities
    String[] CALENDAR = { // Permissions related to calendar access
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    String[] CAMERA = { // Permissions for camera access
            Manifest.permission.CAMERA
    };

    String[] CONTACTS = { // Permissions related to contacts access
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
    };

    String[] LOCATION = { // Permissions for location access
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    String[] PHONE = { // Permissions related to phone functionalities
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.ADD_VOICEMAIL,
            Manifest.permission.USE_SIP,
            Manifest.permission.PROCESS_OUTGOING_CALLS
    };

    String[] SENSORS = { // Permissions for body sensors
            Manifest.permission.BODY_SENSORS
    };

    String[] SMS = { // Permissions related to SMS functionalities
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS
    };

    // Specific app permissions for different modes
    String[] MUSIC_MODE = { // Permissions for music functionalities
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    String[] BLUETOOTH_MODE = { // Permissions for Bluetooth functionalities
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    String[] BLUETOOTH_MODE_12 = { // Permissions specific to Android 12+ Bluetooth functionalities
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };

    String[] RECORDING_MODE = { // Permissions for recording functionalities
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    // Mapping of permissions to string resources for user display
    Map<String, Integer> permission2String = new HashMap<String, Integer>() {{
        put(Manifest.permission.RECORD_AUDIO, R.string.string_permission_recording);
        put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.string_permission_reading_storage);
        put(Manifest.permission.MODIFY_AUDIO_SETTINGS, R.string.string_permission_modify_audio_settings);
        put(Manifest.permission.BLUETOOTH_ADMIN, R.string.string_permission_bluetooth_admin);
        put(Manifest.permission.BLUETOOTH, R.string.string_permission_bluetooth);
        put(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.string_permission_coarse_location);
        put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.string_permission_precise_location);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            put(Manifest.permission.BLUETOOTH_SCAN, R.string.string_permission_nearby_equipment);
            put(Manifest.permission.BLUETOOTH_CONNECT, R.string.string_permission_communicating_with_paired_bluetooth_device);
            put(Manifest.permission.BLUETOOTH_ADVERTISE, R.string.string_permission_nearby_equipment);
        }
    }};
}
