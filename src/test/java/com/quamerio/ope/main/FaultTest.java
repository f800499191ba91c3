/*
 * Checks the fault-report list and detail screens against the fake server's reports table.
 * openList signs in and waits for the default pending filter's two reports. select moves the
 * status spinner and waits for an exact list of bikes. openReport clicks a row and starts the
 * detail screen, and it keeps that intent in opened. A test later uses opened to hand a result
 * back to the list. Each action test then reads the report's server row to check status and
 * remark.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** C9–C10: fault reports by status, and one report processed or rejected. */
public class FaultTest extends AppTest {

    private CarProblemActivity faults;
    private ListView list;
    /**
     * This is the intent that started the current detail screen; receiveResult needs it to deliver
     * the detail's result to the list.
     */
    private Intent opened;

    private void openList() throws Exception {
        signIn("13800000002", "1");
        faults = start(CarProblemActivity.class);
        list = (ListView) faults.findViewById(R.id.customer_list);
        // The default filter shows only pending reports, in server order.
        waitUntil(() -> texts(list, R.id.tv_name).equals(Arrays.asList("B1002", "B1003")));
    }

    /**
     * status is the spinner position, and the wait compares the whole ordered list, so both
     * content and order must match.
     */
    private void select(int status, final List<String> bikes) throws Exception {
        ((Spinner) faults.findViewById(R.id.spinner_sort)).setSelection(status);
        waitUntil(() -> texts(list, R.id.tv_name).equals(bikes));
    }

    private CarProDetailActivity openReport(String bikecode) {
        // Position 0 of the list is a header, so the bike at index i in the shown names is clicked
        // at list position i + 1.
        list.performItemClick(null, texts(list, R.id.tv_name).indexOf(bikecode) + 1, 0);
        opened = nextStarted(faults);
        return start(CarProDetailActivity.class, opened);
    }

    @Test
    public void reportsByStatus() throws Exception {
        openList();
        assertEquals("待处理：2条", text(faults, R.id.tv_total_unhandle));
        assertEquals("[待处理, 待处理]", texts(list, R.id.tv_verify_status).toString());
        select(2, Arrays.asList("B1001"));
        assertEquals("[已拒绝]", texts(list, R.id.tv_verify_status).toString());
        // Position 0 shows every status; reports appear in the order the server returns them.
        select(0, Arrays.asList("B1002", "B1003", "B1004", "B1001"));
        select(1, Arrays.asList("B1004"));
        assertEquals("[已处理]", texts(list, R.id.tv_verify_status).toString());
        CarProDetailActivity report = openReport("B1004");
        assertEquals("已处理", text(report, R.id.tv_deal_status));
        assertEquals("处理人：张维修", text(report, R.id.tv_processor));
        assertEquals("处理信息：\n已更换电池", text(report, R.id.result_description));
    }

    @Test
    public void processThenListReloaded() throws Exception {
        openList();
        // The footer click starts a further load, and idle lets it run before a row is opened.
        click(faults, R.id.xlistview_footer_hint);
        idle(1000);
        CarProDetailActivity report = openReport("B1002");
        assertEquals("车牌号：B1002", text(report, R.id.tv_bikecode));
        assertEquals("车灯不亮", text(report, R.id.tv_problem_type2));
        type(report, R.id.et_info, "已调整刹车");
        click(report, R.id.btn_processed);
        // Marking a report processed first asks for confirmation; nothing is sent until the
        // positive button is pressed.
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(report::isFinishing);
        assertEquals(" 已处理", toast());
        JSONObject row = server.row("reports", "reportid", "1");
        // The row records the new status, the typed remark and the signed-in account's name,
        // joined so that one assert checks all three.
        assertEquals("PROCESSED 已调整刹车 李管理", row.getString("status") + " " + row.getString("remark") + " " + row.getString("truename"));
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
        // Returning RESULT_OK to the list makes it reload, so the processed report leaves the
        // pending filter and the pending count drops from 2 to 1.
        shadowOf(faults).receiveResult(opened, Activity.RESULT_OK, null);
        waitUntil(() -> texts(list, R.id.tv_name).equals(Arrays.asList("B1003")));
        assertEquals("待处理：1条", text(faults, R.id.tv_total_unhandle));
    }

    @Test
    public void rejectCallAndOpenVehicle() throws Exception {
        openList();
        final CarProDetailActivity report = openReport("B1003");
        // Rejecting with an empty remark only shows a toast, and the server row is left in WAIT.
        click(report, R.id.btn_cancel);
        assertEquals("请填写处理信息", toast());
        assertEquals("WAIT", server.row("reports", "reportid", "2").getString("status"));

        // Tapping the reporter asks whether to call; accepting fires a dial intent with the
        // reporter's phone.
        click(report, R.id.ll_member);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent dial = nextStarted(report);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000001", dial.getDataString());

        // The screen loads districts asynchronously, and the location click forwards them, so the
        // test waits until the field has been filled.
        waitUntil(() -> !"".equals(ReflectionHelpers.getField(report, "districts")));
        click(report, R.id.car_problem_location);
        Intent vehicle = nextStarted(report);
        assertEquals(CarInfoActivity.class.getName(), vehicle.getComponent().getClassName());
        assertEquals("3", vehicle.getStringExtra("bikeid"));
        // Two districts arrive as a JSON array in the vehicle screen's extras, together with the
        // bike id.
        assertEquals(2, new JSONArray(vehicle.getStringExtra("districts")).length());

        // Once a remark is typed, the same reject button goes through a confirmation and writes
        // REJECTED with that remark.
        type(report, R.id.et_info, "人为损坏");
        click(report, R.id.btn_cancel);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(report::isFinishing);
        assertEquals("已拒绝", toast());
        JSONObject row = server.row("reports", "reportid", "2");
        assertEquals("REJECTED 人为损坏", row.getString("status") + " " + row.getString("remark"));
    }
}
