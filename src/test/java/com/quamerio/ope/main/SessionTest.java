/*
 * Checks what the app does when a session ends or an update is offered, and how sign-out clears
 * state. Tests sign in and start a home screen. Then they change the fake server by dropping
 * sessions, removing a bike or setting versions, and look at the screen, the dialogs and the saved
 * preferences. notice() finds the latest question dialog, and answer() waits for it, checks it and
 * clicks a button.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** A5–A7: expired session, update check, sign out. */
public class SessionTest extends AppTest {

    /** The latest question the screen asks (progress dialogs aside). */
    private static AlertDialog notice() {
        // Walks every shown dialog and keeps the last AlertDialog that is not a ProgressDialog,
        // since ProgressDialog extends AlertDialog. Returns null when none is shown.
        AlertDialog notice = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            notice = dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) ? (AlertDialog) dialog : notice;
        }
        return notice;
    }

    /** Waits for the question, checks its text and title and answers it. */
    private static void answer(String text, int button) throws Exception {
        waitUntil(() -> notice() != null);
        // Message and title are joined with a pipe, so a question without a title is expected as
        // its text ending in a pipe.
        assertEquals(text, shadowOf(notice()).getMessage() + "|" + shadowOf(notice()).getTitle());
        notice().getButton(button).performClick();
        idle(0);
    }

    @Test
    public void expiredSessionSignsInAgainAndRepeatsTheRequest() throws Exception {
        signIn("13800000001", "0");
        // A controller keeps a handle for pausing and resuming this same activity later.
        ActivityController<MainGlyActivity> controller = Robolectric.buildActivity(MainGlyActivity.class).setup();
        MainGlyActivity home = controller.get();
        waitUntil(() -> text(home, R.id.tv_car_acount).equals("6"));
        server.dropSessions();
        server.table("bikes").remove(server.row("bikes", "bikeid", "6"));
        // Resuming reloads the count under the dropped session. Reaching 5 with no question shown
        // means the app signed in again and repeated the request.
        controller.pause().resume();
        waitUntil(() -> text(home, R.id.tv_car_acount).equals("5"));
        assertNull(notice());
    }

    @Test
    public void badTokenAsksToSignIn() throws Exception {
        signIn("13800000003", "2");
        // A token the server does not know makes the home screen ask the user to sign in.
        MyApplication.getApp().getSp().edit().putString("token", "bad").commit();
        MainActivity home = start(MainActivity.class);
        answer("请登录账户|", DialogInterface.BUTTON_POSITIVE);
        // After the positive answer the token is emptied, the sign-in screen is next, and the home
        // screen closes.
        assertEquals("", MyApplication.getApp().getSp().getString("token", ""));
        assertEquals(QuickLoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void newerVersionIsDownloadedForInstall() throws Exception {
        // The server's versions are set before sign-in, so the home screen's check offers version
        // 2.
        server.setVersion("2", "1");
        signIn("13800000001", "0");
        MainGlyActivity home = start(MainGlyActivity.class);
        answer("新版本 2：修复问题，提升稳定性|软件更新", DialogInterface.BUTTON_POSITIVE);
        // The install intent starts only after the download ends, hence the wait before reading
        // it.
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent install = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(home.getExternalCacheDir(), "update.apk");
        // The saved file holds the body the fake server serves for the apk path, so the download
        // wrote what was served.
        assertEquals("APK /static/download/ope-2.apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        // Accepting the update leaves the screen open.
        assertFalse(home.isFinishing());
    }

    @Test
    public void belowTheLeastVersionTheScreenClosesOnCancel() throws Exception {
        server.setVersion("0", "0");
        signIn("13800000005", "4");
        MainActivity older = start(MainActivity.class);
        waitUntil(() -> text(older, R.id.tv_total_rented).startsWith("当前租车"));
        finishRequests(); // the older version's check answered before the newer is offered
        assertNull(notice());
        // The second screen is offered version 3 with the second value at 2, and declining that
        // offer closes it.
        server.setVersion("3", "2");
        MainActivity home = start(MainActivity.class);
        answer("新版本 3：修复问题，提升稳定性|软件更新", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void signOutOnBothHomeScreens() throws Exception {
        // Push is started first, so the sign-out can be seen to stop it.
        PushManager.getInstance().initialize(MyApplication.getApp());
        signIn("13800000005", "4");
        MainActivity main = start(MainActivity.class);
        waitUntil(() -> text(main, R.id.tv_total_rented).startsWith("当前租车"));
        finishRequests(); // no sign-in answer left to write the session back
        selectDrawerItem(main, R.id.log_out);
        waitUntil(main::isFinishing);
        assertEquals(QuickLoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Sign-out on the vehicle-list home stops push and clears the token, while the dashboard's
        // sign-out below empties every preference.
        assertFalse(PushManager.getInstance().isStarted());
        assertEquals("", MyApplication.getApp().getSp().getString("token", ""));
        signIn("13800000006", "5");
        MainGlyActivity gly = start(MainGlyActivity.class);
        selectDrawerItem(gly, R.id.log_out);
        // The dashboard finishes at once, with no wait for a request.
        assertTrue(gly.isFinishing());
        assertEquals(QuickLoginActivity.class.getName(), nextStarted(gly).getComponent().getClassName());
        assertTrue(MyApplication.getApp().getSp().getAll().isEmpty());
    }

    @Test
    public void signOutAfterTheSessionExpired() throws Exception {
        signIn("13800000005", "4");
        MainActivity main = start(MainActivity.class);
        waitUntil(() -> text(main, R.id.tv_total_rented).startsWith("当前租车"));
        finishRequests();
        server.dropSessions(); // the server answers the sign-out with status 0
        selectDrawerItem(main, R.id.log_out);
        waitUntil(main::isFinishing);
        // Even with the session gone, sign-out still reaches the sign-in screen.
        assertEquals(QuickLoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
