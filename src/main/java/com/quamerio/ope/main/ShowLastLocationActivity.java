/*
 * Shows one vehicle on an AMap map and also marks the device's own position when location fixes
 * arrive. The car marker carries an icon chosen by battery level and a title with its code.
 * onCreate reads the intent extras, sets up the map and asks for location permissions. It then
 * posts a handler message, so setCarAmap draws the car only after onCreate has returned. Fixes
 * delivered to onLocationChanged are stored, written to the fields the car marker is built from,
 * and drawn as a marker with a circle.
 */
package com.quamerio.ope.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;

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
import com.quamerio.ope.R;

public class ShowLastLocationActivity extends LocationBaseActivity{

    private String carNumber = "";              //后台编号
    private String mBLEAddress = "";            //蓝牙地址

    protected BluetoothManager mBluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;


    private String latitude = "";
    private String longitude = "";

    private MapView mapView;
    private AMap aMap;
    private Marker carMarker;
    private Marker myMarker;
    private Circle myCircle;

    /**
     * Message code for the handler below; it is the only value the handler acts on, and other
     * codes are ignored.
     */
    private final int SET_CAR_AMAP = 2;

    private String bikecode;
    private int electric;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case SET_CAR_AMAP:
                    setCarAmap();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_last_location);
        mapView = (MapView) findViewById(R.id.map);
        // The map view receives the saved state here, before initView calls getMap through
        // initAMap.
        mapView.onCreate(savedInstanceState);
        initData();
        initView();
        initListener();
        loadPermission();

        // Posted rather than called directly, so the car marker is drawn only after onCreate
        // finishes, by which time initView has already set aMap.
        handler.sendEmptyMessage(SET_CAR_AMAP);
    }

    private void loadPermission() {
        // Below API 23 nothing is requested here. From API 23 up, both branches ask for the two
        // location permissions with request code 1, and the result goes to
        // onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            //判断权限是否已经授予
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }else{
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 1:
            case 2:
                // Only the first entry of grantResults is checked, which is the first permission
                // in the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // initView has already set aMap in onCreate, so the null check in initAMap
                    // makes this call leave the map as it is.
                    initAMap();
                    Log.i("Test","设置位置定位：");
                }
                break;

            case 3:
                Log.i("Test","获取位置权限成功！");
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mapView.onResume ()，实现地图生命周期管理
        mapView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mapView.onPause ()，实现地图生命周期管理
        mapView.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mapView.onDestroy();
    }




    /**
     * 初始化数据
     */
    private void initData(){
        // Coordinates stay strings until setCarAmap parses them, and a missing extra leaves null.
        // electric defaults to 0 when absent, which selects the lowest battery icon.
        latitude = getIntent().getStringExtra("latitude");
        longitude = getIntent().getStringExtra("longitude");
        bikecode = getIntent().getStringExtra("bikecode");
        electric = getIntent().getIntExtra("electric", 0);
    }

    private void initListener(){

    }


    /**
     * 初始化控件
     */
    private void initView(){

        initToolbar(true, "车辆信息", "");
        initAMap();

    }


    private void initAMap(){
        // The null check means repeated calls, from initView and from the permission result,
        // configure the map only once.
        if(aMap==null) {
            aMap = mapView.getMap();
            aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
            aMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

            UiSettings settings = aMap.getUiSettings();
            settings.setZoomControlsEnabled(false);
            settings.setMyLocationButtonEnabled(false);

            aMap.setMyLocationEnabled(false);

        }

    }

    private void setCarAmap() {

        // Removing the old marker keeps a single car marker if this method runs again.
        if(carMarker!=null){
            carMarker.remove();
        }

        // Both strings must hold numbers, because a null or non-numeric extra makes parseDouble
        // throw here. onLocationChanged also overwrites these two fields with the device's
        // position.
        LatLng carLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(carLatLng, 17));

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(carLatLng);
        markerOptions.title("车牌:" + bikecode);

        invalidateOptionsMenu();

        BitmapDescriptor bitmapDescriptor = null;

        // Buckets work as follows: above 60 gets the full icon, 41 to 60 the 60 icon, 21 to 40 the
        // 40 icon, and anything else, including 0 and negatives, the 20 icon. For example,
        // electric 45 fails the first test, passes the second, and shows show_car_electric_60.
        if (electric > 60) {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.show_car_electric_100);        //100%
        } else if (electric > 40 && electric <= 60) {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.show_car_electric_60);        //60%
        } else if (electric > 20 && electric <= 40) {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.show_car_electric_40);        //40%
        } else {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.show_car_electric_20);        //20%
        }

        if (bitmapDescriptor != null) {
            markerOptions.icon(bitmapDescriptor);
        }
        carMarker = aMap.addMarker(markerOptions);
        carMarker.showInfoWindow();
        // Returning true consumes the click, so the map's default marker handling is skipped and
        // the tap only reopens the info window.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            // marker 对象被点击时回调的接口
            // 返回 true 则表示接口已响应事件，否则返回false
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                return true;
            }
        });

        // A touch that starts on the map hides the car's info window. The listener reads the
        // carMarker field, so it always acts on the newest marker, and each run of setCarAmap
        // replaces both listeners.
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    carMarker.hideInfoWindow();
                }
            }
        });
    }

    private void setMyLocation(LatLng latLng){

        // The old marker and circle are removed first, so each fix leaves exactly one of each on
        // the map.
        if(myMarker!=null){
            myMarker.remove();
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));

        myMarker = aMap.addMarker(markerOptions);

        if (myCircle != null) {
            myCircle.remove();
        }
        // Draws a circle of radius 200 around the fix, with stroke and fill sharing a near-black
        // colour at alpha 50 out of 255.
        myCircle = aMap.addCircle(new CircleOptions().center(latLng)
                .radius(200)
                .strokeColor(Color.argb(50, 1, 1, 1))
                .fillColor(Color.argb(50, 1, 1, 1))
                .strokeWidth(2));
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
       // Error code 0 means a successful fix. Any other code only logs the error info and leaves
       // the map unchanged.
       if(aMapLocation.getErrorCode()==0){
           editor.putString("latitude", aMapLocation.getLatitude()+"");
           editor.putString("longitude", aMapLocation.getLongitude()+"");
           editor.apply();
           // These are the same fields setCarAmap parses, so a later setCarAmap would put the car
           // marker at this device position.
           latitude = aMapLocation.getLatitude()+"";
           longitude = aMapLocation.getLongitude()+"";
           Log.i("定位", aMapLocation.getLongitude()+","+aMapLocation.getLatitude());
           setMyLocation(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
       }else{
           Log.i("定位故障", aMapLocation.getErrorInfo());

       }


    }
}
