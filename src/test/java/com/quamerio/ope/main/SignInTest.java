/*
 * Walks the launch and sign-in flows against the fake server: the splash that routes by the saved
 * role, SMS sign-in with its countdown, password sign-in, and a password change confirmed by SMS.
 * launch() and askCode() are the shared steps. askCode() types the code the server recorded for
 * the number, so no code is written into the tests. The tests then check the roleType, username
 * and token preferences and the next screen started.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;

import org.junit.Test;

/** A1–A4, A8: start, SMS and password sign-in, password change. */
public class SignInTest extends AppTest {

    /** The launcher: after the 2.5 s splash it opens the next screen and closes. */
    private static Intent launch() {
        Activity welcome = start(WelcomeActivity.class);
        // Nothing is started before the delay; after 2.5 s of idling the splash must be finishing,
        // and the screen it started is returned.
        assertNull(nextStarted(welcome));
        idle(2500);
        assertTrue(welcome.isFinishing());
        return nextStarted(welcome);
    }

    /** Asks for a code on the SMS screen and types the one the server sent. */
    static void askCode(Activity activity, String tel) throws Exception {
        // The number is typed only when its field is enabled, and the field must show it either
        // way.
        if (activity.findViewById(R.id.et_username).isEnabled()) {
            type(activity, R.id.et_username, tel);
        }
        assertEquals(tel, text(activity, R.id.et_username));
        click(activity, R.id.tv_verify);
        // Both the toast and a stored server code are needed, so the typed code is the one just
        // sent.
        waitUntil(() -> "验证码已发送".equals(toast()) && server.smsCode(tel) != null);
        type(activity, R.id.et_verify, server.smsCode(tel));
    }

    @Test
    public void startOpensTheScreenOfTheSavedSession() throws Exception {
        Context app = MyApplication.getApp();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted beforehand must be gone after launch, and stopping push first
        // shows that the launch restarts it.
        notifications.notify(1, new Notification());
        PushManager.getInstance().stopService(app);
        assertEquals(QuickLoginActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(PushManager.getInstance().isStarted());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // per role: 0/1/5 the dashboard, 2/3/4 the vehicle list, an unknown one signs in again
        Class<?>[] home = {MainGlyActivity.class, MainGlyActivity.class, MainActivity.class, MainActivity.class,
                MainActivity.class, MainGlyActivity.class, QuickLoginActivity.class};
        for (int role = 0; role < home.length; role++) {
            // Roles 0 to 5 each sign in with their own number, and the seventh run uses -1 as the
            // unknown role.
            signIn("1380000000" + (role + 1), role < 6 ? "" + role : "-1");
            assertEquals(home[role].getName(), launch().getComponent().getClassName());
        }
    }

    @Test
    public void smsCodeForElevenDigitsWithCountdown() throws Exception {
        QuickLoginActivity login = start(QuickLoginActivity.class);
        // Ten digits are refused with a toast.
        type(login, R.id.et_username, "1380000000");
        click(login, R.id.tv_verify);
        assertEquals("请输入正确的手机号", toast());
        askCode(login, "13800000002");
        assertTrue(login.findViewById(R.id.btn_next).isEnabled());
        // After sending, the button shows a seconds countdown and stays disabled; after 60 s of
        // idling it reads 重新发送 and is enabled again.
        assertTrue(text(login, R.id.tv_verify).matches("\\d+秒后重新发送"));
        assertFalse(login.findViewById(R.id.tv_verify).isEnabled());
        idle(60000);
        assertEquals("重新发送", text(login, R.id.tv_verify));
        assertTrue(login.findViewById(R.id.tv_verify).isEnabled());
    }

    @Test
    public void smsSignInSavesTheSessionAndOpensTheHomeOfTheRole() throws Exception {
        QuickLoginActivity login = start(QuickLoginActivity.class);
        askCode(login, "13800000001");
        // Appending 9 to the real code makes a wrong one, so the server rejects it and the screen
        // stays open.
        type(login, R.id.et_verify, server.smsCode("13800000001") + "9");
        click(login, R.id.btn_next);
        waitUntil(() -> "验证码错误".equals(toast()));
        type(login, R.id.et_verify, server.smsCode("13800000001"));
        click(login, R.id.btn_next);
        waitUntil(login::isFinishing);
        assertEquals("0", MyApplication.getApp().getSp().getString("roleType", ""));
        assertEquals("13800000001", MyApplication.getApp().getSp().getString("username", ""));
        // The saved token must equal the one the server stores for the user.
        assertEquals(server.row("users", "tel", "13800000001").getString("token"), MyApplication.getApp().getSp().getString("token", ""));
        // the dashboard loads on the session the sign-in opened
        MainGlyActivity home = start(MainGlyActivity.class, nextStarted(login));
        waitUntil(() -> text(home, R.id.tv_car_acount).equals("6"));
        // an unknown role stays on the SMS sign-in
        QuickLoginActivity guest = start(QuickLoginActivity.class);
        // This number's role is outside the known ones, so the app starts the SMS sign-in again.
        askCode(guest, "13800000007");
        click(guest, R.id.btn_next);
        waitUntil(guest::isFinishing);
        assertEquals(QuickLoginActivity.class.getName(), nextStarted(guest).getComponent().getClassName());
    }

    @Test
    public void passwordSignInThroughTheLink() throws Exception {
        QuickLoginActivity sms = start(QuickLoginActivity.class);
        click(sms, R.id.tv_login);
        LoginActivity login = start(LoginActivity.class, nextStarted(sms));
        type(login, R.id.et_username, "13800000004");
        type(login, R.id.et_password, "wrong");
        click(login, R.id.btn_login);
        waitUntil(() -> "用户名或密码错误".equals(toast()));
        type(login, R.id.et_password, "patrol04");
        click(login, R.id.btn_login);
        waitUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("13800000004", MyApplication.getApp().getSp().getString("username", ""));
        // Password sign-in saves the role as well, and role 3 goes to the vehicle-list home.
        assertEquals("3", MyApplication.getApp().getSp().getString("roleType", ""));
    }

    @Test
    public void passwordChangedWithAnSmsCode() throws Exception {
        signIn("13800000002", "1");
        MainGlyActivity home = start(MainGlyActivity.class);
        selectDrawerItem(home, R.id.modify_password);
        ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, nextStarted(home));
        assertEquals("13800000002", text(modify, R.id.et_username));
        type(modify, R.id.et_password, "12345");
        // A five-character password keeps next disabled, while the eight-character one below
        // enables it.
        assertFalse(modify.findViewById(R.id.btn_next).isEnabled());
        type(modify, R.id.et_password, "newpass2");
        click(modify, R.id.btn_next);
        // The SMS step is started for a result, so its intent comes from the pending result
        // request.
        Intent next = shadowOf(modify).getNextStartedActivityForResult().intent;
        SMSActivity sms = start(SMSActivity.class, next);
        askCode(sms, "13800000002");
        click(sms, R.id.btn_next);
        waitUntil(sms::isFinishing);
        // The SMS screen returns RESULT_OK once the server holds the new password; that result is
        // fed back to the change screen, which then finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());
        assertEquals("newpass2", server.row("users", "tel", "13800000002").getString("password"));
        shadowOf(modify).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(modify.isFinishing());
    }
}
