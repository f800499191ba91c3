/*
 * Shows the route a bike took within a user-chosen time range as markers and a line on an AMap
 * map, fetching location rows from a server one page at a time. The date dialog builds start and
 * end strings, and getHistory requests a page. Each non-empty page goes through the handler to
 * setAMapMarker and setLine. setLine then requests the next page, starting one second after that
 * page's last point and keeping the same end. This repeats until the server reports a total of
 * zero, when an end marker is drawn. lngList, alllatLng, tag and the last-point fields carry state
 * from page to page, and the dialog resets them before each new range.
 */
package com.quamerio.ope.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.quamerio.ope.R;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DateUtil;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * Forwards the activity lifecycle to the MapView and runs the fetch-and-draw loop on the thread
 * that created the handler, which is the main thread since the activity builds it.
 */
public class CarHistoryLocationActivity extends LocationBaseActivity {

    private MapView mapView;

    private AMap aMap;

    private String id = "";

    /**
     * startDate is the range start built by the dialog. endDate stays the upper bound of every
     * paged request in the range, while the lower bound moves forward page by page.
     */
    private String startDate, endDate;
    /**
     * Captured once when the activity is built and never refreshed, so the dialog always prefills
     * both ends with that same moment, even when reopened later.
     */
    private Calendar c = Calendar.getInstance();

    /**
     * Holds the rows of the most recent page only, because getHistory replaces the list on each
     * response.
     */
    private ArrayList<JSONObject> lngList = new ArrayList<>();
    boolean isfirst = false;
    Polyline polyline;
    /**
     * Accumulates the points of every page in the current range, in arrival order. It is cleared
     * only when the dialog opens.
     */
    ArrayList<LatLng> alllatLng;
    Marker marker;
    /**
     * Replaced with a new list on every page by setAMapMarker, so it refers only to the latest
     * page's markers.
     */
    private ArrayList<Marker> markers;
    /**
     * Page counter for the current range. The dialog sets it to -1 and each GET_HISTORY message
     * increments it first, so it is 0 while the first page draws, which is when the start icon is
     * applied.
     */
    int tag = -1;

