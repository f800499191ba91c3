/*
 * Base activity that runs AMap location updates in step with the activity lifecycle and logs each
 * result. The client and its options are created in onCreate through initAmap, configured and
 * started by initAmapLocation, stopped in onPause, restarted in onResume and released in
 * onDestroy. Subclasses inherit this lifecycle and receive fixes through onLocationChanged, which
 * they may override.
 */
package com.quamerio.ope.main;

import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public abstract  class LocationBaseActivity extends BaseActivity implements AMapLocationListener {

    /**
     * Null before onCreate and after onDestroy; each lifecycle method and initAmap check it before
     * use.
     */
    protected AMapLocationClient locationClient = null;
    protected AMapLocationClientOption locationOption = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAmap();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the client already exists from onCreate, so updates are just
        // started; the else branch runs only when the client is null.
        if(locationClient!=null){
            locationClient.startLocation();
        }else {
            initAmapLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            // Clearing both fields makes a later initAmap or initAmapLocation build a new client
            // instead of reusing the destroyed one.
            locationClient = null;
            locationOption = null;
        }

    }
    /**
     * 初始化定位信息
     */
    protected void initAmap() {
        // Guarded so repeated calls create at most one client.
        if(locationClient==null ) {
            locationClient = new AMapLocationClient(getApplicationContext());
            locationOption = new AMapLocationClientOption();
            locationClient.setLocationListener(this);
            initAmapLocation();
        }
    }

    /**
     * 初始化定位参数
     */
    protected void initAmapLocation() {

        // Also builds the client when there is none, so this method can run on its own from
        // onResume.
        if(locationClient==null){
            locationClient = new AMapLocationClient(getApplicationContext());
            locationOption = new AMapLocationClientOption();
            locationClient.setLocationListener(this);
        }
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setNeedAddress(true);
        // 2000*10 is 20000 ms, so a fix is requested every 20 seconds.
        locationOption.setInterval(2000*10);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A null result is ignored; error code 0 means success, and any other code is logged as a
        // failure with its info and detail.
        if (amapLocation == null) {
            return;
        } else if (amapLocation.getErrorCode() == 0) {
            // 解析定位结果
            Log.i("定位成功","");
            Log.i("定位类型: ", ""+ amapLocation.getLocationType());
            Log.i("经    度    : ", "" + amapLocation.getLongitude());
            Log.i("纬    度    : ", "" + amapLocation.getLatitude());
            Log.i("精    度    : ", amapLocation.getAccuracy() + "米");
            Log.i("提供者    : ", "" + amapLocation.getProvider());
            // Speed, bearing and satellite count are logged only for GPS fixes; other providers
            // log the address fields requested through setNeedAddress.
            if (amapLocation.getProvider().equalsIgnoreCase("gps")) {
                // 以下信息只有提供者是GPS时才会有
                Log.i("速    度    : ", amapLocation.getSpeed() + "米/秒" );
                Log.i("角    度    : ", "" + amapLocation.getBearing());
                // 获取当前提供定位服务的卫星个数
                Log.i("星    数    : ", ""+amapLocation.getSatellites());
            } else {
                // 提供者是GPS时是没有以下信息的
                Log.i("国    家    : ", ""+amapLocation.getCountry( ));
                Log.i("省            : ", "" + amapLocation.getProvince());
                Log.i("市            : ", "" + amapLocation.getCity());
                Log.i("城市编码 : ", "" + amapLocation.getCityCode());
                Log.i("区            : ", "" + amapLocation.getDistrict());
                Log.i("区域 码   : ", "" + amapLocation.getAdCode());
                Log.i("地    址    : ", "" + amapLocation.getAddress());
                Log.i("兴趣点    : ", "" + amapLocation.getPoiName());
            }
        } else {
            //显示错误信息：错误码、错误信息和错误描述
            Log.i("定位失败","");
            Log.i("错误码:",amapLocation.getErrorCode()+"\n");
            Log.i("错误信息:",amapLocation.getErrorInfo()+"\n");
            Log.i("错误描述:",amapLocation.getLocationDetail()+"\n");
        }
    }
}
