/*
 * Stand-in for the push SDK's PushManager (com.igexin.sdk), which no registry serves. It hands out a
 * client id and records whether the service runs; the receiver gets the client id as the SDK's broadcast
 * (action 10002). Messages reach PushReceiver as that broadcast with action 10001 and a "payload".
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

    public static final String ACTION = "com.igexin.sdk.action.PUSH_MESSAGE";
    private static final PushManager instance = new PushManager();
    private String clientId;
    private boolean started;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        started = true;
        context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName())
                .putExtra("action", 10002).putExtra("clientid", clientId));
    }

    public String getClientid(Context context) {
        return clientId;
    }

    public boolean isStarted() {
        return started;
    }

    public void stopService(Context context) {
        started = false;
    }
}
