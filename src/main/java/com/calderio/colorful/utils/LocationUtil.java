/*
 * Reports whether the device's location setting is switched on.
 */
package com.calderio.colorful.utils;

import android.content.Context;
import android.provider.Settings;

public class LocationUtil {

    /**
     * Returns true for any LOCATION_MODE other than off; a missing setting prints the exception
     * and gives false.
     */
    public static boolean isHasLocation(Context context) {
        try {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                return true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
