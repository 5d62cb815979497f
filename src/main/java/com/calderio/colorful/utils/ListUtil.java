package com.calderio.colorful.utils;

import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.data.CommonControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 设备列表查找及按设备名判断设备种类
 */
public class ListUtil {

    /**
     * Name parts that mark a lamp with colour temperature (CCT) channels, a lamp with a white (W)
     * channel, and the Y58c foot lamp.
     */
    private static final String CCT_DEVICE_NAME = "CCT";
    private static final String W_DEVICE_NAME = "RGBW";
    private static final String Y58C_FOOT_LAMP_DEVICE_NAME = "Y58C";

    /**
     * Every bean with this address in any group, or null when there is none.
     */
    public static List<DeviceBean> findInGroupBeanList(String address) {
        List<DeviceBean> deviceBeans = null;
        for (DeviceGroupBean deviceGroupBean : CommonControl.getInstance().getDeviceGroupBeanList()) {
            for (DeviceBean deviceBean : deviceGroupBean.getDeviceList()) {
                if (deviceBean.getAddress().equals(address)) {
                    if (deviceBeans == null) {
                        deviceBeans = new ArrayList<>();
                    }
                    deviceBeans.add(deviceBean);
                }
            }
        }
        return deviceBeans;
    }

    /**
     * Index of the bean with this address in the list, or -1.
     */
    public static int containsDeviceBean(List<DeviceBean> deviceBeans, String address) {
        for (int i = 0; i < deviceBeans.size(); i++) {
            if (deviceBeans.get(i).getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isContainsCCTDevice(List<String> deviceNames) {
        return isContainsName(deviceNames, CCT_DEVICE_NAME);
    }

    public static boolean isContainsWDevice(List<String> deviceNames) {
        return isContainsName(deviceNames, W_DEVICE_NAME);
    }

    public static boolean isY58cFootLampDevice(List<String> deviceNames) {
        return isContainsName(deviceNames, Y58C_FOOT_LAMP_DEVICE_NAME);
    }

    /**
     * The name lists come from CommonControl.getConnectedDeviceNameList, which is null while the
     * recent list is empty.
     */
    private static boolean isContainsName(List<String> deviceNames, String part) {
        if (deviceNames == null) {
            return false;
        }
        for (String deviceName : deviceNames) {
            if (deviceName != null && deviceName.toUpperCase(Locale.ROOT).contains(part)) {
                return true;
            }
        }
        return false;
    }
}
