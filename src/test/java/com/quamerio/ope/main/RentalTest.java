/*
 * Covers the vehicle rental screens against the fake server: one vehicle's orders and a forced
 * return, the income summary and a date range, the renting and long-rent lists with search and
 * paging, and the idle-time list. The tests grow the orders table by copying fixture rows so that
 * the lists need a second page. They drive dialogs with choose and press, then check the screen
 * and the server's orders and bikes rows, where orderstatus FINISH and rentstatus 0 mark a
 * finished rental.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;
import com.quamerio.ope.view.XListView;
import com.quamerio.ope.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;

/** D1–D5: a vehicle's orders, income, orders being rented, long rents, idle times. */
public class RentalTest extends AppTest {

    @Test
    public void vehicleOrdersForcedReturnAndEndPosition() throws Exception { // D1
        signIn("13800000001", "0");
        // The plate and the battery level arrive as extras, and the battery value is later passed
        // on unchanged to the end-position screen.
        CarRentInfoActivity a = start(CarRentInfoActivity.class,
                new Intent().putExtra("carNumber", "B1001").putExtra("electric", 85));
        XListView list = a.findViewById(R.id.xListView);
        waitUntil(() -> rows(list) == 1);
        assertEquals("正在出租中", text(list, 1, R.id.tv_state));
        assertFalse(dialog().isShowing()); // the load dialogs are gone
        // getView builds a fresh view for row 1 and clicks it, which opens the choice dialog
        // without a laid-out list.
        list.getAdapter().getView(1, null, list).performClick();
        choose(0); // 联系用户
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the call dials the renter's number from the order as a tel URI.
        assertEquals("tel:13900000001", nextStarted(a).getDataString());

        list.getAdapter().getView(1, null, list).performClick();
        choose(1); // 意外还车: the preview
        waitUntil(() -> message().contains("此次订单消费"));
        assertTrue(message().contains("当前账户余额：55.5元"));
        server.dropSessions(); // the return meets an expired session: signed in again, it is repeated
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "还车成功".equals(toast()));
        JSONObject order = server.row("orders", "orderid", "1");
        assertEquals("FINISH", order.getString("orderstatus"));
        assertEquals(0, server.row("bikes", "bikeid", "1").getInt("rentstatus"));
        // Both outcomes are accepted: after the return, the list may drop the finished order or
        // keep it marked finished.
        waitUntil(() -> rows(list) == 0 || text(list, 1, R.id.tv_state).equals("出租完成"));

