/*
 * Holds one row of the quick-control table that DBDao reads and writes. Address and device name
 * are fixed at construction, while the group fields and idWord can be changed. The row id is not a
 * constructor argument: DBDao sets it from the id column after reading, and update matches rows by
 * it.
 */
package com.calderio.colorful.beans;

/**
 * 快捷控制表的一行：设备或分组
 * idWord: 分组行为 -(组序号 + 1)，设备行为 (组序号 << 16) | 组内序号
 */
public class ControlBean {

    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private final String address;
    private final String deviceName;
    private int groupId;
    private String groupName;
    /**
     * Example of the encoding: device 3 in group 2 gives (2 << 16) | 3 = 131075, and the row for
     * group 2 gives -3.
     */
    private int idWord;

    public ControlBean(String address, String deviceName, int groupId, String groupName, int idWord) {
        this.address = address;
        this.deviceName = deviceName;
        this.groupId = groupId;
        this.groupName = groupName;
        this.idWord = idWord;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getIdWord() {
        return idWord;
    }

    public void setIdWord(int idWord) {
        this.idWord = idWord;
    }
}
