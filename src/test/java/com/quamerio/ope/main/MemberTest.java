/*
 * Checks the member screens against the fake server's members table. It covers the verified list
 * with its count and a phone search, pending verifications seen by another account, and the
 * approval and rejection of verifications. It also opens the full-size ID photo. Lists are read
 * through the rows and shown helpers. A verification screen's result is handed back to its list
 * with receiveResult so the list reloads.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;
import com.quamerio.ope.view.XListView;

import org.json.JSONObject;
import org.junit.Test;

/** E1–E3: verified members, pending verifications, one verification. */
public class MemberTest extends AppTest {

    @Test
    public void verifiedMembersTheirCountAndSearchByPhone() throws Exception {
        signIn("13800000001", "0");
        CustomerManagerActivity activity = start(CustomerManagerActivity.class);
        TextView count = activity.findViewById(R.id.tv_acount);
        // The count and the list load asynchronously, so the test waits for the count text before
        // reading rows.
        waitUntil(() -> count.getText().toString().equals("会员统计：3人"));
        XListView list = activity.findViewById(R.id.customer_list);
        String shown = shown(list);
        assertTrue(shown, shown.contains("陈一") && shown.contains("电话: 13900000003") && !shown.contains("刘四"));

        SearchView search = activity.findViewById(R.id.sv_customer);
        // Ten digits are one short of a mobile number, so the screen refuses the search with a
        // toast.
        search.setQuery("1390000000", true);
        assertEquals("请输入正确的手机号", toast());
        // Fifteen copies of member 1 are added so that a second page exists. After the phone
        // search, loading more must not append them.
        for (int i = 10; i < 25; i++) {
            server.table("members").add(new JSONObject(server.row("members", "memberid", "1").toString())
                    .put("memberid", "" + i).put("membername", "139000000" + i));
        }
        search.setQuery("13900000002", true);
        waitUntil(() -> rows(list) == 1);
        activity.onLoadMore();
        idle(1000);
        // Pending requests are completed so that the row count is final when it is asserted.
        finishRequests();
        assertEquals(1, rows(list));
        assertTrue(shown(list).contains("林二"));
    }

    @Test
    public void pendingVerifications() throws Exception {
        signIn("13800000002", "1");
        XListView list = start(VerifyManagerActivity.class).findViewById(R.id.customer_list);
        // For this account the pending list holds two members, and verified ones are absent.
        waitUntil(() -> rows(list) == 2);
        String shown = shown(list);
        assertTrue(shown, shown.contains("刘四|13900000004|待审核") && shown.contains("杨五") && !shown.contains("陈一"));
    }

    @Test
    public void approveRejectAndTheIdPhotoFullSize() throws Exception {
        signIn("13800000001", "0");
        VerifyManagerActivity manager = start(VerifyManagerActivity.class);
        XListView list = manager.findViewById(R.id.customer_list);
        waitUntil(() -> rows(list) == 2);
        manager.onLoadMore(); // scrolled to the end: page 2, empty
        idle(1000);
        // List position 1 is the first pending member, below the header.
        list.performItemClick(null, 1, 0);
        Intent intent = nextStarted(manager);
        VerifyStatusActivity status = start(VerifyStatusActivity.class, intent);
        assertEquals("330102199304040044", ((TextView) status.findViewById(R.id.tv_student_id)).getText().toString());

        status.findViewById(R.id.iv_id).performClick();
        Intent photo = nextStarted(status);
        // The photo URL is the server's base joined with the member's stored path.
        assertEquals("http://server.example/upload/idcard/13900000004.png", photo.getStringExtra(ImageActivity.EXTRA_IMAGE_URL));
        ImageView picture = start(ImageActivity.class, photo).findViewById(R.id.iv_picture);
        waitUntil(() -> picture.getDrawable() != null);

        click(status, R.id.btn_confirm);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(status::isFinishing);
        assertEquals("用户认证通过", toast());
        assertEquals("1", server.row("members", "memberid", "4").getString("verifystatus"));
        // RESULT_OK makes the list reload, so the approved member drops out and one row remains.
        shadowOf(manager).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil(() -> rows(list) == 1);
        assertFalse(shown(list).contains("刘四"));

        status = start(VerifyStatusActivity.class, new Intent().putExtra("verifyInfo",
                server.row("members", "memberid", "5").toString()));
        // An empty opinion is refused with a toast. With an opinion typed, reject finishes the
        // screen without a confirmation dialog.
        click(status, R.id.btn_reject);
        assertEquals("拒绝认证意见不能为空", toast());
        type(status, R.id.et_verifymsg, "身份证照片模糊");
        click(status, R.id.btn_reject);
        waitUntil(status::isFinishing);
        JSONObject member = server.row("members", "memberid", "5");
        // The server row stores the rejected status and the typed opinion.
        assertEquals("2", member.getString("verifystatus"));
        assertEquals("身份证照片模糊", member.getString("verifymsg"));

        // the older twin of this screen opens its photos the same way
        VerifyInfoActivity info = start(VerifyInfoActivity.class, new Intent().putExtra("customerInfo",
                new JSONObject().put("id", "6").put("card_photo", "upload/idcard/13900000006.png").toString()));
        click(info, R.id.iv_card_photo);
        assertEquals("https://app.operator.example/upload/idcard/13900000006.png",
                nextStarted(info).getStringExtra(ImageActivity.EXTRA_IMAGE_URL));
    }
}