        // the day the order started: its end position
        click(a, R.id.btn_date);
        // The first ten characters of starttime are its date in the form LocalDate.parse reads.
        pickDate(LocalDate.parse(order.getString("starttime").substring(0, 10)));
        waitUntil(() -> rows(list) == 1 && text(list, 1, R.id.tv_state).equals("出租完成"));
        list.getAdapter().getView(1, null, list).performClick();
        choose(1); // 还车位置
        Intent end = nextStarted(a);
        assertEquals(ShowLastLocationActivity.class.getName(), end.getComponent().getClassName());
        assertEquals(order.getString("endlat"), end.getStringExtra("latitude"));
        assertEquals(order.getString("endlng"), end.getStringExtra("longitude"));
        // The battery level from the launch intent travels on with the end coordinates.
        assertEquals(85, end.getIntExtra("electric", 0));
    }

    @Test
    public void incomeSummaryAndRange() throws Exception { // D2
        signIn("13800000001", "0");
        LocalDate today = LocalDate.now();
        server.row("orders", "orderid", "1").put("starttime", today + " 00:00:00"); // today at any hour
        server.row("orders", "orderid", "3").put("starttime", today + " 00:00:00");
        CarRentRecordActivity a = start(CarRentRecordActivity.class);
        waitUntil(() -> !text(a, R.id.week_rel).isEmpty());
        // Each line joins the order count and two amounts with spaces, for today, for yesterday
        // and for the week, so that each panel is one comparison.
        assertEquals("2单 2元 1元", text(a, R.id.today_order) + " " + text(a, R.id.today_money) + " " + text(a, R.id.today_rel));
        assertEquals("1单 4元 4元", text(a, R.id.yes_order) + " " + text(a, R.id.yes_money) + " " + text(a, R.id.yes_rel));
        assertEquals("2单 10元 8元", text(a, R.id.week_order) + " " + text(a, R.id.week_money) + " " + text(a, R.id.week_rel));

        click(a, R.id.btn_date);
        // The dialog opened by the date button holds the range, and its start and end fields each
        // open a date picker.
        AlertDialog range = (AlertDialog) dialog();
        range.findViewById(R.id.tv_start_time).performClick();
        pickDate(today.minusDays(4));
        range.findViewById(R.id.tv_end_time).performClick();
        pickDate(today.minusDays(1));
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> a.findViewById(R.id.all_lin).getVisibility() == View.VISIBLE);
        // A chosen range hides the daily panel and shows the combined one, whose label puts the
        // start before 起~ and the end before 止.
        assertEquals(View.GONE, a.findViewById(R.id.today_lin).getVisibility());
        assertEquals(today.minusDays(4) + " 起~" + today.minusDays(1) + " 止", text(a, R.id.show_time));
        // Four days back to yesterday yields the same totals as the week panel above.
        assertEquals("2单 10元 8元", text(a, R.id.all_order) + " " + text(a, R.id.all_money) + " " + text(a, R.id.all_rel));
    }

    @Test
    public void rentingOrdersSearchAndForcedReturn() throws Exception { // D3
        signIn("13800000001", "0");
        for (int i = 10; i < 50; i++) { // more renting orders than a page holds
            // Forty copies of order 1, each with a new id and its own member number, fill the
            // first page of forty rows and leave more for later pages.
            server.table("orders").add(new JSONObject(server.row("orders", "orderid", "1").toString())
                    .put("orderid", "" + i).put("membername", "137000000" + i));
        }
        CarRentingOrderActivity a = start(CarRentingOrderActivity.class, new Intent().putExtra("districts", ""));
        XListView list = a.findViewById(R.id.xListView_renting_order);
        waitUntil(() -> rows(list) == 40);
        ((SearchView) a.findViewById(R.id.sv_renting_order)).setQuery("13900000001", true);
        // Only the original order 1 carries 13900000001, so the search leaves one row.
        waitUntil(() -> rows(list) == 1);
        a.onLoadMore(); // the next page keeps the search
        idle(1000);
        waitUntil(() -> !dialog().isShowing());
        // Still one row after load-more shows that the next page was requested with the search
        // term.
        assertEquals(1, rows(list));
        assertEquals("13900000001", text(list, 1, R.id.tv_username));

        list.performItemClick(null, 1, 0);
        choose(1); // 意外还车
        waitUntil(() -> message().contains("此次订单消费"));
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "还车成功".equals(toast()));
        assertEquals("FINISH", server.row("orders", "orderid", "1").getString("orderstatus"));
        assertEquals(0, server.row("bikes", "bikeid", "1").getInt("rentstatus"));
        waitUntil(() -> rows(list) == 40); // all renting orders again, from page 1
    }

    @Test
    public void longRentsChangeVehicleAndReturn() throws Exception { // D4
        signIn("13800000001", "0");
        for (int i = 10; i < 30; i++) { // more long rents than a page holds
            // Twenty copies of order 4 share its renter, so both the full list and the search for
            // that renter span two pages of twenty.
            server.table("orders").add(new JSONObject(server.row("orders", "orderid", "4").toString()).put("orderid", "" + i));
        }
        CarLongRentingOrderActivity a = start(CarLongRentingOrderActivity.class, new Intent().putExtra("districts", ""));
        XListView list = a.findViewById(R.id.xListView_renting_order);
        waitUntil(() -> rows(list) == 20);
        a.onLoadMore();
        idle(1000);
        // Twenty-one rows means that the second page held a single row.
        waitUntil(() -> rows(list) == 21);
        ((SearchView) a.findViewById(R.id.sv_renting_order)).setQuery("13900000003", true);
        waitUntil(() -> rows(list) == 20);
        a.onLoadMore(); // the search's second page
        idle(1000);
        waitUntil(() -> rows(list) == 21);

        list.performItemClick(null, 1, 0);
        choose(3); // 更换车辆, nothing typed
        press(AlertDialog.BUTTON_POSITIVE);
        // An empty plate is refused with this toast, and the order is left unchanged.
        assertEquals("输入不能为空!", toast());
        list.performItemClick(null, 1, 0);
        choose(3);
        ((EditText) dialog().findViewById(R.id.et_car_number)).setText("B1002");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "更换成功".equals(toast()));
        assertEquals("B1002", server.row("orders", "orderid", "4").getString("bikecode"));
        assertEquals(1, server.row("bikes", "bikeid", "2").getInt("rentstatus"));
        // The change moves order 4 onto B1002, marking bike 2 rented and releasing bike 5.
        assertEquals(0, server.row("bikes", "bikeid", "5").getInt("rentstatus"));
        waitUntil(() -> rows(list) == 20); // from page 1 again

        list.performItemClick(null, 1, 0);
        choose(3); // a scanned code
        dialog().findViewById(R.id.tv_scan_car_number).performClick();
        Intent scan = nextStarted(a);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result is a download URL whose query is the plate, and only B1003 must land in
        // the dialog's field.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://app.bikeops.example/static/download/index.html?B1003"));
        assertEquals("B1003", ((TextView) dialog().findViewById(R.id.et_car_number)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> server.row("orders", "orderid", "4").getString("bikecode").equals("B1003"));

        // The change's dialogs must be closed before the next tap, or choose and press would act
        // on them.
        waitUntil(() -> !dialog().isShowing());
        list.performItemClick(null, 1, 0);
        choose(1); // 长租还车, after the warning
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "还车成功".equals(toast()));
        assertEquals("FINISH", server.row("orders", "orderid", "4").getString("orderstatus"));
        // Bike 3 is freed, so the return applied to the vehicle set by the scanned change.
        assertEquals(0, server.row("bikes", "bikeid", "3").getInt("rentstatus"));
    }

    @Test
    public void idleTimes() throws Exception { // D5
        signIn("13800000001", "0");
        CarsRentStateActivity a = start(CarsRentStateActivity.class, new Intent().putExtra("districts", ""));
        XListView list = a.findViewById(R.id.customer_list);
        // Six rows are expected, one per fixture bike, each with a plate and either an idle text
        // or an idle duration.
        waitUntil(() -> rows(list) == 6);
        assertEquals("B1001 该车未租用", text(list, 1, R.id.tv_name) + " " + text(list, 1, R.id.tv_verify_status));
        // The minutes are matched as 40 or 41, so a clock tick during the test does not fail it.
        assertTrue((text(list, 3, R.id.tv_name) + " " + text(list, 3, R.id.tv_verify_status)).matches("B1003 1小时4[01]分"));
        TextView idle = list.getAdapter().getView(4, null, list).findViewById(R.id.tv_verify_status);
        // The fourth row's idle span is 14 or 15 days plus hours.
        assertTrue(idle.getText().toString().matches("1[45]天\\d+小时"));
        assertEquals(0xeeff0000, idle.getCurrentTextColor());
        list.performItemClick(null, 4, 0);
        Intent open = nextStarted(a);
        assertEquals(CarInfoActivity.class.getName(), open.getComponent().getClassName());
        // Tapping row 4 opens the vehicle details with bikeid 4 passed as a string extra.
        assertEquals("4", open.getStringExtra("bikeid"));
        ((SearchView) a.findViewById(R.id.sv_customer)).setQuery("B1003", true); // a plate number
        // Searching by plate narrows the six rows to B1003 alone.
        waitUntil(() -> rows(list) == 1 && text(list, 1, R.id.tv_name).equals("B1003"));
    }
}
