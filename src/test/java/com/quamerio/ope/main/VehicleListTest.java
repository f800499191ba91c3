/*
 * Tests the vehicle list that role "4" sees: agency switching, two pages with refresh, filters,
 * search across load-more, the rented count and adding a vehicle. codes() reads the screen's
 * private adapter, so order checks are on its data. addBikes writes to the server, so it must run
 * before open() for the first load to include the copies. The add test runs real scans: qrFrame
 * paints a ZXing code into a preview frame fed to CaptureActivity, and a Vehicle advertising its
 * address feeds ScanActivity. Each scan result is handed back to the list by hand.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;
import com.quamerio.ope.adapter.MainAdapter;
import com.quamerio.ope.ble.ScanActivity;
import com.quamerio.ope.vehicle.Vehicle;
import com.quamerio.ope.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The vehicle list, home screen of roles 2/3/4 (B2 on its agency bar, B3–B7). */
public class VehicleListTest extends AppTest {

    /**
     * Set by open(), so open() must come before codes() or any screen access.
     */
    private MainActivity list;

    // the operator's home screen, once the list and the agency have arrived
    private void open() throws Exception {
        signIn("13800000005", "4");
        list = start(MainActivity.class);
        waitUntil(() -> text(list, R.id.tv_agency).equals("城东加盟商"));
    }

    private String codes() {
        StringBuilder codes = new StringBuilder();
        for (JSONObject bike : ((MainAdapter) ReflectionHelpers.getField(list, "adapter")).getData()) {
            codes.append(bike.optString("bikecode")).append(' ');
        }
        return codes.toString().trim();
    }

