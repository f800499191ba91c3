/*
 * Connects over Bluetooth LE to the one vehicle whose address arrives in the launching intent,
 * drives it with text "AT+" commands and byte frames, and reports readings to a server over HTTP.
 * Setup runs in order: initView posts INIT_BLE, initData posts START_SERVICE, the base class
 * reports the service bound and scanning starts, and the scan callback matches the address and
 * posts CONNECT_BLE. Once services are discovered, getAgencyInfo sends the first command, and each
 * reply reaching setData picks the next command, which forms a chain. Every Bluetooth and view
 * action goes through one Handler keyed by message codes. Commands travel in the shared fields
 * stringCommand and byteCommand, which are set just before SEND_STRING or SEND_BYTES is posted.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.quamerio.ope.R;
import com.quamerio.ope.ble.BleBaseActivity;
import com.quamerio.ope.ble.ScanActivity;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarBleActivity extends BleBaseActivity {

    /**
     * Gate for the lock button: setFlag clears it on a press and TimeThread sets it again 500 ms
     * later, so a second press within half a second is ignored.
     */
    private boolean clickFlag = true;//防止快速点击
    private String carNumber = "";
    /**
     * Filled from bleCarInfo when reply 0x06 arrives; any "%" is stripped before upload, so "85%"
     * is sent as "85".
     */
    private String electricityPercent = "";//电量
    private String strRemainderMileage = "";//剩余里程
    private String errorStatus = "";//故障信息
    /**
     * Starts from the intent extras and is replaced by the first successful location fix; it is
     * shown in the status dialog.
     */
    private String latitude = "";
    private String longitude = "";
    /**
     * Only selects which unlock progress text is shown: "0", "1" or anything else.
     */
    private String locktype = "";
    private Button btn_lock, btn_seat_lock, btn_now_status, btn_change_bettary;
    private Timer timer;
    /**
     * The three Power classes are empty markers, and only their runtime type matters: setData's
     * 0x06 case uses instanceof on mPower to choose between uploading status and recording a
     * battery change.
     */
    class Power {
    }
    class CurrentBattery extends Power{
    }
    class ChangeBattery extends Power{
    }
    /**
     * Stays null until the status or battery button is pressed; with null, reply 0x06 only stores
     * the charge and posts nothing.
     */
    private Power mPower;

    /**
     * Request code for ScanActivity, checked in onActivityResult; it lives apart from the handler
     * codes, so sharing the value 1 with SET_BUTTON_ABLE does not clash.
     */
    private final int RESULT_SCAN = 1;

    /**
     * Handler codes for view updates; the Bluetooth codes below use 17 to 25, so each case in
     * handleMessage has its own value.
     */
    private final int SET_BUTTON_ABLE = 1;
    private final int SET_BUTTON_DISABLE = 2;
    private final int SET_GUARD_STATUS = 3;
    private final int SET_CAR_STATUS = 4;
    private final int RESTART = 5;

    private final int INIT_BLE = 17;
    private final int START_SCAN = 18;
    private final int STOP_SCAN = 19;
    private final int START_SERVICE = 20;
    private final int STOP_SERVER = 21;
    private final int CONNECT_BLE = 22;
    private final int SEND_STRING = 23;
    private final int SEND_BYTES = 24;
    private final int CHANGE_BATTERY = 25;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_BUTTON_ABLE://设置按钮可用
                    // Only this case sets isConnected to true, which is what the 20 s timer
                    // checks; it also tells the server through onConnectBike.
                    isConnected = true;
                    btn_lock.setEnabled(true);
                    btn_now_status.setEnabled(true);
                    btn_seat_lock.setEnabled(true);
                    btn_change_bettary.setEnabled(true);
                    onConnectBike();
                    break;
                case SET_BUTTON_DISABLE://设置按钮不可用
                    isConnected = false;
                    // Shows the disabled lock icon; only SET_GUARD_STATUS puts a locked or
                    // unlocked icon back.
                    btn_lock.setBackgroundResource(R.mipmap.lock_disable);
                    btn_lock.setEnabled(false);
                    btn_now_status.setEnabled(false);
                    btn_seat_lock.setEnabled(false);
                    btn_change_bettary.setEnabled(false);
                    break;
                case SET_GUARD_STATUS:
                    // Picks the icon from the guard flag held in bleCarInfo, which the lock button
                    // also reads to choose between lock and unlock.
                    if (bleCarInfo.isGuarded) {
                        btn_lock.setBackgroundResource(R.mipmap.lock);
                    } else {
                        btn_lock.setBackgroundResource(R.mipmap.unlock);
                    }
                    break;
                case SET_CAR_STATUS:
                    setCarStatus();
                    break;
                case RESTART:
                    restart();
                    break;
                case INIT_BLE:
                    initBluetooth();
                    break;
                case START_SCAN:
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    break;
                case STOP_SCAN:
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    break;
                case START_SERVICE:
                    startBleService();
                    break;
                case STOP_SERVER:
                    stopBleService();
                    break;
                case CONNECT_BLE:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mBleDevice is set by the scan callback before CONNECT_BLE is first
                            // posted; the same device is reused for reconnects after a disconnect.
                            mBLE.connect(mBleDevice.getAddress());
                        }
                    });
                    break;
                case SEND_STRING:
                    // The message carries no payload, so this sends whatever stringCommand holds
                    // when the message is handled, not when it was posted.
                    mBLE.sendMsgToBle(stringCommand);
                    break;
                case SEND_BYTES:
                    mBLE.sendMsgToBle(byteCommand);
                    break;
                case CHANGE_BATTERY:
                    setChange_bettary();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_ble);

        // Order matters: initView posts INIT_BLE before initData posts START_SERVICE, and messages
        // run first in, first out, so the adapter and scan callback exist before the service
        // connects and scanning starts.
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending timeout so RESTART is not posted after the activity is gone, then
        // stops scanning.
        timer.cancel();
        handler.sendEmptyMessage(STOP_SCAN);
    }

    private void initView() {
        initToolbar(true, "车辆控制", "选择设备");
        // Location is requested once; the result arrives in onLocationChanged, which stops the
        // client.
        locationClient.startLocation();

        handler.sendEmptyMessage(INIT_BLE);

        btn_lock = (Button) findViewById(R.id.btn_lock);
        btn_seat_lock = (Button) findViewById(R.id.btn_seat_lock);
        btn_now_status = (Button) findViewById(R.id.btn_now_status);
        btn_change_bettary = (Button) findViewById(R.id.btn_change_bettary);
    }
    /**
     * Runs when the timer finds no connection after 20 s: it switches the Bluetooth adapter off
     * and asks the user. Confirm relaunches this activity with the same intent, so the same extras
     * are read again and initBluetooth turns the adapter back on; cancel only stops the service.
     */
    private void restart(){

        isConnected = false;
        mBluetoothAdapter.disable();
        DialogUtil.dismissProgressDialog();
        DialogUtil.showNoticeDialog("连接超时请再次尝试！",this, new DialogUtil.NoticeCallBack() {
            @Override
            public void confirm() {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }

            @Override
            public void cancel() {
                stopBleService();
            }
        });
    }
    private void initData() {

        // The vehicle is identified by these extras; an empty bleAddress makes startService show a
        // dialog instead of connecting.
        mBLEAddress = getIntent().getStringExtra("bleAddress");
        carNumber = getIntent().getStringExtra("bikeid");
        latitude = getIntent().getStringExtra("latitude");
        longitude = getIntent().getStringExtra("longitude");
        locktype = getIntent().getStringExtra("locktype");
        startService();

    }

    private void startService() {

        // An empty address cannot match any scanned device, so the user is told to bind one, and
        // confirm closes the activity.
        if (mBLEAddress.equals("")) {
            DialogUtil.showMessageDialog("电动车未绑定蓝牙,请先设置蓝牙地址", this, new DialogUtil.NoticeCallBack() {
                @Override
                public void confirm() {
                    finish();
                }

                @Override
                public void cancel() {

                }
            });
        } else {
            handler.sendEmptyMessage(START_SERVICE);
        }
    }

    // 20 秒内未连接则提示超时
    private void startTimer(){
        // One-shot check 20000 ms after setup, run on the Timer's own thread: if connected it just
        // cancels, otherwise it posts RESTART to the handler. Each initBluetooth call makes a new
        // Timer and replaces this field.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(isConnected){
                    timer.cancel();
                }else {
                    handler.sendEmptyMessage(RESTART);
                }

            }
        },20000);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_SCAN && resultCode == RESULT_OK) {
            // Colons are removed so the address matches the colon-free comparison in the scan
            // callback, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
            mBLEAddress = data.getStringExtra("bleAddress").replace(":", "");
            startService();
        }
    }

    private void initListener() {

        tv_toolbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Before picking another device, the buttons are disabled and scanning and the
                // service are stopped; onActivityResult then restarts the service with the new
                // address.
                handler.sendEmptyMessage(SET_BUTTON_DISABLE);
                handler.sendEmptyMessage(STOP_SCAN);
                handler.sendEmptyMessage(STOP_SERVER);
                startActivityForResult(new Intent(CarBleActivity.this, ScanActivity.class), RESULT_SCAN);
            }
        });

        btn_now_status.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Status chain: the mileage reply 0x07 asks for ErrorStatus, reply 0x05 asks
                // "AT+Q=?", and reply 0x06 sees CurrentBattery and posts SET_CAR_STATUS to upload.
                mPower = new CurrentBattery();
                stringCommand = "AT+Mileage=?";
                handler.sendEmptyMessage(SEND_STRING);
            }
        });

        btn_lock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickFlag) {
                    setFlag();

                    // The command follows the current guard flag: guarded sends ElectLock=0 with
                    // an unlock text chosen by locktype, otherwise ElectLock=1; a 0x13 reply
                    // dismisses the progress dialog.
                    if (bleCarInfo.isGuarded) {
                        stringCommand = "AT+ElectLock=0";
                        handler.sendEmptyMessage(SEND_STRING);
                        switch (locktype){
                            case "0":
                                DialogUtil.showProgressDialog(CarBleActivity.this, "车辆解锁中", false, true);
                                break;
                            case "1":
                                DialogUtil.showProgressDialog(CarBleActivity.this, "正在解锁中", false, true);
                                break;
                            default:
                                DialogUtil.showProgressDialog(CarBleActivity.this, "请长按刹车解锁", false, true);
                                break;
                        }

                    } else {
                        stringCommand = "AT+ElectLock=1";
                        handler.sendEmptyMessage(SEND_STRING);
                        DialogUtil.showProgressDialog(CarBleActivity.this, "上锁中", false, false);
                    }
                    // Sets clickFlag back after 500 ms, ending the debounce window.
                    new TimeThread().start();
                }

            }
        });

        btn_seat_lock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The 0x12 reply dismisses this dialog and shows the text from getSeatStatus.
                DialogUtil.showProgressDialog(CarBleActivity.this, "鞍座正在打开");
                stringCommand = "AT+SeatLock=0";
                handler.sendEmptyMessage(SEND_STRING);
            }
        });

        btn_change_bettary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Battery change skips the mileage and error steps and asks for the charge
                // directly; reply 0x06 sees ChangeBattery and posts CHANGE_BATTERY.
                mPower = new ChangeBattery();
                stringCommand = "AT+Q=?";
                handler.sendEmptyMessage(SEND_STRING);
            }
        });

    }

    /**
     * Background thread whose only job is to restore clickFlag after the debounce delay.
     */
    private class TimeThread extends Thread {

        @Override
        public void run() {
            try {
                Thread.sleep(500);
                clickFlag = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //防止快速点击
    private synchronized void setFlag() {

        clickFlag = false;
    }

    @Override
    protected void setServiceConnected() {
        handler.sendEmptyMessage(START_SCAN);
    }

    @Override
    protected void setGattConnected() {

    }

    @Override
    protected void setGattDisconnected() {
        handler.sendEmptyMessage(SET_BUTTON_DISABLE);
        if ((mBLE != null) && (mBleDevice != null)) {
                handler.sendEmptyMessage(CONNECT_BLE);
        }
    }

    @Override
    protected void setGattDiscovered() {
        getAgencyInfo();
    }

    @Override
    protected void setData(byte[] values) {

        // The reply is turned into ints; element 0 selects the step below and element 1 qualifies
        // some steps.
        bleCode = FormatUtil.arrayByteToInt(values);

        // Each case answers one reply by storing data or sending the next command: 0x01 asks
        // DevInfo, 0x03 asks HardwareVersion, 0x04 logs the connection and sends a timeToRent
        // frame, and 0x02 with value 1 asks ElectLock and enables the buttons.
        switch (bleCode[0]) {
            case 48:
                if (bleCode[1] == 0) {
                    // The frame is built by timeToRent, and then its first three bytes are
                    // overwritten with 48, 0, 0 before it is sent back.
                    byteCommand = FormatUtil.timeToRent(0x01, 0, 0, 0);
                    byteCommand[0] = 48;
                    byteCommand[1] = 0;
                    byteCommand[2] = 0;
                    handler.sendEmptyMessage(SEND_BYTES);
                }
                break;
            case 0x01:
                stringCommand = "AT+DevInfo=?";
                handler.sendEmptyMessage(SEND_STRING);
                break;
            case 0x02:

                if (bleCode[1] == 1) {

                    stringCommand = "AT+ElectLock=?";
                    handler.sendEmptyMessage(SEND_STRING);
                    // The connection counts as established only here, which stops the timeout from
                    // posting RESTART.
                    handler.sendEmptyMessage(SET_BUTTON_ABLE);

                    DialogUtil.dismissProgressDialog();
                }
                break;
            case 0x03:

                stringCommand = "AT+HardwareVersion=?";
                handler.sendEmptyMessage(SEND_STRING);
                break;
            case 0x04:

                // Posts a CONNECT operation record for this vehicle; its response is not acted on.
                logUserOperation();

                byteCommand = FormatUtil.timeToRent(1, 0, 0, 0);
                handler.sendEmptyMessage(SEND_BYTES);
                break;
            case 0x05:
                errorStatus = bleCarInfo.mErrorStatus;

                stringCommand = "AT+Q=?";
                handler.sendEmptyMessage(SEND_STRING);
                break;
            case 0x06:
                //正在获取当前电池电量

                electricityPercent = bleCarInfo.electricityPercent;
                if (mPower instanceof ChangeBattery) {
                    handler.sendEmptyMessage(CHANGE_BATTERY);
                }else if (mPower instanceof CurrentBattery){
                    handler.sendEmptyMessage(SET_CAR_STATUS);
                }
                break;
            case 0x07:

                strRemainderMileage = bleCarInfo.strRemainderMileage;
                stringCommand = "AT+ErrorStatus=?";
                handler.sendEmptyMessage(SEND_STRING);
                break;
            case 0x0F:

                // Copies the isElectOpen flag into the GuardStatus command, so the value sent is 1
                // when it is open and 0 otherwise.
                if (bleCarInfo.isElectOpen) {
                    stringCommand = "AT+GuardStatus=1";
                    handler.sendEmptyMessage(SEND_STRING);
                } else {
                    stringCommand = "AT+GuardStatus=0";
                    handler.sendEmptyMessage(SEND_STRING);
                }
                break;
            case 0x0E:
                //刷新布防状态
                handler.sendEmptyMessage(SET_GUARD_STATUS);
                break;
            case 0xe0:
                // Only a second value of 0x04 repeats the DevInfo query; other values are ignored.
                if (bleCode[1] == 0x04) {
                    stringCommand = "AT+DevInfo=?";
                    handler.sendEmptyMessage(SEND_STRING);
                }
                break;
            case 0x12:

                DialogUtil.dismissProgressDialog();
                Toast.makeText(this, getSeatStatus(bleCode), Toast.LENGTH_SHORT).show();
                break;
            case 0x13:

                DialogUtil.dismissProgressDialog();
                break;
            default:
                break;

        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {

        // Error code 0 is handled as success; either way the client is stopped, so only the first
        // result is used.
        if (aMapLocation.getErrorCode() == 0) {
            //定位成功回调信息，设置相关消息
            longitude = "" + aMapLocation.getLongitude();//获取经度
            latitude = "" + aMapLocation.getLatitude();//获取纬度

            locationClient.stopLocation();
        } else {
            //定位失败
            Log.i("定位故障", aMapLocation.getErrorInfo());
            locationClient.stopLocation();
        }

    }

    /**
     * Maps dev[1] to a seat-lock message; values without a case, such as 4 or 7, keep the generic
     * text. The array must have at least two elements.
     */
    public String getSeatStatus(int[] dev) {

        String status = "鞍座锁状态";
        switch (dev[1]) {
            case 0:
                status = "鞍座锁解锁状态";
                break;
            case 1:
                status = "鞍座锁上锁状态";
                break;
            case 2:
                status = "鞍座锁解锁执行中";
                break;
            case 3:
                status = "鞍座锁上锁执行中";
                break;
            case 5:
                status = "打卡失败，请在电机停止状态打开鞍座锁";
                break;
            case 6:
                status = "发热保护，此时为上锁状态，请在20s后再试";
                break;
            default:
                break;
        }
        return status;
    }


    /**
     * Uploads the charge for this vehicle. Status 0 with errorcode "60001" logs in again and
     * retries this same method, status 1 shows the stored readings, and other statuses show the
     * server msg. Every response dismisses the progress dialog before it is parsed.
     */
    private void setCarStatus() {

        RequestParams params = new RequestParams("https://app.example/android/appcustomer/bike/updateBikeInfo.json");
        params.addBodyParameter("bikeid", carNumber);
        // Strips the percent sign, e.g. "72%" is sent as "72".
        params.addBodyParameter("electricity", electricityPercent.replace("%", ""));
        DialogUtil.showProgressDialog(CarBleActivity.this, "上传车辆状态");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.optInt("status")) {
                        case 0:
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                // On success the upload is retried from the start; otherwise the
                                // user is sent to log in again.
                                quickLogin(new QuickLoadCallBack() {

                                    @Override
                                    public void doSomeThing(Boolean isLogin) {
                                        if (isLogin) {
                                            setCarStatus();
                                        } else {
                                            reLogin(CarBleActivity.this);
                                        }

                                    }
                                });
                            }
                            break;
                        case 1:

                            Toast.makeText(CarBleActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                            // The substitute text is written into the field itself, so it stays
                            // until a later 0x05 reply overwrites it.
                            if (errorStatus.equals("")) {
                                errorStatus = "无";
                            }
                            DialogUtil.showMessageDialog("电量:" + electricityPercent + "(" + bleCarInfo.Qremainder + "/" + bleCarInfo.Qmax + ")" +
                                            "\n故障信息:" + errorStatus +
                                            "\n固件版本:" + bleCarInfo.code + "\n"
                                            + getString(R.string.Lat) + ": " + latitude + "\n"
                                            + getString(R.string.Lng) + ": " + longitude + "\n",
                                    CarBleActivity.this, new DialogUtil.NoticeCallBack() {

                                        @Override
                                        public void confirm() {

                                        }

                                        @Override
                                        public void cancel() {

                                        }
                                    });
                            break;
                        default:
                            Toast.makeText(CarBleActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void initBluetooth() {
        // Turns the adapter on, starts the 20 s timeout, and on API 18 and above builds the scan
        // callback that START_SCAN and STOP_SCAN use.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mBluetoothAdapter.enable();
        startTimer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                        // Compares colon-stripped addresses, and an empty address never matches;
                        // scanning stops before the connect is posted, so one match leads to one
                        // connect.
                        if (!mBLEAddress.equals("") && mBLEAddress.equals(device.getAddress().replace(":", ""))) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            mBleDevice = device;
                            handler.sendEmptyMessage(CONNECT_BLE);
                        }
                }
            };
        }
    }

    private void getAgencyInfo() {
        // Without a network the activity closes, because the command chain cannot start until this
        // request succeeds.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        doHttp(new RequestParams("https://app.example//android/appcustomer/user/getUserInfo.json"), new NetUtil.CallBack() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Read with optString, so a numeric status of 1 also matches "1".
                    switch (jsonObject.optString("status")) {
                        case "1":

                            // This first command starts the reply chain handled in setData.
                            stringCommand = "AT+QUAMERIO";
                            handler.sendEmptyMessage(SEND_STRING);
                            break;
                        case "0":
                            // Same re-login pattern as setCarStatus: success repeats the check,
                            // and failure sends the user to log in again.
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {

                                    @Override
                                    public void doSomeThing(Boolean isLogin) {
                                        if (isLogin) {
                                            getAgencyInfo();
                                        } else {
                                            reLogin(CarBleActivity.this);
                                        }

                                    }
                                });
                            }
                            break;
                        default:

                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


        });
    }

    /**
     * Records a CONNECT operation for the vehicle; the response is parsed only to catch bad JSON
     * and is otherwise ignored.
     */
    private void logUserOperation(){
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/open/logUserOperation.json");
        params.addBodyParameter("bikeid", carNumber);
        params.addBodyParameter("operatetype", "CONNECT");


        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.optInt("status")) {

                        default:

                            break;
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            }


        });
    }

    /**
     * Reports a battery change with the current charge. Status 0 with errorcode "60001" logs in
     * again and retries, other status-0 errors show msg, and status 1 shows a success toast.
     */
    private void setChange_bettary() {
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/bike/changeBattery.json");
        params.addBodyParameter("bikeid", carNumber);
        params.addBodyParameter("electricity", this.electricityPercent.replace("%", ""));
        DialogUtil.showProgressDialog(CarBleActivity.this, "正在换电");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.optInt("status")) {
                        case 0:
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isLogin) {
                                        if (isLogin) {
                                            setChange_bettary();
                                        } else {
                                            reLogin(CarBleActivity.this);
                                        }

                                    }
                                });
                            } else {
                                Toast.makeText(CarBleActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:

                            Toast.makeText(CarBleActivity.this, "换电成功!", Toast.LENGTH_SHORT).show();
                            break;
                        default:

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Tells the server the vehicle is connected; the response is only logged.
     */
    private void onConnectBike(){
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/open/connectBike.json");
        params.addBodyParameter("bikeid", carNumber);

        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String response) {
                Log.i("", "main"+response);
            }


        });
    }
}
