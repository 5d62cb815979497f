/*
 * Runs MainActivity under Robolectric with the lamps Host starts, then checks each result twice:
 * on the screen and from the lamps' side (connection, frames received, clock and on state). Each
 * test builds a fresh MainScreen and keeps it in the screen field so tearDown can close it. Time
 * moves through MainScreen's pass and until, which sleep and idle the main looper together. Tests
 * that must not connect on their own save auto-connect off before the screen is built, so the
 * activity starts with that setting. The scan test idles the looper alone, with no real sleep.
 */
package com.calderio.colorful.ble;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.stubs.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.time.Duration;
import java.util.Calendar;

import static com.calderio.colorful.ble.MainScreen.NEARBY;
import static com.calderio.colorful.ble.MainScreen.RECENT;
import static com.calderio.colorful.ble.MainScreen.device;
import static com.calderio.colorful.ble.MainScreen.isConfirmed;
import static com.calderio.colorful.ble.MainScreen.pass;
import static com.calderio.colorful.ble.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finding, connecting and switching lamps on and off from MainActivity, against the stand-in
 * lamps.
 */
@RunWith(RobolectricTestRunner.class)
public class FindAndConnectTest {
    private MainScreen screen;

    @After
    public void tearDown() {
        // Null when a test fails before it builds its screen. Closing pauses, stops and destroys
        // the activity.
        if (screen != null) screen.close();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * True only for the latest dialog if it is still showing and holds the loading-message view. A
     * closed or unrelated dialog gives false.
     */
    private static boolean pendingDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.id_tv_loadingmsg) != null;
    }

    @Test
    public void tappedLampConnectsIsConfirmedGetsTheClockAndTappingAgainDisconnects() throws Exception {
        Host host = Host.start();
        // Off so that nothing connects until the tap. The extra second below lets that be checked.
        CurrentModeBean.saveAutoConnect(app(), false);
        screen = new MainScreen();
        String lamp = host.gattLamp.getAddress();
        until("both lamps listed under nearby", () -> screen.deviceRow(NEARBY, lamp) != null
                && screen.deviceRow(NEARBY, host.broadcastLamp.getAddress()) != null, 2000);
        pass(1000);
        assertFalse("nothing connects before a tap", host.gattLamp.isConnected());

        screen.tapDevice(NEARBY, lamp);
        until("pending dialog", FindAndConnectTest::pendingDialogShown, 1500);
        until("confirmed", () -> isConfirmed(lamp), 4000);
        assertTrue(host.gattLamp.isConnected());
        assertNotNull("moved to recent", device(RECENT, lamp));
        // Byte 2 of a frame is its command. 0x87 is the frame readConnectionState writes, as
        // LampRulesTest's table shows.
        assertTrue("confirmed by a read", host.gattLamp.getFrames().stream().anyMatch(f -> (f[2] & 0xFF) == 0x87));
        Calendar now = Calendar.getInstance();
        // Calendar numbers Sunday 1 and Monday 2. This maps Monday to 1 through Sunday to 7, so
        // Wednesday (4) gives 3.
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
        int[] clock = host.gattLamp.getClock();
        // Seconds the lamp's clock is behind the phone, taking clock[0], clock[1] and clock[2] as
        // hours, minutes and seconds.
        int behind = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)
                - (clock[0] * 3600 + clock[1] * 60 + clock[2]);
        // Adding a day before the modulo keeps the check right across midnight. At 00:00:02
        // against a clock of 23:59:59, behind is 2 − 86399 = −86397, which becomes 3.
        assertTrue("the clock " + Arrays.toString(clock), (behind + 86400) % 86400 <= 5);
        assertEquals("day of week", dayOfWeek, clock[3]);
        until("pending dialog closed", () -> !pendingDialogShown(), 1000);
        // The NEARBY row shows the connected text even though the bean now sits in RECENT.
        assertEquals(app().getString(R.string.string_device_state_connected), screen.stateShown(NEARBY, lamp));

        // A second tap on the same row disconnects the lamp.
        screen.tapDevice(NEARBY, lamp);
        until("disconnected", () -> !host.gattLamp.isConnected()
                && device(RECENT, lamp).getState() == DeviceBean.DEVICE_STATE_DISCONNECTED, 1500);
        // Another 1.5 s to show that no reconnect follows a user's disconnect.
        pass(1500);
        assertFalse("a lamp the user disconnected stays disconnected", host.gattLamp.isConnected());
    }

    @Test
    public void withAutoConnectBothLampsConnectByThemselves() throws Exception {
        Host host = Host.start();
        screen = new MainScreen();
        // Auto-connect is left at its default, so both lamps connect with no tap; each is given up
        // to 8 s.
        screen.connectBoth(host.gattLamp.getAddress(), host.broadcastLamp.getAddress());
        assertTrue(host.gattLamp.isConnected());
        assertTrue(host.broadcastLamp.isEchoing());
        // Day of week runs 1 to 7 here, so a non-zero clock[3] shows that a clock frame has
        // arrived.
        until("broadcast lamp gets the clock", () -> host.broadcastLamp.getClock()[3] != 0, 2000);
    }

    @Test
    public void refreshEmptiesNearbyAndScansAgain() throws Exception {
        Host host = Host.start();
        CurrentModeBean.saveAutoConnect(app(), false);
        screen = new MainScreen();
        String lamp = host.gattLamp.getAddress();
        until("lamp listed", () -> screen.deviceRow(NEARBY, lamp) != null, 2000);

        // The refresh button sits in the NEARBY group row, not in a device row.
        screen.groupRow(NEARBY).findViewById(R.id.id_iv_group_refresh).performClick();
        pass(100);
        // After 100 ms the bean is gone from NEARBY, before the next scan has found it again.
        assertNull(device(NEARBY, lamp));
        until("lamp listed again", () -> screen.deviceRow(NEARBY, lamp) != null, 2000);
    }

    @Test
    public void refusedPermissionsShowTheBanner() throws Exception {
        Host.start();
        String[] bluetooth = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE};
        // All three Bluetooth permissions are denied, so the activity has to request them.
        shadowOf(app()).denyPermissions(bluetooth);
        screen = new MainScreen();
        pass(300);
        View banner = screen.main.findViewById(R.id.id_ll_toast);
        // The banner stays hidden while the request is still unanswered.
        assertEquals(View.GONE, banner.getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(screen.main).getLastRequestedPermission();
        assertNotNull("permissions asked", request);
        // Answers the request as the system would if the user refused everything: one DENIED per
        // requested permission.
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        screen.main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        pass(100);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnAndOnceOnLampsAreFound() throws Exception {
        Host host = Host.start();
        // With the adapter off, the activity is expected to start the system's enable request.
        shadowOf(adapter()).setEnabled(false);
        screen = new MainScreen();
        pass(300);
        Intent asked = shadowOf(screen.main).getNextStartedActivity();
        assertNotNull(asked);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());

        // the user agrees; the system switches Bluetooth on and says so
        shadowOf(adapter()).setEnabled(true);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The lamp must be listed within 2 s of the STATE_ON broadcast.
        until("lamp found", () -> screen.deviceRow(NEARBY, host.gattLamp.getAddress()) != null, 2000);
    }

    /**
     * Scanning means the scanner's shadow holds at least one scan callback; stopping the scan
     * removes it.
     */
    private static boolean scanning() {
        return !shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void scansFourSecondsThenPausesTwoAndAHalf() throws Exception {
        Host.prepare();
        screen = new MainScreen();
        ShadowLooper looper = shadowOf(getMainLooper());
        // Looper time adds up to 300, 4000, 4200, 6500 and 6700 ms. So the scan is on at 4 s, off
        // by 4.2 s, still off at 6.5 s and on again by 6.7 s.
        looper.idleFor(Duration.ofMillis(300));
        assertTrue(scanning());
        looper.idleFor(Duration.ofMillis(3700));
        assertTrue(scanning());
        looper.idleFor(Duration.ofMillis(200));
        assertFalse(scanning());
        looper.idleFor(Duration.ofMillis(2300));
        assertFalse(scanning());
        looper.idleFor(Duration.ofMillis(200));
        assertTrue(scanning());
    }

    @Test
    public void lightButtonsSwitchTheGroupsAndTheDevicesLamp() throws Exception {
        Host host = Host.start();
        screen = new MainScreen();
        screen.connectBoth(host.gattLamp.getAddress(), host.broadcastLamp.getAddress());
        View groupLight = screen.groupRow(RECENT).findViewById(R.id.id_iv_group_light);

        // First press of the RECENT group light. A second press 400 ms later must leave both lamps
        // off.
        groupLight.performClick();
        pass(400);
        // Looked up again, since the view found before the first press may no longer be the one
        // the list shows.
        groupLight = screen.groupRow(RECENT).findViewById(R.id.id_iv_group_light);
        groupLight.performClick();
        until("group off", () -> !host.gattLamp.isOn() && !host.broadcastLamp.isOn(), 1500);

        // The device button on the GATT lamp's NEARBY row switches only that lamp on. The 700 ms
        // after it confirm that the broadcast lamp stays off.
        screen.deviceRow(NEARBY, host.gattLamp.getAddress()).findViewById(R.id.id_iv_device_light).performClick();
        until("lamp on", host.gattLamp::isOn, 1000);
        pass(700);
        assertFalse(host.broadcastLamp.isOn());
    }
}
