package com.quamerio.ope.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Listener for connection state, found devices, write progress, incoming bytes and characteristic
 * reads.
 */
public interface CallBack {

    /**
     * 连接状态回调
     * @param connect 连接状态，4 为连接意外断开
     */
    void onConnect(int connect);


    /**
     * 匹配到设备回调
     * @param device 当前设备
     * @param rssi 信号强度
     */
    void onDevice(BluetoothDevice device, int rssi);

    /**
     * 处理写入请求时候回调
     * @param process 已写入的字节数
     * @param total 总字节数
     */
    void onProgress(float process, float total);


    /**
     * 设备接收到返回数据的回调
     * @param bytes 接收到的字节
     */
    void onReceive(byte[]bytes);

    /**
     * 读取到了新的特征值的回调
     * @param result 结果
     * @param code 错误码
     */
    void onRead(String result, int code);
}
