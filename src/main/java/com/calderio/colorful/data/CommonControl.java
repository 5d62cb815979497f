/*
 * Keeps the quick-control device list in two forms that must stay in step: deviceGroupBeanList,
 * the groups with their DeviceBeans (nearby, then recent, then user groups), and controlBeanList,
 * the flat rows stored through the database DAO. Each group has a header row whose idWord is
 * -(groupId + 1). Each device row packs its group id into the upper 16 bits of idWord and its
 * position into the lower 16. Header rows sit at the front of controlBeanList, from the highest
 * group id down to -1, followed by the device blocks. Every mutator finds a row by adding up block
 * sizes, so both lists must change together.
 */
package com.calderio.colorful.data;

import com.calderio.colorful.R;
import com.calderio.colorful.SmartLedApplication;
import com.calderio.colorful.beans.ControlBean;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 快捷控制列表 单例
 */
public class CommonControl {

    private static CommonControl commonControl;

    /**
     * These are the list positions of the two fixed groups and also their group ids, since group
     * ids are kept equal to their index in deviceGroupBeanList.
     */
    public static final int NEARBY_DEVICE_GROUP_INDEX = 0;
    public static final int RECENT_CONNECT_DEVICE_GROUP_INDEX = 1;

    private List<DeviceGroupBean> deviceGroupBeanList;
    private List<ControlBean> controlBeanList;
    private String address;
    /**
     * Index of the group that getSelectConnectedAddressList reads. It starts on the recent group,
     * which is the group marked selected when the lists are built.
     */
    private int selectGroup = RECENT_CONNECT_DEVICE_GROUP_INDEX;

    private CommonControl() {
        // 从数据库初始化deviceGroupBeanList controlBeanList
        controlBeanList2DeviceGroupBeanList();
    }

