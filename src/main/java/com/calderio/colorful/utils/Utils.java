/*
 * Static helpers: hex dumps of byte arrays, a rotating music color, lookup of an element by its
 * address through reflection, screen checks, alarm delays, color brightness and bitmap cropping.
 * The only shared state is colorIndex, which getMusicSingleColor advances. getTimeStamp uses
 * timeStamp to find the seconds already elapsed in the current minute.
 */
package com.calderio.colorful.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import com.calderio.colorful.SmartLedApplication;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Utils {

    public static int[] musicColors = new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.CYAN, Color.WHITE};
    /**
     * Index of the last color returned; getMusicSingleColor increments before reading, so the
     * first call yields GREEN, not RED.
     */
    private static int colorIndex = 0;

    /**
     * Formats bytes as bracketed, space-separated two-digit lowercase hex, e.g. {0x0A, (byte)
     * 0xFF} gives "[0a ff]"; an empty array gives "[]".
     */
    public static String bytes2hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (byte aB : b) {
            // Masking with 0xFF maps negative bytes to 0–255, so -1 prints ff instead of ffffffff.
            String s = Integer.toHexString(0xFF & aB);
            if (s.length() == 1)
                sb.append("0").append(s);
            else
                sb.append(s);
            sb.append(" ");
        }
        //删除最后一个" "
        if (b.length > 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        sb.append("]");
        return sb.toString();
    }

    public static int getMusicSingleColor() {
        colorIndex++;
        if (colorIndex >= musicColors.length) {
            colorIndex = 0;
        }
        return musicColors[colorIndex];
    }

    /**
     * Returns the first element whose getAddress result equals address, or null for a null list or
     * no match. getDeclaredMethod finds only a getAddress declared in the element's own class; an
     * element is skipped, after its stack trace is printed, when the lookup or call fails or
     * getAddress returns null.
     */
    public static <T> Object getObjectByAddress(List<T> objects, String address) {
        for (int i = 0; objects != null && i < objects.size(); i++) {
            Object o = objects.get(i);
            Class<?> aClass = o.getClass();
            try {
                Method getAddress = aClass.getDeclaredMethod("getAddress");
                Object invokeAddress = getAddress.invoke(o);
                if (invokeAddress.equals(address)) {
                    return o;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static int getPhoneHeight() {
        DisplayMetrics dm = SmartLedApplication.getContextObject().getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Returns tenths of a second from now until the next hour:min on weekday week, where nowWeek
     * counts Sunday as 0, while week 0 takes the branch for the next occurrence on any day.
     * Example with week 0: now 22:30 and 20 s into the minute, alarm 06:15 gives (1440 − 1350) +
     * 375 = 465 minutes, so 465·60 − 20 = 27880 s, returned as 278800.
     */
    public static int getTimeStamp(int hour, int min, int week) {
        int alarmTimeDelta = 0;
        Calendar cal = Calendar.getInstance();
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        int nowMinute = cal.get(Calendar.MINUTE);
        int nowWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (week == 0) {
            int deltaMinute = 0;
            // A time equal to now counts as passed, so it rolls over to tomorrow.
            if (nowHour * 60 + nowMinute < hour * 60 + min)
                deltaMinute = ((hour - nowHour) * 60 + (min - nowMinute));
            else
                deltaMinute = ((24 * 60 - (nowHour * 60 + nowMinute)) + (hour * 60 + min));
            alarmTimeDelta = deltaMinute * 60 - (int) (timeStamp() % 60);
        } else if (nowWeek != week) {
            int nowMinuteAll = nowHour * 60 + nowMinute;
            int alarmMinuteAll = hour * 60 + min;
            if (week > nowWeek) {
                // Both ternary forms equal days·1440 + (alarm − now) minutes; e.g. now Monday
                // 10:00 (600), alarm Wednesday 08:00 (480): 2·1440 − 600 + 480 = 2760.
                alarmTimeDelta = (nowMinuteAll < alarmMinuteAll) ? (60 * (24 * (week - nowWeek)) + (alarmMinuteAll - nowMinuteAll)) : ((week - nowWeek) * 24 * 60 - nowMinuteAll + alarmMinuteAll);
            } else {
                alarmTimeDelta = (nowMinuteAll < alarmMinuteAll) ? (60 * (24 * (week + 7 - nowWeek)) + (alarmMinuteAll - nowMinuteAll)) : ((week + 7 - nowWeek) * 24 * 60 - nowMinuteAll + alarmMinuteAll);
            }
            alarmTimeDelta = alarmTimeDelta * 60 - (int) (timeStamp() % 60);
        } else {
            int deltaMinute;
            // Same weekday: later today, otherwise seven days ahead, and that includes an exactly
            // equal time.
            if (nowHour * 60 + nowMinute < hour * 60 + min)
                deltaMinute = ((hour - nowHour) * 60 + (min - nowMinute));
            else
                deltaMinute = ((7 * 24 * 60 - (nowHour * 60 + nowMinute)) + (hour * 60 + min));
            alarmTimeDelta = deltaMinute * 60 - (int) (timeStamp() % 60);
        }
        // Converts seconds to tenths of a second.
        alarmTimeDelta *= 10;
        return alarmTimeDelta;
    }

    public static boolean isSmallPhone() {
        DisplayMetrics dm = SmartLedApplication.getContextObject().getResources().getDisplayMetrics();
        // True below the xhdpi density bucket (320 dpi).
        if (dm.densityDpi < DisplayMetrics.DENSITY_XHIGH) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Keeps the hue and saturation of Color and replaces its HSV value component with Value;
     * Android's HSV value runs from 0 to 1.
     */
    public static int newColor(int Value, int Color) {
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(Color, hsv);
        hsv[2] = Value;
        Color = android.graphics.Color.HSVToColor(hsv);
        return Color;
    }

    /**
     * Whole seconds since a fixed UTC reference moment; callers use only the remainder modulo 60,
     * the seconds elapsed in the current minute.
     */
    private static long timeStamp() {
        Calendar initCalendar = Calendar.getInstance();
        initCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        initCalendar.set(2001, Calendar.JANUARY, 1, 0, 0, 0);
        Calendar nowCalendar = Calendar.getInstance();
        return (nowCalendar.getTimeInMillis() - initCalendar.getTimeInMillis()) / 1000;
    }

    /**
     * Crops a square with the shorter side's length, centered across the width (the top square for
     * tall images), and masks it to a circle. E.g. 300×200: clip 50, source (50,0)–(250,200),
     * output 200×200 with radius 100.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        if (width <= height) {
            roundPx = width / 2;
            top = 0;
            bottom = width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        // SRC_IN draws the bitmap only where the circle is opaque, replacing the circle's gray.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    //等比例压缩图片 如果不等比压缩 那么裁剪时无法过度屏幕显示区域
    public static Bitmap zoomBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // Scales the image so it covers newWidth×newHeight, then crops the excess evenly from both
        // sides of the longer axis. E.g. 400×200 to 100×100: 400·100 > 200·100, so scale 0.5 and
        // cut_x = (400 − 200)/2 = 100; a 200×200 crop from x 100 is scaled to 100×100.
        float scale;
        int cut_x = 0;
        int cut_y = 0;
        int endx;
        int endy;
        int startx;
        int starty;
        // 得到图片的宽，高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.i("TAG", "zoomBitmap---" + "width:" + width + "---height:" + height);
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        // 计算缩放比例
        if (width * newHeight > height * newWidth) {
            scale = ((float) newHeight) / height;//高保存不变 对宽进行裁剪
            cut_x = (width - newWidth * height / newHeight) / 2;//x轴居中裁剪
        } else if (width * newHeight < height * newWidth) {
            scale = ((float) newWidth) / width;//宽保存不变 对高进行裁剪
            cut_y = (height - newHeight * width / newWidth) / 2;//y轴居中裁剪
        } else {
            scale = ((float) newWidth) / width;
        }
        matrix.postScale(scale, scale);
        // 得到新的图片
        startx = cut_x;
        starty = cut_y;
        // 两侧各裁掉 cut_x / cut_y
        endx = width - cut_x * 2;
        endy = height - cut_y * 2;
        try {
            return Bitmap.createBitmap(bitmap, startx, starty, endx, endy, matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
