/*
 * Stand-in for a physical common lamp (a GATT peripheral, e.g. "ELK-BT01"). It advertises while
 * not connected, offers service fff0 with write characteristic fff3 and notify characteristic
 * fff4, applies each frame written to fff3 and notifies its replies on fff4. Each write completes
 * a main-looper turn later, as on a real link.
 */
package com.calderio.colorful.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a common lamp over Robolectric's GATT shadow: attach names the device, routes each new
 * connection to this lamp and advertises its name every 500 ms while unconnected. Each connection
 * gets service fff0 with write fff3 and notify fff4, and LampSide wraps the app's callback so each
 * written value goes through apply, with any reply notified on fff4 right after the write
 * completes, if still connected.
 */
public class StubGattLamp extends StubLamp {
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt gatt;
    private final Runnable advertiseRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) {
                advertise(null, 0);
            }
            handler.postDelayed(this, ADVERTISE_INTERVAL);
        }
    };

    public StubGattLamp(String name, String address) {
        super(name, address);
    }

    /**
     * Puts the lamp in range: it answers connections to its address and shows up in scans.
     */
    public void attach(Context context) {
        attachAdapter(context);
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(this::onNewGattConnection);
        handler.post(advertiseRunnable);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new LampSide(shadowGatt.getGattCallback(), notify));
        // The link always comes up a fixed 100 ms after connecting, unless the gatt was closed
        // first; a real connection takes varying time.
        handler.postDelayed(() -> {
            if (!shadowGatt.isClosed()) {
                shadowGatt.notifyConnection(address);
            }
        }, 100);
    }

    /**
     * Sits between the shadow and the app's callback: sees each write, applies it, and passes
     * the completion and the reply on one looper turn later.
     */
    private class LampSide extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;

        LampSide(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] reply = apply(characteristic.getValue());
            handler.post(() -> {
                app.onCharacteristicWrite(g, characteristic, status);
                if (reply != null && shadowOf(g).isConnected()) {
                    notify.setValue(reply);
                    app.onCharacteristicChanged(g, notify, reply);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(g, characteristic, value);
        }
    }
}