    private String bikeid;
    /**
     * Last and first point of the latest page, written by setLine. lastTime being non-null and
     * non-empty tells getHistory that at least one page was drawn, so an end marker can be placed.
     */
    String lastTime, firstTime;
    Double lastLat, lastLng, firstLat, firstLng;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // GET_CAR_LOCATION opens the range dialog. GET_HISTORY draws the page now in lngList,
            // and setLine inside it also starts the next request, so the messages keep coming
            // until a page reports no data.
            switch (msg.what) {
                case GET_CAR_LOCATION:
                    getCarLocationByDateDialog();
                    break;
                case GET_HISTORY:
                    tag++;
                    setAMapMarker(lngList);
                    setLine();
                    break;

            }
        }
    };

    final private int GET_CAR_LOCATION = 1;
    final private int GET_HISTORY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The MapView must receive onCreate with the saved state before initView reaches
        // mapView.getMap() through initAMap.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_history_location);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        // initDate must run first, because initView ends up opening the dialog, which clears
        // alllatLng, and it fills bikeid for the requests.
        initDate();
        initView();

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
    protected void onStop() {
        super.onStop();
        // Drops a pending draw-and-request step so the paging loop does not continue after the
        // activity stops. A request already in flight is not cancelled here.
        handler.removeMessages(GET_HISTORY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mapView.onDestroy();
    }


    private void initView() {
        initToolbar(true, "历史轨迹", "选择时间");
        initAMap();

        // Tapping the toolbar text wipes everything drawn, including earlier pages' polylines and
        // the end marker, then reopens the range dialog.
        tv_toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(aMap!=null){
                    aMap.clear();
                }
                handler.sendEmptyMessage(GET_CAR_LOCATION);
            }
        });

    }

    private void initDate() {

        // Identifier of the bike, passed as the bikeid query parameter on every page. It is null
        // if the launching intent lacks the extra.
        bikeid = getIntent().getStringExtra("bikeid");
        alllatLng = new ArrayList<>();
    }


    private void initAMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        UiSettings mUiSettings = aMap.getUiSettings();
        mUiSettings.setZoomControlsEnabled(false);//隐藏放大缩小按钮
        // Returning false leaves AMap's default marker-click handling in place, such as showing
        // the info window with the snippet.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {//Marker点击事件

            @Override
            public boolean onMarkerClick(Marker marker) {
                //返回 true 则表示接口已响应事件，否则返回false
                return false;
            }
        });

        // Opens the range dialog as soon as the map is ready, so the screen starts by asking for a
        // time range.
        handler.sendEmptyMessage(GET_CAR_LOCATION);

    }

    private void getCarLocationByDateDialog() {

       //清除上次轨迹
        if (polyline != null) {
            // Only the polyline stored last is removed here. Toolbar taps go through aMap.clear()
            // first, which removes every overlay.
            polyline.remove();
            isfirst = false;
        }

        //清除上次点击的图标在画新的轨迹
        if (markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                marker = markers.get(i);
                marker.remove();
            }
            markers.clear();
        }
        //新的时间段从头画起
        alllatLng.clear();
        // Reset to -1 so the first page of the new range gets tag 0 and the green start icon.
        // Clearing lastTime keeps an empty new range from placing an end marker at the previous
        // range's last point.
        tag = -1;
        lastTime = null;


        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_car_location_date, null);

        final EditText et_start_year = (EditText) dialogView.findViewById(R.id.et_start_year);
        final EditText et_start_month = (EditText) dialogView.findViewById(R.id.et_start_month);
        final EditText et_start_day = (EditText) dialogView.findViewById(R.id.et_start_day);
        final EditText et_start_hour = (EditText) dialogView.findViewById(R.id.et_start_hour);
        final EditText et_start_minute = (EditText) dialogView.findViewById(R.id.et_start_minute);
        final EditText et_end_year = (EditText) dialogView.findViewById(R.id.et_end_year);
        final EditText et_end_month = (EditText) dialogView.findViewById(R.id.et_end_month);
        final EditText et_end_day = (EditText) dialogView.findViewById(R.id.et_end_day);
        final EditText et_end_hour = (EditText) dialogView.findViewById(R.id.et_end_hour);
        final EditText et_end_minute = (EditText) dialogView.findViewById(R.id.et_end_minute);

        // Calendar.MONTH is zero-based, hence the +1 on the month fields below. Hour and minute
        // come from the same captured Calendar, so both ends start out equal.
        et_start_year.setText(c.get(Calendar.YEAR) + "");
        et_start_month.setText((c.get(Calendar.MONTH)+1) + "");
        et_start_day.setText(c.get(Calendar.DAY_OF_MONTH) + "");
        et_start_hour.setText(c.get(Calendar.HOUR_OF_DAY) + "");
        et_start_minute.setText(c.get(Calendar.MINUTE) + "");

        et_end_year.setText(c.get(Calendar.YEAR) + "");
        et_end_month.setText((c.get(Calendar.MONTH)+1) + "");
        et_end_day.setText(c.get(Calendar.DAY_OF_MONTH) + "");
        et_end_hour.setText(c.get(Calendar.HOUR_OF_DAY) + "");
        et_end_minute.setText(c.get(Calendar.MINUTE) + "");


        new AlertDialog.Builder(this)
                .setTitle("选择时间段")
                .setView(dialogView)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String start_year = et_start_year.getText().toString().trim();
                        String start_month = et_start_month.getText().toString().trim();
                        String start_day = et_start_day.getText().toString().trim();
                        String start_hour = et_start_hour.getText().toString().trim();
                        String start_minute = et_start_minute.getText().toString().trim();

                        String end_year = et_end_year.getText().toString().trim();
                        String end_month = et_end_month.getText().toString().trim();
                        String end_day = et_end_day.getText().toString().trim();
                        String end_hour = et_end_hour.getText().toString().trim();
                        String end_minute = et_end_minute.getText().toString().trim();

                        // Any blank field rejects the input with a toast. The dialog still closes,
                        // as AlertDialog buttons dismiss it, and the user must tap the toolbar to
                        // try again.
                        if (start_year.equals("") || start_month.equals("") || start_day.equals("") || start_hour.equals("") || start_minute.equals("") ||
                                end_year.equals("") || end_month.equals("") || end_day.equals("") || end_hour.equals("") || end_minute.equals("")) {
                            Toast.makeText(CarHistoryLocationActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();

                        } else {
                            // Each part whose length is not exactly 2 gets a leading "0". For
                            // example "3" becomes "03" and "12" stays "12", which yields the
                            // two-digit form the pattern expects.
                            String _start_month = start_month.length() == 2 ? start_month : "0" + start_month;
                            String _start_day = start_day.length() == 2 ? start_day : "0" + start_day;
                            String _start_hour = start_hour.length() == 2 ? start_hour : "0" + start_hour;
                            String _start_minute = start_minute.length() == 2 ? start_minute : "0" + start_minute;

                            String _end_month = end_month.length() == 2 ? end_month : "0" + end_month;
                            String _end_day = end_day.length() == 2 ? end_day : "0" + end_day;
                            String _end_hour = end_hour.length() == 2 ? end_hour : "0" + end_hour;
                            String _end_minute = end_minute.length() == 2 ? end_minute : "0" + end_minute;

                            // The seconds are fixed at "00". The pattern yyyy-MM-dd HH:mm:ss
                            // matches the one addSecond parses, and the paged requests depend on
                            // that match.
                            startDate = start_year + "-" + _start_month + "-" + _start_day + " " + _start_hour + ":" + _start_minute + ":" + "00";
                            endDate = end_year + "-" + _end_month + "-" + _end_day + " " + _end_hour + ":" + _end_minute + ":" + "00";


                            long[] times = DateUtil.getTimes(startDate, endDate);
                            Log.i("times", times[1] + "");

                            // Only the two values DateUtil.getTimes returns decide this. The range
                            // is refused when the first is above 1, or when it equals 1 and the
                            // second is above 1. Otherwise the first page is requested from
                            // startDate.
                            if (times[0] > 1 || (times[0] == 1 && times[1] > 1)) {
                                Toast.makeText(CarHistoryLocationActivity.this, "输入的时间请不要超过一天",Toast.LENGTH_SHORT).show();
                            } else {
                                getHistory(startDate, endDate);
                                Log.i("开始时间", startDate);
                                Log.i("结束时间", endDate);
                            }
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .show();

    }

    /**
     * The server is always asked for page 1 with 50 rows. Paging happens by moving startTime
     * forward, not by changing the page number.
     */
    private void getHistory(final String startTime, final String endTime) {

        // Without a network connection only a toast is shown and the loop stops, so a range
        // interrupted mid-way keeps whatever pages were drawn.
        if (!NetUtil.hasNet(CarHistoryLocationActivity.this)) {
            Toast.makeText(CarHistoryLocationActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/bike/locationHistory.json");
        params.addQueryStringParameter("bikeid", bikeid);
        params.addQueryStringParameter("from", startTime);
        params.addQueryStringParameter("to", endTime);
        params.addQueryStringParameter("page", "1");
        params.addQueryStringParameter("pageSize", "50");
        try {
            // Failures while showing the progress dialog are only logged, so the request still
            // goes out.
            DialogUtil.showProgressDialog(CarHistoryLocationActivity.this, "正在查询", false, false);
        } catch (Exception e) {
            Log.e("CarHistory", e.getMessage() + "");
        }
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                // The progress dialog is dismissed before the body is parsed, so a parse error
                // does not leave it showing.
                DialogUtil.dismissProgressDialog();
                Log.i("历史轨迹", result);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    switch (jsonObject.getString("status")) {
                        case "1":
                            JSONObject resultObject = jsonObject.optJSONObject("result");
                            JSONArray rows = resultObject.getJSONArray("rows");
                            // Rows are stored before the handler message is sent. The GET_HISTORY
                            // handler reads lngList rather than a message argument.
                            lngList = FormatUtil.jsonArrayToArrayListJSONObject(rows);
                            // A total above zero continues the loop through the handler. Zero ends
                            // it, and the red end marker is placed only if an earlier page set
                            // lastTime.
                            if (resultObject.optDouble("total") > 0) {
                                handler.sendEmptyMessage(GET_HISTORY);
                            } else {

                                Log.e("jj", "lastTime  " + lastTime);
                                if(lastTime != null && !lastTime.equals("")){
                                    setLastAMapMarker();
                                }
                                Toast.makeText(CarHistoryLocationActivity.this, "已无更多数据", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "0":

                            String errorcode = jsonObject.optString("errorcode");
                            // Error code 60001 triggers a quick login. On success the same page is
                            // requested again with the same bounds; otherwise the user is sent to
                            // log in again. The return skips the generic error toast.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isLogin) {
                                        if (isLogin) {
                                            getHistory(startTime, endTime);
                                        } else {
                                            reLogin(CarHistoryLocationActivity.this);
                                        }
                                    }
                                });
                                return;
                            }
                            String msg = jsonObject.optString("msg");
                            Toast.makeText(CarHistoryLocationActivity.this, msg,Toast.LENGTH_SHORT).show();
                            break;

                    }
                } catch (JSONException e) {
                    // A malformed response is only printed, which ends the paging loop silently.
                    e.printStackTrace();
                }
            }

        });

    }


    /**
     * Adds one marker per row, each showing its locationtime as the snippet with its info window
     * opened. Row 0 of the first page (tag 0) gets the green icon and z-index 1; every other point
     * uses AMap's default marker.
     */
    private void setAMapMarker(ArrayList<JSONObject> argList) {
        if (argList == null)
            return;
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {//Marker点击事件

            @Override
            public boolean onMarkerClick(Marker marker) {
                //返回 true 则表示接口已响应事件，否则返回false
                return false;
            }
        });
        // A new list per page means the previous page's markers stay on the map but are no longer
        // tracked here.
        markers = new ArrayList<>();

        for (int i = 0; i < argList.size(); i++) {
            JSONObject jsonObject = argList.get(i);
            MarkerOptions markerOptions = new MarkerOptions();
            LatLng latLng = new LatLng(jsonObject.optDouble("lat"), jsonObject.optDouble("lng"));

            Log.e("jj", "dd   " + jsonObject.optString("locationtime"));
            markerOptions.snippet(jsonObject.optString("locationtime"));

            markerOptions.position(latLng);
            if (tag == 0 && i == 0) {
                markerOptions.zIndex(1);
                markerOptions.icon(BitmapDescriptorFactory
                        .fromResource(R.mipmap.gps_green));
            }
            marker = aMap.addMarker(markerOptions);
            marker.showInfoWindow();
            markers.add(marker);


        }


    }

    /**
     * Marks the final point of the whole range with a red icon above other overlays. It relies on
     * lastLat and lastLng being set by an earlier setLine, since LatLng needs primitive doubles.
     */
    private void setLastAMapMarker() {

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {//Marker点击事件

            @Override
            public boolean onMarkerClick(Marker marker) {
                //返回 true 则表示接口已响应事件，否则返回false
                return false;
            }
        });
        MarkerOptions markerOptions = new MarkerOptions();
        Log.e("jj", "lastLat  " + lastLat);
        LatLng latLng = new LatLng(lastLat, lastLng);

        markerOptions.snippet("结束时间:" +lastTime);

        markerOptions.position(latLng);
        markerOptions.zIndex(1);
        markerOptions.icon(BitmapDescriptorFactory
                .fromResource(R.mipmap.gps_red));
        aMap.addMarker(markerOptions).showInfoWindow();


    }

    /**
     * Places a green marker at the first point of the most recent page, using the firstLat,
     * firstLng and firstTime values recorded by setLine.
     */
    private void setFirstAMapMarker() {

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {//Marker点击事件

            @Override
            public boolean onMarkerClick(Marker marker) {
                //返回 true 则表示接口已响应事件，否则返回false
                return false;
            }
        });
        MarkerOptions markerOptions = new MarkerOptions();
        Log.e("jj", "lastLat  " + lastLat);
        LatLng latLng = new LatLng(firstLat, firstLng);
        markerOptions.snippet("结束时间:" +firstTime);

        markerOptions.position(latLng);
        markerOptions.zIndex(1);
        markerOptions.icon(BitmapDescriptorFactory
                .fromResource(R.mipmap.gps_green));
        aMap.addMarker(markerOptions).showInfoWindow();


    }

    /**
     * Reads the first and last rows of lngList, so it relies on the page holding at least one row.
     * It ends by starting the next request, which closes the loop.
     */
    public void setLine() {
        for (int i = 0; i < lngList.size(); i++) {
            // alllatLng collects every page of the chosen range. Each page's polyline is therefore
            // drawn through every point collected before it as well.
            alllatLng.add(new LatLng(lngList.get(i).optDouble("lat"), lngList.get(i).optDouble("lng")));
        }
        // Zoom level 17 centred on the newest point, so the camera follows the route as pages
        // arrive.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                alllatLng.get(alllatLng.size() - 1), 17
        ));

        setPolyline(alllatLng);

        // Kept so that the zero-total response can place the end marker at the true last point of
        // the range.
        lastTime = lngList.get(lngList.size() - 1).optString("locationtime");
        lastLat = lngList.get(lngList.size() - 1).optDouble("lat");
        lastLng = lngList.get(lngList.size() - 1).optDouble("lng");

        firstTime = lngList.get(0).optString("locationtime");
        firstLat = lngList.get(0).optDouble("lat");
        firstLng = lngList.get(0).optDouble("lng");

        // 从本页最后一个点之后继续查询下一页
        getHistory(addSecond(lngList.get(lngList.size() - 1).optString("locationtime")), endDate);

    }

    /**
     * Each call adds a new polyline and stores only the newest in polyline. Earlier, shorter lines
     * remain under it, covered by the same points.
     */
    private void setPolyline(ArrayList<LatLng> latLngArrayList) {
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < latLngArrayList.size(); i++) {
            polylineOptions.add(latLngArrayList.get(i));
        }

        polylineOptions.width(7);

        // Opaque, almost black. Alpha 255 and 1 for each colour channel.
        polylineOptions.color(Color.argb(255, 1, 1, 1));

        polylineOptions.zIndex(1);

        polylineOptions.visible(true);

        // Non-geodesic means straight segments on the map projection between consecutive points.
        polylineOptions.geodesic(false);

        polyline = aMap.addPolyline(polylineOptions);// 添加到地图上


    }

    /**
     * 获取传入时间的一秒后的时间
     */

    public String addSecond(String time) {
        // Same pattern the dialog builds, so times from the dialog and the server's locationtime
        // strings are expected in this form. It uses the device's default time zone for both
        // parsing and formatting.
        SimpleDateFormat sdf1 = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        java.util.Date date = null;
        try {
            date = sdf1.parse(time);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar.add carries over into larger fields. For example, a time of 23:59:59
            // becomes 00:00:00 of the next day, so the next page starts strictly after the last
            // point drawn.
            cal.add(Calendar.SECOND, 1);
            date = cal.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sdf1.format(date);
    }
}
