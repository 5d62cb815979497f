/*
 * Keeps three in-memory on/off flags, RGB, W and CCT, in one lazily created shared instance, read
 * and written through plain getters and setters.
 */
package com.calderio.colorful.data;

public class RGBWControl {
    private boolean RGBOn;
    private boolean WOn;
    private boolean CCTOn;

    private static RGBWControl sInstance;

    private static final boolean RGB_DEFAULT_ON = true;
    private static final boolean W_DEFAULT_ON = true;
    private static final boolean CCT_DEFAULT_ON = true;

    /**
     * All three flags start true, so a fresh instance reports every flag on until a setter changes
     * it.
     */
    private RGBWControl() {
        RGBOn = RGB_DEFAULT_ON;
        WOn = W_DEFAULT_ON;
        CCTOn = CCT_DEFAULT_ON;
    }

    /**
     * Uses double-checked creation under a lock on the class object; later calls return the same
     * instance.
     */
    public static RGBWControl getsInstance() {
        if(sInstance == null) {
            synchronized (RGBWControl.class) {
                if (sInstance == null) {
                    sInstance = new RGBWControl();
                }
            }
        }
        return sInstance;
    }

    public boolean isCCTOn() {
        return CCTOn;
    }

    public boolean isRGBOn() {
        return RGBOn;
    }

    public boolean isWOn() {
        return WOn;
    }

    public void setCCTOn(boolean CCTOn) {
        this.CCTOn = CCTOn;
    }

    public void setRGBOn(boolean RGBOn) {
        this.RGBOn = RGBOn;
    }

    public void setWOn(boolean WOn) {
        this.WOn = WOn;
    }

}
