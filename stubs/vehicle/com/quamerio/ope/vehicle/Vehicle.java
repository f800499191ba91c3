/*
 * Stand-in for the rental vehicle's Bluetooth module (a device), for tests under Robolectric. It
 * serves one GATT service whose characteristic takes the app's AT commands and frames and answers
 * them by notification from the state it keeps; it also takes a firmware image (AT+OAD=<length>,
 * then the image's bytes). Everything it sends goes through the main looper, so a test idles the
 * looper to let the answers arrive.
 *
 *   Vehicle vehicle = new Vehicle("C0:11:22:33:44:55"); // the BluetoothDevice the adapter hands out
 *   vehicle.advertise();   // a scan hit for every LE scan running now
 *   vehicle.heartbeat();   // 0x30 0x00; the app's answer renews the rent time
 *   vehicle.dropLink();    // the link is lost
 */
package com.quamerio.ope.vehicle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.quamerio.ope.ble.BluetoothLeService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Wraps the callback that each new connection carries, so that a descriptor write records whether
 * notifications are on, and a characteristic write is passed on and then parsed by receive, both
 * on the main looper. receive first feeds an open firmware image until the announced length is
 * reached. Before anything else it requires an AT+QUAMERIO handshake, then takes 0x02 or 0x30 rent
 * frames of at least seven bytes, and otherwise dispatches on the text before '='. send captures
 * the current connection and drops a queued frame if that link was since dropped or replaced,
 * notifications are off, or the connection was closed.
 */
public class Vehicle implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public final BluetoothDevice device;
    public boolean locked = true;           // electric lock engaged (0x0F)
    public int guard = 3;                   // guard reason (0x03): 0 unlocked, 3 locked by AT command
    public boolean seatLocked = true;       // 0x12
    public long qMax = 1000, qRemainder = 800, qThis = 50;          // charge counters (0x06)
    public long total = 100000, remaining = 60000, trip = 2000;     // hall pulses (0x07)
    public int faults;                      // fault bits (0x05)
    public int[] deviceInfo = {0, 1, 1, 4, 14, 20, 1};              // mode, gear ratios, poles, wheel, Ah, endurance (0x04)
    public int[] version = {0, 2, 2, 0, 1};                         // PCB 0.2 (hardware HW02), firmware 2.0.1 (0x0E)
    public int rentSeconds;                 // rent time set by the app
    public int heartbeats;                  // heartbeats the app answered
    public byte[] firmware;                 // the last image received
    public final ArrayList<String> received = new ArrayList<>();   // every write, as text

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying, connectSent;
    private ByteArrayOutputStream image;
    private int imageLength;

    public Vehicle(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[]{2, 1, 6});
        }
    }

    public void heartbeat() {
        send(0x30, 0x00);
    }

    public void dropLink() {
        final BluetoothGatt lost = gatt;
        gatt = null;
        main.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(lost).notifyDisconnection(device.getAddress());
            }
        });
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                callback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                final byte[] data = c.getValue().clone();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCharacteristicWrite(g, c, status);
                        receive(data);
                    }
                });
            }
        });
        gatt = newGatt;
        app = callback;
        notifying = false;
        connectSent = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    private void receive(byte[] data) {
        received.add(new String(data, StandardCharsets.ISO_8859_1));
        if (image != null) {
            image.write(data, 0, data.length);
            if (image.size() >= imageLength) {
                firmware = image.toByteArray();
                image = null;
                send(0x13);
            }
            return;
        }
        String cmd = new String(data, StandardCharsets.US_ASCII);
        if (cmd.equals("AT+QUAMERIO")) {
            send(connectSent ? new int[]{0xE0, 4} : new int[]{0x01});
            connectSent = true;
            return;
        }
        if (!connectSent) {
            send(0xE0, 3);
            return;
        }
        if ((data[0] == 0x02 || data[0] == 0x30) && data.length >= 7) {   // rent time, or the heartbeat answer
            rentSeconds = ((((data[2] & 0xFF) << 8 | data[3] & 0xFF) * 24 + data[4]) * 60 + data[5]) * 60 + data[6];
            if (data[0] == 0x02) {
                send(0x02, 0x01);
            } else {
                heartbeats++;
            }
            return;
        }
        String value = cmd.substring(cmd.indexOf('=') + 1);
        switch (cmd.substring(0, Math.max(cmd.indexOf('='), 0))) {
            case "AT+DevInfo":
                send(0x04, 0, deviceInfo[0], deviceInfo[1], deviceInfo[2], deviceInfo[3], deviceInfo[4], deviceInfo[5], deviceInfo[6]);
                break;
            case "AT+ElectLock":
                if (!value.equals("?")) {
                    locked = value.equals("1");
                }
                send(0x0F, locked ? 1 : 0);
                if (!value.equals("?")) {
                    send(0x13);
                }
                break;
            case "AT+GuardStatus":
                guard = value.equals("1") ? 3 : 0;
                send(0x03, guard);
                break;
            case "AT+HardwareVersion":
                send(0x0E, version[0], version[1], version[2], version[3], version[4]);
                break;
            case "AT+SeatLock":
                seatLocked = value.equals("1");
                send(0x12, seatLocked ? 1 : 0);
                break;
            case "AT+Q":
                send(counters(0x06, qMax, qRemainder, qThis));
                break;
            case "AT+Mileage":
                send(counters(0x07, total, remaining, trip));
                break;
            case "AT+ErrorStatus":
                send(0x05, faults);
                break;
            case "AT+OAD":
                imageLength = Integer.parseInt(value);
                image = new ByteArrayOutputStream();
                break;
            default:
                send(0xE0, 1);
        }
    }

    // three 4-byte counters, lowest byte first
    private static int[] counters(int code, long... values) {
        int[] frame = new int[1 + 4 * values.length];
        frame[0] = code;
        for (int i = 0; i < frame.length - 1; i++) {
            frame[i + 1] = (int) (values[i / 4] >> (8 * (i % 4))) & 0xFF;
        }
        return frame;
    }

    private void send(final int... frame) {
        final byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        final BluetoothGatt target = gatt;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (target != null && target == gatt && notifying && !shadowOf(target).isClosed()) {
                    characteristic.setValue(bytes);
                    app.onCharacteristicChanged(target, characteristic, bytes);
                }
            }
        });
    }
}
