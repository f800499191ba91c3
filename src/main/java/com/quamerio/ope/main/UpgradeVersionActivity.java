/*
 * Runs a firmware upgrade as a chain of callbacks. initialization connects. onReceive asks for the
 * hardware version and reads the reply. Then either onLoadList and onFindVersion pick a file from
 * the server, or the local choice is checked against the hardware. onDownload loads the image into
 * memory on a worker thread and enables the start button; tapping it passes mImage to BlueService,
 * and onProgress reports the transfer. mImage also marks that a download has finished, so later
 * version replies are ignored.
 */
package com.quamerio.ope.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.ble.BlueBaseActivity;
import com.quamerio.ope.ble.BlueService;
import com.quamerio.ope.util.NetUtil;

import org.xutils.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Upgrades the vehicle's Bluetooth firmware through BlueService. "Local" true: the file the user
 * chose ("Version", for hardware "HardVersion"); false: the newest file the server lists for the
 * vehicle's hardware. Files are under /bcoadbin/.
 */
public class UpgradeVersionActivity extends BlueBaseActivity {
    private static final String BIN_URL = "http://app.bikeops.example/bcoadbin/";
    private TextView mMessageView;
    private ProgressBar mProgressBar;
    private Button mStartView;
    /**
     * mVersion starts as the intent's file name. For server upgrades it is replaced by the name
     * found in onFindVersion. Either way it is the path appended to BIN_URL for the download.
     */
    private String mBluetooth, mVersion, mHardVersion;
    private boolean isLocal;
    /**
     * Firmware image held in memory; null until a download succeeds.
     */
    private byte[] mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_version);
        initToolbar(true, "固件升级", "");
        mBluetooth = getIntent().getStringExtra("Bluetooth");
        mVersion = getIntent().getStringExtra("Version");
        mHardVersion = getIntent().getStringExtra("HardVersion");
        isLocal = getIntent().getBooleanExtra("Local", false);
        mMessageView = (TextView) findViewById(R.id.upgrade_version_message);
        mProgressBar = (ProgressBar) findViewById(R.id.upgrade_version_progress);
        mStartView = (Button) findViewById(R.id.upgrade_version_start);
        mMessageView.setText("正在连接车辆");
        mStartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so that repeated taps cannot start a second upgrade.
                mStartView.setEnabled(false);
                mBlueService.onUpgrade(mImage);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disConnected();
    }

    @Override
    public void initialization() {
        // The device name is set before the service opens Bluetooth and connects.
        mBlueService.setDeviceName(mBluetooth);
        mBlueService.openAccessBlue();
        mBlueService.onConnect();
    }

    @Override
    public void onConnect(int state) {
        // State 4 is the value this screen treats as a lost connection. The start button is turned
        // off so an upgrade cannot be started.
        if (state == 4) {
            mStartView.setEnabled(false);
            mMessageView.setText("车辆连接已断开");
        }
    }

    @Override
    public void onReceive(byte[] bytes) {
        int[] array = BlueService.arrayByteToInt(bytes);
        // A reply whose first byte is 0x01 is answered with the hardware-version query. A reply
        // starting 0x0E carries the versions.
        if (array[0] == 0x01) {
            mBlueService.sendCommonData("AT+HardwareVersion=?");
        } else if (array[0] == 0x0E && mImage == null) {
            // 硬件版本：HW 加 PCB 版本号，如 PCB 0.2 为 HW02
            String hardVersion = "HW" + array[1] + array[2];
            // Bytes 3 to 5 are the current firmware version, so bytes 1, 2, 3 display as 1.2.3.
            mMessageView.setText("当前固件版本：" + array[3] + "." + array[4] + "." + array[5] + "\n硬件版本：" + hardVersion);
            // Server mode searches for a file for this hardware. Local mode downloads only when
            // the chosen file's hardware version matches exactly, e.g. HW02 against HW02.
            if (!isLocal) {
                onLoadList(hardVersion);
            } else if (hardVersion.equals(mHardVersion)) {
                onDownload();
            } else {
                mMessageView.append("\n升级文件只适用于硬件版本 " + mHardVersion);
            }
        }
    }

    @Override
    public void onProgress(float process, float total) {
        // Shows the share of the image sent so far: 50 of 200 gives 25. The text switches to the
        // completion message once process reaches total.
        mProgressBar.setProgress((int) (process * 100 / total));
        mMessageView.setText(process < total ? "正在升级 " + mVersion : "升级完成：" + mVersion);
    }

    //服务器列出的文件按名称从新到旧查找该硬件的固件
    private void onLoadList(final String hardVersion) {
        doHttp(new RequestParams(BIN_URL), new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                // The listing has one file name per CRLF-separated line. An ascending string sort
                // puts the greatest name last, which is where the search starts.
                ArrayList<String> fileList = new ArrayList<>(Arrays.asList(response.split("\\r\\n")));
                Collections.sort(fileList);
                onFindVersion(fileList, fileList.size() - 1, hardVersion);
            }
        });
    }

    /**
     * Fetches one listed file at a time, walking index downward; requests are chained, never run
     * in parallel. The file's first comma-separated field must be hardVersion=name. For example, a
     * file beginning HW02=abc.bin, checked against HW02, sets mVersion to abc.bin and starts the
     * download. Any other content moves on to the previous file, and going below index 0 ends with
     * a not-found message.
     */
    private void onFindVersion(final ArrayList<String> fileList, final int index, final String hardVersion) {
        if (index < 0) {
            mMessageView.append("\n服务器没有该硬件的固件");
            return;
        }
        doHttp(new RequestParams(BIN_URL + fileList.get(index)), new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                String[] array = response.split(",")[0].split("=");
                if (array.length > 1 && array[0].equals(hardVersion)) {
                    mVersion = array[1].trim();
                    onDownload();
                } else {
                    onFindVersion(fileList, index - 1, hardVersion);
                }
            }
        });
    }

    /**
     * Reads the whole file at BIN_URL + mVersion into memory off the UI thread. Any exception
     * discards the partial data and shows a failure toast. On success the image is stored and the
     * button enabled back on the UI thread, since views may only be changed there.
     */
    private void onDownload() {
        mMessageView.append("\n正在下载 " + mVersion);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    InputStream in = new URL(BIN_URL + mVersion).openStream();
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    in.close();
                } catch (Exception e) {
                    out = null;
                }
                final byte[] image = out == null ? null : out.toByteArray();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (image == null) {
                            Toast.makeText(UpgradeVersionActivity.this, "固件下载失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mImage = image;
                        mMessageView.append("\n升级文件：" + mVersion + "（" + image.length + " 字节）");
                        mStartView.setEnabled(true);
                    }
                });
            }
        }).start();
    }
}
