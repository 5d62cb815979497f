/*
 * Static getters and savers over one private SharedPreferences file named by
 * Global.SharedPreferencesKey. Each getter supplies its own default while the key is absent. Each
 * saver calls apply, which updates memory at once and writes to disk in the background without
 * reporting failure. Colour and degree arrays are stored as one comma-joined string and split back
 * on read.
 */
package com.calderio.colorful.beans;

import android.content.Context;
import android.content.SharedPreferences;

import com.calderio.colorful.constants.Global;

/**
 * 保存在SharedPreferences中的设置：皮肤、自动连接、当前模式、公告、首次进入、自定义颜色及角度
 */
public class CurrentModeBean {

    /**
     * Set when the key permission was denied in this run; ColorChangeFragment then stops asking again.
     */
    public static boolean isFirstDenyPermission = false;

    /**
     * Example: colours {-65536, 255} are stored as "-65536,255". The minus sign of opaque colour
     * ints parses back with no trouble.
     */
    private static final String SEPARATOR = ",";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Global.SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    public static int getSkin(Context context) {
        // Defaults to 0 while no skin has been saved.
        return getPreferences(context).getInt(Global.SKIN, 0);
    }

    public static void saveSkin(Context context, int skin) {
        getPreferences(context).edit().putInt(Global.SKIN, skin).apply();
    }

    public static boolean getAutoConnect(Context context) {
        // Auto-connect is on until it is switched off and saved.
        return getPreferences(context).getBoolean(Global.IS_AUTO_CONNECT, true);
    }

    public static void saveAutoConnect(Context context, boolean autoConnect) {
        getPreferences(context).edit().putBoolean(Global.IS_AUTO_CONNECT, autoConnect).apply();
    }

    public static int getSavedMode(Context context) {
        // The mode is stored under Global.RGB_PLAY and defaults to 0.
        return getPreferences(context).getInt(Global.RGB_PLAY, 0);
    }

    public static void saveCurrentMode(Context context, int mode) {
        getPreferences(context).edit().putInt(Global.RGB_PLAY, mode).apply();
    }

    public static boolean getBulletin(Context context) {
        return getPreferences(context).getBoolean(Global.FIRST_BULLETIN, false);
    }

    public static void saveBulletin(Context context, boolean bulletin) {
        getPreferences(context).edit().putBoolean(Global.FIRST_BULLETIN, bulletin).apply();
    }

    public static boolean getFirstEnter(Context context) {
        return getPreferences(context).getBoolean(Global.FIRST_ENTER, false);
    }

    public static void saveFirstEnter(Context context, boolean firstEnter) {
        getPreferences(context).edit().putBoolean(Global.FIRST_ENTER, firstEnter).apply();
    }

    /**
     * Returns the saved custom colours, or defaultColors while none are saved.
     */
    public static int[] getCustomColors(Context context, int[] defaultColors) {
        String saved = getPreferences(context).getString(Global.CUSTOM_COLOR_LIST, null);
        // Saving an empty array writes "", which also lands here, so an empty saved list reads
        // back as defaultColors.
        if (saved == null || saved.isEmpty()) {
            return defaultColors;
        }
        String[] items = saved.split(SEPARATOR);
        int[] colors = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            // A malformed item makes parseInt throw NumberFormatException; nothing here catches
            // it.
            colors[i] = Integer.parseInt(items[i]);
        }
        return colors;
    }

    public static void saveCustomColors(Context context, int[] colors) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < colors.length; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(colors[i]);
        }
        getPreferences(context).edit().putString(Global.CUSTOM_COLOR_LIST, sb.toString()).apply();
    }

    /**
     * Returns the saved custom degrees; an empty array while none are saved, so the caller keeps its defaults.
     */
    public static double[] getCustomDegree(Context context) {
        String saved = getPreferences(context).getString(Global.CUSTOM_DEGREE_LIST, null);
        if (saved == null || saved.isEmpty()) {
            // Saving an empty array writes "", so it also reads back as an empty array.
            return new double[0];
        }
        String[] items = saved.split(SEPARATOR);
        double[] degrees = new double[items.length];
        for (int i = 0; i < items.length; i++) {
            degrees[i] = Double.parseDouble(items[i]);
        }
        return degrees;
    }

    public static void saveCustomDegree(Context context, double[] degrees) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < degrees.length; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            // StringBuilder appends a double in Double.toString form, so 90.0 becomes "90.0" and
            // parseDouble reads back the same value.
            sb.append(degrees[i]);
        }
        getPreferences(context).edit().putString(Global.CUSTOM_DEGREE_LIST, sb.toString()).apply();
    }
}
