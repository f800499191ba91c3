/*
 * Binds BlueService in onCreate and receives the service's events through the CallBack interface.
 * When the binder arrives, the service is stored in mBlueService, this activity becomes its
 * callback, and the abstract initialization runs, so subclasses should use mBlueService only from
 * initialization onward. onResume asks for coarse location permission on API 23 and above when it
 * is missing. disConnected tells the service to disconnect and then unbinds. onConnect is left to
 * subclasses, and the other callbacks are empty overrides.
 */
package com.quamerio.ope.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.main.LocationBaseActivity;

public abstract class BlueBaseActivity extends LocationBaseActivity implements CallBack {
    //Ble服务
    public BlueService mBlueService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, BlueService.class);
        // mBlueService stays null until onServiceConnected delivers the binder.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The check runs on every resume, so a denied permission is asked for again each time
            // the activity returns.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //请求权限
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
        locationClient.stopLocation();//停止定位
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled result with request code 1 only shows a toast and returns without calling
        // super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && requestCode == PERMISSION_REQUEST_COARSE_LOCATION && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, getString(R.string.BleOadOpenBluetooth), Toast.LENGTH_LONG).show();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
                break;
        }
    }

    @Override
    public void onDevice(BluetoothDevice device, int rssi) {

    }

    @Override
    public void onProgress(float process, float total) {

    }

    @Override
    public void onReceive(byte[] bytes) {

    }

    @Override
    public void onRead(String deviceRead, int error) {

    }

    //定义ServiceConnection,使用ServiceConnection对象来开启服务,用到unbindService的时候使用
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // If the binder is of another type, mBlueService stays null and initialization never
            // runs.
            if (iBinder instanceof BlueService.BleBinder) {
                BlueService.BleBinder bleBinder = (BlueService.BleBinder) iBinder;
                mBlueService = bleBinder.getService();
                // The callback is set before initialization, so events caused by calls made in
                // initialization reach this activity.
                mBlueService.setCallback(BlueBaseActivity.this);
                initialization();
            } else {
                Log.e("BlueService", "ServiceConnection 当前未找到Bind 类");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only a log is written; mBlueService still holds the old service reference.
            Log.e("BlueService", "onServiceDisconnected 服务器连接数据失败！");
        }
    };

    //服务绑定成功后调用
    public abstract void initialization();

    //断开连接
    protected void disConnected() {
        try {
            if (mBlueService != null) {
                // The service is only told to disconnect if it was ever connected.
                mBlueService.onDisConnected();
            }
            // unbindService throws if the connection is not bound, for example on a second call;
            // the catch below only logs it.
            unbindService(mServiceConnection);
            Log.e("BlueService", "断开当前的蓝牙服务");
        } catch (Exception e) {
            Log.e("BlueService", "注销该服务");
        }

    }

    //权限申请码
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
}
