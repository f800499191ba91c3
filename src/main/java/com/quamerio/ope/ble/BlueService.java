/*
 * Extends BluetoothLeService with scan-to-connect and firmware upgrade for a screen that holds a
 * CallBack. A caller binds through BleBinder, sets the callback and the colon-free address, then
 * calls onConnect. The scan callback matches the address, stops scanning and connects. Once the
 * base class reports discovery, the handshake command is written, and each completed write then
 * sends the next firmware block. Events are posted to the main looper before they reach mCallBack,
 * so the callback has to be set before scanning or upgrading.
 */
package com.quamerio.ope.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.quamerio.ope.util.FormatUtil;

import java.util.Arrays;

/**
 * BluetoothLeService for screens with a CallBack: finds the vehicle by its address, sends the
 * connect command itself, upgrades the firmware. Every callback runs on the main thread.
 */
@SuppressWarnings("deprecation")
public class BlueService extends BluetoothLeService {
    private static final int BLOCK_SIZE = 20;          //每次写入固件的字节数
    private final IBinder mBinder = new BleBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CallBack mCallBack;
    private String mDeviceName;         //车辆蓝牙地址，不带冒号
    private byte[] mImage;              //正在写入的固件
    /**
     * The index of the next byte of mImage to send, which is also the number of bytes already sent
     * and reported as progress.
     */
    private int mOffset;

    public class BleBinder extends Binder {
        public BlueService getService() {
            return BlueService.this;
        }
    }

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Results arrive for every nearby device. Only the device whose address, with its
            // colons removed, equals mDeviceName is used, and none is used while no name is set.
            if (mDeviceName == null || !mDeviceName.equals(device.getAddress().replace(":", ""))) {
                return;
            }
            // Scanning stops before the connect call, so later results for the same device don't
            // start another connection.
            mBluetoothAdapter.stopLeScan(this);
            connect(device.getAddress());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallBack.onDevice(device, rssi);
                }
            });
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setCallback(CallBack callBack) {
        mCallBack = callBack;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public void openAccessBlue() {
        if (initialize() && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    //扫描到车辆后连接
    public void onConnect() {
        if (mDeviceName != null && initialize()) {
            // Stopping first keeps the callback from being registered for two scans when onConnect
            // runs again, as it does through onRestartConnect.
            mBluetoothAdapter.stopLeScan(mScanCallback);
            mBluetoothAdapter.startLeScan(mScanCallback);
        }
    }

    public void onRestartConnect() {
        onConnect();
    }

    //主动断开，不回调断开状态
    public void onDisConnected() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mScanCallback);
        }
        // Clearing the image makes onWrite ignore any write completions still arriving, which ends
        // an upgrade that is in progress.
        mImage = null;
        close();
    }

    public void sendCommonData(String data) {
        sendMsgToBle(data);
    }

    public void sendCommonData(byte[] data) {
        sendMsgToBle(data);
    }

    public static int[] arrayByteToInt(byte[] data) {
        return FormatUtil.arrayByteToInt(data);
    }

    public static byte[] timeToRent(int day, int hour, int minute, int second) {
        return FormatUtil.timeToRent(day, hour, minute, second);
    }

    //升级固件：先发送 AT+OAD=长度，之后每次写入完成再写下一块，并回调进度
    public void onUpgrade(byte[] image) {
        mImage = image;
        // The offset starts at zero, so the completion of the AT+OAD command itself sends the
        // first block without reporting any progress.
        mOffset = 0;
        sendMsgToBle("AT+OAD=" + image.length);
    }

    @Override
    protected void onWrite() {
        if (mImage == null) {
            return;
        }
        // These are captured before mOffset moves, so the posted Runnable reports the count
        // written up to now.
        final float process = mOffset, total = mImage.length;
        if (mOffset > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallBack.onProgress(process, total);
                }
            });
        }
        // After the last block completes, total out of total has just been reported. Clearing the
        // image stops any further writes.
        if (mOffset == mImage.length) {
            mImage = null;
            return;
        }
        int start = mOffset;
        // For a 45-byte image the blocks cover 0 to 20, 20 to 40 and 40 to 45, and progress is
        // reported as 20, 40 and 45 of 45.
        mOffset = Math.min(start + BLOCK_SIZE, mImage.length);
        sendMsgToBle(Arrays.copyOfRange(mImage, start, mOffset));
    }

    /**
     * This replaces the base method entirely: no Intent is broadcast, and ACTION_GATT_CONNECTED is
     * ignored.
     */
    @Override
    protected void broadcastUpdate(String action, final byte[] data) {
        if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            sendMsgToBle("AT+QUAMERIO");
        } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
            //连接意外断开
            onDisConnected();
            // Uses state 4, the code CallBack documents for an unexpected disconnect, after the
            // connection and any upgrade have already been torn down.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallBack.onConnect(4);
                }
            });
        } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
            // The base class has already decoded these bytes into bleCarInfo before this runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallBack.onReceive(data);
                }
            });
        }
    }
}
