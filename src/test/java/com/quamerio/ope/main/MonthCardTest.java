/*
 * Drives the month-card screens against the fake server. It covers the card list reached from the
 * drawer, paging of the history list while the network is off, and the month picker that reloads
 * the history. Each test signs in, starts an activity, waits for list rows and compares them with
 * rows read from the server's monthcards table through cards(). The expected counts therefore
 * follow the fixture data instead of fixed numbers.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;
import com.quamerio.ope.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.YearMonth;

/** D8–D9: valid month cards, and the cards bought in a chosen month. */
public class MonthCardTest extends AppTest {

    /** The cards the server holds as bought in a month. */
    private static int cards(YearMonth month) {
        // Counts by text prefix. A YearMonth prints as its year, a dash and a two-digit month, so
        // any createtime starting with that text belongs to the month. A card without createtime
        // yields an empty string from optString and is never counted.
        int n = 0;
        for (JSONObject card : server.table("monthcards")) {
            n += card.optString("createtime").startsWith(month.toString()) ? 1 : 0;
        }
        return n;
    }

    /** Picks a month on the wheel and confirms it. */
    private static void pickMonth(MonthCardHistoryActivity a, YearMonth month) {
        click(a, R.id.btn_date);
        // The wheel is read from the most recent popup window, so this must follow directly on the
        // date button's click.
        View wheel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((NumberPicker) wheel.findViewById(R.id.year)).setValue(month.getYear());
        ((NumberPicker) wheel.findViewById(R.id.month)).setValue(month.getMonthValue());
        // The idle after the submit lets the screen react to the chosen month before the caller
        // asserts anything.
        wheel.findViewById(R.id.btnSubmit).performClick();
        idle(0);
    }

    @Test
    public void validCardsFromTheDrawer() throws Exception { // D8
        signIn("13800000001", "0");
        MainGlyActivity home = start(MainGlyActivity.class);
        selectDrawerItem(home, R.id.month_card_order);
        MonthCardOrderActivity a = start(MonthCardOrderActivity.class, nextStarted(home));
        XListView list = a.findViewById(R.id.xListView_renting_order);
        waitUntil(() -> rows(list) == 2); // cards 3 and 4, oldest first
        assertEquals("账号：13900000001", text(list, 1, R.id.tv_month_card_name));
        // The remaining days are matched as 20 or 21, so the check holds on either side of a day
        // boundary.
        assertTrue(text(list, 1, R.id.tv_month_card_status).matches("剩余天数：2[01]天"));
        assertEquals("剩余天数：31天", text(list, 2, R.id.tv_month_card_status));
        assertEquals("剩余时长：50小时", text(list, 1, R.id.tv_month_card_left_time));
        assertEquals("历史骑行卡", text(a, R.id.tv_month_card_order));
        click(a, R.id.tv_month_card_order);
        // Only the target class of the intent is checked; the history activity is not started
        // here.
        assertEquals(MonthCardHistoryActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void loadMoreOffline() throws Exception { // D9
        signIn("13800000001", "0");
        for (int i = 10; i < 30; i++) { // more cards this month than a page holds
            // Each extra card is a copy of card 4, made through a JSON round trip so the stored
            // row is left alone. It gets a new id and a createtime on the first day of this month,
            // so cards(YearMonth.now()) counts all twenty copies.
            server.table("monthcards").add(new JSONObject(server.row("monthcards", "cardid", "4").toString())
                    .put("cardid", "" + i).put("createtime", YearMonth.now().atDay(1) + " 00:00:01"));
        }
        MonthCardHistoryActivity a = start(MonthCardHistoryActivity.class);
        XListView list = a.findViewById(R.id.xListView_renting_order);
        // Twenty rows means that only the first page has arrived.
        waitUntil(() -> rows(list) == 20);
        ConnectivityManager net = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that the same object can be restored after the
        // offline attempt.
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        // The footer's hint view is a private field of XListView, read by reflection so load-more
        // can be tapped as a user would tap it.
        TextView more = ReflectionHelpers.getField(list, "mFooterHint");
        more.performClick();
        idle(400);
        assertEquals("请连接网络", toast());
        assertEquals("查看更多", more.getText().toString()); // no longer loading
        shadowOf(net).setActiveNetworkInfo(online);
        more.performClick(); // the second page, not the third
        idle(400);
        // If the failed attempt had advanced the page counter, this tap would fetch the third
        // page, and the rows would fall short of the month's total.
        waitUntil(() -> rows(list) == cards(YearMonth.now()));
    }

    @Test
    public void cardsOfAChosenMonth() throws Exception { // D9
        signIn("13800000001", "0");
        MonthCardHistoryActivity a = start(MonthCardHistoryActivity.class);
        XListView list = a.findViewById(R.id.xListView_renting_order);
        YearMonth now = YearMonth.now();
        // The header is formatted from month_card_history_menu with this month's count, so a match
        // shows the first load for the current month has finished.
        waitUntil(() -> text(a, R.id.tv_month_card_order_history).equals(a.getString(R.string.month_card_history_menu, cards(now))));
        assertEquals(cards(now), rows(list));
        a.onLoadMore(); // a second page, then another month: from its first page
        idle(400);
        // Waiting for the dialog to close makes sure the extra page's request is done before the
        // month changes.
        waitUntil(() -> !dialog().isShowing());

        // Forty days back always lands in an earlier month, the previous one or the one before it,
        // so the picked month differs from the current one.
        YearMonth month = YearMonth.from(LocalDate.now().minusDays(40));
        pickMonth(a, month);
        // The label is the year, 年, the zero-padded month and 月; waiting for it shows the change
        // reached the screen.
        waitUntil(() -> text(a, R.id.tv_date).equals(month.getYear() + "年" + String.format("%02d", month.getMonthValue()) + "月"));
        assertEquals(a.getString(R.string.month_card_history_menu, cards(month)), text(a, R.id.tv_month_card_order_history));
        // A row count equal to the month's total, and not that total plus an extra page, shows the
        // new month loaded from its first page.
        assertEquals(cards(month), rows(list));
        assertTrue(text(list, 1, R.id.tv_month_card_history_account).startsWith("账号："));
        for (JSONObject card : server.table("monthcards")) { // each card's line gives its end
            if (card.optString("createtime").startsWith(month.toString())) {
                // Every card of the picked month must appear among the rows' end-time lines with
                // its own endtime value.
                assertTrue(texts(list, R.id.tv_month_card_history_time).contains("到期时间：" + card.optString("endtime")));
            }
        }

        pickMonth(a, now.plusMonths(1)); // refused by the wheel's check
        assertEquals(a.getString(R.string.month_history_tip), toast());
        // The rows stay those of the picked month, so the refused choice did not reload the list.
        assertEquals(cards(month), rows(list));
    }
}
