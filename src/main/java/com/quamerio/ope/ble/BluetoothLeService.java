/*
 * Owns one GATT connection and one characteristic, used both for command writes and for
 * notifications. After a connection is made, services are discovered and notifications are enabled
 * through the client config descriptor. Only when that descriptor write completes is discovery
 * announced. Notifications are decoded into bleCarInfo, then passed on through broadcastUpdate,
 * and write completions go to onWrite; subclasses hook in by overriding those two. initialize has
 * to succeed before connect, because it sets mBluetoothAdapter.
 */
package com.quamerio.ope.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * 蓝牙通信服务：连接车辆，写入命令，把车辆的通知解析进 bleCarInfo 后以广播发给本应用。
 */
@SuppressWarnings("deprecation")
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";
    //车辆的服务，命令写入与通知用同一个特征值
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * It is public and updated in place by decode, so a bound caller can read the latest decoded
     * values directly.
     */
    public BaseCar bleCarInfo = new BaseCar();
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothGatt mBluetoothGatt;
    /**
     * Set only once the vehicle service has been found; while it is null, sendMsgToBle drops every
     * write.
     */
    private BluetoothGattCharacteristic mCharacteristic;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("ACTION_GATT_CONNECTED", null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When the service is missing, no descriptor is written, so discovery is never
            // announced and no command can be sent.
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service == null) {
                Log.e(TAG, "未找到车辆服务");
                return;
            }
            //打开通知，描述符写入成功后才算发现服务
            mCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            gatt.setCharacteristicNotification(mCharacteristic, true);
            BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The only descriptor this class writes is in onServicesDiscovered, so this completion
            // marks the end of setup.
            broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED", null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each completed characteristic write, whether a command or a firmware block, calls
            // the hook; subclasses use it to pace their next write.
            onWrite();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // Decoding comes before the broadcast, so bleCarInfo is already up to date when
            // listeners get the event.
            decode(data);
            broadcastUpdate("ACTION_DATA_AVAILABLE", data);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // With no manager, any adapter already held is kept; the result only says whether an
        // adapter is available.
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    //连接车辆，地址带冒号
    public boolean connect(String address) {
        // Any earlier connection is closed first, so only one GATT client is ever held.
        // autoConnect is false, which makes this a direct connection attempt.
        close();
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void sendMsgToBle(String msg) {
        sendMsgToBle(msg.getBytes());
    }

    public void sendMsgToBle(byte[] data) {
        // A write needs both a connection and a discovered characteristic. Between connect and
        // discovery, commands are only logged and dropped.
        if (mBluetoothGatt == null || mCharacteristic == null) {
            Log.e(TAG, "未连接，命令未发送");
            return;
        }
        mCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            // The characteristic is cleared as well, so writes are refused until the next
            // discovery.
            mCharacteristic = null;
        }
    }

    //按第一个字节把车辆返回的数据解析进 bleCarInfo
    private void decode(byte[] data) {
        // The first byte is read unsigned, so data must hold at least one byte. Codes not listed
        // here are left undecoded but are still broadcast.
        switch (data[0] & 0xFF) {
            case 0x03:
                bleCarInfo.getGuardStatus(data);
                break;
            case 0x04:
                bleCarInfo.getDeviceInfo(data);
                break;
            case 0x05:
                bleCarInfo.getErrorStatus(data);
                break;
            case 0x06:
                bleCarInfo.getElectric(data);
                break;
            case 0x07:
                bleCarInfo.getMileage(data);
                break;
            case 0x0E:
                bleCarInfo.getVersion(data);
                break;
            case 0x0F:
                bleCarInfo.getElecLock(data);
                break;
        }
    }

    //写入完成
    protected void onWrite() {
    }

    protected void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        // setPackage keeps delivery within this app's receivers.
        intent.setPackage(getPackageName());
        if (data != null) {
            intent.putExtra("EXTRA_DATA", data);
        }
        sendBroadcast(intent);
    }
}
