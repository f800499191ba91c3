/*
 * Drives the staff-list screen against the test server. One run signs in with role "0" and adds a
 * repair worker through the fab dialog, after a ten-digit phone is refused. It checks the server
 * row and the list, then deletes the worker by long press. The other run signs in with role "1",
 * taps a staff row and takes the first option. It then opens the battery-change screen from the
 * resulting intent; that screen is empty for today and holds one record for yesterday.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;
import com.quamerio.ope.view.XListView;

import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;

/** E4–E5: the staff accounts, and a staff member's battery changes. */
public class StaffTest extends AppTest {

    /**
     * The fab must be clicked first, so that dialog() returns the add dialog whose fields are
     * filled before confirming.
     */
    private static void addRepairWorker(ServerManagerActivity activity, String name, String tel) {
        click(activity, R.id.fab);
        ((EditText) dialog().findViewById(R.id.et_truename)).setText(name);
        ((EditText) dialog().findViewById(R.id.et_tel)).setText(tel);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addARepairWorkerAndDeleteIt() throws Exception {
        signIn("13800000001", "0");
        server.row("users", "tel", "13800000003").put("username", "zhangwx"); // a user name that is not the phone
        ServerManagerActivity activity = start(ServerManagerActivity.class);
        XListView list = activity.findViewById(R.id.server_list);
        waitUntil(() -> rows(list) == 7);
        assertTrue(shown(list).contains("姓名:王总|电话: 13800000001|用户名: 13800000001|管理员"));
        assertTrue(shown(list).contains("姓名:张维修|电话: 13800000003|用户名: zhangwx|维修工"));

        addRepairWorker(activity, "马维修", "1380000009");
        // This is checked with no wait because the phone length is refused on the spot, before any
        // request.
        assertEquals("请输入11位有效号码", toast());
        addRepairWorker(activity, "马维修", "13800000009");
        waitUntil(() -> "添加成功".equals(toast()));
        JSONObject added = server.row("users", "tel", "13800000009");
        assertEquals("WXRY", added.getString("rolecode"));
        assertEquals("马维修", added.getString("truename"));
        // Advances the clock past the delayed list refresh that follows a successful answer, as
        // noted at the delete below.
        idle(1000);
        waitUntil(() -> rows(list) == 8);
        assertTrue(shown(list).contains("姓名:马维修|电话: 13800000009"));

        // Position 8 is the added account, the last of eight rows; the listener is called
        // directly, with no row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 8, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> server.row("users", "tel", "13800000009") == null);
        finishRequests(); // the answer has run: its refresh is due in 1 s
        idle(1000);
        waitUntil(() -> rows(list) == 7);
        assertFalse(shown(list).contains("马维修"));
    }

    @Test
    public void aStaffMembersBatteryChanges() throws Exception {
        signIn("13800000002", "1");
        ServerManagerActivity staff = start(ServerManagerActivity.class);
        XListView list = staff.findViewById(R.id.server_list);
        waitUntil(() -> rows(list) == 7);
        list.performItemClick(null, 3, 0);
        choose(0);
        // Robolectric only records started intents, so the test starts the next screen itself with
        // the same intent.
        Intent intent = nextStarted(staff);
        assertEquals("13800000003", intent.getStringExtra("username"));

        ChangeBettaryInfoActivity activity = start(ChangeBettaryInfoActivity.class, intent);
        XListView records = activity.findViewById(R.id.record_list);
        waitUntil(() -> !dialog().isShowing()); // today's answer
        assertEquals(0, rows(records));
        LocalDate yesterday = LocalDate.now().minusDays(1);
        click(activity, R.id.btn_date);
        pickDate(yesterday);
        waitUntil(() -> rows(records) == 1);
        assertTrue(shown(records).contains("B1002"));
        // Drops everything up to the month sign, so a label ending in 月17日 leaves 17日 to compare
        // with yesterday's day.
        assertEquals(yesterday.getDayOfMonth() + "日", text(activity, R.id.tv_date).replaceAll(".*月", ""));
    }
}
