/*
 * Connects to one vehicle's Bluetooth module through the base class's mBlueService and drives a
 * chain of AT queries, where each reply handled in onReceive sends the next query, so the vehicle
 * state is read step by step. Once the vehicle reports itself connected, enable() turns on the
 * lock, seat, status and battery-swap buttons. mHandler carries the timeouts: message 3 fires 8 s
 * after start-up and message 1 fires 28 s after a retry, and both can show the retry popup from
 * tip(); message 2 shows reconnect progress. Intent extras fill the fields before setup, and
 * status and battery data are posted to the server with doHttp.
 */
package com.quamerio.ope.main;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.ble.BlueBaseActivity;
import com.quamerio.ope.ble.BlueService;
import com.quamerio.ope.ble.ScanActivity;
import com.quamerio.ope.ble.VehicleInfo;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class VehicleBlueActivity extends BlueBaseActivity {
    /**
     * Set true whenever a 0x30 frame arrives; being static, one value is shared by every instance
     * of this activity.
     */
    private static boolean isHeart;//是否是心跳请求
    /**
     * Filled from the "bleAddress" extra and handed to mBlueService.setDeviceName in
     * initialization(); scanning from the toolbar clears the service's name to null.
     */
    protected String mBLEAddress = "";
    /* 车牌号码*/
    private String carNumber = "";
    /**
     * Copied from mVehicle when a 0x05 status reply arrives, so it stays empty until the status
     * popup has been shown once; both HTTP posts send it with "%" stripped.
     */
    private String electricityPercent = "";// 电池电量百分比
    private String strRemainderMileage = "";
    private String errorStatus = "";
    /**
     * Latitude and longitude come only from the intent and are shown in the status popup, not sent
     * to the vehicle.
     */
    private String latitude = "";
    private String longitude = "";
    private String locktype = "";
    /**
     * Local connecting dialog opened in init(); it is separate from DialogUtil's own progress
     * dialog, so tip() and enable() close both.
     */
    private ProgressDialog progressDialog;
    private Button btn_lock;
    private Button btn_seat_lock;
    private Button btn_now_status;
    private Button btn_change_bettary;
    /**
     * Kept so that enable() can close the retry popup if the connection succeeds while the popup
     * is still up.
     */
    private PopupWindow mFailureWindow;
    private VehicleInfo mVehicle;
    /**
     * Created with no looper argument while the activity is constructed, so messages and posted
     * runnables run on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent 28 s after the user retries from the popup, and removed by enable() once
                // connected; if it still fires, the popup is shown again.
                case 1:// 车辆连接失败
                    tip();
                    break;
                // Posted from onConnect when the service reports state 4; the old dialog is closed
                // first so only the reconnect message stays on screen.
                case 2:// 车辆重连
                    DialogUtil.dismissProgressDialog();
                    String message = getResources().getString(R.string.connect_reconnect);
                    DialogUtil.showProgressDialog(VehicleBlueActivity.this, message);
                    if (mBlueService != null) {
                        mBlueService.onRestartConnect();
                    }
                    break;
                // Sent 8 s after setup and 8 s after the delayed connect; it only shows the popup
                // when no service is bound, otherwise it does nothing.
                case 3:// 提示对话框
                    if (mBlueService == null) {
                        tip();
                    }
                    break;
            }
        }
    };

    /**
     * 连接超时
     */
    private void tip() {
        // Both dialogs are closed before the popup opens so the popup is the only thing waiting
        // for the user.
        DialogUtil.dismissProgressDialog();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.item_bluetooth_tips, null);
        TextView tips = (TextView) view
                .findViewById(R.id.item_tip_message);
        Button ok = (Button) view.findViewById(R.id.item_tip_ok);
        Button cancle = (Button) view.findViewById(R.id.item_tip_cancel);
        tips.setText(R.string.connect_tip_time_out);
        // The popup is anchored to btn_lock, so it needs init() to have bound the buttons first.
        mFailureWindow = DialogUtil.showMapMenu(this, btn_lock, view);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry: reopens Bluetooth access, connects again and starts the 28 s timeout; a
                // success that runs enable() cancels that timeout.
                mFailureWindow.dismiss();
                if (mBlueService != null) {
                    mBlueService.openAccessBlue();
                    mBlueService.onConnect();
                }
                DialogUtil.showProgressDialog(VehicleBlueActivity.this,
                        "正在连接车辆");
                // Give the retry 28 s. If enable() does not remove message 1 before then, the
                // failure popup is shown again.
                mHandler.sendEmptyMessageDelayed(1, 28000);
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Giving up disconnects the service before finishing, so the link does not outlive
                // the screen.
                mFailureWindow.dismiss();
                if (mBlueService != null) {
                    mBlueService.onDisConnected();
                }
                finish();
            }
        });

    }


    @Override
    public void onConnect(int state) {
        Log.e("BlueService", "onConnect " + " 当前的连接状态： " + state);
        // Only state 4 is acted on, by posting message 2; every other state is only logged.
        switch (state) {
            case 4:
                mHandler.sendEmptyMessage(2);
                break;
        }
    }

    /**
     * Called when a 0x02 reply carries 1 and on any 0x30 frame; closing dialogs inside try keeps a
     * failed dismiss from stopping the buttons being enabled.
     */
    private void enable() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            DialogUtil.dismissProgressDialog();
            if (mFailureWindow != null) {
                mFailureWindow.dismiss();
            }
        } catch (Exception e) {
            Log.e("BlueService", " dialog is null!");
        }
        // Connected: the retry's timeout (message 1) is no longer due.
        mHandler.removeMessages(1);
        btn_lock.setEnabled(true);
        btn_now_status.setEnabled(true);
        btn_seat_lock.setEnabled(true);
        btn_change_bettary.setEnabled(true);
        Log.e("BlueService", " enable 显示当前的控件！");
    }

    /**
     * Used before a new scan, so no command can be sent while the vehicle is being changed; the
     * lock icon switches to its disabled image.
     */
    private void disable() {
        btn_lock.setBackgroundResource(R.mipmap.lock_disable);
        btn_lock.setEnabled(false);
        btn_now_status.setEnabled(false);
        btn_seat_lock.setEnabled(false);
        // 换电功能
        btn_change_bettary.setEnabled(false);
        Log.e("BlueService", " disable 隐藏当前的控件！");
    }


    @Override
    protected void onStop() {
        // Disconnecting here and clearing messages 1 to 3 keeps a delayed popup or reconnect from
        // appearing after the screen is no longer visible.
        super.onStop();
        disConnected();
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
    }

    @Override
    public void onReceive(byte[] sppData) {

        // array[0] is the reply's command code and array[1] its first value; only the codes listed
        // below are handled, anything else is just logged.
        int array[] = BlueService.arrayByteToInt(sppData);
        switch (array[0]) {
            case 0x01:
                if (mBlueService != null) {
                    mBlueService.sendCommonData("AT+DevInfo=?");
                }
                break;
            case 0x02:

                // A 0x02 reply with 1 marks a working connection: the buttons are enabled and the
                // electric-lock state is queried next, whose 0x0F reply sets the guard status.
                if (array[1] == 1) {
                    // 设置按钮可点击
                    enable();
                    if (mBlueService != null) {
                        mBlueService.sendCommonData("AT+ElectLock=?");
                    }
                    DialogUtil.dismissProgressDialog();

                }
                // A 0x02 reply with 0 is handed to mVehicle as deadline data instead of enabling
                // the controls.
                if (array[1] == 0) {
                    mVehicle.getDeadline(sppData);
                }
                break;
            case 0x03:
                // After the guard status is stored, the hardware version is queried; the 0x0E
                // reply then chooses the lock icon from isGuarded.
                mVehicle.getGuardStatus(sppData);
                if (mBlueService != null) {
                    mBlueService.sendCommonData("AT+HardwareVersion=?");
                }
                break;
            case 0x04:
                // After device info the connection is logged to the server and a timeToRent(1, 0,
                // 0, 0) frame is sent to the vehicle.
                mVehicle.getDeviceInfo(sppData);
                logUserOperation();
                byte[] b = BlueService.timeToRent(1, 0, 0, 0);
                if (mBlueService != null) {
                    mBlueService.sendCommonData(b);
                }
                break;
            case 0x05:
                // Last step of the status chain (0x06, 0x07, 0x05): battery, mileage and fault
                // values are copied out of mVehicle and shown in a popup.
                mVehicle.getErrorStatus(sppData);
                electricityPercent = mVehicle.electricityPercent;
                strRemainderMileage = mVehicle.strRemainderMileage;
                errorStatus = mVehicle.mErrorStatus;
                String msg =
                        getString(R.string.BleVersion) + ": " + mVehicle.mVersion
                                + "\n" +
                                getString(R.string.BleFault) + ": " + errorStatus + "\n"
                                + getString(R.string.Lat) + ": " + latitude + "\n"
                                + getString(R.string.Lng) + ": " + longitude + "\n"
                                + getString(R.string.BikeEleTitle) + ": " + electricityPercent
                                + "(" + mVehicle.Qremainder + "/" + mVehicle.Qmax + ")";
                final View mView = LayoutInflater.from(this).inflate(R.layout.item_bluetooth_status, null);
                final PopupWindow mPopWindow = DialogUtil.showMapMenu(this,//
                        btn_now_status, mView);
                // 1.根据文本行数计算 Popwindow 高度和宽度
                int height = (int) (this.getResources().getDimension(R.dimen.pop_space_height)
                        + this.getResources().getDimension(R.dimen.pop_space_line) * msg.split("\n").length);
                int width = (int) this.getResources().getDimension(R.dimen.pop_width);
                // 获取popwindow中组件
                TextView tips = (TextView) mView
                        .findViewById(R.id.item_bluetooth_status_message);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                // 2. 设置 控件高度和宽度
                RelativeLayout container = (RelativeLayout) mView.findViewById(R.id.item_bluetooth_container);
                container.setLayoutParams(layoutParams);
                // 3.控件显示值
                tips.setText(msg);
                Button ok = (Button) mView.findViewById(R.id.item_bluetooth_status_ok);

                ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mPopWindow.dismiss();
                        // Pressing OK also uploads the freshly read battery percentage through
                        // setCarStatus().
                        setCarStatus();
                    }
                });
                break;
            case 0x06:
                // Battery reply; the remaining mileage is queried next, and its 0x07 reply asks
                // for the fault status.
                mVehicle.getElectric(sppData);
                // 获取车辆剩余里程数
                if (mBlueService != null) {
                    mBlueService.sendCommonData("AT+Mileage=?");
                }
                break;
            case 0x07:
                // Mileage reply; asking for the fault status leads to the 0x05 case that shows the
                // status popup.
                mVehicle.getMileage(sppData);
                if (mBlueService != null) {
                    mBlueService.sendCommonData("AT+ErrorStatus=?");
                }
                break;
            case 0x0E:
                // Version reply ends the lock chain, so the waiting dialog closes here and the
                // lock button icon is set from the guard state stored by the 0x03 reply.
                DialogUtil.dismissProgressDialog();

                mVehicle.getVersion(sppData);
                if (mVehicle.isGuarded) {
                    btn_lock.setBackgroundResource(R.mipmap.lock);
                } else {
                    btn_lock.setBackgroundResource(R.mipmap.unlock);
                }
                break;
            case 0x0F:
                // The guard status command copies the electric-lock state: an open lock sends
                // GuardStatus=1, a closed one GuardStatus=0.
                mVehicle.getElecLock(sppData);
                if (mVehicle.isElectOpen) {
                    if (mBlueService != null) {
                        mBlueService.sendCommonData("AT+GuardStatus=1");
                    }
                } else {
                    if (mBlueService != null) {
                        mBlueService.sendCommonData("AT+GuardStatus=0");
                    }
                }
                break;
            case 0x12:
                // Seat-lock reply: array[1] is turned into a message by getSeatStatus and shown as
                // a toast.
                DialogUtil.dismissProgressDialog();
                String seat = getSeatStatus(array);
                Toast.makeText(this, seat, Toast.LENGTH_SHORT).show();
                break;
            case 0x13:
                DialogUtil.dismissProgressDialog();
                break;
            case 0x30:
                // When the 0x30 frame carries 0, a reply is built from a timeToRent frame with its
                // first three bytes overwritten to 0x30, 0x00, 0x00.
                if (array[1] == 0) {
                    byte[] heart = BlueService.timeToRent(1, 0, 0, 0);
                    heart[0] = 0x30;
                    heart[1] = 0x00;
                    heart[2] = 0x00;
                    if (mBlueService != null) {
                        mBlueService.sendCommonData(heart);
                    }
                }
                // Any 0x30 frame, whatever its value, also counts as proof of connection and
                // enables the controls while a service is bound.
                isHeart = true;
                if (mBlueService != null) {
                    enable();
                }
                break;
            case 0xE0:
                // A 0xE0 frame with value 4 restarts the chain from the device-info query.
                if (4 == array[1]) {
                    if (mBlueService != null) {
                        mBlueService.sendCommonData("AT+DevInfo=?");
                    }
                }
                break;
        }
        Log.e("BlueService", "onReceive  蓝牙接收参数： " + array[0]);
    }

    /**
     * 用户操作日志
     *
     */
    private void logUserOperation() {
        // Posts a CONNECT operation for this bike number; the reply is only parsed, and a parse
        // error is printed.
        RequestParams params = new RequestParams("https://api.example/android/appcustomer/open/logUserOperation.json");
        params.addBodyParameter("bikeid", carNumber);
        params.addBodyParameter("operatetype", "CONNECT");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    new JSONObject(response).optInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps array[1] of a 0x12 reply to text; for example 6 gives the heat-protection message,
     * while 4 or any unlisted value keeps the generic label.
     */
    public String getSeatStatus(int[] array) {
        String status = "鞍座锁状态";

        switch (array[1]) {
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
        }
        return status;
    }


    @Override
    public void initialization() {
        // Without a bound service nothing here can work, so the screen closes at once.
        if (mBlueService == null) {
            Toast.makeText(this, "蓝牙绑定服务失败！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The address must be set before onConnect so the service knows which vehicle to reach.
        mBlueService.setDeviceName(mBLEAddress);
        BluetoothManager mBluetoothManager =
                (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter mAdapter = mBluetoothManager.getAdapter();
        // If the adapter is off it is switched on, and connecting waits 7 s to give the adapter
        // time to come up.
        if (!mAdapter.isEnabled()) {
            mAdapter.enable();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mBlueService.onConnect();
                    // The 8 s check is scheduled again after the delayed connect, as the one from
                    // init() may already have fired.
                    mHandler.sendEmptyMessageDelayed(3, 8000);
                }
            }, 7000);
        } else {
            mBlueService.onConnect();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so the fields are already set when the base
        // class's setup runs.
        mBLEAddress = getIntent().getStringExtra("bleAddress");
        carNumber = getIntent().getStringExtra("bikeid");
        latitude = getIntent().getStringExtra("latitude");
        longitude = getIntent().getStringExtra("longitude");
        // 蓝牙锁类型
        locktype = getIntent().getStringExtra("locktype");
        // The layout must be set before init(), which looks up the buttons in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_ble);
        init();
    }

    private void init() {
        // mVehicle must exist before any reply arrives, as onReceive calls it with no null check.
        mVehicle = new VehicleInfo(this);
        initToolbar(true, "车辆控制", "");
        // 开启定位
        locationClient.startLocation();

        // Buttons are bound here; enable(), disable() and tip() all assume these fields are set.
        btn_lock = (Button) findViewById(R.id.btn_lock);
        btn_seat_lock = (Button) findViewById(R.id.btn_seat_lock);
        btn_now_status = (Button) findViewById(R.id.btn_now_status);
        btn_change_bettary = (Button) findViewById(R.id.btn_change_bettary);
        // Tapping the toolbar switches vehicles: controls are disabled, the link dropped and the
        // device name cleared before ScanActivity starts with request code 1.
        tv_toolbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                disable();
                if (mBlueService != null) {
                    mBlueService.onDisConnected();
                    mBlueService.setDeviceName(null);
                }

                startActivityForResult(new Intent(VehicleBlueActivity.this, ScanActivity.class), 1);
            }
        });
        btn_now_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the status query; the 0x06, 0x07 and 0x05 replies continue it until the
                // popup appears.
                if (mBlueService != null) {
                    mBlueService.sendCommonData("AT+Q=?");
                }
            }
        });
        btn_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The command depends on the guard state last read from the vehicle: guarded sends
                // ElectLock=0 to unlock, otherwise ElectLock=1 to lock.
                if (mVehicle.isGuarded) {
                    // 解锁
                    switch (locktype) {
                        // locktype "1" only says unlocking is in progress; "0" and any other value
                        // tell the rider to hold the brake.
                        case "0":
                            DialogUtil.showProgressDialog(VehicleBlueActivity.this, "请长按刹车解锁", false, true);
                            break;
                        case "1":
                            DialogUtil.showProgressDialog(VehicleBlueActivity.this, "正在解锁中", false, true);
                            break;
                        default:
                            DialogUtil.showProgressDialog(VehicleBlueActivity.this, "请长按刹车解锁", false, true);
                            break;
                    }

                    if (mBlueService != null) {
                        mBlueService.sendCommonData("AT+ElectLock=0");
                    }
                } else {
                    // Locking uses different DialogUtil flags from unlocking; the dialog closes
                    // when a later reply dismisses it.
                    DialogUtil.showProgressDialog(VehicleBlueActivity.this, "上锁中", false, false);
                    // 上锁
                    if (mBlueService != null) {
                        mBlueService.sendCommonData("AT+ElectLock=1");
                    }
                }
            }
        });

        btn_seat_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opening is offered; the 0x12 reply closes this dialog and reports the
                // result.
                DialogUtil.showProgressDialog(VehicleBlueActivity.this, "鞍座正在打开");
                if (mBlueService != null) {
                    mBlueService.sendCommonData("AT+SeatLock=0");
                }
            }
        });

        // 点击更换电池
        btn_change_bettary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChange_bettary();
            }
        });

        // Shown while the first connection is made; tip() and enable() dismiss it, and a failure
        // to show it is only logged.
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("正在连接车辆");
            progressDialog.show();
        } catch (Exception e) {
            Log.e("BlueService", "弹窗失败");
        }

        // Fires 8 s later; the handler shows the failure popup only if no service is bound by
        // then.
        mHandler.sendEmptyMessageDelayed(3, 8000);
    }

    /**
     * 更换电池
     */
    private void setChange_bettary() {
        // Asks the server for a battery swap for this bike, sending the current percentage without
        // "%", e.g. "85%" becomes "85".
        RequestParams params = new RequestParams("https://api.example/android/appcustomer/bike/changeBattery.json");
        params.addBodyParameter("bikeid", carNumber);
        params.addBodyParameter("electricity", electricityPercent.replace("%", ""));
        DialogUtil.showProgressDialog(this, "正在换电");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    // optInt and optString give 0 and "" for missing keys, so a reply with no
                    // status takes the status 0 path.
                    JSONObject object = new JSONObject(response);
                    int status = object.optInt("status");
                    String msg = object.optString("msg");
                    switch (status) {
                        case 0:
                            String errorcode = object.optString("errorcode");
                            // Error code "60001" triggers quickLogin; on success the same request
                            // is sent again, otherwise the user is sent to log in.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            setChange_bettary();
                                        } else {
                                            reLogin(VehicleBlueActivity.this);
                                        }
                                    }
                                });
                            } else {
                                // Any other status 0 shows the server's msg; statuses other than 0
                                // and 1 show nothing.
                                Toast.makeText(VehicleBlueActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }

                            break;
                        case 1:
                            Toast.makeText(VehicleBlueActivity.this, "换电成功!", Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 更新车辆状态
     */
    private void setCarStatus() {
        // Uploads the bike's battery percentage after the status popup is confirmed, with the same
        // "%" stripping and login retry as the battery swap.
        RequestParams params = new RequestParams("https://api.example/android/appcustomer/bike/updateBikeInfo.json");
        params.addBodyParameter("bikeid", carNumber);
        params.addBodyParameter("electricity", electricityPercent.replace("%", ""));
        DialogUtil.showProgressDialog(this, "上传车辆状态");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.optInt("status");
                    String msg = object.optString("msg");
                    switch (status) {
                        case 0:
                            String errorcode = object.optString("errorcode");
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            setCarStatus();
                                        } else {
                                            reLogin(VehicleBlueActivity.this);
                                        }
                                    }
                                });
                            }
                            // Unlike the battery swap, a status 0 with any other error code shows
                            // no message.
                            break;
                        case 1:
                            Toast.makeText(VehicleBlueActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                            break;
                        // Statuses other than 0 and 1 show the server's msg.
                        default:
                            Toast.makeText(VehicleBlueActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing message 3 keeps the no-service popup from opening while the screen is paused.
        mHandler.removeMessages(3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delayed connect that initialization() posts while Bluetooth comes on must not run
        // once the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

}
