/*
 * Shows a bike's location history on an AMap map, with the start and end times passed in as intent
 * extras and the route fetched from the server in batches that move forward in time. getHistory
 * requests one batch, and a positive total posts GET_HISTORY to the handler. The handler draws
 * that batch's markers and calls setLine, which extends the shared alllatLng route, redraws the
 * polyline, remembers the last point and requests the next batch starting one second after it. The
 * loop ends when a reply reports no rows, and a red end marker then goes on the remembered last
 * point. A time-range dialog can restart the query with bounds the user types in.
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
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.quamerio.ope.R;
import com.quamerio.ope.callback.QuickLoadCallBack;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.FormatUtil;
import com.quamerio.ope.util.NetUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarHistoryLocation2Activity extends LocationBaseActivity{
    private MapView mapView;
    private AMap aMap;
    private String id = "";
    /**
     * Captured when the activity is created, so the dialog fields are prefilled with that moment
     * rather than the moment the dialog opens.
     */
    private Calendar calendar = Calendar.getInstance();//创建一个日历实例
    /**
     * Rows of the latest batch only, replaced on each successful reply; each row is read for lat,
     * lng and locationtime.
     */
    private ArrayList<JSONObject> lngList = new ArrayList<>();
    /**
     * Every point from every batch so far, in arrival order; nothing here clears it, so the drawn
     * route grows with each batch.
     */
    ArrayList<LatLng> alllatLng;

    private String bikeid;//车辆id
    private String startDate;//开始时间
    private String endDate;//结束时间
    boolean isfirst=false;


    Polyline polyline;
    /**
     * Replaced with a new list in each setAMapMarker call, so it holds only the most recent
     * batch's markers, which are the ones the dialog removes.
     */
    private ArrayList<Marker> markers;
    Marker marker;
    /**
     * Time and position of the last point of the latest non-empty batch, set in setLine and used
     * for the red end marker once the server returns no more rows.
     */
    String lastTime;
    Double lastLat,lastLng;
    /**
     * Starts at -1 and rises by one per drawn batch, so it equals 0 only while the first batch's
     * markers are being placed.
     */
    int tag=-1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_history_location);
        mapView = (MapView) findViewById(R.id.map);
        // MapView needs its lifecycle calls forwarded; onCreate must run before getMap, which
        // initView reaches only after this line.
        mapView.onCreate(savedInstanceState);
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
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void initView() {
        initToolbar(true,"历史轨迹","选择时间");
        initAMap();
        // The toolbar text is hidden, yet its click handler clears every overlay from the map and
        // asks the handler to open the time-range dialog.
        tv_toolbar.setVisibility(View.GONE);
        tv_toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aMap.clear();
                handler.sendEmptyMessage(GET_CAR_LOCATION);
            }
        });
    }

    private void initDate() {
        bikeid = getIntent().getStringExtra("bikeid");
        startDate= getIntent().getStringExtra("starttime");
        endDate= getIntent().getStringExtra("endtime");
        alllatLng=new ArrayList<>();
    }

    private void initAMap() {
        if(aMap == null){
            aMap = mapView.getMap();
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false leaves the click unconsumed, so AMap's default marker handling
                // still runs.
                return false;
            }
        });
        // The first request uses the bounds from the intent and starts the batch loop.
        getHistory(startDate,endDate);
    }

    /**
     * Removes the current polyline and latest batch markers, then asks for a new start and end
     * time; on confirm it rebuilds startDate and endDate and calls getHistory with them.
     */
    private void getCarLocationByDateDialog() {
        if (polyline!=null){
            polyline.remove();
            isfirst=false;
        }
        if (markers!=null){
            for (int i=0;i<markers.size();i++){
                marker=markers.get(i);
                marker.remove();
            }
            markers.clear();
        }
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_car_location_date, null);
        final EditText et_start_year = (EditText) v.findViewById(R.id.et_start_year);
        final EditText et_start_month = (EditText) v.findViewById(R.id.et_start_month);
        final EditText et_start_day = (EditText) v.findViewById(R.id.et_start_day);
        final EditText et_start_hour = (EditText) v.findViewById(R.id.et_start_hour);
        final EditText et_start_minute = (EditText) v.findViewById(R.id.et_start_minute);
        final EditText et_end_year = (EditText) v.findViewById(R.id.et_end_year);
        final EditText et_end_month = (EditText) v.findViewById(R.id.et_end_month);
        final EditText et_end_day = (EditText) v.findViewById(R.id.et_end_day);
        final EditText et_end_hour = (EditText) v.findViewById(R.id.et_end_hour);
        final EditText et_end_minute = (EditText) v.findViewById(R.id.et_end_minute);
        // Both start and end fields begin at the same prefilled time, so the user must edit at
        // least the end for a non-empty range.
        et_start_year.setText("" + calendar.get(Calendar.YEAR));
        et_start_month.setText("" + (calendar.get(Calendar.MONTH) + 1));
        et_start_day.setText("" + calendar.get(Calendar.DAY_OF_MONTH));
        et_start_hour.setText("" + calendar.get(Calendar.HOUR_OF_DAY));
        et_start_minute.setText("" + calendar.get(Calendar.MINUTE));
        et_end_year.setText("" + calendar.get(Calendar.YEAR));
        et_end_month.setText("" + (calendar.get(Calendar.MONTH) + 1));
        et_end_day.setText("" + calendar.get(Calendar.DAY_OF_MONTH));
        et_end_hour.setText("" + calendar.get(Calendar.HOUR_OF_DAY));
        et_end_minute.setText("" + calendar.get(Calendar.MINUTE));
        new AlertDialog.Builder(this)
                .setTitle("选择时间段")
                .setView(v)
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

                        // A blank field shows a toast and sends no request; the positive button
                        // still closes the dialog.
                        if (start_year.equals("") || start_month.equals("") || start_day.equals("") || start_hour.equals("") || start_minute.equals("")
                                || end_year.equals("") || end_month.equals("") || end_day.equals("") || end_hour.equals("") || end_minute.equals("")) {
                            Toast.makeText(CarHistoryLocation2Activity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                        } else {
                            String start_month2=start_month;
                            String start_day2=start_day;
                            String start_hour2=start_hour;
                            String start_minute2=start_minute;
                            String end_month2=end_month;
                            String end_day2=end_day;
                            String end_hour2=end_hour;
                            String end_minute2=end_minute;
                            // Pads single-digit fields so the result fits "yyyy-MM-dd HH:mm:ss",
                            // the format addSecond parses. For example, month 3, day 7, hour 9,
                            // minute 5 give "-03-07 09:05:00". The year is used as typed, and
                            // seconds are always 00.
                            if (start_month.length()!=2){
                                start_month2="0"+start_month;
                            }
                            if (start_day.length()!=2){
                                start_day2="0"+start_day;
                            }
                            if (start_hour.length()!=2){
                                start_hour2="0"+start_hour;
                            }
                            if (start_minute.length()!=2){
                                start_minute2="0"+start_minute;
                            }
                            if (end_month.length()!=2){
                                end_month2="0"+end_month;
                            }
                            if (end_day.length()!=2){
                                end_day2="0"+end_day;
                            }
                            if (end_hour.length()!=2){
                                end_hour2="0"+end_hour;
                            }
                            if (end_minute.length()!=2){
                                end_minute2="0"+end_minute;
                            }
                            startDate = start_year + "-" + start_month2 + "-" + start_day2 + " " +
                                    start_hour2 + ":" + start_minute2 + ":00";
                            endDate = end_year + "-" + end_month2 + "-" + end_day2 + " " +
                                    end_hour2 + ":" + end_minute2 + ":00";
                            getHistory(startDate,endDate);
                            Log.i("开始时间",startDate);
                            Log.i("结束时间",endDate);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false).show();
    }

    /**
     * Requests one batch of points between startTime and endTime and routes the result to the
     * handler, to the end-of-data marker, or to a login retry.
     */
    private void getHistory(final String startTime, final String endTime) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://api.example/android/appcustomer/bike/locationHistory.json";
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("bikeid", bikeid);
        params.addQueryStringParameter("from", startTime);
        params.addQueryStringParameter("to", endTime);
        // Page stays 1 on every call; later batches are reached by moving the from time forward,
        // and each request asks for 15 rows.
        params.addQueryStringParameter("page", "1");
        params.addQueryStringParameter("pageSize", "15");
        try {
            // A failure to show the progress dialog is only logged, so the request still goes out.
            DialogUtil.showProgressDialog(this, "正在查询", false, false);
        } catch (Exception e) {
            Log.e("History", "" + e.getMessage());
        }
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                // Dismissed first so the progress dialog closes on every reply that reaches this
                // callback, including ones that fail to parse.
                DialogUtil.dismissProgressDialog();
                Log.i("历史轨迹", response);
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(response);
                    // Only "1" and "0" are handled; any other status leaves the map as it is.
                    switch (jsonObj.getString("status")) {
                        case "1":
                            JSONObject resultObj = jsonObj.optJSONObject("result");
                            lngList = FormatUtil.jsonArrayToArrayListJSONObject(resultObj.getJSONArray("rows"));
                            // optDouble gives NaN for a missing total, and NaN > 0 is false, so a
                            // reply without total is treated like the end of the data.
                            if (resultObj.optDouble("total")>0) {
                                handler.sendEmptyMessage(GET_HISTORY);
                            } else {
                                Log.e("jj", "lastTime  "+lastTime);
                                // lastTime is set only after a non-empty batch, so if the very
                                // first request returns nothing, only the toast appears and no end
                                // marker is drawn.
                                if (lastTime != null && !lastTime.equals("")){
                                    setLastAMapMarker();
                                }
                                Toast.makeText(CarHistoryLocation2Activity.this, "已无更多数据", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "0":
                            if (jsonObj.optString("errorcode").equals("60001")) {
                                // Error 60001 triggers a quick login and, on success, repeats the
                                // same request with the same bounds; on failure the user is sent
                                // to log in again.
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            getHistory(startTime, endTime);
                                        } else {
                                            reLogin(CarHistoryLocation2Activity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObj.optString("msg");
                                Toast.makeText(CarHistoryLocation2Activity.this, msg, Toast.LENGTH_SHORT).show();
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
     * Adds one marker per row at its lat and lng, with the row's locationtime as the info-window
     * snippet, and collects them in markers.
     */
    private void setAMapMarker(ArrayList<JSONObject> lngList) {
        if (lngList == null) {
            return;
        }
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });

        markers=new ArrayList<>();
        for (int i = 0; i < lngList.size(); i++) {
            JSONObject obj = lngList.get(i);
            MarkerOptions options = new MarkerOptions();
            LatLng latLng = new LatLng(obj.optDouble("lat"), obj.optDouble("lng"));
            options.snippet(obj.optString("locationtime"));
            options.position(latLng);
            // Only the first point of the first batch gets the green icon and zIndex 10, marking
            // the start of the route; every other point keeps the default icon.
            if (tag == 0) {
                if (i==0) {
                    options.zIndex(10);
                    options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_green));
                }
            }
            marker = aMap.addMarker(options);
            marker.showInfoWindow();
            markers.add(marker);
        }
    }

    /**
     * Places the red end marker at the last point remembered by setLine, labelled with its time,
     * at zIndex 10 above the route line.
     */
    private void setLastAMapMarker() {
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });

            MarkerOptions options = new MarkerOptions();
        Log.e("jj", "lastLat  "+lastLat);
            // lastLat and lastLng are boxed Doubles; the caller enters here only when lastTime is
            // set, and setLine sets all three together.
            LatLng latLng = new LatLng(lastLat, lastLng);
            options.snippet("结束时间:"+lastTime);
            options.position(latLng);
                options.zIndex(10);
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_red));
            aMap.addMarker(options).showInfoWindow();

    }

    /**
     * Expects lngList to be non-empty, since GET_HISTORY is sent only when total is positive; it
     * reads the batch's last row for the camera, the remembered point and the next request's
     * start.
     */
    public void setLine() {
        for (int j = 0; j < lngList.size(); j++) {
            alllatLng.add(new LatLng(
                    lngList.get(j).optDouble("lat"),
                    lngList.get(j).optDouble("lng")));
        }
        // The camera jumps to the newest point at zoom 17 after each batch, so the view follows
        // the route as it loads.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(alllatLng.get(alllatLng.size()-1),17));
        setPolyline(alllatLng);
        lastTime=lngList.get(lngList.size()-1).optString("locationtime");
        lastLat=lngList.get(lngList.size()-1).optDouble("lat");
        lastLng=lngList.get(lngList.size()-1).optDouble("lng");
        // The next batch starts one second after the last drawn point, with the same endDate as
        // the upper bound; for example a last locationtime ending 10:15:59 gives a from time
        // ending 10:16:00.
        getHistory(addSecond(lngList.get(lngList.size()-1).optString("locationtime")),endDate);
    }

    //轨迹连线
    private void setPolyline(ArrayList<LatLng> list) {
        // Every point passed in goes into one polyline, so each call draws the whole route
        // accumulated so far, not just the new batch.
        PolylineOptions options = new PolylineOptions();
        for (int i = 0; i < list.size(); i++) {
            options.add(list.get(i));
        }
            // Width 7 and an opaque near-black colour; zIndex 1 keeps the line below the start and
            // end markers at zIndex 10.
            options.width(7f).color(Color.argb(255, 1, 1, 1)).zIndex(1f).visible(true);  //绘制样式
            // Non-geodesic, so points are joined by straight segments on the map.
            options.geodesic(false);      //是否大地曲线

            // Each call adds a new polyline and leaves earlier ones on the map; the field keeps
            // only the latest, which is the one the dialog removes.
            polyline = aMap.addPolyline(options);

    }
    /**
     * Parses a time in the "yyyy-MM-dd HH:mm:ss" form the server rows and the dialog use, adds one
     * second and formats it back in the same form.
     */
    public String addSecond(String date){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateB = null;
        try {
            dateB = sdf.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateB);
            // Calendar.add carries over units, so 23:59:59 on the last day of a month becomes
            // 00:00:00 on the first day of the next.
            cal.add(Calendar.SECOND, 1);
            dateB = cal.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sdf.format(dateB);
    }

    /**
     * Created on the main thread, so drawing and the dialog run there even though the network
     * reply only sends a message.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CAR_LOCATION:
                    getCarLocationByDateDialog();
                    break;
                case GET_HISTORY:
                    // Incremented before setAMapMarker so the first batch sees tag 0 and gets the
                    // green start marker.
                    tag++;
                    setAMapMarker(lngList);
                    // Markers are drawn before setLine because setLine already fires the next
                    // request, whose reply replaces lngList.
                    setLine();
                    break;
            }
        }
    };
    /**
     * Final int fields with constant initializers are compile-time constants, so the handler's
     * case labels can use them even though they are declared after it.
     */
    private final int GET_CAR_LOCATION = 1;
    private final int GET_HISTORY = 2;
}
