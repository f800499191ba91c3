/*
 * Covers settlements, a top-up with its record, and customer feedback with a call. fromHome signs
 * in and waits for the home screen's agency. It returns the intent that a drawer item fires, so
 * that screens start as the home screen would start them. The settlement test creates two
 * settlements through the cash dialog: one up to a picked day and one up to today's midnight.
 * After each it checks the new server row and the reloaded list.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;
import com.quamerio.ope.view.XListView;

import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;

/** E6–E8: settlements, a top-up and its record, customer feedback. */
public class MoneyTest extends AppTest {

    /** The intent the home screen's drawer item starts, once the home screen has its agency. */
    private static Intent fromHome(int item) throws Exception {
        signIn("13800000001", "0");
        MainGlyActivity home = start(MainGlyActivity.class);
        TextView agency = home.findViewById(R.id.tv_agency);
        waitUntil(() -> agency.getText().toString().equals("城东加盟商"));
        selectDrawerItem(home, item);
        return nextStarted(home);
    }

    @Test
    public void settlementsUpToAChosenDayAndUpToYesterday() throws Exception {
        signIn("13800000001", "0");
        CashManagerActivity activity = start(CashManagerActivity.class);
        XListView list = activity.findViewById(R.id.cash_list);
        // The seeded table gives four settlements across the three statuses checked below.
        waitUntil(() -> rows(list) == 4);
        String shown = shown(list);
        assertTrue(shown, shown.contains("状态:待确认") && shown.contains("状态:已拒绝") && shown.contains("状态:已结算"));

        LocalDate day = LocalDate.now().minusDays(3);
        click(activity, R.id.tv_cash);
        // The negative button leads to a date picker; the positive button settles without one.
        press(DialogInterface.BUTTON_NEGATIVE);
        pickDate(day);
        waitUntil(() -> server.table("settlements").size() == 5);
        // A new settlement is inserted at index 0 of the table.
        JSONObject chosen = server.table("settlements").get(0);
        String midnight = " 00:00:00";
        // The end of the period is the picked day at midnight, for example the day three days back
        // followed by 00:00:00.
        assertEquals(day + midnight, chosen.getString("totime"));
        // The seed data holds one order before that cut-off.
        assertEquals(1, chosen.getInt("ordernums"));
        finishRequests(); // the answer has run: its refresh is due in 1 s
        idle(1000);
        waitUntil(() -> rows(list) == 5);

        click(activity, R.id.tv_cash);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> server.table("settlements").size() == 6);
        // The default cut-off is today at 00:00:00, so the settlement covers everything up to the
        // end of yesterday.
        assertEquals(LocalDate.now() + midnight, server.table("settlements").get(0).getString("totime"));
        finishRequests();
        idle(1000);
        waitUntil(() -> rows(list) == 6);
        // Periods are listed as start~end, so the earlier settlement's end appears as the newer
        // one's start.
        assertTrue(shown(list).contains(chosen.getString("totime") + "~"));
    }

    @Test
    public void aTopUpAndTheRecordItLeaves() throws Exception {
        MoreActivity more = start(MoreActivity.class, fromHome(R.id.more));

        click(more, R.id.tv_recharge);
        ((EditText) dialog().findViewById(R.id.et_username)).setText("13900000002");
        ((EditText) dialog().findViewById(R.id.et_money)).setText("30");
        // The member's phone and the amount are typed into the dialog before it is confirmed.
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> toast() != null);
        assertEquals("充值成功", toast());
        // The 30 are added to the member's seeded balance, which gives 50.
        assertEquals(50, server.row("members", "memberid", "2").getDouble("cashbalance"), 0.001);

        click(more, R.id.tv_recharge_record);
        RecyclerView records = start(RechargeRecordActivity.class, nextStarted(more)).findViewById(R.id.rv_recharge_record);
        // Four records include the one the top-up just created.
        waitUntil(() -> records.getAdapter().getItemCount() == 4);
        String shown = shown(records);
        assertTrue(shown, shown.startsWith("订单号:CZ") && shown.contains("账号:13900000002|林二|现金账户充值|支付金额:30元|充值金额:30元|"));
    }

    @Test
    public void feedbackAndCallingTheCustomer() throws Exception {
        RecyclerView list = start(SuggestionsActivity.class, fromHome(R.id.suggestions)).findViewById(R.id.rv_suggestions);
        // The adapter is set only after the feedback loads, so its presence shows that the data
        // has arrived.
        waitUntil(() -> list.getAdapter() != null);
        String shown = shown(list);
        assertTrue(shown, shown.contains("陈一|13900000001|") && shown.contains("还车后退款太慢"));
        // Child 1 is the second feedback row; its confirmation dials that customer's phone.
        list.getChildAt(1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The list's context is the activity, which is the one that fires the dial intent.
        Intent dial = nextStarted((SuggestionsActivity) list.getContext());
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000002", dial.getDataString());
    }
}
