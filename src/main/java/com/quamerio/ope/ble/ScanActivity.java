/*
 * Scans for Bluetooth LE devices, lists each hit, and returns the chosen device's name and address
 * to the caller as an activity result. All work goes through one Handler. onCreate queues
 * Bluetooth setup, and both onResume and pull-to-refresh queue a scan. The scan callback posts
 * each hit back as a message, so the list adapter is only updated from the handler. Tapping a row
 * stops the scan, sets RESULT_OK with the device data and finishes.
 */
package com.quamerio.ope.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.quamerio.ope.R;
import com.quamerio.ope.adapter.ScanAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

@SuppressWarnings("deprecation")
public class ScanActivity extends BleBaseActivity {

    private SwipeRefreshLayout srl_scan;
    private RecyclerView rv_scan;
    private ScanAdapter scanAdapter;

    private final int INIT_BLE = 1;
    private final int START_SCAN = 2;
    private final int STOP_SCAN = 3;
    private final int INIT_VIEW = 4;

    protected BluetoothAdapter.LeScanCallback mLeScanCallback;

    /**
     * Created during field initialisation on the main thread, so it is bound to the main looper
     * and handles messages there in the order they were posted.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_BLE:
                    initBluetooth();
                    break;
                case START_SCAN:
                    // On first launch INIT_BLE is handled before this, because onCreate queues it
                    // ahead of the message queued in onResume.
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    // scanning stops automatically after 1.5 seconds
                    handler.sendEmptyMessageDelayed(STOP_SCAN, 1500);
                    break;
                case STOP_SCAN:
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    break;
                case INIT_VIEW:
                    // Each message carries its own scan hit: the device and its JSON.
                    Object[] found = (Object[]) msg.obj;
                    // Index 0 holds the device and index 1 its JSON, as packed in onLeScan.
                    scanAdapter.addDevice((BluetoothDevice) found[0], (JSONObject) found[1]);
                    scanAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a fresh scan every time the activity comes to the foreground.
        handler.sendEmptyMessage(START_SCAN);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        initToolbar(true, "设备列表", "");
        setRefresh();
        setRecyclerView();
    }

    private void initData() {
        handler.sendEmptyMessage(INIT_BLE);

        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                // Each hit overwrites this inherited field, so it holds the name of the last
                // device seen.
                mBLEName = device.getName();

                JSONObject jsonObjectDevice = new JSONObject();
                // If a JSONException occurs it is only printed, and the message below is still
                // sent with whatever keys were filled.
                try {
                    jsonObjectDevice.put("bleName", device.getName());
                    jsonObjectDevice.put("bleAddress", device.getAddress());
                    jsonObjectDevice.put("bleRssi", rssi);
                    // The raw advertisement bytes are kept as text, so bytes {2, 1} become "[2,
                    // 1]".
                    jsonObjectDevice.put("bleScanRecord", Arrays.toString(scanRecord));
                    Log.i("蓝牙设备", jsonObjectDevice.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The device and its JSON go through the handler instead of touching the adapter
                // from this callback.
                handler.obtainMessage(INIT_VIEW, new Object[]{device, jsonObjectDevice}).sendToTarget();
            }
        };
    }

    private void setRefresh() {
        srl_scan = (SwipeRefreshLayout) findViewById(R.id.srl_scan);
        srl_scan.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Old hits are cleared before rescanning. The spinner is hidden at once rather
                // than when the 1.5 second scan ends.
                scanAdapter.clearDevice();
                handler.sendEmptyMessage(START_SCAN);
                srl_scan.setRefreshing(false);
            }
        });
    }

    private void setRecyclerView() {
        rv_scan = (RecyclerView) findViewById(R.id.rv_scan);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_scan.setLayoutManager(layoutManager);
        scanAdapter = null;
        scanAdapter = new ScanAdapter();
        scanAdapter.setOnItemClickListener(new ScanAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject jsonObject) {

                // The scan is stopped even for a null row, in which case the activity stays open
                // and sets no result.
                handler.sendEmptyMessage(STOP_SCAN);

                if (jsonObject == null) {
                    return;
                }

                Intent intent = new Intent();
                // optString yields an empty string when a key is absent, so both extras are always
                // present.
                intent.putExtra("bleName", jsonObject.optString("bleName"));
                intent.putExtra("bleAddress", jsonObject.optString("bleAddress"));
                ScanActivity.this.setResult(RESULT_OK, intent);

                finish();
            }

            @Override
            public void onItemLongClick(JSONObject jsonObject) {

            }
        });
        rv_scan.setAdapter(scanAdapter);
    }
}
