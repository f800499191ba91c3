/*
 * Turns push broadcasts into notifications. The int "action" extra picks the branch. Action 10001
 * carries a byte payload of JSON whose code_id selects the notification, and action 10002 carries
 * the push client id, which is only logged.
 */
package com.quamerio.ope.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.quamerio.ope.util.NotificationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    private SharedPreferences sp = MyApplication.getApp().getSp();
    private SharedPreferences.Editor editor = sp.edit();

    @Override
    public void onReceive(Context context, Intent received) {

        Bundle bundle = received.getExtras();
        // getInt returns 0 when the key is absent, which falls to the default branch and does
        // nothing.
        int type = bundle.getInt("action");

        switch (type) {
            case 10001:
                // 获取透传数据

                byte[] payload = bundle.getByteArray("payload");

                if (payload != null) {
                    // The bytes are decoded with the platform default charset.
                    String data = new String(payload);

                    Log.i("透传数据", data);
                    try {
                        JSONObject jsonObject = new JSONObject(data);

                        // getString throws if code_id or msg is missing. The exception is caught
                        // below, and no notification is shown.
                        String code_id = jsonObject.getString("code_id");
                        String msg = jsonObject.getString("msg");
                        switch (code_id) {
                            // t0 and t2 both post a notification with the same title and with msg
                            // as its text. t0 passes an empty Intent, while t2 targets
                            // CustomerManagerActivity. t1, t3 and any other code do nothing.
                            case "t0":

                                Intent intent = new Intent();
                                NotificationUtil.setNotification(context, intent, "租八戒", "消息提醒", msg);

                                break;

                            case "t1":

                                break;
                            case "t2":

                                Intent intent2 = new Intent(context, CustomerManagerActivity.class);
                                NotificationUtil.setNotification(context, intent2, "租八戒", "身份验证通知", msg);
                                break;

                            case "t3":

                                break;

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                break;
            case 10002:
                // 获取ClientID(CID)

                String cid = bundle.getString("clientid");

                Log.i("个推CID", cid);
                break;

            default:
                break;
        }
    }

}