    private void addBikes(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Each copy of bike 2 goes through toString so that it is a separate object. For n =
            // 40 the ids run "10" to "139", the codes C30 to C339 and the batteries 20 to 59.
            server.table("bikes").add(new JSONObject(server.row("bikes", "bikeid", "2").toString())
                    .put("bikeid", "1" + i).put("bikecode", "C3" + i).put("electricity", 20 + i));
        }
    }

    @Test
    public void switchAgencyFromTheAgencyBar() throws Exception {
        open();
        click(list, R.id.ll_agency);
        pick(list, "agencyLv", 1);
        waitUntil(() -> codes().equals("B2001"));
        assertEquals("城西加盟商", text(list, R.id.tv_agency));
        assertEquals("全部(1)", text(list, R.id.tv_sort));
    }

    @Test
    public void twoPagesByBatteryRefreshAndOpen() throws Exception {
        addBikes(40);
        open();
        ListView vehicles = list.findViewById(R.id.xListView);
        assertEquals(40, rows(vehicles));
        // Six seeded bikes of this agency plus 40 copies make 46, of which the first page holds
        // 40. The seventh seeded row, B2001, belongs to the other agency.
        assertEquals("全部(46)", text(list, R.id.tv_sort));
        // The 13 characters are three codes: B1004, then the copies C30 and C31 with batteries 20
        // and 21.
        assertEquals("B1004 C30 C31", codes().substring(0, 13));
        list.onLoadMore();
        idle(1000);
        waitUntil(() -> rows(vehicles) == 46);
        assertEquals("B1001 B1006", codes().substring(codes().length() - 11));
        list.onRefresh();
        idle(1000);
        waitUntil(() -> rows(vehicles) == 40);

        // Position 1 is the first data row, whose bike id is "4"; the agency's districts travel as
        // a JSON string.
        vehicles.performItemClick(null, 1, 1);
        Intent car = nextStarted(list);
        assertEquals(CarInfoActivity.class.getName(), car.getComponent().getClassName());
        assertEquals("4", car.getStringExtra("bikeid"));
        assertEquals(server.row("agencies", "custid", "1").getJSONArray("districts").toString(), car.getStringExtra("districts"));
    }

    @Test
    public void filtersWithTheirCounts() throws Exception {
        open();
        String[] labels = {"全部(6)", "未出租(3)", "已出租(2)", "未启用(1)"};
        String[] rows = {"B1004 B1003 B1002 B1005 B1001 B1006", "B1003 B1002 B1006", "B1005 B1001", "B1004"};
        // Filters are visited 1, 2, 3 and then 0, so the last pass checks that returning to all
        // restores six rows. The three filter counts sum to that six.
        for (int i : new int[]{1, 2, 3, 0}) {
            click(list, R.id.tv_sort);
            pick(list, "listView", i);
            final String label = labels[i];
            waitUntil(() -> text(list, R.id.tv_sort).equals(label));
            assertEquals(rows[i], codes());
        }
    }

    @Test
    public void searchKeepsItsCodeOnLoadMore() throws Exception {
        addBikes(40);
        open();
        SearchView search = (SearchView) list.findViewById(R.id.sv_car);
        search.setQuery("B100", true);
        waitUntil(() -> text(list, R.id.tv_sort).equals("全部(6)"));
        // With a query set, the next page must keep the search: afterwards only the six B100 codes
        // are listed, none of the C3 copies.
        list.onLoadMore();
        idle(1000);
        waitUntil(() -> !dialog().isShowing());
        assertEquals("B1004 B1003 B1002 B1005 B1001 B1006", codes());
        search.setQuery("Z9", true);
        waitUntil(() -> text(list, R.id.tv_sort).equals("全部(0)"));
        assertEquals("", codes());
    }

    @Test
    public void rentedCount() throws Exception {
        open();
        assertEquals("当前租车:2人", text(list, R.id.tv_total_rented));
        server.row("bikes", "bikeid", "2").put("rentstatus", 1);
        list.onRefresh();
        idle(1000);
        // Setting rentstatus 1 on bike 2 raises the count from 2 to 3 after a refresh.
        waitUntil(() -> text(list, R.id.tv_total_rented).equals("当前租车:3人"));
    }

    @Test
    public void addVehicleByScansAndNotWithAnEmptyField() throws Exception {
        open();
        click(list, R.id.fab);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("输入不能为空!", toast());
        assertEquals(7, server.table("bikes").size());

        // Zeroed before the second fab click; the test depends on this for the click to open the
        // dialog again.
        ReflectionHelpers.setStaticField(MainActivity.class, "lastClickTime", 0L);
        click(list, R.id.fab);
        AlertDialog dialog = (AlertDialog) dialog();
        dialog.findViewById(R.id.tv_scan_car_number).performClick();
        ShadowActivity.IntentForResult qr = shadowOf(list).getNextStartedActivityForResult();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = start(CaptureActivity.class, qr.intent);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // The frame's code text ends in B3001, which is stored as the bike code checked below.
        shadowOf(camera).invokePreviewCallback(qrFrame("http://app.example/static/download/index.html?B3001"));
        // Robolectric does not deliver results between activities, so each scan's result intent is
        // passed to the list here.
        shadowOf(list).receiveResult(qr.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());

        dialog.findViewById(R.id.tv_scan).performClick();
        Intent ble = shadowOf(list).getNextStartedActivityForResult().intent;
        ScanActivity scan = start(ScanActivity.class, ble);
        new Vehicle("A1:B2:C3:D4:E5:09").advertise();
        idle(0);
        RecyclerView devices = (RecyclerView) scan.findViewById(R.id.rv_scan);
        // A RecyclerView makes no child views until it is measured and laid out, so getChildAt(0)
        // needs these two calls.
        devices.measure(0, 0);
        devices.layout(0, 0, 480, 800);
        devices.getChildAt(0).performClick();
        shadowOf(list).receiveResult(ble, Activity.RESULT_OK, shadowOf(scan).getResultIntent());

        ((EditText) dialog.findViewById(R.id.et_licence_plate)).setText("VIN3001");
        ((EditText) dialog.findViewById(R.id.et_imei)).setText("860000000003001");
        dialog.findViewById(R.id.rb_type2).performClick();
        ((RadioGroup) dialog.findViewById(R.id.rg_battery_type)).getChildAt(3).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "添加成功".equals(toast()));
        JSONObject bike = server.row("bikes", "bikecode", "B3001");
        assertEquals("1 72V20Ah", bike.getString("locktype") + " " + bike.getString("batterytype"));
        // The Bluetooth address is stored without its colons.
        assertEquals("A1B2C3D4E509", bike.getString("bluetooth"));
        assertEquals("VIN3001", bike.getString("vin"));
        assertEquals("860000000003001", bike.getString("imei"));
    }

    // a 640×480 NV21 preview frame with the QR code in its grey plane
    private static byte[] qrFrame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 holds a full-size grey plane followed by half as many colour bytes: 640 × 480 × 3 /
        // 2 = 460800 bytes, all filled white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // Only the grey plane is written. Offsets 120 and 40 centre the 400-pixel code,
                // since (640 − 400) / 2 = 120 and (480 − 400) / 2 = 40; dark modules become 0.
                frame[(y + 40) * 640 + x + 120] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }
}
