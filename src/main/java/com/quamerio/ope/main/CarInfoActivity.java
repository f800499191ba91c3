/*
 * Shows a single vehicle on an AMap map and lets an operator edit it, enable or disable it, lock
 * or unlock it remotely, and open its Bluetooth control, history and upgrade screens. onCreate
 * reads the bike id, battery types and district boundaries from the launching intent and draws the
 * boundaries. Every onResume calls getBike, which stores the bike JSON in carInfo along with
 * derived fields (carNumber, isDisable, mBLEAddress, useGps) and posts SET_CAR_AMAP to the
 * handler; the handler then retitles the menu and redraws the car marker. Menu actions and buttons
 * read carInfo and do nothing while it is still null. A saved edit re-queries the bike by code to
 * refresh the marker, and location fixes from the base class move the user's own marker.
 */
package com.quamerio.ope.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.quamerio.ope.R;
import com.quamerio.ope.ble.ScanActivity;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.FlowRadioGroup;
import com.quamerio.ope.zxing.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarInfoActivity extends LocationBaseActivity {
    /**
     * Latest bike record, taken from getBike's result.bike or from the first row of
     * getCarInfoByAgency. It stays null until the first successful response, which is why the menu
     * and button handlers check it before reading fields.
     */
    private JSONObject carInfo;
    private MapView mapView;
    private AMap aMap;
    /**
     * marker is the car's marker and setCarAmap replaces it on each redraw; myMarker is the
     * device's own position and setMyLocation replaces it on each fix.
     */
    private Marker marker, myMarker;
    /**
     * Translucent circle around the device's last fixed position, removed and re-added together
     * with myMarker.
     */
    private Circle myCircle;
    /**
     * Bike id from the launching intent; getBike sends it on every onResume.
     */
    private String bikeid = "";
    /**
     * Copy of the bike's "disabled" field. "1" makes the menu offer enabling and any other value
     * offers disabling. enableBike and disableBike overwrite it locally on success. It is null
     * until getBike answers, so the menu-title code skips it until then.
     */
    private String isDisable;
    /**
     * Bike code taken from getBike or from a scanned code; it is passed to CarBleActivity as
     * "carNumber".
     */
    private String carNumber = "";
    private String licencePlate = "";
    /**
     * Scanner results for the edit dialog: addBleAddress comes from ScanActivity and addImei from
     * the QR scanner.
     */
    private String addBleAddress;
    private String addImei;
    /**
     * These views belong to the edit dialog that addCarDialog inflates most recently.
     * onActivityResult writes scan results into them, so a scan lands in whichever dialog is open.
     */
    private EditText et_car_number;
    private EditText et_licence_plate;
    private EditText et_ble_address;
    private EditText et_imei;
    /**
     * Bluetooth address of the bike, stored as an empty string when none is bound; the car-control
     * button checks for that empty value before opening CarBleActivity.
     */
    private String mBLEAddress = "";
    /**
     * Device coordinates from the last successful location fix, kept as strings and forwarded to
     * CarBleActivity; they stay empty until a fix arrives.
     */
    private String latitude = "";
    private String longitude = "";
    //定界
    private Polygon polygon;
    /**
     * Every boundary that setPolyline draws is kept here as a filled polygon plus a dashed
     * outline.
     */
    private ArrayList<Polygon> polygons;
    private Polyline polyline;
    private ArrayList<Polyline> polylines;
    //添加电车
    private Menu mMenu;
    /**
     * btn_rent_record is hidden for role 3 in initView.
     */
    private Button btn_car_control, btn_rent_record;
    private TextView tvScanCarNumber, tvScanLicencePlate;
    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell which
     * scanner returned and which dialog field to fill.
     */
    private final int CAR_NUMBER = 9989;
    private final int LICENCE_PLATE = 9990;
    private final int RESULT_SCAN = 9991;
    private final int RESULT_QR = 9992;
    /**
     * Message codes for the handler: SET_CAR_AMAP redraws the car, ACTIVATE_CAR toggles the
     * enabled state, and REFRESH_DATE re-queries by bike code.
     */
    private static final int SET_CAR_AMAP = 2;
    int num = 0;
    private static final int ACTIVATE_CAR = 6;
    private static final int REFRESH_DATE = 1;
    //地锁类型0-毂刹，1-布控
    private int type = -1;
    //GPS终端是否通畅
    private boolean isGps = false;
    /**
     * Set by getBike to true only when the bike's status is not "3" and terminalstatus is "1". It
     * gates the GPS lock and unlock actions and the terminal line in the marker text.
     */
    private boolean useGps = false;
    /**
     * Battery type names offered as radio buttons in the edit dialog. They are filled from the
     * intent extra, or from getBattery when that extra is absent.
     */
    private ArrayList<String> batterytypes = new ArrayList<>();
    /**
     * setCarAmap sets this to the bike's current battery type, and a radio selection in the edit
     * dialog changes it. Its value at confirm time is sent as "batterytype".
     */
    private String battert = "";// 电池类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_info);
        mapView = (MapView) findViewById(R.id.map);
        // MapView must receive onCreate with the saved state before getMap is used, and initView
        // reaches getMap through initAMap, so this has to run first.
        mapView.onCreate(savedInstanceState);
        // initData runs before initView, so the battery-type load (or its network request) starts
        // before the map and boundaries are set up. initListener comes last because it needs the
        // buttons that initView looks up.
        initData();
        initView();
        initListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans are ignored. The request code decides which dialog field receives the
        // returned text.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAR_NUMBER:
                    // All whitespace is stripped first, and the text is then split on the literal
                    // marker "$zupig{" (with the brace escaped for the regex).
                    String result = data.getStringExtra("result").replaceAll("\\s*", "");
                    String[] resultArr = result.split("\\$zupig\\{");
                    Log.e("jj", resultArr.length + "");
                    if (resultArr.length > 1) {
                        // With the marker present, the text after it minus every "}" is the code;
                        // for example "abc$zupig{12345}" splits into "abc" and "12345}", giving
                        // "12345".
                        carNumber = resultArr[1].replace("}", "");
                    } else {
                        // Without the marker, a fixed page-address prefix is removed, so only the
                        // part after it (the query text) remains as the car number.
                        carNumber = result.replace("http://app.operator.example/static/download/index.html?", "");
                    }
                    et_car_number.setText(carNumber);
                    break;
                case LICENCE_PLATE:
                    licencePlate = data.getStringExtra("result");
                    et_licence_plate.setText(licencePlate);
                    break;
                case RESULT_SCAN:
                    // Colons are dropped, so an address such as "AA:BB:CC:DD:EE:FF" becomes
                    // "AABBCCDDEEFF" in the field.
                    addBleAddress = data.getStringExtra("bleAddress").replace(":", "");
                    et_ble_address.setText(addBleAddress);
                    break;
                case RESULT_QR:
                    addImei = data.getStringExtra("result");
                    et_imei.setText(addImei);
                    break;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Reloading on every resume means changes made in CarBleActivity, the upgrade screens or
        // the edit dialog appear when the user comes back here.
        getBike(bikeid);
        // Runtime permission checks exist only from API 23. Request code 1 matches the case that
        // onRequestPermissionsResult handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkLocationPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ;

            }
            break;
        }
    }

    @Override
    protected void onPause() {
        // The AMap MapView has to be forwarded each Activity lifecycle call (pause, save state,
        // destroy) for it to manage its rendering and resources.
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by getBike after a successful load; it updates the menu title first and
                // then rebuilds the marker from carInfo.
                case SET_CAR_AMAP:
                    setOptionsMenu();
                    setCarAmap();
                    break;
                case REFRESH_DATE:
                    // Re-queries by the code currently held in carInfo, so carInfo must already be
                    // loaded when this message arrives.
                    getCarInfoByAgency(carInfo.optString("bikecode"));
                    break;
                case ACTIVATE_CAR:
                    // Toggles the bike's state: "0" means it is currently enabled, so it gets
                    // disabled, and any other value gets enabled. isDisable has to be loaded
                    // before this message is sent.
                    if (isDisable.equals("0")) {
                        disableBike();
                    } else {
                        enableBike();
                    }
                    break;
            }
        }
    };

    /**
     * Item 0 is the enable/disable entry. Its title names the action opposite to the current
     * state, so "1" (disabled) offers enabling. mMenu must already have been created by
     * onCreateOptionsMenu.
     */
    public void setOptionsMenu() {
        if (isDisable != null) {
            if (isDisable.equals("1")) {
                mMenu.getItem(0).setTitle("启用车辆");
            } else {
                mMenu.getItem(0).setTitle("禁用车辆");
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu is kept so that setOptionsMenu can retitle item 0 later, outside the menu
        // callbacks.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.activity_car_info, menu);
        Log.i("onCreateOptionsMenu", "" + isDisable);
        if (isDisable != null) {
            if (isDisable.equals("1")) {
                menu.getItem(0).setTitle("启用车辆");
            } else {
                menu.getItem(0).setTitle("禁用车辆");
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isDisable != null) {
            if (isDisable.equals("1")) {
                menu.getItem(0).setTitle("启用车辆");
            } else {
                menu.getItem(0).setTitle("禁用车辆");
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until getBike has succeeded no action has the data it needs, so the selection is
        // consumed silently.
        if (carInfo == null) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_change_activate:
                //修改车辆信息
                addCarDialog();
                break;
            case R.id.menu_activate:
                //车辆启用状态
                handler.sendEmptyMessage(ACTIVATE_CAR);
                break;
            case R.id.menu_operation_record:
                Intent intent = new Intent(this, OperationRecordActivity.class);
                intent.putExtra("bikeid", carInfo.optString("bikeid"));
                startActivity(intent);
                break;
            case R.id.menu_gps_lock:
                // After the user confirms, the lock request is sent only when the GPS terminal is
                // reachable (useGps); otherwise a toast reports the terminal as unreachable.
                DialogUtil.showNoticeDialog("是否上锁?", this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        if (useGps) {
                            lockBike(carInfo.optString("bikeid"));
                        } else {
                            Toast.makeText(CarInfoActivity.this, "车辆终端不通！", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void cancel() {

                    }
                });
                break;
            case R.id.menu_gps_unlock:
                // Same confirmation and useGps gate as locking, but it sends the unlock request.
                DialogUtil.showNoticeDialog("是否解锁?", this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        if (useGps) {
                            unlockBike(carInfo.optString("bikeid"));
                        } else {
                            Toast.makeText(CarInfoActivity.this, "车辆终端不通！", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void cancel() {

                    }
                });
                break;
            case R.id.menu_history_location:
                //历史轨迹
                Intent intentHistory = new Intent(this, CarHistoryLocationActivity.class);
                intentHistory.putExtra("bikeid", carInfo.optString("bikeid"));
                startActivity(intentHistory);
                break;
            case R.id.menu_operation_update:
                // Roles "2" and "4" open UpgradeVersionActivity with Local=false, and the break
                // inside the if keeps them from also starting UpgradeBluetoothActivity. Every
                // other role, including a missing one, gets the Bluetooth upgrade screen.
                String roleType = sp.getString("roleType", "");
                Log.i("BlueService", "RoleType" + roleType);
                if (roleType.equals("2") || roleType.equals("4")) {
                    Intent upgradeVersion = new Intent(this, UpgradeVersionActivity.class);
                    upgradeVersion.putExtra("Bluetooth", carInfo.optString("bluetooth"));
                    upgradeVersion.putExtra("Local", false);
                    startActivity(upgradeVersion);
                    break;
                }
                Intent upgradeBluetooth = new Intent(this, UpgradeBluetoothActivity.class);
                upgradeBluetooth.putExtra("Bluetooth", carInfo.optString("bluetooth"));
                startActivity(upgradeBluetooth);
                break;

            default:
                break;
        }
        return true;
    }

    private void initData() {
        // The bike id may be null if the extra is absent; it is passed to the server as is.
        bikeid = getIntent().getStringExtra("bikeid");
        String batteryTypes = getIntent().getStringExtra("batteryTypes");
        // A batteryTypes extra that is present is parsed locally, and only a missing one triggers
        // a request to the server.
        getbatlist(batteryTypes);
    }

    private void initView() {
        initToolbar(true, "车辆信息", "");
        initAMap();
        btn_car_control = (Button) findViewById(R.id.btn_car_control);
        btn_rent_record = (Button) findViewById(R.id.btn_rent_record);
        // roleType is an inherited field. An empty stored role becomes -1, and role 3 hides the
        // rent-record button here and unlocks the VIN field in the edit dialog.
        if (!sp.getString("roleType", "").equals("")) {
            roleType = Integer.parseInt(sp.getString("roleType", ""));
        } else {
            roleType = -1;
        }
        if (roleType == 3) {
            btn_rent_record.setVisibility(View.GONE);
        }
        polygons = new ArrayList<Polygon>();
        polylines = new ArrayList<Polyline>();
        // The districts extra is a JSON array of rings, each ring an array of {lat,lng} objects;
        // for example
        // [[{"lat":30.1,"lng":120.1},{"lat":30.2,"lng":120.1},{"lat":30.2,"lng":120.2}]] draws one
        // triangle. A missing lat or lng becomes NaN through optDouble.
        String districts = getIntent().getStringExtra("districts");
        if (districts != null && !districts.equals("")) {
            try {
                JSONArray json = new JSONArray(districts);
                for (int i = 0; i < json.length(); i++) {
                    JSONArray item = json.getJSONArray(i);
                    ArrayList<LatLng> args = new ArrayList<LatLng>();
                    for (int j = 0; j < item.length(); j++) {
                        JSONObject latlng = item.getJSONObject(j);
                        args.add(new LatLng(latlng.optDouble("lat"), latlng.optDouble("lng")));
                    }
                    setPolyline(args);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initListener() {
        btn_car_control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty Bluetooth address shows a warning with no-op callbacks, and
                // CarBleActivity is not opened.
                if (mBLEAddress.equals("")) {
                    DialogUtil.showMessageDialog("警告", "电动车未绑定蓝牙,请先设置蓝牙地址", CarInfoActivity.this, new DialogUtil.NoticeCallBack() {
                        @Override
                        public void cancel() {

                        }

                        @Override
                        public void confirm() {

                        }
                    });
                } else {
                    if (carInfo == null) {
                        return;
                    }
                    String rented = carInfo.optString("rented");
                    // A bike marked rented ("1") first shows the full-screen confirmation popup;
                    // otherwise CarBleActivity opens directly with the same extras that the
                    // popup's OK button uses.
                    if ("1".equals(rented)) {
                        onShowRentBike(mapView);
                    } else {
                        Intent intent = new Intent(CarInfoActivity.this, CarBleActivity.class);
                        intent.putExtra("bleAddress", mBLEAddress);
                        intent.putExtra("carNumber", carNumber);
                        intent.putExtra("bikeid", carInfo.optString("bikeid"));
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        intent.putExtra("locktype",carInfo.optString("locktype"));
                        startActivity(intent);
                    }
                }
            }
        });
        btn_rent_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (carInfo == null) {
                    return;
                }
                Intent intent = new Intent(CarInfoActivity.this, CarRentInfoActivity.class);
                // The bike code is sent under the "carNumber" key, and electricity comes from
                // optInt, so a missing value arrives as 0.
                intent.putExtra("carNumber", carInfo.optString("bikecode"));
                intent.putExtra("electric", carInfo.optInt("electricity"));
                startActivity(intent);
            }
        });

    }
    /**
     * Builds a full-screen popup asking whether to continue with a rented bike. OK dismisses it
     * and opens CarBleActivity with the same extras as the direct path; cancel only dismisses it.
     */
    private void onShowRentBike(View v) {
        final PopupWindow mPopWindow = new PopupWindow(this);
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_rent_bike, null);
        Button btn_rent_bike_cancel = (Button) contentView.findViewById(R.id.btn_rent_bike_cancel);
        Button btn_rent_bike_ok = (Button) contentView.findViewById(R.id.btn_rent_bike_ok);


        btn_rent_bike_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
            }
        });
        btn_rent_bike_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
                Intent intent = new Intent(CarInfoActivity.this, CarBleActivity.class);
                intent.putExtra("bleAddress", mBLEAddress);
                intent.putExtra("carNumber", carNumber);
                intent.putExtra("bikeid", carInfo.optString("bikeid"));
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("locktype",carInfo.optString("locktype"));
                startActivity(intent);
            }
        });

        mPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_pop_rectange_gray));
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setContentView(contentView);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The popup is sized to the full display width and height and shown at 0,0, so it covers
        // the screen. The anchor view only supplies the window to attach to.
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        mPopWindow.setWidth(width);
        mPopWindow.setHeight(height);

        mPopWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
    }
    private void initAMap() {
        // The guard makes the map setup run only once per Activity instance, with a fixed zoom of
        // 17 and the zoom and location buttons hidden.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
            // 设置定位的类型为定位模式 ，可以由定位、跟随或地图根据面向方向旋转几种
            aMap.setMyLocationEnabled(true);
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            //隐藏缩放按钮
            UiSettings uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            //隐藏定位按钮
            uiSettings.setMyLocationButtonEnabled(false);
            aMap.setMyLocationEnabled(false);
        }
    }

    private void setCarAmap() {
        // Removing the previous marker keeps exactly one car marker, since this runs after every
        // load and every refresh.
        if (marker != null) {
            marker.remove();
        }
        // optDouble yields NaN when lat or lng is missing, so the camera and marker use whatever
        // the map makes of NaN coordinates.
        LatLng location = new LatLng(carInfo.optDouble("lat"), carInfo.optDouble("lng"));
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17f));
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(location);
        String terminal;
        String carStatus;
        if (useGps) {
            terminal = "通畅";
        } else {
            terminal = "不通";
        }
        // A locktype of "1" is shown as 布控 and anything else as 毂刹, which matches the 0/1 meaning
        // of the dialog's lock-type radio buttons.
        String lockType = carInfo.optString("locktype").equals("1") ? "布控" : "毂刹";
        int rentStatus = carInfo.optInt("rentstatus");//0-表示未出租，1表示已经出租
        //是否是激活车辆，1为停用状态，0为未停用状态
        int disabled = carInfo.optInt("disabled");
        // Four labels come from rentstatus × disabled; for example rentstatus 1 with disabled 0
        // gives 已租用(已激活). A missing field reads as 0 through optInt.
        if (rentStatus == 0) {//未租用
            if (disabled == 0) {
                carStatus = "未租用" + "(" + " 已激活" + ")";
            } else {
                carStatus = "未租用" + "(" + "未启用" + ")";
            }

        } else {
            if (disabled == 0) {
                carStatus = "已租用" + "(" + "已激活" + ")";
            } else {
                carStatus = "已租用" + "(" + "未启用" + ")";
            }
        }
        // The marker title holds only the VIN and bike code; the longer details go into the
        // snippet assembled below.
        String title3 = "";
        title3 = "车架:" + carInfo.optString("vin") + "\n车牌:" + carInfo.optString("bikecode");
        String title1 = "蓝牙:" + carInfo.optString("bluetooth")
                + "\nGPS:" + carInfo.optString("imei")
                + "\n电量:" + carInfo.optString("electricity") + "%"
                +"\n锁类型："
                + lockType
                + "\n终端:" + terminal
                + "\n车辆状态:" + carStatus;
        markerOption.title(title3);
        // Makes the system prepare the menu again, so onPrepareOptionsMenu can refresh the
        // enable/disable title from isDisable.
        invalidateOptionsMenu();
        //0 未租用 1租用  -1 状态不明
        int rent;
        // The string field "rented" (separate from the rentstatus used above) maps to 0, 1 or -1.
        // An unknown value (-1) adds no rental line to the snippet.
        switch (carInfo.optString("rented")) {
            case "0":
                rent = 0;
                break;
            case "1":
                rent = 1;
                break;
            default:
                rent = -1;
        }
        switch (rent) {
            case 0:
                String title4;
                if (carInfo.optString("disabled").equals("0")) {
                    title4 = "\n出租状态:" + "未出租(已启用)";
                } else {
                    title4 = "\n出租状态:" + "未出租(未启用)";
                }
                title1 += title4;
                break;
            case 1:
                String title5 = "\n出租状态:" + "已出租";
                title1 += title5;
                break;
            case -1:
                break;
        }
        // An empty status, "3" or "0" shows as offline, and every other value shows as online.
        String gpsStatus = carInfo.optString("status");
        if (gpsStatus == null || gpsStatus.equals("") || gpsStatus.equals("3") || gpsStatus.equals("0")) {
            gpsStatus = "离线";
        } else {
            gpsStatus = "在线";
        }
        String time = carInfo.optString("locationtime");
        String statusText = "\nGPS状态：" + gpsStatus;
        String timeText = "\nGPS定位时间:" + time;
        String title7 = title1 + statusText + timeText;
        // Storing the bike's battery type here lets the next edit dialog preselect the matching
        // radio button. An empty type adds no line to the snippet.
        battert = carInfo.optString("batterytype");
        if (!battert.equals("")) {
            title7 = title7 + "\n电池类型:" + battert;
        }
        markerOption.snippet(title7);
        // Icon thresholds: above 60 uses the 100 icon, 41–60 the 60 icon, 21–40 the 40 icon, and
        // 20 or less (including a missing value, which reads 0) the 20 icon; for example 45
        // selects the 60 icon.
        int electric = carInfo.optInt("electricity");
        BitmapDescriptor descriptor = null;
        if (electric > 60) {
            descriptor = BitmapDescriptorFactory.fromResource(R.mipmap.show_car_electric_100);
        } else if (electric > 40) {
            descriptor = BitmapDescriptorFactory.fromResource(R.mipmap.show_car_electric_60);
        } else if (electric > 20) {
            descriptor = BitmapDescriptorFactory.fromResource(R.mipmap.show_car_electric_40);
        } else {
            descriptor = BitmapDescriptorFactory.fromResource(R.mipmap.show_car_electric_20);
        }
        if (descriptor != null) {
            markerOption.icon(descriptor);
        }
        // The info window is opened right away, so the details show without a tap.
        marker = aMap.addMarker(markerOption);
        marker.showInfoWindow();
        // Returning true marks the click as consumed, so the map's default marker-click handling
        // is skipped and the info window is simply shown again.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker clickedMarker) {
                clickedMarker.showInfoWindow();// 设置默认显示一个infowinfow
                return true;
            }
        });
        // Each call replaces the map's touch listener. Any touch-down hides the info window of the
        // marker currently held in the field, which is the newest one.
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    marker.hideInfoWindow();
                }
            }
        });
    }

    /**
     * Draws one boundary ring twice: as a dashed red polyline outline and as a translucent filled
     * polygon. Both are kept in the lists.
     */
    private void setPolyline(ArrayList<LatLng> args) {
        PolygonOptions polygonOption = new PolygonOptions();
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < args.size(); i++) {
            polygonOption.add(args.get(i));
            polylineOptions.add(args.get(i));
        }
        // Repeating the first point closes the outline back to its start. This also requires the
        // ring to have at least one point, or get(0) throws.
        polylineOptions.add(args.get(0));
        polylineOptions.width(7);
        polylineOptions.color(Color.RED);
        polylineOptions.zIndex(1);
        polylineOptions.visible(true);
        polylineOptions.setDottedLine(true);
        polylineOptions.useGradient(true);
        polylineOptions.geodesic(true);
        polyline = aMap.addPolyline(polylineOptions);
        polylines.add(polyline);
        // The polygon's stroke alpha is 0, so its border is invisible and the dashed polyline acts
        // as the edge. Fill alpha 51 of 255 gives about 20% opacity.
        polygonOption.strokeWidth(7)
                .strokeColor(Color.argb(0, 235, 95, 69))
                .fillColor(Color.argb(51, 255, 19, 19));
        polygon = aMap.addPolygon(polygonOption);
        polygons.add(polygon);
    }

    /**
     * Replaces the device marker and its circle at each fix, so only one of each is on the map.
     */
    private void setMyLocation(LatLng latLng) {
        if (myMarker != null) {
            myMarker.remove();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));
        myMarker = aMap.addMarker(markerOptions);


        if (myCircle != null) {
            myCircle.remove();
        }
        // Alpha 50 gray for both fill and stroke. The radius is 200 metres, in AMap's circle
        // units.
        int gray = Color.argb(50, 1, 1, 1);
        myCircle = aMap.addCircle(new CircleOptions().center(latLng).radius(200).strokeColor(gray).fillColor(gray).strokeWidth(2));
    }

    /**
     * 启用车辆
     */
    private void enableBike() {
        // Without a network connection, a toast is shown and no request is made.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/bike/enableBike.json");
        params.addBodyParameter("bikeid", carInfo.optString("bikeid"));
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("启用车辆", result);
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    // Status "0" with errorcode "60001" runs quickLogin and retries this same call
                    // on success, or calls reLogin on failure; other "0" errors are ignored here.
                    // Status "1" records the bike as enabled locally.
                    switch (status) {
                        case "0":
                            String errorCode = json.optString("errorcode");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            enableBike();
                                        } else {
                                            reLogin(CarInfoActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                        case "1":
                            // The menu title reads this field when the menu is next prepared.
                            isDisable = "0";
                            Toast.makeText(CarInfoActivity.this, "启用成功", Toast.LENGTH_SHORT).show();
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Appends the JSON array's elements (as strings) to the battery-type list without clearing it
     * first. A null argument requests the list from the server, and an empty string leaves the
     * list unchanged.
     */
    private void getbatlist(String batterytypes) {

        try {

            if (batterytypes != null) {
                if (!batterytypes.equals("")) {
                    JSONArray array = new JSONArray(batterytypes);
                    for (int i = 0; i < array.length(); i++) {
                        this.batterytypes.add(array.get(i).toString());

                    }
                }
            } else {
                // getBattery calls back here with the received array text, which is never null, so
                // this branch cannot start another fetch from that path.
                getBattery();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 禁用车辆
     */
    private void disableBike() {
        // Mirrors enableBike, but success records the bike as disabled ("1"), and the same 60001
        // re-login-and-retry handling applies.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/bike/disableBike.json");
        params.addBodyParameter("bikeid", carInfo.optString("bikeid"));
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("添加车辆回调", result);
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    switch (status) {
                        case "0":
                            String errorCode = json.optString("errorcode");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            disableBike();
                                        } else {
                                            reLogin(CarInfoActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                        case "1":
                            isDisable = "1";
                            Toast.makeText(CarInfoActivity.this, "禁用成功", Toast.LENGTH_SHORT).show();
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 编辑车辆信息
     */
    private void addCarDialog() {
        // Each call inflates a fresh dialog view and rebinds the shared EditText and TextView
        // fields to it, so onActivityResult writes into the newest dialog.
        View view = LayoutInflater.from(CarInfoActivity.this)
                .inflate(R.layout.dialog_main_add_car, null);
        et_car_number = (EditText) view.findViewById(R.id.et_car_number);
        et_licence_plate = (EditText) view.findViewById(R.id.et_licence_plate);
        et_imei = (EditText) view.findViewById(R.id.et_imei);
        TextView tvQr = (TextView) view.findViewById(R.id.tv_qr);
        et_ble_address = (EditText) view.findViewById(R.id.et_ble_address);
        tvScanCarNumber = (TextView) view.findViewById(R.id.tv_scan_car_number);
        tvScanLicencePlate = (TextView) view.findViewById(R.id.tv_scan_licence_plate);
        TextView tvScan = (TextView) view.findViewById(R.id.tv_scan);
        FlowRadioGroup radioGroup = (FlowRadioGroup) view
                .findViewById(R.id.rg_battery_type);

        //动态生成电池类型
        for (int i = 0; i < batterytypes.size(); i++) {
            String batterytype = batterytypes.get(i);
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(batterytype);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            radioGroup.addView(radioButton);
            if (batterytype.equals(battert)) {
                radioButton.setChecked(true);
            }
        }
        String lockType = "";
        // Fields are prefilled from carInfo: the car-number field gets bikecode and the licence
        // field gets vin.
        if (carInfo != null) {
            et_car_number.setText(carInfo.optString("bikecode"));
            et_licence_plate.setText(carInfo.optString("vin"));
            et_imei.setText(carInfo.optString("imei"));
            et_ble_address.setText(carInfo.optString("bluetooth"));
            lockType = carInfo.optString("locktype");
        }
        // Only role 3 may edit the VIN field and its scan button; every other role sees them
        // disabled.
        if (roleType != 3) {
            et_licence_plate.setEnabled(false);
            tvScanLicencePlate.setEnabled(false);
        } else {
            et_licence_plate.setEnabled(true);
            tvScanLicencePlate.setEnabled(true);
        }
        RadioGroup rgLockType = (RadioGroup) view.findViewById(R.id.rg_lock_type);
        // The stored lock type is checked before the change listener is attached, so type is set
        // here explicitly. Any value other than "0" or "1" leaves no button checked and type
        // unchanged.
        if (lockType.equals("0")) {
            rgLockType.check(R.id.rb_type1);
            type = 0;
        } else if (lockType.equals("1")) {
            type = 1;
            rgLockType.check(R.id.rb_type2);
        }

        rgLockType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    //毂刹
                    case R.id.rb_type1:
                        type = 0;
                        break;
                    //布控
                    case R.id.rb_type2:
                        type = 1;
                        break;
                }
            }
        });
        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                        // Reads the label of the newly checked button; battert keeps this value
                        // even if the dialog is later cancelled.
                        RadioButton rb = (RadioButton) group.findViewById(checkedId);
                        battert = (String) rb.getText();
                    }
                });
        // Each scan button opens a scanner for result with its own request code, and
        // onActivityResult fills the matching field.
        tvScanCarNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CarInfoActivity.this, CaptureActivity.class);
                CarInfoActivity.this.startActivityForResult(intent, CAR_NUMBER);
            }
        });
        tvScanLicencePlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarInfoActivity.this, CaptureActivity.class);
                CarInfoActivity.this.startActivityForResult(intent, LICENCE_PLATE);
            }
        });

        tvQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarInfoActivity.this, CaptureActivity.class);
                CarInfoActivity.this.startActivityForResult(intent, RESULT_QR);
            }
        });
        tvScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarInfoActivity.this, ScanActivity.class);
                CarInfoActivity.this.startActivityForResult(intent, RESULT_SCAN);
            }
        });
        new AlertDialog.Builder(CarInfoActivity.this)
                .setTitle("编辑车辆")
                .setView(view)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // All four text fields are required after trimming. Battery type
                                // and lock type are optional, and locktype is omitted when type is
                                // -1.
                                String carNum = et_car_number.getText().toString().trim();
                                String licence = et_licence_plate.getText().toString().trim();
                                String imei = et_imei.getText().toString().trim();
                                String bluetooth = et_ble_address.getText().toString().trim();
                                if (!TextUtils.isEmpty(carNum) && !TextUtils.isEmpty(licence) && !TextUtils.isEmpty(imei) && !TextUtils.isEmpty(bluetooth)) {
                                    addCarInfo(carNum, licence, imei, bluetooth, type, battert);
                                } else {
                                    Toast.makeText(CarInfoActivity.this, "输入不能为空!", Toast.LENGTH_SHORT).show();
                                }
                                // type is reset on both buttons, and the dialog cannot be
                                // dismissed any other way (setCancelable(false)), so each dialog
                                // starts with no lock-type choice.
                                type = -1;
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        type = -1;
                    }
                }).setCancelable(false)
                .show();
    }

    /**
     * The parameters are final so that the re-login callback can retry with the same values.
     * Inside this method carNumber and licencePlate refer to the parameters, not the fields.
     */
    private void addCarInfo(final String carNumber, final String licencePlate, final String gps, final String ble, final int type, final String batteryType) {

        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        DialogUtil.showProgressDialog(CarInfoActivity.this, "正在修改车辆信息");
        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/bike/editBike.json");
        params.addBodyParameter("bikeid", carInfo.optString("bikeid"));
        params.addBodyParameter("bikecode", carNumber);
        params.addBodyParameter("vin", licencePlate);
        params.addBodyParameter("bluetooth", ble);
        params.addBodyParameter("imei", gps);
        // locktype is sent only when the user chose or had a lock type, so -1 leaves the server's
        // value unchanged.
        if (type != -1) {
            params.addBodyParameter("locktype", type + "");
        }
        params.addBodyParameter("batterytype", batteryType);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.optString("status");
                    switch (status) {
                        case "1":
                            Toast.makeText(CarInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            // The refresh uses the bike code just submitted, which means a renamed
                            // bike can still be found.
                            getCarInfoByAgency(carNumber);
                            break;
                        case "0":
                            String errorcode = json.optString("errorcode");
                            // On errorcode "60001" the edit is retried after quickLogin succeeds.
                            // Other errors show the server's message.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            addCarInfo(carNumber, licencePlate, gps, ble, type, batteryType);
                                        } else {
                                            reLogin(CarInfoActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = json.optString("msg");
                                Toast.makeText(CarInfoActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queries bikes with a single filter, bikecode EQ the given code, on page 1 with page size 15.
     * The first row becomes carInfo and the marker is redrawn directly.
     */
    private void getCarInfoByAgency(String bikecode) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/bike/queryBike.json");
        params.addBodyParameter("filters[0].key", "bikecode");
        params.addBodyParameter("filters[0].opr", "EQ");
        params.addBodyParameter("filters[0].values[0]", bikecode);
        params.addBodyParameter("page", "1");
        params.addBodyParameter("pageSize", "15");
        DialogUtil.showProgressDialog(this, "加载刷新信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    switch (status) {
                        case "1":
                            JSONObject jsonResult = json.getJSONObject("result");
                            JSONArray jsonArray = jsonResult.getJSONArray("rows");
                            ArrayList<JSONObject> list = FormatUtil.jsonArrayToArrayListJSONObject(jsonArray);
                            // Only mBLEAddress is refreshed from the new row. isDisable, useGps
                            // and carNumber keep the values set by getBike.
                            carInfo = list.get(0);
                            mBLEAddress = carInfo.optString("bluetooth");
                            setCarAmap();
                            break;
                        case "0":
                            String message = json.getString("msg");
                            Toast.makeText(CarInfoActivity.this, message, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the bike by id, stores carInfo and its derived fields, and hands the redraw to the
     * handler. A "0" status shows the server's message.
     */
    private void getBike(String bikeid) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/bike/getBike.json");
        params.addBodyParameter("bikeid", bikeid);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    switch (status) {
                        case "1":
                            JSONObject jsonResult = json.optJSONObject("result");
                            carInfo = jsonResult.optJSONObject("bike");
                            carNumber = carInfo.optString("bikecode");
                            isDisable = carInfo.optString("disabled");
                            mBLEAddress = carInfo.optString("bluetooth");
                            isGps = true;
                            // useGps truth table: status "3" → false; any other status → true only
                            // when terminalstatus is "1".
                            if (!carInfo.optString("status").equals("3")) {
                                if (carInfo.optString("terminalstatus").equals("1")) {
                                    useGps = true;
                                } else {
                                    useGps = false;
                                }
                            } else {
                                useGps = false;
                            }
                            // The redraw and menu retitle run through the handler rather than
                            // inline in this callback.
                            handler.sendEmptyMessage(SET_CAR_AMAP);
                            break;
                        case "0":
                            String msg = json.getString("msg");
                            Toast.makeText(CarInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a remote lock by bike id. The progress dialog closes on any response, "0" shows the
     * server's message, and "1" confirms success.
     */
    private void lockBike(String bikeid) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/bike/lockBike.json");
        params.addBodyParameter("bikeid", bikeid);
        DialogUtil.showProgressDialog(CarInfoActivity.this, "上锁中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                Log.i("查询车辆回调", result);
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    switch (status) {
                        case "0":
                            String msg = json.getString("msg");
                            Toast.makeText(CarInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                            Toast.makeText(CarInfoActivity.this, "上锁成功", Toast.LENGTH_SHORT).show();
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as lockBike, sent to the unlock endpoint with its own progress text.
     */
    private void unlockBike(String bikeid) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/bike/unlockBike.json");
        params.addBodyParameter("bikeid", bikeid);
        DialogUtil.showProgressDialog(CarInfoActivity.this, "解锁中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                Log.i("查询车辆回调", result);
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    switch (status) {
                        case "0":
                            String msg = json.getString("msg");
                            Toast.makeText(CarInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                            Toast.makeText(CarInfoActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same request-and-toast pattern as lockBike, asking the server to restart the bike's
     * Bluetooth.
     */
    private void restartBluetooth(String bikeid) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/bike/restartBluetooth.json");
        params.addBodyParameter("bikeid", bikeid);
        DialogUtil.showProgressDialog(CarInfoActivity.this, "蓝牙重启中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                Log.i("查询车辆回调", result);
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    switch (status) {
                        case "0":
                            String msg = json.getString("msg");
                            Toast.makeText(CarInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                            Toast.makeText(CarInfoActivity.this, "蓝牙重启成功", Toast.LENGTH_SHORT).show();
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // An error code of 0 means a valid fix. The coordinates are written to the inherited
        // preferences editor and to the string fields, and the device marker is moved. Failures
        // are only logged.
        if (aMapLocation.getErrorCode() == 0) {
            editor.putString("latitude", "" + aMapLocation.getLatitude());
            editor.putString("longitude", "" + aMapLocation.getLongitude());
            editor.apply();
            latitude = "" + aMapLocation.getLatitude();
            longitude = "" + aMapLocation.getLongitude();
            Log.i("定位", "" + aMapLocation.getLongitude() + "," + aMapLocation.getLatitude());
            setMyLocation(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
        } else {
            Log.i("定位故障", aMapLocation.getErrorInfo());
        }
    }

    /**
     * 获取电池类型
     */
    private void getBattery() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.operator.example/android/appcustomer/open/getBatteryTypes.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    String status = resultJson.getString("status");
                    switch (status) {
                        case "0":
                            String errorCode = resultJson.optString("errorcode");
                            String msg = resultJson.optString("msg");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            getBattery();
                                        } else {
                                            reLogin(CarInfoActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(CarInfoActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":
                            JSONObject result_json = resultJson.optJSONObject("result");
                            JSONArray array = result_json.optJSONArray("batterytypes");
                            // The array is turned back into JSON text so that getbatlist can parse
                            // it the same way as the intent extra.
                            getbatlist(array.toString());
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
