/*
 * Exercises the notice list and the add-notice form against the fake server's notices table. The
 * first test pages, opens one notice through a choice dialog, then deletes it and checks both the
 * server and the list. The second test submits an end year one below the start, then one above it,
 * and reads the stored row.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;
import com.quamerio.ope.view.XListView;

import org.json.JSONObject;
import org.junit.Test;

/** E9–E10: the notices, one in full, a delete, and a new notice. */
public class NoticeTest extends AppTest {

    @Test
    public void noticesOneInFullAndADelete() throws Exception {
        signIn("13800000002", "1");
        NoticeActivity activity = start(NoticeActivity.class);
        XListView list = activity.findViewById(R.id.customer_list);
        // Three rows are the fixture notices, and the title checked next must be among them for
        // the later delete to be visible.
        waitUntil(() -> rows(list) == 3);
        assertTrue(shown(list).contains("春节营业安排"));
        activity.onLoadMore(); // scrolled to the end: page 2, empty
        idle(1000);
        waitUntil(() -> !dialog().isShowing());

        // Choice 0 in the dialog this tap opens leads to the detail screen, whose launch intent is
        // then started for real.
        list.performItemClick(null, 1, 0);
        choose(0);
        JSONObject notice = server.row("notices", "noticeid", "3");
        String shown = shown(start(NoticeDetailActivity.class, nextStarted(activity)).getWindow().getDecorView());
        // Pipes around the title and the content make them match whole fields of the shown text,
        // not parts of a longer one.
        assertTrue(shown, shown.contains("春节营业安排|") && shown.contains("|" + notice.getString("content") + "|")
                && shown.contains("起始时间：" + notice.getString("effecttime")));

        list.performItemClick(null, 1, 0);
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> rows(list) == 2);
        // A null lookup shows the delete reached the server and not only the list.
        assertNull(server.row("notices", "noticeid", "3"));
        assertFalse(shown(list).contains("春节营业安排"));
    }

    @Test
    public void anEndBeforeTheStartIsRefusedAndAGoodNoticeIsAdded() throws Exception {
        signIn("13800000002", "1");
        AddNoticeActivity activity = start(AddNoticeActivity.class);
        type(activity, R.id.et_title, "停车须知");
        type(activity, R.id.et_content, "请将车辆停在运营区域内。");
        EditText endYear = activity.findViewById(R.id.et_end_year);
        int year = Integer.parseInt(endYear.getText().toString());
        // An end year one below the prefilled year puts the end before the start, which the form
        // refuses with a toast.
        endYear.setText(String.valueOf(year - 1));
        click(activity, R.id.tv_submit);
        assertEquals("请正确填写日期", toast());

        endYear.setText(String.valueOf(year + 1));
        Thread.sleep(1100); // taps within a second of the last one are ignored
        click(activity, R.id.tv_submit);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(activity::isFinishing);
        assertEquals("添加成功！", toast());
        JSONObject notice = server.table("notices").get(0);
        // The table grows from three to four, with the new notice expected at index 0.
        assertEquals(4, server.table("notices").size());
        assertEquals("停车须知", notice.getString("title"));
        assertTrue(notice.getString("effecttime").matches(year + "-\\d\\d-\\d\\d \\d\\d:\\d\\d:00"));
        // The end must equal the start with the year raised by one; everything after the four year
        // digits is compared unchanged.
        assertEquals((year + 1) + notice.getString("effecttime").substring(4), notice.getString("expiredtime"));
    }
}
