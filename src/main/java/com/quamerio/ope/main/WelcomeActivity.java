/*
 * Splash screen: shows the welcome layout full screen, starts the push SDK and clears any shown
 * notifications. After 2.5 seconds it picks the next screen from the saved login token and role,
 * then closes itself.
 */
package com.quamerio.ope.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.igexin.sdk.PushManager;
import com.quamerio.ope.R;
import com.quamerio.ope.util.NotificationUtil;

public class WelcomeActivity extends BaseActivity {
    protected BluetoothManager mBluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Created on the main thread, so the delayed navigation runs on the UI thread; onDestroy
     * clears its queue.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        //初始个推
        PushManager.getInstance().initialize(this.getApplicationContext());
        //清除通知
        NotificationUtil.cancelNotification(getApplicationContext());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // No saved token means no session, so the user goes to quick login.
                if (sp.getString("token", "").equals("")) {
                    startActivity(new Intent(getApplicationContext(), QuickLoginActivity.class));
                } else {
                    //获取是否为已登录用户的类型
                    if (!sp.getString("roleType", "").equals(""))
                        roleType = Integer.parseInt(sp.getString("roleType", ""));
                    else
                        roleType = -1;
                    Log.e("WelcomeActivity", "roleType: " + roleType);
                    // Roles 0, 1 and 5 open MainGlyActivity, any other saved role opens
                    // MainActivity, and a missing role (-1) falls back to quick login. For
                    // example, a stored "3" parses to 3 and opens MainActivity.
                    if (roleType == 0 || roleType == 1 || roleType == 5) {
                        startActivity(new Intent(getApplicationContext(), MainGlyActivity.class));
                    } else if (roleType != -1) {
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    } else {
                        startActivity(new Intent(getApplicationContext(), QuickLoginActivity.class));
                    }
                }
                // Finishing after the start keeps the splash screen out of the back stack.
                finish();
            }
        }, 2500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending callback stops the delayed navigation if the splash screen is
        // closed within the 2500 ms.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Looks up the Bluetooth service and asks its adapter to turn Bluetooth on.
     */
    protected void initBluetooth() {
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mBluetoothAdapter.enable();
    }
}
