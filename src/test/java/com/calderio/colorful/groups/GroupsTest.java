/*
 * Exercises group editing through MainActivity's left menu and DevicePickActivity, then
 * CommonControl directly. start builds the activity, with lamps through Host.start or without
 * through Host.prepare, opens the menu and keeps controller, main and list for the helpers.
 * restart destroys and rebuilds the activity so stored data can be checked. Rows are found by
 * packed position in the expandable list after the looper is idled. Dialogs are answered by
 * clicking the latest AlertDialog's positive button. Group contents are compared as snapshot
 * strings of group and device names.
 */
package com.calderio.colorful.groups;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calderio.colorful.R;
import com.calderio.colorful.SmartLedApplication;
import com.calderio.colorful.activity.DevicePickActivity;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.stubs.Host;
import com.calderio.colorful.stubs.StubLamp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3 and 4 through MainActivity's left menu and DevicePickActivity: groups are added,
 * renamed, filled, selected and deleted and kept in SQLite across restarts; the light buttons of a
 * group and of a device switch the lamps. Then the rules CommonControl rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * The frame sendLightOn writes when a list of lamps is switched on, as in LampRulesTest's
     * table.
     */
    private static final byte[] LIGHT_ON = {0x7E, 0x04, 0x04, 0x01, 0x00, 0x01, (byte) 0xFF, 0x00, (byte) 0xEF};

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ExpandableListView list;

    @After
    public void quit() {
        // restart calls this too, so the next start builds a fresh activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void groupsAreAddedRenamedSelectedAndKeptAcrossRestarts() throws Exception {
        start(false);
        main.findViewById(R.id.id_iv_group_add).performClick();
        // An empty name is refused with a toast, and no group is added.
        enterName("");
        assertEquals(main.getString(R.string.string_empty_data), ShadowToast.getTextOfLatestToast());
        addGroup("Bedroom");
        addGroup("Hall");
        // Indexes 0 and 1 hold the default groups, so the first group added is 2.
        assertEquals("Bedroom", groupName(2));

        groupRow(2).findViewById(R.id.id_iv_group_rename).performClick();
        // The rename dialog opens with the current name filled in.
        assertEquals("Bedroom", dialogEdit().getText().toString());
        enterName("Kitchen");
        assertEquals("Kitchen", groupName(2));

        // Selecting group 3 moves the selection mark away from group 1, which holds it by default.
        click(groupRow(3));
        assertEquals(View.VISIBLE, groupRow(3).findViewById(R.id.id_v_group_selected).getVisibility());
        assertEquals(View.INVISIBLE, groupRow(1).findViewById(R.id.id_v_group_selected).getVisibility());

        restart();
        // The two default groups plus the two added.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Kitchen", groupName(2));
        assertEquals("Hall", groupName(3));
    }

    @Test
    public void devicesArePickedIntoAGroupAndDeletedByLongPress() throws Exception {
        Host host = start(true);
        // Both lamps confirmed in RECENT and both listed in NEARBY before picking starts.
        waitFor(() -> confirmed(1, host.gattLamp) && confirmed(1, host.broadcastLamp) && devices(0).size() == 2);
        addGroup("Desk");
        groupRow(2).findViewById(R.id.id_iv_group_device_add).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The picker is built from the intent MainActivity started for group 2.
        DevicePickActivity picker = Robolectric.buildActivity(DevicePickActivity.class, request.intent).setup().get();
        shadowOf(getMainLooper()).idle();
        // The GATT lamp is ticked from the recent list, the broadcast lamp from the nearby list.
        pick(picker.findViewById(R.id.id_lv_recent_devices), host.gattLamp);
        pick(picker.findViewById(R.id.id_lv_nearby_devices), host.broadcastLamp);
        // Going back with ticks pending opens a save dialog; its positive button saves and
        // finishes the picker.
        picker.findViewById(R.id.id_iv_back).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((AlertDialog) save).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        // The picker was built on its own, so its result is handed to MainActivity here.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), null);
        shadowOf(getMainLooper()).idle();

        click(groupRow(2));
        click(groupRow(2));
        assertEquals(host.gattLamp.getAddress(), addressText(deviceRow(2, 0)));
        assertEquals(host.broadcastLamp.getAddress(), addressText(deviceRow(2, 1)));
        restart();
        // The picking order survives a restart.
        assertEquals(Arrays.asList(host.gattLamp.getAddress(), host.broadcastLamp.getAddress()), devices(2));

        list.expandGroup(2);
        // A confirmed long press on a device row removes that lamp from the group.
        longPressAndConfirm(deviceRow(2, 0));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(2));
        restart();
        assertEquals(Arrays.asList(host.broadcastLamp.getAddress()), devices(2));

        // A confirmed long press on a group row deletes the whole group, leaving the two defaults.
        longPressAndConfirm(groupRow(2));
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        restart();
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void lightButtonsSwitchTheGroupsAndTheDevicesLamps() throws Exception {
        Host host = start(true);
        waitFor(() -> confirmed(1, host.gattLamp) && confirmed(1, host.broadcastLamp));
        // A group of the connected GATT lamp, made as DevicePickActivity makes it.
        CommonControl control = CommonControl.getInstance();
        // addNewGroup returns the new group's index, which is also its row index below.
        int desk = control.addNewGroup("Desk");
        List<DeviceBean> recent = control.getDeviceGroupBeanList().get(1).getDeviceList();
        // The GATT lamp's RECENT bean, found by its address's index, is added to the new group.
        control.addNewControlBean(Arrays.asList(recent.get(devices(1).indexOf(host.gattLamp.getAddress()))), desk);
        ((BaseExpandableListAdapter) list.getExpandableListAdapter()).notifyDataSetChanged();

        // Desk holds only the GATT lamp, so the first press sends LIGHT_ON to it. The second press
        // switches it off and leaves the broadcast lamp on.
        switchLight(groupRow(desk).findViewById(R.id.id_iv_group_light));
        assertArrayEquals(LIGHT_ON, last(host.gattLamp));
        switchLight(groupRow(desk).findViewById(R.id.id_iv_group_light));
        assertFalse(host.gattLamp.isOn());
        assertTrue(host.broadcastLamp.isOn());

        // The RECENT group holds both lamps, so its button switches both.
        switchLight(groupRow(1).findViewById(R.id.id_iv_group_light));
        assertTrue(host.gattLamp.isOn());
        assertArrayEquals(LIGHT_ON, last(host.broadcastLamp));
        switchLight(groupRow(1).findViewById(R.id.id_iv_group_light));
        assertFalse(host.gattLamp.isOn());
        assertFalse(host.broadcastLamp.isOn());

        list.expandGroup(1);
        // The device button on the GATT lamp's RECENT row switches only that lamp on.
        switchLight(deviceRow(1, devices(1).indexOf(host.gattLamp.getAddress())).findViewById(R.id.id_iv_device_light));
        assertTrue(host.gattLamp.isOn());
        assertFalse(host.broadcastLamp.isOn());
    }

    @Test
    public void pickerTicksStayWithTheirLampsWhenTheListScrolls() throws Exception {
        Host.prepare();
        List<DeviceBean> nearby = CommonControl.getInstance().getDeviceGroupBeanList().get(0).getDeviceList();
        for (int i = 0; i < 5; i++) {
            // Five idle beans, addressed ...:00 to ...:04, go straight into NEARBY so the list has
            // rows below the first to scroll to.
            nearby.add(new DeviceBean(String.format("11:22:33:44:66:%02X", i), "ELK-BT01", DeviceBean.DEVICE_STATE_IDLE));
        }
        DevicePickActivity picker = Robolectric.buildActivity(DevicePickActivity.class).setup().visible().get();
        ListView devices = picker.findViewById(R.id.id_lv_nearby_devices);
        shadowOf(getMainLooper()).idle();
        devices.getChildAt(0).findViewById(R.id.id_cb_pick).performClick();
        // the first row scrolls away and its view comes back for the lamp below
        int rowHeight = devices.getChildAt(0).getHeight() + devices.getDividerHeight();
        devices.scrollListBy(rowHeight);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(devices.getFirstVisiblePosition() > 0);
        // The recycled view now shows another lamp and must not carry the tick.
        for (int i = 0; i < devices.getChildCount(); i++) {
            assertFalse(((CheckBox) devices.getChildAt(i).findViewById(R.id.id_cb_pick)).isChecked());
        }
        devices.scrollListBy(-rowHeight);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // After scrolling back, the first lamp's tick shows again, so ticks follow the lamp, not
        // the view.
        assertTrue(((CheckBox) devices.getChildAt(0).findViewById(R.id.id_cb_pick)).isChecked());
    }

    private static void switchLight(View button) {
        button.performClick();
        // One second of looper time for the frames to reach the lamps.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void emptyDatabaseGivesTheTwoDefaultGroups() throws Exception {
        Host.prepare();
        // Before anything is stored, the query returns null, not an empty list.
        assertNull(SmartLedApplication.getDbDao().GetAllControlDevices());
        List<DeviceGroupBean> groups = CommonControl.getInstance().getDeviceGroupBeanList();
        assertEquals(2, groups.size());
        assertEquals(SmartLedApplication.getContextObject().getString(R.string.string_nearby_devices), groups.get(0).getGroupName());
        // The RECENT default group starts selected.
        assertTrue(groups.get(1).isSelected());
        // A second prepare reloads from the database the defaults the first one stored. The groups
        // come back the same, and two rows are now stored.
        Host.prepare();
        assertEquals(snapshot(groups), snapshot(CommonControl.getInstance().getDeviceGroupBeanList()));
        assertEquals(2, SmartLedApplication.getDbDao().GetAllControlDevices().size());
    }

    @Test
    public void orderIsKeptAcrossAddDeleteAndGroupDeleteAfterARestart() throws Exception {
        Host.prepare();
        CommonControl control = CommonControl.getInstance();
        // Groups A, B and C land at indexes 2, 3 and 4, with three lamps each.
        for (String name : new String[]{"A", "B", "C"}) {
            int group = control.addNewGroup(name);
            control.addNewControlBean(lamps(name + "1", name + "2", name + "3"), group);
        }
        // R1 then R2 added with true, true leaves R2 first in RECENT; B0 added with false, true
        // goes to the front of B.
        control.addNewControlBean(lamp("R1"), 1, true, true);
        control.addNewControlBean(lamp("R2"), 1, true, true);
        control.addNewControlBean(lamp("B0"), 3, false, true);
        // Removes B2 (index 2 of B) and C1 (index 0 of C). Deleting A then shifts B to 2 and C to
        // 3, so C9 is appended to C at 3 and D takes index 4.
        control.deleteDevice(3, 2);
        control.deleteDevice(4, 0);
        control.deleteDeviceGroup(2);
        control.addNewControlBean(lamps("C9"), 3);
        control.addNewGroup("D");
        control.renameGroup(2, "B+");
        List<String> before = snapshot(control.getDeviceGroupBeanList());
        // Index 0, the nearby group, is left out of the comparison.
        assertEquals("[Recently connected: R2 R1, B+: B0 B1 B3, C: C2 C3 C9, D:]", before.subList(1, 5).toString());

        Host.prepare();
        // Reloaded from SQLite, every group and lamp comes back in the same order.
        assertEquals(before, snapshot(CommonControl.getInstance().getDeviceGroupBeanList()));
    }

    private Host start(boolean lamps) throws Exception {
        Host host = lamps ? Host.start() : null;
        if (!lamps) Host.prepare();
        CurrentModeBean.saveFirstEnter(SmartLedApplication.getContextObject(), true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = main.findViewById(R.id.id_elv_group_list);
        // Opens the left menu, where the group list lives.
        main.findViewById(R.id.id_iv_light_manage).performClick();
        // One second of looper time for the menu and the list to settle.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return host;
    }

    /** The user quits the app and starts it again: the app's data stays. */
    private void restart() throws Exception {
        quit();
        start(false);
    }

    private void addGroup(String name) {
        main.findViewById(R.id.id_iv_group_add).performClick();
        enterName(name);
    }

    private static EditText dialogEdit() {
        // The first EditText in the latest dialog's view tree, searched depth-first by find.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
    }

    private static void enterName(String name) {
        dialogEdit().setText(name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void click(View row) {
        int position = list.getPositionForView(row);
        // An item click with the row's position and id, as a tap would give, so the list's group
        // click handling runs.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    private void longPressAndConfirm(View row) {
        int position = list.getPositionForView(row);
        // The listener must return true, meaning it took the long press and opened its confirm
        // dialog.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Ticks the picker's check box in the row that shows the lamp's address. */
    private static void pick(ListView devices, StubLamp lamp) {
        for (int i = 0; i < devices.getChildCount(); i++) {
            View row = devices.getChildAt(i);
            // Matched on the shown address, so the tick goes to the right row whatever the order.
            // The test fails if the lamp is not laid out.
            if (lamp.getAddress().equals(((TextView) row.findViewById(R.id.id_tv_pick_address)).getText().toString())) {
                row.findViewById(R.id.id_cb_pick).performClick();
                return;
            }
        }
        throw new AssertionError(lamp.getName() + " not listed");
    }

    private View groupRow(int group) {
        return row(ExpandableListView.getPackedPositionForGroup(group));
    }

    private View deviceRow(int group, int device) {
        return row(ExpandableListView.getPackedPositionForChild(group, device));
    }

    private View row(long packedPosition) {
        // Idled first so any pending layout is done.
        shadowOf(getMainLooper()).idle();
        int flat = list.getFlatListPosition(packedPosition);
        // Flat position minus the first visible position gives the child index; a row off screen
        // gives null.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private String groupName(int group) {
        return ((TextView) groupRow(group).findViewById(R.id.id_tv_group_name)).getText().toString();
    }

    private static String addressText(View row) {
        return ((TextView) row.findViewById(R.id.id_tv_device_address)).getText().toString();
    }

    /**
     * Addresses in the group's bean order, read from CommonControl rather than the screen.
     */
    private static List<String> devices(int group) {
        List<String> addresses = new ArrayList<>();
        for (DeviceBean device : CommonControl.getInstance().getDeviceGroupBeanList().get(group).getDeviceList()) {
            addresses.add(device.getAddress());
        }
        return addresses;
    }

    /**
     * Checks only the confirmed flag, not the bean's state.
     */
    private static boolean confirmed(int group, StubLamp lamp) {
        for (DeviceBean device : CommonControl.getInstance().getDeviceGroupBeanList().get(group).getDeviceList()) {
            if (device.getAddress().equals(lamp.getAddress()) && device.isConfirmConnected()) return true;
        }
        return false;
    }

    private static byte[] last(StubLamp lamp) {
        // The newest frame the lamp received.
        return lamp.getFrames().get(lamp.getFrames().size() - 1);
    }

    /** MainActivity's 500 ms timer runs on its own thread in real time: the looper keeps pace. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 s of real time, and the final assert then fails.
        long end = System.currentTimeMillis() + 30000;
        long last = System.currentTimeMillis();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // The looper is advanced by the real time since the last step, so its clock keeps pace
            // with the timer thread.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> snapshot(List<DeviceGroupBean> groups) {
        List<String> result = new ArrayList<>();
        for (DeviceGroupBean group : groups) {
            // One line per group, such as "C: C2 C3 C9", or "D:" for an empty group.
            StringBuilder line = new StringBuilder(group.getGroupName()).append(':');
            for (DeviceBean device : group.getDeviceList()) line.append(' ').append(device.getDeviceName());
            result.add(line.toString());
        }
        return result;
    }

    private static DeviceBean lamp(String name) {
        // The address ends in the name, as in AA:BB:CC:DD:EE:R1; only the name appears in
        // snapshot.
        return new DeviceBean("AA:BB:CC:DD:EE:" + name, name, DeviceBean.DEVICE_STATE_IDLE);
    }

    private static List<DeviceBean> lamps(String... names) {
        List<DeviceBean> result = new ArrayList<>();
        for (String name : names) result.add(lamp(name));
        return result;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself first, then each child in order; null if nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
