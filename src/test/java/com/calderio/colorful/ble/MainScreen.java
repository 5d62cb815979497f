/*
 * Wraps MainActivity for tests: it builds and shows the activity, advances time, and finds beans
 * and list rows. pass and until move wall-clock time and looper time forward together in 50 ms
 * steps, and every wait in the Bluetooth tests goes through them. Beans are read straight from
 * CommonControl's group list. Rows are matched by their group-index tag and shown address, so only
 * rows currently laid out can be found.
 */
package com.calderio.colorful.ble;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calderio.colorful.R;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.data.CommonControl;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity as the user sees it, for the Bluetooth tests. Its 500 ms timer runs on a real
 * thread, so time passes for real and on the main looper together.
 */
final class MainScreen {
    /**
     * Indexes into CommonControl's group list; rows carry the same value as their group-index tag.
     */
    static final int NEARBY = CommonControl.NEARBY_DEVICE_GROUP_INDEX;
    static final int RECENT = CommonControl.RECENT_CONNECT_DEVICE_GROUP_INDEX;

    final ActivityController<MainActivity> controller;
    final MainActivity main;

    MainScreen() {
        // setup runs the activity through create, start and resume; visible attaches its window so
        // the list lays out rows.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main = controller.get();
    }

    void close() {
        // Runs the lifecycle back down; each test calls this from its tearDown.
        controller.pause().stop().destroy();
    }

    static void pass(long millis) throws InterruptedException {
        // Steps of 50 ms, rounded up: pass(120) sleeps and idles three times, 150 ms in all.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void until(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before each step, so a condition already true returns at once.
        // Otherwise the test fails once t reaches millis; a limit of 1500 allows 30 steps.
        for (long t = 0; !condition.getAsBoolean(); t += 50) {
            if (t >= millis) fail("not within " + millis + " ms: " + what);
            pass(50);
        }
    }

    /** The lamp's entry in the group, or null when it is not listed there. */
    static DeviceBean device(int group, String address) {
        // Reads the shared CommonControl list directly, not what the screen shows.
        for (DeviceBean bean : CommonControl.getInstance().getDeviceGroupBeanList().get(group).getDeviceList()) {
            if (bean.getAddress().equals(address)) return bean;
        }
        return null;
    }

    static boolean isConfirmed(String address) {
        DeviceBean bean = device(RECENT, address);
        // Confirmed means in RECENT, in the CONNECTED state and flagged confirmed; CONNECTED alone
        // is not enough.
        return bean != null && bean.getState() == DeviceBean.DEVICE_STATE_CONNECTED && bean.isConfirmConnected();
    }

    /** Both stand-in lamps connected and confirmed by auto-connect, the default. */
    void connectBoth(String... addresses) throws InterruptedException {
        for (String address : addresses) {
            // Addresses are waited for in turn, each for up to 8 s.
            until(address + " confirmed", () -> isConfirmed(address), 8000);
        }
    }

    ExpandableListView list() {
        return main.findViewById(R.id.id_elv_group_list);
    }

    /** The row the list shows for the lamp in the group, or null. */
    View deviceRow(int group, String address) {
        ExpandableListView list = list();
        // Only rows currently laid out are children of the list, so a lamp scrolled off or in a
        // collapsed group gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView shown = row.findViewById(R.id.id_tv_device_address);
            // Device rows of both groups look alike; the tag tells which group a row belongs to.
            if (shown != null && Integer.valueOf(group).equals(row.getTag(R.id.tag_group_index))
                    && address.contentEquals(shown.getText())) {
                return row;
            }
        }
        return null;
    }

    View groupRow(int group) {
        ExpandableListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Group rows are told apart from device rows by their group-name view.
            if (row.findViewById(R.id.id_tv_group_name) != null && Integer.valueOf(group).equals(row.getTag(R.id.tag_group_index))) {
                return row;
            }
        }
        return null;
    }

    void tapDevice(int group, String address) {
        View row = deviceRow(group, address);
        if (row == null) fail(address + " not shown in group " + group);
        // Goes through the list's item click, so the activity's listener runs as it would on a
        // tap. The test fails if the row is not shown.
        list().performItemClick(row, list().getPositionForView(row), 0);
    }

    String stateShown(int group, String address) {
        View row = deviceRow(group, address);
        // The state view's text, or null when the row is not shown.
        return row == null ? null : ((TextView) row.findViewById(R.id.id_tv_device_state)).getText().toString();
    }
}
