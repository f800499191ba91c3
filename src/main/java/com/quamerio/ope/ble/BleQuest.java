package com.quamerio.ope.ble;

import android.bluetooth.BluetoothGattCharacteristic;

//标识蓝牙要读写的值
public class BleQuest {
    /**
     * Characteristic this request reads from or writes to.
     */
    public BluetoothGattCharacteristic mCharacteristic;
    public int id;
    public boolean isWrite = true;//记录该请求是写请求还是读请求 true 为写  false为接收(写才需要value Byte[])
}
