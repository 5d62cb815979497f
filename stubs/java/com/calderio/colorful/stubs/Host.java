/*
 * Stand-in for the phone that runs the app (the host's part under Robolectric, not app code):
 * services are bound for real, the app's permissions are granted as a user would grant them,
 * Bluetooth and location are switched on, and the stand-in lamps are put in range.
 */
package com.calderio.colorful.stubs;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    public static final String GATT_LAMP_NAME = "ELK-BT01";
    public static final String GATT_LAMP_ADDRESS = "11:22:33:44:55:01";
    public static final String BROADCAST_LAMP_NAME = "ELK_BT02";
    public static final String BROADCAST_LAMP_ADDRESS = "11:22:33:44:AB:02";

    public final StubGattLamp gattLamp = new StubGattLamp(GATT_LAMP_NAME, GATT_LAMP_ADDRESS);
    public final StubBroadcastLamp broadcastLamp = new StubBroadcastLamp(BROADCAST_LAMP_NAME, BROADCAST_LAMP_ADDRESS);

    /** Prepares the phone and puts both stand-in lamps in range. */
    public static Host start() throws Exception {
        Application app = prepare();
        Host host = new Host();
        host.gattLamp.attach(app);
        host.broadcastLamp.attach(app);
        return host;
    }

    /** Prepares the phone with no lamp in range. */
    public static Application prepare() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setIsMultipleAdvertisementSupported(true);
        shadowOf(manager.getAdapter()).setEnabled(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        return app;
    }
}
