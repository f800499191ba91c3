/*
 * Each test signs in as role 3, opens bike B1002 from the home list, and taps the control button
 * to start CarBleActivity, with BluetoothLeService registered for binding beforehand. Vehicle
 * objects advertise, answer frames and record the commands they receive. The server's tables show
 * what the screen uploaded, such as connect times, charge levels and battery changes. The last
 * test tears the screen down and runs the same connection through VehicleBlueActivity and
 * BlueService instead.
 */
package com.quamerio.ope.ble;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;
import com.quamerio.ope.main.CarBleActivity;
import com.quamerio.ope.main.CarInfoActivity;
import com.quamerio.ope.main.MainActivity;
import com.quamerio.ope.main.VehicleBlueActivity;
import com.quamerio.ope.vehicle.Vehicle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F1–F6: CarInfoActivity's control button → CarBleActivity → BluetoothLeService → the vehicle. */
public class CarBleTest extends AppTest {
    private Vehicle vehicle;
    private ActivityController<CarBleActivity> screen;
    private CarBleActivity ble;

    /** The service as Android would bind it. */
    static void bindable(Class<? extends Service> type, Service service) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the service's binder for its component, so a later bindService from the
        // activity gets it. This must happen before the activity starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
    }

    @Before
    public void open() throws Exception {
        vehicle = new Vehicle("A1:B2:C3:D4:E5:02");   // bike 2 (B1002), not rented
        bindable(BluetoothLeService.class, Robolectric.setupService(BluetoothLeService.class));
        signIn("13800000004", "3"); // a patrol worker taps the bike in the home screen's list
        CarInfoActivity info = openVehicle(start(MainActivity.class), "B1002");
        click(info, R.id.btn_car_control);
        // The controller is kept so tests can pause, stop and destroy the screen before starting
        // another.
        screen = Robolectric.buildActivity(CarBleActivity.class, nextStarted(info)).setup();
        ble = screen.get();
    }

    private Button button(int id) {
        return ble.findViewById(id);
    }

    private void connect(Vehicle v) throws Exception {
        v.advertise();
        // The hardware version query marks a finished handshake; the idle then lets the screen
        // update its buttons.
        waitUntil(() -> v.received.contains("AT+HardwareVersion=?"));
        idle(0);
    }

    private int lockIcon() {
        // The resource id the background was created from tells which icon is showing.
        return shadowOf(button(R.id.btn_lock).getBackground()).getCreatedFromResId();
    }

    @Test
    public void connectHandshakeHeartbeatReconnect() throws Exception {
        // The controls stay disabled until a vehicle connects.
        assertFalse(button(R.id.btn_lock).isEnabled());
        connect(vehicle);
        assertTrue(button(R.id.btn_lock).isEnabled() && button(R.id.btn_now_status).isEnabled()
                && button(R.id.btn_seat_lock).isEnabled() && button(R.id.btn_change_bettary).isEnabled());
        assertEquals(R.mipmap.lock, lockIcon());
        // The handshake command is the first thing the vehicle receives.
        assertEquals("AT+QUAMERIO", vehicle.received.get(0));
        assertEquals(86400, vehicle.rentSeconds);
        // The server records the connect time on the bike and an operation row of type CONNECT.
        waitUntil(() -> server.row("bikes", "bikeid", "2").has("connecttime"));
        JSONObject op = server.table("operations").get(server.table("operations").size() - 1);
        assertEquals("2/CONNECT", op.optString("bikeid") + "/" + op.optString("operatetype"));

        vehicle.heartbeat();
        waitUntil(() -> vehicle.heartbeats == 1);

        vehicle.received.clear();
        // After the link drops, the screen reconnects without a tap, and the handshake query
        // arrives again.
        vehicle.dropLink();
        waitUntil(() -> vehicle.received.contains("AT+HardwareVersion=?"));   // reconnected by itself
        idle(0);
        assertTrue(button(R.id.btn_lock).isEnabled());
    }

    @Test
    public void noAnswerTimesOutAndRetries() throws Exception {
        // Polls in real time, idling the main looper every 200 ms, with a 30 s limit.
        long end = System.currentTimeMillis() + 30000;   // the screen waits 20 s
        while (!message().equals("连接超时请再次尝试！") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            idle(0);
        }
        assertEquals("连接超时请再次尝试！", message());
        assertFalse(button(R.id.btn_lock).isEnabled());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ble.isFinishing());
        // The finished screen is destroyed before the one it started is created.
        screen.pause().stop().destroy();
        ble = start(CarBleActivity.class, nextStarted(ble));
        connect(vehicle);
        assertTrue(button(R.id.btn_lock).isEnabled());
    }

    @Test
    public void scanPicksAnotherVehicle() throws Exception {
        click(ble, R.id.tv_toolbar);
        Intent scan = nextStarted(ble);
        ScanActivity list = start(ScanActivity.class, scan);
        Vehicle other = new Vehicle("A1:B2:C3:D4:E5:09");
        other.advertise();
        // Both advertisements arrive before the looper runs, and both must be listed.
        vehicle.advertise();   // two hits before the list is drawn: both are listed
        idle(0);
        RecyclerView rv = list.findViewById(R.id.rv_scan);
        assertEquals(2, rv.getAdapter().getItemCount());
        // A spec of 0 is UNSPECIFIED with size 0; the layout creates the row views so
        // getChildAt(0) exists.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        assertEquals("A1:B2:C3:D4:E5:09", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_ble_address)).getText().toString());
        assertEquals("[2, 1, 6]", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_scan_record)).getText().toString());
        // The original bike advertising again must not change which vehicle row 0 selects.
        vehicle.advertise();   // the bike's own address in range while the list is open
        idle(0);
        rv.getChildAt(0).performClick();
        assertTrue(list.isFinishing());
        // The list's result is delivered to the screen by hand, with the request's own intent.
        shadowOf(ble).receiveResult(scan, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle(0);
        connect(other);
        assertTrue(button(R.id.btn_lock).isEnabled());
        // The original bike received nothing, so only the picked vehicle was connected.
        assertTrue(vehicle.received.isEmpty());
    }

    @Test
    public void unlockAndLock() throws Exception {
        connect(vehicle);
        click(ble, R.id.btn_lock);
        // Waits for both the vehicle's state and the icon, since the answer arrives on another
        // thread.
        waitUntil(() -> !vehicle.locked && lockIcon() == R.mipmap.unlock);
        assertEquals(0, vehicle.guard);
        // The message is read from the latest dialog even after it has closed.
        assertEquals("正在解锁中", message());   // locktype 1, closed by the vehicle's 0x13
        assertFalse(dialog().isShowing());
        Thread.sleep(600);   // the button takes one click per 500 ms
        click(ble, R.id.btn_lock);
        waitUntil(() -> vehicle.locked && lockIcon() == R.mipmap.lock);
        assertEquals(3, vehicle.guard);
    }

    @Test
    public void seatOpened() throws Exception {
        connect(vehicle);
        click(ble, R.id.btn_seat_lock);
        waitUntil(() -> "鞍座锁解锁状态".equals(toast()));
        assertFalse(vehicle.seatLocked);
    }

    @Test
    public void statusReadAndLevelUploaded() throws Exception {
        // 420 of 1000 is shown as 42% and uploaded as 42.
        vehicle.qRemainder = 420;
        vehicle.faults = 0x08;
        connect(vehicle);
        click(ble, R.id.btn_now_status);
        waitUntil(() -> "上传成功".equals(toast()));
        assertEquals(42, server.row("bikes", "bikeid", "2").getInt("electricity"));
        String shown = message();
        assertTrue(shown, shown.startsWith("电量:42%(420/1000)\n故障信息:欠压保护故障\n固件版本:2.0.1"));
    }

    @Test
    public void batteryChangeRecorded() throws Exception {
        // A full counter gives the level 100.
        vehicle.qRemainder = 1000;
        connect(vehicle);
        click(ble, R.id.btn_change_bettary);
        waitUntil(() -> "换电成功!".equals(toast()));
        List<JSONObject> changes = server.table("batterychanges");
        JSONObject last = changes.get(changes.size() - 1);
        // The change row keeps the earlier level (55) and the new one (100).
        assertEquals("2 55 100", last.optString("bikeid") + " " + last.optInt("oldelectricity") + " " + last.optInt("electricity"));
        assertEquals(100, server.row("bikes", "bikeid", "2").getInt("electricity"));
    }

    @Test
    public void twinOnBlueServiceRetriesWithoutALaterTimeout() throws Exception { // VehicleBlueActivity
        // The first screen is torn down so that only the second screen talks to the vehicle.
        screen.pause().stop().destroy();
        VehicleBlueActivity twin = start(VehicleBlueActivity.class, new Intent().putExtra("bleAddress", "A1B2C3D4E502")
                .putExtra("bikeid", "2").putExtra("locktype", "1"));
        // With no service bound yet, 8 s of looper time is enough for the failure popup to appear.
        idle(8000);   // its service is not up yet: the failure popup
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.item_tip_ok).performClick();
        ServiceConnection binding = ReflectionHelpers.getField(twin, "mServiceConnection");
        // Delivers the binding by hand after the retry tap, as if the service had just come up.
        binding.onServiceConnected(null, Robolectric.setupService(BlueService.class).onBind(null));   // up after the retry
        connect(vehicle);
        assertTrue(twin.findViewById(R.id.btn_lock).isEnabled());
        // 28 more seconds without a newer popup show that no earlier timeout is still pending.
        idle(28000);
        assertEquals(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }
}
