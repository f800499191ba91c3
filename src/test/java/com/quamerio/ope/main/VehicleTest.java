/*
 * Opens vehicles as a repair worker does, from the home list, and checks the vehicle screen's map,
 * its menu actions and the records screens against the test server. open() signs in and starts
 * MainActivity on its first call only, and AppTest's openVehicle goes from that list to the
 * vehicle screen. JUnit builds a new instance per test, so each test signs in once. Each action is
 * checked on server rows after waiting for the reply's toast. The last test signs in again with
 * role "0" to reach a staff member's records through the staff list.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.Marker;
import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;
import com.quamerio.ope.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

/** C1–C4 and C8: a vehicle opened from the vehicle list, its records, and a staff member's records. */
public class VehicleTest extends AppTest {

    private MainActivity main;

    /** Opens a vehicle from the home screen's list, as a repair worker taps it. */
    private CarInfoActivity open(String bikecode) throws Exception {
        if (main == null) {
            signIn("13800000003", "2");
            main = start(MainActivity.class);
        }
        return openVehicle(main, bikecode);
    }

    private static Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    /** Opens the records screen and waits for today's (empty) records. */
    private static OperationRecordActivity records(Intent intent) throws Exception {
        OperationRecordActivity records = start(OperationRecordActivity.class, intent);
        // The progress dialog closing marks today's answer, which is empty, so date picks start
        // from a loaded screen.
        waitUntil(() -> !dialog().isShowing());
        return records;
    }

