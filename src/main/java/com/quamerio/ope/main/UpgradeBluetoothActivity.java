/*
 * Offers two ways to upgrade Bluetooth firmware, from a local file or from the cloud. Each choice
 * forwards the "Bluetooth" extra this screen received to the next activity and finishes this one,
 * so pressing back does not return here.
 */
package com.quamerio.ope.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;

import com.quamerio.ope.R;

public class UpgradeBluetoothActivity extends BaseActivity {
    private RelativeLayout mLocalView;      //本地固件
    private RelativeLayout mOnlineView;     //云端固件
    private String mBluetooth;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_bluetooth);
        initToolbar(true, "升级蓝牙", "");
        // Read once and forwarded unchanged to whichever screen is chosen; it is null if the
        // caller did not supply it.
        mBluetooth = getIntent().getStringExtra("Bluetooth");
        mLocalView = (RelativeLayout) findViewById(R.id.upgrade_bluetooth_local);
        mOnlineView = (RelativeLayout) findViewById(R.id.upgrade_bluetooth_online);
        mLocalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpgradeBluetoothActivity.this, BluetoothVersionActivity.class);
                intent.putExtra("Bluetooth", mBluetooth);
                startActivity(intent);
                finish();
            }
        });

        mOnlineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpgradeBluetoothActivity.this, UpgradeVersionActivity.class);
                intent.putExtra("Bluetooth", mBluetooth);
                // Only the cloud path sets Local, to false; the local path opens a different
                // activity and sends no such flag.
                intent.putExtra("Local", false);
                startActivity(intent);
                finish();
            }
        });
    }
}
