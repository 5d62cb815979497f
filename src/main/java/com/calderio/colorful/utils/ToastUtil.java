/*
 * Shows short toasts through one shared Toast, so a new message replaces the text of the current
 * one instead of queuing another.
 */
package com.calderio.colorful.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast工具类--保持单例模式
 */
public class ToastUtil {

    /**
     * Built with the first caller's context and reused on every later call.
     */
    private static Toast toast;

    public static void showToast(Context context, int strId) {
        CharSequence text = context.getResources().getText(strId);
        showToast(context, (String) text);
    }

    public static void showToast(Context context, String content) {
        if (toast == null) {
            toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        } else {
            toast.setText(content);
        }
        toast.show();
    }
}
