/*
 * Shows a franchisee's vehicles and operating areas on an AMap map. onCreate sets up the MapView,
 * initView draws each area from the "districts" extra, and getBikes(1) starts the vehicle
 * download. Each page adds one marker per vehicle, coloured by battery, and the next page is
 * requested while pages come back full. AMap's MapView expects every activity lifecycle call to be
 * forwarded to it, which the overrides below do. Location updates from the base class go to
 * setMyLocation, which keeps one marker and one 200 m circle for the user.
 */
package com.quamerio.ope.main;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.quamerio.ope.R;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

import java.util.ArrayList;

/**
 * 车辆地图：加盟商的全部车辆和运营区域
 */
public class ShowCarActivity extends LocationBaseActivity {

    /**
     * Page size sent to the server. A page that returns exactly this many rows is taken as a sign
     * that more may follow.
     */
    private static final int PAGE_SIZE = 100;
    private MapView mapView;
    private AMap aMap;
    /**
     * The user's position marker and circle are kept so that setMyLocation can remove the old ones
     * before drawing new ones. Both are null until the first successful fix.
     */
    private Marker myMarker;
    private Circle myCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_car);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView gets its onCreate before initView calls getMap on it.
        mapView.onCreate(savedInstanceState);
        initView();
        getBikes(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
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

    private void initView() {
        initToolbar(true, "车辆地图", "");
        aMap = mapView.getMap();
        // Default zoom until the first page of vehicles recentres the camera.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true marks the click as handled, so only the info window opens and the
                // map's own marker-click handling is skipped.
                marker.showInfoWindow();
                return true;
            }
        });
        //运营区域
        String districts = getIntent().getStringExtra("districts");
        // The extra is a JSON array of areas, each an array of {lat, lng} objects. A missing
        // coordinate reads as NaN through optDouble. A malformed string stops parsing at the bad
        // entry, and areas already drawn stay on the map.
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

    /**
     * Draws one area twice: a red dotted polyline as the visible border, and a filled polygon
     * whose stroke alpha is 0 so only its fill shows (alpha 51 of 255, about 20%). Needs at least
     * one point, because args.get(0) is read to close the line.
     */
    private void setPolyline(ArrayList<LatLng> args) {
        PolygonOptions polygonOption = new PolygonOptions();
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < args.size(); i++) {
            polygonOption.add(args.get(i));
            polylineOptions.add(args.get(i));
        }
        // Repeating the first point closes the ring, since a polyline is not closed automatically
        // the way a polygon is.
        polylineOptions.add(args.get(0));
        polylineOptions.width(7);
        polylineOptions.color(Color.RED);
        polylineOptions.zIndex(1);
        polylineOptions.visible(true);
        polylineOptions.setDottedLine(true);
        polylineOptions.useGradient(true);
        polylineOptions.geodesic(true);
        aMap.addPolyline(polylineOptions);
        polygonOption.strokeWidth(7)
                .strokeColor(Color.argb(0, 235, 95, 69))
                .fillColor(Color.argb(51, 255, 19, 19));
        aMap.addPolygon(polygonOption);
    }

    private void addBikeMarker(JSONObject bike) {
        // Vehicles whose lat or lng is missing or empty get no marker.
        if (bike.optString("lat").equals("") || bike.optString("lng").equals("")) {
            return;
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(bike.optDouble("lat"), bike.optDouble("lng")));
        markerOptions.title("车牌:" + bike.optString("bikecode"));
        markerOptions.snippet("电量:" + bike.optString("electricity") + "%");
        // Picks the icon by battery level. Above 60 uses the 100 icon, 41 to 60 the 60 icon, 21 to
        // 40 the 40 icon. 20 or less uses the 20 icon, and so does a missing value, which optInt
        // reads as 0. For example, 45 selects show_car_electric_60.
        int electric = bike.optInt("electricity");
        if (electric > 60) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.show_car_electric_100));
        } else if (electric > 40) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.show_car_electric_60));
        } else if (electric > 20) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.show_car_electric_40));
        } else {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.show_car_electric_20));
        }
        aMap.addMarker(markerOptions);
    }

    /**
     * 分页加载全部车辆
     */
    private void getBikes(final int pageNo) {
        // Without a network nothing is requested, so paging also stops here if the connection
        // drops between pages.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/bike/queryBike.json");
        params.addBodyParameter("page", pageNo + "");
        params.addBodyParameter("pageSize", PAGE_SIZE + "");
        // DialogUtil holds a single shared progress dialog. Each page shows it again and that
        // page's response dismisses it.
        DialogUtil.showProgressDialog(this, "加载车辆信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.getString("status")) {
                        case "1":
                            JSONArray rows = jsonObject.optJSONObject("result").getJSONArray("rows");
                            for (int i = 0; i < rows.length(); i++) {
                                addBikeMarker(rows.getJSONObject(i));
                            }
                            // Only page 1 recentres the map, on its first vehicle and only if that
                            // vehicle has a latitude, so later pages do not move the view.
                            if (pageNo == 1 && rows.length() > 0 && !rows.getJSONObject(0).optString("lat").equals("")) {
                                JSONObject first = rows.getJSONObject(0);
                                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(first.optDouble("lat"), first.optDouble("lng")), 14));
                            }
                            // A full page of 100 rows triggers the next page, and a shorter or
                            // empty page ends the chain. If the total is an exact multiple of 100,
                            // one extra empty page is fetched.
                            if (rows.length() == PAGE_SIZE) {
                                getBikes(pageNo + 1);
                            }
                            break;
                        case "0":
                            // Error code 60001 leads to quickLogin and a retry of the same page
                            // number, or to reLogin if quickLogin reports failure. Any other error
                            // shows the server's msg text.
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            getBikes(pageNo);
                                        } else {
                                            reLogin(ShowCarActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(ShowCarActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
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
     * Replaces, rather than adds to, the user's marker and the translucent grey 200 m circle
     * around it.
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
        int gray = Color.argb(50, 1, 1, 1);
        myCircle = aMap.addCircle(new CircleOptions().center(latLng).radius(200).strokeColor(gray).fillColor(gray).strokeWidth(2));
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Error code 0 is AMap's success value. Failed fixes leave the previous marker in place.
        if (aMapLocation.getErrorCode() == 0) {
            setMyLocation(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
        }
    }
}
