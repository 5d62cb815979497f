/*
 * Stand-in for the phone that runs the app (the host's part under Robolectric, not app code):
 * services are bound for real, the app's permissions are granted as a user would grant them,
 * Bluetooth and location are switched on, and the stand-in lamps are put in range. Robolectric
 * keeps the app's classes loaded from one test to the next, so a start clears the app's singletons
 * as a new process would.
 */
package com.calderio.colorful.stubs;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.calderio.colorful.SmartLedApplication;
import com.calderio.colorful.adapter.ColorSelectorAdapter;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.data.MusicControl;
import com.calderio.colorful.data.RGBWControl;
import com.calderio.colorful.data.TimingControl;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.utils.YyyUtil;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    public static final String GATT_LAMP_NAME = "ELK-BT01";
    public static final String GATT_LAMP_ADDRESS = "11:22:33:44:55:01";
    public static final String BROADCAST_LAMP_NAME = "ELK_BT02";
    public static final String BROADCAST_LAMP_ADDRESS = "11:22:33:44:AB:02";

    private static final Class<?>[] SINGLETONS = {CommonControl.class, BluetoothUtil.class,
            MusicControl.class, TimingControl.class, RGBWControl.class, YyyUtil.class, ColorSelectorAdapter.class};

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
        for (Class<?> singleton : SINGLETONS) {
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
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
        // Robolectric loads SQLite slowly the first time; a phone opens it in a moment, well
        // within the 500 ms before MainActivity's timer first looks at the lists.
        SmartLedApplication.getDbDao().GetAllControlDevices();
        return app;
    }
}
