/*
 * Connects to a BLE device through the bound BluetoothLeService and turns the service's broadcasts
 * into overridable hooks for subclasses. onCreate registers two receivers: one handles four GATT
 * action strings and calls setGattConnected, setGattDisconnected, setGattDiscovered or setData,
 * and the other watches adapter state, dropping the binding when Bluetooth turns off and rebinding
 * 200 ms after it turns on. Subclasses call initBluetooth to get the adapter and set mBLEAddress
 * before calling startBleService, because binding is skipped while the address is empty.
 * setServiceConnected runs only after the service initializes, and onDestroy unregisters both
 * receivers and closes the service.
 */
package com.quamerio.ope.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.quamerio.ope.main.LocationBaseActivity;
import com.quamerio.ope.util.DialogUtil;

public abstract class BleBaseActivity extends LocationBaseActivity {//实现标签性质的基类
    private final static String TAG = "基础界面";

    //接收蓝牙返回数据并调用setData()
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                Log.i(TAG, "ACTION_GATT_CONNECTED");
                // abortBroadcast only has an effect when the broadcast was sent ordered, where it
                // keeps lower-priority receivers from getting the same event.
                abortBroadcast();
                setGattConnected();
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.i(TAG, "ACTION_GATT_DISCONNECTED");
                abortBroadcast();
                setGattDisconnected();
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // 发现了服务和特征
                Log.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                abortBroadcast();
                setGattDiscovered();
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                // 从intent中得到应用的响应数据。
                Log.i(TAG, "ACTION_DATA_AVAILABLE");
                // The payload is stored in mBleData before the hook runs, so subclasses can read
                // the latest response later; it is null if the intent carries no EXTRA_DATA.
                mBleData = intent.getByteArrayExtra("EXTRA_DATA");
                abortBroadcast();
                setData(mBleData);
            }
        }
    };
    /**
     * An empty mBLEAddress makes startBleService log and skip binding, so an address must be set
     * before connecting.
     */
    protected String mBLEName = "", mBLEAddress = "";  //蓝牙的名字,蓝牙的地址
    protected byte[] mBleData;             //接收到的命令,命令返回制
    protected BaseCar bleCarInfo;
    protected int[] bleCode; //命令结合,要发送的命令
    protected byte[] byteCommand;
    protected String stringCommand = "";
    protected boolean isConnected = false;
    protected BluetoothLeService mBLE;  //蓝牙通信服务
    protected BluetoothDevice mBleDevice;  //蓝牙device
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothLeScanner mBluetoothLeScanner;
    protected BluetoothManager mBluetoothManager;
    protected BluetoothAdapter.LeScanCallback mLeScanCallback; //扫描蓝牙的回调
    protected ScanCallback mScanCallback;               //扫描回调5.0
    //通过ServiceConnection来获取对应的Service
    protected final ServiceConnection mServiceConnection = new ServiceConnection() {
        //当服务连接时调用
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast only works for the in-process LocalBinder returned by BluetoothLeService.
            mBLE = ((BluetoothLeService.LocalBinder) service).getService();
            // The activity and the service then refer to the same car object, so changes made on
            // either side are seen by both.
            bleCarInfo = mBLE.bleCarInfo;
            // If initialize fails, the activity finishes and setServiceConnected is never called.
            if (!mBLE.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            } else {
                setServiceConnected();
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            Log.i("AndroidService", "异常断开");
            // This runs only when the service connection is lost unexpectedly; clearing mBLE lets
            // a later startBleService bind again.
            mBLE = null;
        }
    };

    private final BroadcastReceiver mBluetoothState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which matches no case, so nothing happens.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.i(TAG, "蓝牙关了");
                    // The null check keeps the connection from being unbound twice, because
                    // unbindService throws for a connection that is no longer bound.
                    if (mBLE != null) {
                        // Unlike stopBleService, this path does not call close on the service
                        // before unbinding.
                        mBLE = null;     //关闭连接，释放内存
                        unbindService(mServiceConnection);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.i(TAG, "正在关蓝牙");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.i(TAG, "蓝牙开了");
                    //延迟后再启动服务
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    startBleService();
                                }
                            }, 200);

                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.i(TAG, "正在开蓝牙");
                    break;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the receiver is registered as not exported, so only broadcasts
            // from this app reach it.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 the receiver is exported, so only senders holding the app's signature
            // permission (BluetoothLeService) reach it.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), "com.quamerio.ope.permission.BLE_EVENTS", null);
        }
        // The adapter state receiver takes a system broadcast, so it is registered with no
        // permission or export flag.
        registerReceiver(mBluetoothState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "现在是Resume");
        // Location updates from LocationBaseActivity are stopped every time the activity comes
        // back to the foreground.
        locationClient.stopLocation();//停止定位
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "现在是Pause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "现在是Destroy");
        // Both receivers were registered in onCreate, so each is unregistered once here.
        unregisterReceiver(mGattUpdateReceiver);
        unregisterReceiver(mBluetoothState);
        // If the state receiver already cleared mBLE when Bluetooth turned off, this call does
        // nothing and no second unbind happens.
        stopBleService();
    }

    //初始化蓝牙配置
    protected void initBluetooth() {
        // initBluetooth must run before startBleService; otherwise mBluetoothAdapter is null and
        // startBleService only shows the "turn on Bluetooth" toast.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            //如果没有开开就开启蓝牙
            mBluetoothAdapter.enable();
        }
    }

    //连接蓝牙
    protected void startBleService() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "请打开蓝牙", Toast.LENGTH_SHORT).show();
        } else {
            // For example, if the service is already bound (mBLE set) or mBLEAddress is "", only a
            // log line is written.
            if (mBLE == null && !mBLEAddress.equals("")) {
                //调用bindService()方法,绑定了mServiceConnection:绑定蓝牙服务,
                Intent gattServiceIntent = new Intent(BleBaseActivity.this, BluetoothLeService.class);
                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);//绑定了还自动创建服务
                DialogUtil.showProgressDialog(this, "正在连接设备");
            } else {
                Log.i("AndroidService", "启动失败:已经启动或者蓝牙地址不存在");

            }
        }
    }

    //停止服务
    protected void stopBleService() {
        if (mBLE != null) {
            // The service is closed first, and mBLE is cleared before unbinding, so a later
            // adapter-off event does not try to unbind again.
            mBLE.close();
            mBLE = null;
            unbindService(mServiceConnection);
        }

    }

    /**
     * These action strings must match the ones BluetoothLeService sends exactly, or the hooks
     * never fire.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    //服务连接并初始化成功后执行
    protected void setServiceConnected() {
    }

    //连上服务
    protected void setGattConnected() {
    }

    //发现服务后执行
    protected void setGattDiscovered() {
    }

    //断开连接
    protected void setGattDisconnected() {
    }

    //返回数据
    protected void setData(byte[] data) {
    }

}