    @Test
    public void vehicleOnTheMap() throws Exception {
        // Location permissions are granted before the screen opens, so that the fixes simulated
        // below reach it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CarInfoActivity car = open("B1002");
        Marker marker = map(car).getMarkers().get(0);
        assertEquals(30.273, marker.getPosition().latitude, 1e-9);
        assertEquals("车架:VIN1002\n车牌:B1002", marker.getTitle());
        assertTrue(marker.getSnippet(), marker.getSnippet().contains("电量:55%\n锁类型：布控\n终端:通畅"));
        assertTrue(marker.getSnippet().contains("出租状态:未出租(已启用)\nGPS状态：在线"));
        assertTrue(marker.isInfoWindowShown());
        assertEquals(R.mipmap.show_car_electric_60, marker.getIcon().getResId());
        assertEquals(2, map(car).getPolygons().size());
        assertEquals(4, map(car).getPolygons().get(0).getPoints().size());

        LocationManager manager = (LocationManager) car.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.2741);
        fix.setLongitude(120.1551);
        fix.setAccuracy(5);
        // Runs up to 100 rounds, about 10 s of real time, until a circle appears. Each round
        // stamps the fix with the current time, simulates it, sleeps and runs the looper. The
        // circle must then have radius 200 and a centre within 0.01 of the fix.
        for (int i = 0; i < 100 && map(car).getCircles().isEmpty(); i++) {
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(fix);
            Thread.sleep(100);
            idle(1000);
        }
        Circle circle = map(car).getCircles().get(0);
        assertEquals(200, circle.getRadius(), 0);
        assertEquals(30.2741, circle.getCenter().latitude, 0.01);
    }

    @Test
    public void disableAndEnable() throws Exception {
        CarInfoActivity car = open("B1002");
        assertEquals("禁用车辆", toolbar(car).getMenu().getItem(0).getTitle().toString());
        // The same menu item toggles: it first disables the bike (disabled "1"), then enables it
        // again ("0").
        shadowOf(car).clickMenuItem(R.id.menu_activate);
        waitUntil(() -> "禁用成功".equals(toast()));
        assertEquals("1", server.row("bikes", "bikeid", "2").getString("disabled"));
        shadowOf(car).clickMenuItem(R.id.menu_activate);
        waitUntil(() -> "启用成功".equals(toast()));
        assertEquals("0", server.row("bikes", "bikeid", "2").getString("disabled"));
    }

    @Test
    public void edit() throws Exception {
        final CarInfoActivity car = open("B1002");
        shadowOf(car).clickMenuItem(R.id.menu_change_activate);
        Dialog dialog = dialog();
        EditText imei = (EditText) dialog.findViewById(R.id.et_imei);
        assertEquals("860000000000002", imei.getText().toString());
        // The edit dialog comes filled from the bike, with the licence plate locked.
        assertFalse(dialog.findViewById(R.id.et_licence_plate).isEnabled());
        dialog.findViewById(R.id.tv_scan_car_number).performClick();
        Intent scan = nextStarted(car);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // A scan result handed back by hand fills the car-number field with the code inside the
        // braces, B1012.
        shadowOf(car).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "$zupig{B1012}"));
        assertEquals("B1012", ((EditText) dialog.findViewById(R.id.et_car_number)).getText().toString());
        imei.setText("860000000000012");
        ((EditText) dialog.findViewById(R.id.et_ble_address)).setText("A1B2C3D4E512");
        dialog.findViewById(R.id.rb_type1).performClick();
        ((RadioGroup) dialog.findViewById(R.id.rg_battery_type)).getChildAt(2).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Waiting for the marker title as well means the screen has reloaded the edited bike, not
        // only shown the toast.
        waitUntil(() -> "修改成功".equals(toast()) && map(car).getMarkers().get(0).getTitle().endsWith("B1012"));
        JSONObject bike = server.row("bikes", "bikeid", "2");
        // The first lock-type button and the third battery button give locktype "0" and 60V20Ah.
        assertEquals("B1012 860000000000012 A1B2C3D4E512 0 60V20Ah", bike.getString("bikecode") + " " + bike.getString("imei")
                + " " + bike.getString("bluetooth") + " " + bike.getString("locktype") + " " + bike.getString("batterytype"));
        click(car, R.id.btn_car_control);
        // The control screen gets the new Bluetooth address, so the edit reaches screens opened
        // afterwards.
        assertEquals("A1B2C3D4E512", nextStarted(car).getStringExtra("bleAddress"));

        shadowOf(car).clickMenuItem(R.id.menu_change_activate);
        ((EditText) dialog().findViewById(R.id.et_imei)).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        // An empty IMEI is refused at once, and the server keeps the previous one.
        assertEquals("输入不能为空!", toast());
        assertEquals("860000000000012", server.row("bikes", "bikeid", "2").getString("imei"));
    }

    @Test
    public void menuBeforeTheVehicleHasArrived() throws Exception {
        // Finishing the first screen keeps the sign-in and main for the fresh start below.
        open("B1002").finish();
        CarInfoActivity car;
        synchronized (server) { // the bike's answer is still on its way
            car = start(CarInfoActivity.class, new Intent().putExtra("bikeid", "2"));
            shadowOf(car).clickMenuItem(R.id.menu_activate);
            idle(0);
        }
        waitUntil(() -> !map(car).getMarkers().isEmpty());
        // The menu click made before the bike arrived leaves it enabled: disabled stays "0".
        assertEquals("0", server.row("bikes", "bikeid", "2").getString("disabled"));
    }

    @Test
    public void lockAndUnlock() throws Exception {
        CarInfoActivity car = open("B1002");
        shadowOf(car).clickMenuItem(R.id.menu_gps_unlock);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "解锁成功".equals(toast()));
        assertEquals("0", server.row("bikes", "bikeid", "2").getString("locked"));
        shadowOf(car).clickMenuItem(R.id.menu_gps_lock);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "上锁成功".equals(toast()));
        assertEquals("1", server.row("bikes", "bikeid", "2").getString("locked"));

        car = open("B1003");
        // B1003's terminal is shown as unreachable, so unlocking it is refused at once with a
        // toast and the bike stays locked.
        assertTrue(map(car).getMarkers().get(0).getSnippet().contains("终端:不通"));
        shadowOf(car).clickMenuItem(R.id.menu_gps_unlock);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("车辆终端不通！", toast());
        assertEquals("1", server.row("bikes", "bikeid", "3").getString("locked"));
    }

    @Test
    public void connectionRecords() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        CarInfoActivity car = open("B1002");
        shadowOf(car).clickMenuItem(R.id.menu_operation_record);
        final OperationRecordActivity records = records(nextStarted(car));
        assertEquals("连接记录", toolbar(records).getTitle().toString());
        server.dropSessions(); // the session expires before a day is picked: the screen signs in again silently
        click(records, R.id.btn_date);
        pickDate(yesterday);
        final ListView list = (ListView) records.findViewById(R.id.record_list);
        // Yesterday holds two connections, by the users ending 03 and 04, the first at 09:00:00.
        waitUntil(() -> texts(list, R.id.tv_user_name).size() == 2);
        assertEquals("[13800000003, 13800000004]", texts(list, R.id.tv_user_name).toString());
        assertEquals(yesterday + " 09:00:00", texts(list, R.id.tv_operate_time).get(0));

        signIn("13800000001", "0");
        final ServerManagerActivity staff = start(ServerManagerActivity.class);
        final ListView users = (ListView) staff.findViewById(R.id.server_list);
        waitUntil(() -> texts(users, R.id.tv_username).contains("电话: 13800000004"));
        // Tapping that row opens the user's options; the +1 skips the position ahead of the data
        // rows.
        users.performItemClick(null, texts(users, R.id.tv_username).indexOf("电话: 13800000004") + 1, 0);
        // The second option opens that staff member's operation records rather than connection
        // records, as the title shows.
        choose(1);
        final OperationRecordActivity mine = records(nextStarted(staff));
        assertEquals("操作记录", toolbar(mine).getTitle().toString());
        click(mine, R.id.btn_date);
        pickDate(yesterday);
        final ListView mineList = (ListView) mine.findViewById(R.id.record_list);
        waitUntil(() -> texts(mineList, R.id.tv_bikecode).size() == 1);
        assertEquals(yesterday + " 10:30:00", texts(mineList, R.id.tv_operate_time).get(0));
    }
}