    /*
    列表显示deviceGroupBeanList
        1. 附近设备
        2. 已连接过的设备
        3. xxx组
        4. xxx组 ......
     */
    private void controlBeanList2DeviceGroupBeanList() {
        // Rebuilds the groups from the stored rows in the order they are returned. A negative
        // idWord creates a group header, and a non-negative one appends a device to the group
        // named in its upper 16 bits. Headers are inserted at index 0, so rows must list headers
        // from the highest group id down, and each header must come before any device row of its
        // group.
        int groupIndex;
        deviceGroupBeanList = new ArrayList<>();
        controlBeanList = SmartLedApplication.getDbDao().GetAllControlDevices();

        if (controlBeanList != null) {
            try {
                for (ControlBean controlBean : controlBeanList) {
                    groupIndex = controlBean.getIdWord();
                    if (groupIndex >= 0) {
                        // Example: idWord 0x00020005 gives group 2. The low position bits are not
                        // used here, so devices land in the order their rows arrive.
                        groupIndex = (groupIndex >> 16) & 0xffff;
                        deviceGroupBeanList.get(groupIndex).getDeviceList().add(new DeviceBean(controlBean.getAddress(), controlBean.getDeviceName(), DeviceBean.DEVICE_STATE_IDLE));
                    } else {
                        DeviceGroupBean deviceGroupBean;
                        switch (groupIndex) {
                            case -1:
                                // Group id is -idWord - 1: -1 gives 0 for nearby, -2 gives 1 for
                                // recent, and -3 gives a user group with id 2.
                                deviceGroupBean = new DeviceGroupBean(SmartLedApplication.getContextObject().getString(R.string.string_nearby_devices), controlBean.getIdWord() * -1 - 1, false);
                                break;
                            case -2:
                                deviceGroupBean = new DeviceGroupBean(SmartLedApplication.getContextObject().getString(R.string.string_recent_devices), controlBean.getIdWord() * -1 - 1, false);
                                // The recent group starts selected, matching the initial
                                // selectGroup value.
                                deviceGroupBean.setSelected(true);
                                break;
                            default:
                                deviceGroupBean = new DeviceGroupBean(controlBean.getGroupName(), controlBean.getIdWord() * -1 - 1, false);
                        }
                        // Prepending reverses the header order, so headers stored as -3, -2, -1
                        // give the order nearby, recent, group 2.
                        deviceGroupBeanList.add(0, deviceGroupBean);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a device row whose group is not built yet so that get
                // throws, wipes all stored data and starts over with the two default groups.
                e.printStackTrace();
                SmartLedApplication.getDbDao().ClearAllData();
                deviceGroupBeanList.clear();
                initDefaultData();
            }

        } else {
            // With no stored rows at all, the defaults are created and persisted.
            initDefaultData();
        }
    }

    /**
     * Creates the single instance lazily under a class lock. The first call also runs the database
     * load in the constructor.
     */
    public static CommonControl getInstance() {
        if (commonControl == null) {
            synchronized (CommonControl.class) {
                if (commonControl == null) {
                    commonControl = new CommonControl();
                }
            }
        }
        return commonControl;
    }

    /**
     * Creates the nearby and recent groups in memory and their header rows, with idWord -1 and -2,
     * in both controlBeanList and the database, and stores the returned ids on the rows.
     */
    private void initDefaultData() {
        controlBeanList = new ArrayList<>();
        deviceGroupBeanList.add(new DeviceGroupBean(SmartLedApplication.getContextObject().getString(R.string.string_nearby_devices), NEARBY_DEVICE_GROUP_INDEX, false));
        deviceGroupBeanList.add(new DeviceGroupBean(SmartLedApplication.getContextObject().getString(R.string.string_recent_devices), RECENT_CONNECT_DEVICE_GROUP_INDEX, false));
        deviceGroupBeanList.get(RECENT_CONNECT_DEVICE_GROUP_INDEX).setSelected(true);

        ControlBean nearby = new ControlBean(null, null, NEARBY_DEVICE_GROUP_INDEX, deviceGroupBeanList.get(NEARBY_DEVICE_GROUP_INDEX).getGroupName(), (NEARBY_DEVICE_GROUP_INDEX + 1) * -1);
        ControlBean recent = new ControlBean(null, null, RECENT_CONNECT_DEVICE_GROUP_INDEX, deviceGroupBeanList.get(RECENT_CONNECT_DEVICE_GROUP_INDEX).getGroupName(), (RECENT_CONNECT_DEVICE_GROUP_INDEX + 1) * -1);

        // Recent goes first so controlBeanList keeps its headers from the highest group id down,
        // as every index calculation expects.
        controlBeanList.add(recent);
        controlBeanList.add(nearby);

        nearby.setId(SmartLedApplication.getDbDao().InsertControlDevice(nearby));
        recent.setId(SmartLedApplication.getDbDao().InsertControlDevice(recent));


    }



    /**
     * Renames the header row and every device row that carries this group id, persisting each
     * changed row.
     */
    private void updateControlBeanNameById(int groupId, String groupName) {
        for (ControlBean controlBean : controlBeanList) {
            if (controlBean.getGroupId() == groupId) {
                controlBean.setGroupName(groupName);
                SmartLedApplication.getDbDao().UpdateControlDeviceById(controlBean);
            }
        }
    }

    /**
     * Marks devices with this address as selected in every group and clears the flag on all
     * others. A device listed in two groups is selected in both.
     */
    private void updateSelectDeviceStatus(String address) {
        for (DeviceGroupBean deviceGroupBean : deviceGroupBeanList) {
            for (DeviceBean deviceBean : deviceGroupBean.getDeviceList()) {
                deviceBean.setSelected(deviceBean.getAddress().equals(address));
            }
        }
    }

    /**
     * Adds a copy of deviceBean to the group at groupIndex and inserts a matching row into
     * controlBeanList and the database. With replaceRepeatDevice, an existing device with the same
     * address is deleted first; without it, a duplicate makes the call return with no change.
     * atFront puts the device at position 0 and shifts the group's other rows; otherwise the
     * device is appended.
     */
    public void addNewControlBean(DeviceBean deviceBean, int groupIndex, boolean replaceRepeatDevice, boolean atFront) {
        ControlBean newControl;
        // The index starts past the header rows, one per group.
        int controlIndex = deviceGroupBeanList.size();

        if (replaceRepeatDevice) {
            for (int i = 0; i < deviceGroupBeanList.get(groupIndex).getDeviceList().size(); i++) {
                if (deviceGroupBeanList.get(groupIndex).getDeviceList().get(i).getAddress().equals(deviceBean.getAddress())) {
                    deleteDevice(groupIndex, i);
                    break;
                }
            }
        }

        // 判断组内是否已有设备
        if (!replaceRepeatDevice && Utils.getObjectByAddress(deviceGroupBeanList.get(groupIndex).getDeviceList(), deviceBean.getAddress()) != null) {
            // The address is already in the group and no replacement was asked for, so nothing is
            // added.
            return;
        }

        // A fresh bean carries the address, name, state and confirmed flag, so the group entry is
        // a separate object from the caller's.
        DeviceBean newDevice = new DeviceBean(deviceBean.getAddress(), deviceBean.getDeviceName(), deviceBean.getState());
        newDevice.setConfirmConnected(deviceBean.isConfirmConnected());

        if (atFront) {
            // The position bits are 0 because the new device becomes first in its group.
            newControl = new ControlBean(deviceBean.getAddress(), deviceBean.getDeviceName(), deviceGroupBeanList.get(groupIndex).getId(), deviceGroupBeanList.get(groupIndex).getGroupName(), deviceGroupBeanList.get(groupIndex).getId() << 16);
            // 找到controlBeanList中的index
            for (int i = 0; i < groupIndex; i++) {
                // Group 0's devices are skipped, so the block start is the header count plus the
                // sizes of groups 1 to groupIndex - 1.
                if (i != 0) {
                    controlIndex += deviceGroupBeanList.get(i).getDeviceList().size();
                }
            }
            // Every existing row of this group moves down one position, so its low idWord bits
            // rise by one. Each change is stored before the new row is inserted at the block
            // start.
            for (int i = controlIndex; i < controlIndex + deviceGroupBeanList.get(groupIndex).getDeviceList().size(); i++) {
                controlBeanList.get(i).setIdWord(controlBeanList.get(i).getIdWord() + 1);
                SmartLedApplication.getDbDao().UpdateControlDeviceById(controlBeanList.get(i));
            }
            deviceGroupBeanList.get(groupIndex).getDeviceList().add(0, newDevice);
        } else {
            // The position bits equal the current group size, which is the index the appended
            // device will take; e.g. group 2 with 3 devices gives (2 << 16) | 3 = 131075.
            newControl = new ControlBean(deviceBean.getAddress(), deviceBean.getDeviceName(), deviceGroupBeanList.get(groupIndex).getId(), deviceGroupBeanList.get(groupIndex).getGroupName(), (deviceGroupBeanList.get(groupIndex).getId() << 16) | deviceGroupBeanList.get(groupIndex).getDeviceList().size());
            // 找到controlBeanList中对应的index
            for (int i = 0; i <= groupIndex; i++) {
                // Including the target group itself puts controlIndex at the end of its block;
                // e.g. nearby, recent with 2 devices and group 2 with 1 device give 3 + 2 + 1 = 6.
                if (i != 0) {
                    controlIndex += deviceGroupBeanList.get(i).getDeviceList().size();
                }
            }
            deviceGroupBeanList.get(groupIndex).getDeviceList().add(newDevice);
        }

        controlBeanList.add(controlIndex, newControl);
        // The database id is written back so later updates and deletes can address this row.
        newControl.setId(SmartLedApplication.getDbDao().InsertControlDevice(newControl));
    }

    /**
     * Appends each device to the group at index groupId without replacing, so addresses already in
     * that group are skipped.
     */
    public void addNewControlBean(List<DeviceBean> deviceBeanList, int groupId) {
        for (DeviceBean deviceBean : deviceBeanList) {
            addNewControlBean(deviceBean, groupId, false, false);
        }
    }

    /**
     * Appends a group whose id is the current group count, so ids stay equal to list positions;
     * e.g. with three groups the new id is 3 and its header idWord is -4.
     */
    public int addNewGroup(String groupName) {
        DeviceGroupBean deviceGroupBean = new DeviceGroupBean(groupName, deviceGroupBeanList.size(), false);
        deviceGroupBeanList.add(deviceGroupBean);
        ControlBean newControl = new ControlBean(null, null, deviceGroupBean.getId(), groupName, (deviceGroupBean.getId() + 1) * -1);
        // The header goes to the front so headers stay in descending id order.
        controlBeanList.add(0, newControl);
        newControl.setId(SmartLedApplication.getDbDao().InsertControlDevice(newControl));
        return deviceGroupBean.getId();
    }

    /**
     * Removes the device at deviceIndex from its group, and its row from controlBeanList and the
     * database. It then closes the gap in the position bits of the group's later rows.
     */
    public void deleteDevice(int groupIndex, int deviceIndex) {
        deviceGroupBeanList.get(groupIndex).getDeviceList().remove(deviceIndex);
        // 删除后所在组后面的设备序号减一
        int controlIndex = deviceGroupBeanList.size();

        // The row index is the header count plus the sizes of groups 1 to groupIndex - 1, plus
        // deviceIndex. The removal above does not change those earlier sizes.
        for (int i = 0; i < groupIndex; i++) {
            if (i != 0) {
                controlIndex += deviceGroupBeanList.get(i).getDeviceList().size();
            }
        }

        controlIndex = controlIndex + deviceIndex;
        SmartLedApplication.getDbDao().DeleteControlDeviceById(controlBeanList.get(controlIndex).getId());
        controlBeanList.remove(controlIndex);
        // The group's list is already one shorter, so size - deviceIndex counts exactly the rows
        // after the removed one; e.g. with 4 devices, deleting index 1 leaves size 3, and the 2
        // following rows drop from positions 2 and 3 to 1 and 2.
        for (int i = controlIndex; i < controlIndex + deviceGroupBeanList.get(groupIndex).getDeviceList().size() - deviceIndex; i++) {
            controlBeanList.get(i).setIdWord(controlBeanList.get(i).getIdWord() - 1);
            SmartLedApplication.getDbDao().UpdateControlDeviceById(controlBeanList.get(i));
        }
    }

    /**
     * Deletes the group at groupIndex along with its header and device rows, and renumbers every
     * later group down by one in both lists and the database.
     */
    public void deleteDeviceGroup(int groupIndex) {

        // Selection moves to recent when the deleted group was the selected one, and a selected
        // index above the deleted one shifts down by one.
        if (groupIndex == selectGroup) {
            selectGroup = RECENT_CONNECT_DEVICE_GROUP_INDEX;
            deviceGroupBeanList.get(RECENT_CONNECT_DEVICE_GROUP_INDEX).setSelected(true);
        } else if (groupIndex < selectGroup) {
            selectGroup--;
            deviceGroupBeanList.get(groupIndex).setSelected(true);
        }

        // 分组后面的组序号 id-1，并更新页面序号
        for (int i = 0; i < deviceGroupBeanList.size() - groupIndex - 1; i++) {
            // The first size - groupIndex - 1 headers belong to the later groups, because headers
            // run from the highest id down. Each loses one from its id, and its idWord -(id + 1)
            // rises by one.
            controlBeanList.get(i).setGroupId(controlBeanList.get(i).getGroupId() - 1);
            controlBeanList.get(i).setIdWord(controlBeanList.get(i).getIdWord() + 1);
            SmartLedApplication.getDbDao().UpdateControlDeviceById(controlBeanList.get(i));
        }
        // 分组信息删除
        SmartLedApplication.getDbDao().DeleteControlDeviceById(controlBeanList.get(deviceGroupBeanList.size() - groupIndex - 1).getId());
        // The deleted group's header sits right after the later groups' headers.
        controlBeanList.remove(deviceGroupBeanList.size() - groupIndex - 1);

        // This is the header count after that removal. Adding the sizes of groups 1 to groupIndex
        // gives the end of the deleted group's device block.
        int controlIndex = deviceGroupBeanList.size() - 1;
        int controlIndex2;

        // 找到controlBeanList中起始的index
        for (int i = 0; i <= groupIndex; i++) {
            if (i != 0) {
                controlIndex += deviceGroupBeanList.get(i).getDeviceList().size();
            }
        }

        controlIndex2 = controlIndex;

        // 找到controlBeanList中结尾的index
        for (int i = groupIndex + 1; i < deviceGroupBeanList.size(); i++) {
            // Adds the later groups' sizes, so the range from controlIndex to controlIndex2 covers
            // every device row to renumber.
            controlIndex2 += deviceGroupBeanList.get(i).getDeviceList().size();
        }

        for (int i = controlIndex; i < controlIndex2; i++) {
            controlBeanList.get(i).setGroupId(controlBeanList.get(i).getGroupId() - 1);
            // Rebuilds idWord from the kept position bits and the decremented group id; e.g.
            // 0x00030002 becomes 0x00020002.
            controlBeanList.get(i).setIdWord((controlBeanList.get(i).getIdWord() & 0xffff) | (controlBeanList.get(i).getGroupId() << 16));
            SmartLedApplication.getDbDao().UpdateControlDeviceById(controlBeanList.get(i));
        }

        // 页面消失及设备列表消失
        for (int i = 0; i < deviceGroupBeanList.get(groupIndex).getDeviceList().size(); i++) {
            // Each removal shifts later rows down, so the row at the block start is deleted size
            // times. The group's device list is untouched in this loop, so the count and the start
            // stay fixed.
            SmartLedApplication.getDbDao().DeleteControlDeviceById(controlBeanList.get(controlIndex - deviceGroupBeanList.get(groupIndex).getDeviceList().size()).getId());
            controlBeanList.remove(controlIndex - deviceGroupBeanList.get(groupIndex).getDeviceList().size());
        }

        // Group ids after the deleted one drop by one before the group is removed, keeping ids
        // equal to list positions.
        for (int i = groupIndex + 1; i < deviceGroupBeanList.size(); i++) {
            deviceGroupBeanList.get(i).setId(deviceGroupBeanList.get(i).getId() - 1);
        }

        // 页面消失
        deviceGroupBeanList.remove(groupIndex);
    }

    /**
     * Counts distinct addresses of connected advertising-type devices in the nearby and recent
     * groups. An address found in both groups is counted once.
     */
    public int getBroadcastDeviceCount() {
        Set<String> set = new HashSet<>();
        for (DeviceBean bean : deviceGroupBeanList.get(NEARBY_DEVICE_GROUP_INDEX).getDeviceList()) {
            if (bean.getDeviceType() == DeviceBean.DEVICE_TYPE_ADVERTISE && bean.getState() == DeviceBean.DEVICE_STATE_CONNECTED) {
                set.add(bean.getAddress());
            }
        }
        for (DeviceBean bean : deviceGroupBeanList.get(RECENT_CONNECT_DEVICE_GROUP_INDEX).getDeviceList()) {
            if (bean.getDeviceType() == DeviceBean.DEVICE_TYPE_ADVERTISE && bean.getState() == DeviceBean.DEVICE_STATE_CONNECTED) {
                set.add(bean.getAddress());
            }
        }
        return set.size();
    }

    /**
     * Returns null when the group at index groupId has no devices. Otherwise it returns a list,
     * possibly empty, of addresses that are both connected and confirmed.
     */
    public List<String> getConnectedAddressList(int groupId) {
        List<String> connectedAddressList = null;
        for (DeviceBean bean : deviceGroupBeanList.get(groupId).getDeviceList()) {
            if (connectedAddressList == null) {
                connectedAddressList = new ArrayList<>();
            }
            if (bean.getState() == DeviceBean.DEVICE_STATE_CONNECTED && bean.isConfirmConnected()) {
                connectedAddressList.add(bean.getAddress());
            }
        }
        return connectedAddressList;
    }

    /**
     * Follows the same rule for device names in the recent group: null for an empty group,
     * otherwise the names of connected, confirmed devices.
     */
    public List<String> getConnectedDeviceNameList() {
        List<String> connectedNameList = null;
        for (DeviceBean bean : deviceGroupBeanList.get(RECENT_CONNECT_DEVICE_GROUP_INDEX).getDeviceList()) {
            if (connectedNameList == null) {
                connectedNameList = new ArrayList<>();
            }
            if (bean.getState() == DeviceBean.DEVICE_STATE_CONNECTED && bean.isConfirmConnected()) {
                connectedNameList.add(bean.getDeviceName());
            }
        }

        return connectedNameList;
    }

    public List<ControlBean> getControlBeanList() {
        return controlBeanList;
    }

    public List<DeviceGroupBean> getDeviceGroupBeanList() {
        return deviceGroupBeanList;
    }

    /**
     * Returns the address of the first connected and confirmed device in the recent group, in list
     * order, or null if there is none.
     */
    public String getFirstConnectedDevice() {
        for (DeviceBean bean : deviceGroupBeanList.get(RECENT_CONNECT_DEVICE_GROUP_INDEX).getDeviceList()) {
            if (bean.getState() == DeviceBean.DEVICE_STATE_CONNECTED && bean.isConfirmConnected()) {
                return bean.getAddress();
            }
        }
        return null;
    }

    public DeviceBean getFirstDevice() {
        for (DeviceBean bean : deviceGroupBeanList.get(RECENT_CONNECT_DEVICE_GROUP_INDEX).getDeviceList()) {
            if (bean.getState() == DeviceBean.DEVICE_STATE_CONNECTED && bean.isConfirmConnected()) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Unlike the lookups above, this one always returns a list, which is empty when the selected
     * group has no connected, confirmed device.
     */
    public List<String> getSelectConnectedAddressList() {
        List<String> selectConnectedAddressList = new ArrayList<>();
        for (DeviceBean bean : deviceGroupBeanList.get(selectGroup).getDeviceList()) {
            if (bean.getState() == DeviceBean.DEVICE_STATE_CONNECTED && bean.isConfirmConnected()) {
                selectConnectedAddressList.add(bean.getAddress());
            }
        }
        return selectConnectedAddressList;
    }

    /**
     * Only the recent group is checked; a device listed in another group does not count.
     */
    public boolean isConnected(String address) {
        for (DeviceBean bean : deviceGroupBeanList.get(RECENT_CONNECT_DEVICE_GROUP_INDEX).getDeviceList()) {
            if (bean.getAddress().equals(address) && bean.getState() == DeviceBean.DEVICE_STATE_CONNECTED && bean.isConfirmConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * groupId is used as a list index, and the bean's own id then picks the rows to rename.
     */
    public void renameGroup(int groupId, String groupName) {
        DeviceGroupBean deviceGroupBean = deviceGroupBeanList.get(groupId);
        deviceGroupBean.setGroupName(groupName);

        updateControlBeanNameById(deviceGroupBean.getId(), groupName);
    }

    public void setSelectDevice(String address) {
        this.address = address;
        updateSelectDeviceStatus(address);
    }

    /**
     * Every group's flag is cleared first so that only the group at index groupId ends up
     * selected. That group also becomes the source for getSelectConnectedAddressList.
     */
    public void setSelectGroup(int groupId) {
        for (DeviceGroupBean deviceGroupBean : deviceGroupBeanList) {
            deviceGroupBean.setSelected(false);
        }

        deviceGroupBeanList.get(groupId).setSelected(true);
        selectGroup = groupId;
    }
}
