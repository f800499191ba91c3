/*
 * Tests the long-rent application list and the detail screen's status steps against the fake
 * server. row joins a list row's name and status so that one string can be compared. The list test
 * seeds extra pending applications so paging has a second page, then cycles the status spinner.
 * The detail test moves one application from pending through confirmed and ready to cancelled.
 * After each step it checks the screen text and the server row.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;
import com.quamerio.ope.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** D6–D7: long-rent applications by status, and one application confirmed, made ready and cancelled. */
public class LongRentTest extends AppTest {

    private static String row(XListView list, int position) {
        // position counts the list header as 0, so the first application is at 1.
        return text(list, position, R.id.tv_name) + " " + text(list, position, R.id.tv_verify_status);
    }

    @Test
    public void applicationsByStatus() throws Exception { // D6
        signIn("13800000001", "0");
        // Twenty copies of application 1 with new ids make the pending list longer than the first
        // page of 20 rows.
        for (int i = 10; i < 30; i++) { // more pending applications than a page holds
            server.table("longrents").add(new JSONObject(server.row("longrents", "applyid", "1").toString()).put("applyid", "" + i));
        }
        ActivityController<LongRentApplyActivity> c = Robolectric.buildActivity(LongRentApplyActivity.class).setup();
        LongRentApplyActivity a = c.get();
        XListView list = a.findViewById(R.id.customer_list);
        waitUntil(() -> rows(list) == 20);
        Thread.sleep(300); // the spinner's first selection and onResume both load page 1
        // A second wait after the pause makes sure the later of the two loads has replaced the
        // rows before they are read.
        waitUntil(() -> rows(list) == 20);
        assertEquals("林二 已确认", row(list, 1));
        assertEquals("刘四 待确认", row(list, 2));
        // onLoadMore is called directly, as scrolling to the end would; page 2 adds the remaining
        // 2 rows.
        a.onLoadMore();
        idle(1000);
        waitUntil(() -> rows(list) == 22);
        c.pause().resume(); // back from an application: page 1 again
        waitUntil(() -> rows(list) == 20);

        String[] shown = {"陈一 已备车", "杨五 已取消", "黄三 已提车"};
        for (int i = 1; i <= 3; i++) {
            ((Spinner) a.findViewById(R.id.spinner_sort)).setSelection(i);
            String expected = shown[i - 1];
            waitUntil(() -> rows(list) == 1 && row(list, 1).equals(expected));
        }
        list.performItemClick(null, 1, 0);
        Intent detail = nextStarted(a);
        assertEquals(LongRentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the whole application as JSON; the last filter's single row is
        // application 5.
        assertEquals("5", new JSONObject(detail.getStringExtra("applyData")).getString("applyid"));
    }

    @Test
    public void confirmReadyAndCancel() throws Exception { // D7
        signIn("13800000001", "0");
        LongRentDetailActivity a = start(LongRentDetailActivity.class,
                new Intent().putExtra("applyData", server.row("longrents", "applyid", "1").toString()));
        assertEquals("长租申请等待确认", text(a, R.id.tv_appstatus));
        type(a, R.id.et_remark, "已电话联系");
        click(a, R.id.btn_confirm);
        // Confirming asks first; pressing the positive button sends the remark with the new
        // status.
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> text(a, R.id.tv_appstatus).equals("订单申请已确认，等待商家备车"));
        JSONObject apply = server.row("longrents", "applyid", "1");
        assertEquals("CONFIRM 已电话联系", apply.getString("applystatus") + " " + apply.getString("remark"));

        click(a, R.id.tv_scan_bike_code);
        Intent scan = nextStarted(a);
        // The scan result is a URL whose query holds the bike code, and the screen extracts that
        // code into the code field.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://app.rental.example/static/download/index.html?B1002"));
        assertEquals("B1002", text(a, R.id.et_bikecode));
        click(a, R.id.btn_confirm); // 备车完成
        press(AlertDialog.BUTTON_POSITIVE);
        // After the second confirm the status reads ready, and the server row holds both READY and
        // the scanned bike code.
        waitUntil(() -> text(a, R.id.tv_appstatus).equals("车辆已准备好，用户尚未提车"));
        assertEquals("READY B1002", apply.getString("applystatus") + " " + apply.getString("bikecode"));

        click(a, R.id.btn_cancel);
        press(AlertDialog.BUTTON_POSITIVE);
        // Cancelling also asks for confirmation before the status becomes CANCELLED.
        waitUntil(() -> text(a, R.id.tv_appstatus).equals("长租申请订单已取消"));
        assertEquals("CANCELLED", apply.getString("applystatus"));
    }
}
