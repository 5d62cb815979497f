package com.calderio.colorful.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calderio.colorful.constants.Messages;
import com.calderio.colorful.constants.Permissions;

/**
 * Permission requests travel as local broadcasts: a service asks with "wl.action.PERMISSIONS",
 * MainActivity runs the request and answers with "wl.action.PERMISSIONSRESULT"; both carry the
 * asked permissions under "wl.extra.permission", so each service knows the answer is its own.
 */
public class PermissionsBroadcastUtils {

    private static final String ACTION_PERMISSIONS = "wl.action.PERMISSIONS";
    private static final String ACTION_PERMISSIONS_RESULT = "wl.action.PERMISSIONSRESULT";
    private static final String EXTRA_PERMISSION = "wl.extra.permission";
    private static final String EXTRA_PERMISSION_RESULT = "wl.extra.permission.result";

    /**
     * Asks again for the Bluetooth permissions of this API level; the answer reaches
     * BluetoothLEService, which then checks Bluetooth.
     */
    public static void sendCheckPermissionBroadcast(Context context) {
        sendRequestPermissionBroadcast(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? Permissions.BLUETOOTH_MODE : Permissions.BLUETOOTH_MODE_12);
    }

    public static void sendRequestPermissionBroadcast(Context context, String[] permissions) {
        Intent intent = new Intent(ACTION_PERMISSIONS);
        intent.putExtra(EXTRA_PERMISSION, permissions);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRequestPermissionResultBroadcast(Context context, boolean granted, String[] permissions) {
        Intent intent = new Intent(ACTION_PERMISSIONS_RESULT);
        intent.putExtra(EXTRA_PERMISSION, permissions);
        intent.putExtra(EXTRA_PERMISSION_RESULT, granted);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Message 100 with the asked permissions in its data under "wl.extra.permission".
     */
    public static void sendPermissionsMessage(Intent intent, Handler handler) {
        Message message = handler.obtainMessage(Messages.PERMISSION_REQUEST_MESSAGE);
        Bundle data = new Bundle();
        data.putStringArray(EXTRA_PERMISSION, intent.getStringArrayExtra(EXTRA_PERMISSION));
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * Message 101 with arg1 1 when granted, 0 when not.
     */
    public static void sendPermissionsMessageResult(Intent intent, Handler handler) {
        Message message = handler.obtainMessage(Messages.PERMISSION_RESULT_MESSAGE);
        message.arg1 = intent.getBooleanExtra(EXTRA_PERMISSION_RESULT, false) ? 1 : 0;
        handler.sendMessage(message);
    }
}
