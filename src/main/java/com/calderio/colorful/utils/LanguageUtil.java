/*
 * Reads the app's current language, taking the first configured locale on Android N and later and
 * the older locale field before that, and maps it to a mode or a Chinese check.
 */
package com.calderio.colorful.utils;

import android.os.Build;

import com.calderio.colorful.SmartLedApplication;

import java.util.Locale;

public class LanguageUtil {
    public static int EN_MODE = 1;
    public static int CN_MODE = 2;
    public static int JP_MODE = 3;

    /**
     * A language code starting with zh maps to CN_MODE and one starting with ja maps to JP_MODE,
     * while anything else keeps EN_MODE; for example, "ja" returns 3.
     */
    public static int getMode() {
        int mode = LanguageUtil.EN_MODE;
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = SmartLedApplication.getContextObject().getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = SmartLedApplication.getContextObject().getResources().getConfiguration().locale;
        }
        String language = locale.getLanguage();
        if (language.toLowerCase().startsWith("zh")) {
            mode = LanguageUtil.CN_MODE;
        } else if (language.toLowerCase().startsWith("ja")) {
            mode = LanguageUtil.JP_MODE;
        }
        return mode;
    }

    /**
     * Does the same lookup as getMode but is true only for codes starting with zh.
     */
    public static boolean isChnMode(){
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = SmartLedApplication.getContextObject().getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = SmartLedApplication.getContextObject().getResources().getConfiguration().locale;
        }
        String language = locale.getLanguage();
        if (language.toLowerCase().startsWith("zh")) {
            return true;
        }else
        {
            return false;
        }
    }
}
