/*
 * Shows the firmware file names the server returns as a CRLF-separated text list, sorted, and lets
 * the user pick one. A pick fetches that file's info and reads a hardware version and a version
 * from its first comma-separated field. It then opens UpgradeVersionActivity with them, passing on
 * the Bluetooth extra received from the caller, and closes. Pull-to-refresh and load-more both
 * reload the whole list, and SelectFileAdapter shows each name without its last four characters.
 */
package com.quamerio.ope.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.ope.R;
import com.quamerio.ope.util.DialogUtil;
import com.quamerio.ope.util.NetUtil;
import com.quamerio.ope.view.XListView;

import java.util.ArrayList;
import java.util.Collections;

import org.xutils.http.RequestParams;

public class BluetoothVersionActivity extends BaseActivity {
    // 创建需要的Listview、适配器
    private SelectFileAdapter mAdapter;
    private XListView mListView;
    /**
     * Taken from the Bluetooth extra of the starting intent and handed on unchanged to
     * UpgradeVersionActivity.
     */
    private String mBluetooth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_version);
        mListView = (XListView)findViewById(R.id.bluetooth_version_list);
        mAdapter = new SelectFileAdapter(this);
        mListView.setAdapter(mAdapter);
        // 设置上拉刷新下拉加载
        mListView.setXListViewListener(mListener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The full name from the adapter is used, not the shortened text the row shows,
                // since it is appended to the request path.
                onVersionData((String) parent.getItemAtPosition(position));
            }
        });
        initToolbar(true,"选择升级文件",null);
        Intent intent = getIntent();
        mBluetooth = intent.getStringExtra("Bluetooth");
        onLoadData();
    }

    // mListener监听：刷新和加载更多都重新加载版本列表
    private XListView.IXListViewListener mListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            onLoadData();
        }
        @Override
        public void onLoadMore() {
            onLoadData();
        }
    };

    private void onLoadData() {
       DialogUtil.showProgressDialog(this,"正在加载蓝牙版本信息");
        RequestParams params = new RequestParams("https://app.bikeops.example/bcoadbin/");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                // Both indicators are stopped on every response, whichever gesture started the
                // load.
                mListView.stopRefresh();
                mListView.stopLoadMore();

                // Splits on CRLF only; e.g. V9.bin CRLF V10.bin CRLF gives V10.bin then V9.bin
                // after sorting, because String order compares character by character. split drops
                // trailing empty parts, but an empty response still yields one empty name.
                String versionArray[] = response.split("\\r\\n");
                ArrayList<String> fileList = new ArrayList<String>();
                for(int i = 0 ; i < versionArray.length ; i++) {
                    fileList.add(versionArray[i]);
                }
                Collections.sort(fileList);
                mAdapter.setData(fileList);
            }
        });
    }

    private void onVersionData(String fileName) {
        DialogUtil.showProgressDialog(this,"正在加载蓝牙版本信息");
        RequestParams params = new RequestParams("https://app.bikeops.example/bcoadbin/"+fileName);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                if (response.length() < 0)  {
                    return;
                }
                String array[] = response.split(",");
                if (array[0] == null)  {
                    return;
                }
                try {
                    // The first comma-separated field is split on =, the left side becoming
                    // HardVersion and the right side the version; a field without = makes
                    // array1[1] throw, which the catch turns into a toast.
                    String array1[] = array[0].split("=");
                    String version = array1[1];
                    int pos = version.indexOf(".bin");
                    // Cuts anything after .bin, e.g. V0200.bin-extra becomes V0200.bin; the length
                    // check above 8 leaves shorter names untouched.
                    if (version.length() > 8 && pos >= 0) {  // 版本格式为V0200.bin或V0200A.bin
                        version = version.substring(0, pos+4);
                    }
                    Log.i("BlueService", "version: " + version + "\t response: " + response);
                    Intent bluetoothIntent = new Intent(BluetoothVersionActivity.this, UpgradeVersionActivity.class);
                    bluetoothIntent.putExtra("Bluetooth", mBluetooth);
                    bluetoothIntent.putExtra("Version", version);
                    bluetoothIntent.putExtra("HardVersion", array1[0]);
                    bluetoothIntent.putExtra("Local", true);
                    startActivity(bluetoothIntent);
                    // Finishing here means that returning from the upgrade screen skips this list.
                    finish();
                } catch(Exception e) {
                    Log.e("BlueService", " exception :" + e.getMessage());
                    Toast.makeText(BluetoothVersionActivity.this, "升级文件信息有误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Holds the list by reference: setData keeps the caller's list and ignores null while still
     * refreshing. The list starts empty, so getCount is 0 before the first load.
     */
    protected class SelectFileAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<String> mFileList= new ArrayList<String>();

        public SelectFileAdapter(Context context) {
            mContext = context;
        }

        public void setData(ArrayList<String> fileList) {
            if (fileList != null) {
                mFileList = fileList;
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return mFileList.size();
        }

        public Object getItem(int position) {
            return mFileList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the row and its ViewHolder through the view tag, and drops the last four
         * characters of names longer than four, e.g. V0200.bin shows as V0200 while abcd stays
         * abcd.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_select_file, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            String fileName = mFileList.get(position);
            int length = fileName.length();
            if (length > 4) {
                fileName = fileName.substring(0, length - 4);
            }
            vh.mFileView.setText(fileName);
            return convertView;
        }

        class ViewHolder {
            ImageView mIconView;
            TextView mFileView;

            public ViewHolder(View view) {
                mIconView = (ImageView) view.findViewById(R.id.item_select_file_icon);
                mFileView = (TextView) view.findViewById(R.id.item_select_file_text);
            }
        }
    }
}
