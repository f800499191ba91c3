/*
 * Sends three push broadcasts with the push SDK's action, each carrying a JSON payload with
 * code_id and msg, and checks which notifications the app posts for them.
 */
package com.quamerio.ope.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.quamerio.ope.AppTest;

import org.junit.Test;

import java.util.List;

/** A9: push messages become notifications. */
public class PushTest extends AppTest {

    @Test
    public void pushMessagesBecomeNotifications() throws Exception {
        Context app = MyApplication.getApp();
        for (String code : new String[]{"t0", "t1", "t2"}) {
            String payload = "{\"code_id\":\"" + code + "\",\"msg\":\"消息" + code + "\"}";
            // The explicit package limits the broadcast to this app, and the payload travels as
            // UTF-8 bytes beside action 10001.
            app.sendBroadcast(new Intent(PushManager.ACTION).setPackage(app.getPackageName())
                    .putExtra("action", 10001).putExtra("payload", payload.getBytes("UTF-8")));
        }
        idle(0);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Three messages give only two notifications: t1 posts none, while t0 and t2 each get
        // their own title.
        assertEquals(2, posted.size());
        assertEquals("消息提醒", shadowOf(posted.get(0)).getContentTitle());
        assertEquals("消息t0", shadowOf(posted.get(0)).getContentText());
        // The intent of the t0 notification names no component, while the one for t2 opens
        // CustomerManagerActivity.
        assertNull(shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent());
        assertEquals("身份验证通知", shadowOf(posted.get(1)).getContentTitle());
        assertEquals("消息t2", shadowOf(posted.get(1)).getContentText());
        assertEquals(CustomerManagerActivity.class.getName(),
                shadowOf(posted.get(1).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
