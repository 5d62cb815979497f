/*
 * Holds two in-memory timing slots in one lazily created shared instance, each made of an hour,
 * minute, second and weeks value plus an on flag. Both slots start at zero with the flag off. A
 * single listener can be registered for the whole class.
 */
package com.calderio.colorful.data;

public class TimingControl {
    private int hour1;
    private int minute1;
    private int second1;
    private int weeks1;
    private boolean on1;

    private int hour2;
    private int minute2;
    private int second2;
    private int weeks2;
    private boolean on2;

    private static TimingControl sInstance;
    /**
     * This field is static, so one listener is shared by the whole class, and each
     * setOnTimeReadListener call replaces the previous one.
     */
    private static onTimeReadListener onTimeReadListener;

    private TimingControl() {
        hour1 = 0;
        minute1 = 0;
        second1 = 0;
        weeks1 = 0;
        on1 = false;

        hour2 = 0;
        minute2 = 0;
        second2 = 0;
        weeks2 = 0;
        on2 = false;
    }

    public static TimingControl getsInstance() {
        if(sInstance == null) {
            // Locks on RGBWControl.class rather than this class, so creation here shares that lock
            // with RGBWControl.getsInstance.
            synchronized (RGBWControl.class) {
                if (sInstance == null) {
                    sInstance = new TimingControl();
                }
            }
        }
        return sInstance;
    }

    public static void setOnTimeReadListener(onTimeReadListener onTimeReadListener) {
        TimingControl.onTimeReadListener = onTimeReadListener;
    }

    public int getHour1() {
        return hour1;
    }

    public int getHour2() {
        return hour2;
    }

    public int getMinute1() {
        return minute1;
    }

    public int getMinute2() {
        return minute2;
    }

    public int getSecond1() {
        return second1;
    }

    public int getSecond2() {
        return second2;
    }

    public int getWeeks1() {
        return weeks1;
    }

    public int getWeeks2() {
        return weeks2;
    }

    public boolean isOn1() {
        return on1;
    }

    public boolean isOn2() {
        return on2;
    }

    /**
     * The setters store whatever value is passed, with no check, so negative or out-of-range
     * hours, minutes or seconds are kept as given.
     */
    public void setHour1(int hour1) {
        this.hour1 = hour1;
    }

    public void setHour2(int hour2) {
        this.hour2 = hour2;
    }

    public void setMinute1(int minute1) {
        this.minute1 = minute1;
    }

    public void setMinute2(int minute2) {
        this.minute2 = minute2;
    }

    public void setOn1(boolean on1) {
        this.on1 = on1;
    }

    public void setOn2(boolean on2) {
        this.on2 = on2;
    }

    public void setSecond1(int second1) {
        this.second1 = second1;
    }

    public void setSecond2(int second2) {
        this.second2 = second2;
    }

    public void setWeeks1(int weeks1) {
        this.weeks1 = weeks1;
    }

    public void setWeeks2(int weeks2) {
        this.weeks2 = weeks2;
    }

    /**
     * Callback type taken by setOnTimeReadListener; its method takes no arguments.
     */
    public interface onTimeReadListener {
        void onTimeRead();
    }
}
