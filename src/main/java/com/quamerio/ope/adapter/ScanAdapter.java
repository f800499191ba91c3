/*
 * Collects Bluetooth scan results for a RecyclerView, keeping each device in one list and its JSON
 * description at the same index in a parallel list. addDevice appends to both only for a device
 * not yet present, and clearDevice empties both, so the lists stay the same length. Neither calls
 * a notify method, so the caller must refresh the view after changes. onBindViewHolder shows the
 * name, address, signal strength and scan record from the JSON entry and passes that entry to the
 * optional click listener.
 */
package com.quamerio.ope.adapter;

import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamerio.ope.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ViewHolder> {

    /**
     * Used only for the duplicate check and the item count; its order matches
     * jsonObjectDeviceList.
     */
    private ArrayList<BluetoothDevice> bleDeviceList = new ArrayList<>();
    private ArrayList<JSONObject> jsonObjectDeviceList = new ArrayList<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_ble_name;
        public TextView tv_rssi;
        public TextView tv_ble_address;
        public TextView tv_scan_record;

        public ViewHolder(View rootview) {
            super(rootview);
            tv_ble_name = (TextView) rootview.findViewById(R.id.tv_ble_name);
            tv_rssi = (TextView) rootview.findViewById(R.id.tv_rssi);
            tv_ble_address = (TextView) rootview.findViewById(R.id.tv_ble_address);
            tv_scan_record = (TextView) rootview.findViewById(R.id.tv_scan_record);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        // Read by the same index as the device list, which relies on the two lists being kept
        // aligned.
        JSONObject object = jsonObjectDeviceList.get(i);
        viewHolder.tv_ble_name.setText(object.optString("bleName"));
        viewHolder.tv_ble_address.setText(object.optString("bleAddress"));
        viewHolder.tv_rssi.setText(object.optString("bleRssi"));
        viewHolder.tv_scan_record.setText(object.optString("bleScanRecord"));

        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when clicked, so the JSON entry matches what the row
                    // shows after items move.
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(jsonObjectDeviceList.get(pos));
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(jsonObjectDeviceList.get(pos));
                    // The long press is consumed, so no click follows it.
                    return true;
                }
            });
        }
    }

    public void addDevice(BluetoothDevice device, JSONObject object) {
        // contains relies on BluetoothDevice.equals, which compares hardware addresses. A second
        // result from the same device is dropped even if it carries new signal data, so the first
        // JSON entry stays.
        if (!bleDeviceList.contains(device)) {
            bleDeviceList.add(device);
            jsonObjectDeviceList.add(object);
        }
    }

    public void clearDevice() {
        bleDeviceList.clear();
        jsonObjectDeviceList.clear();
    }

    @Override
    public int getItemCount() {
        // Counted from the device list. This equals the JSON list size because addDevice and
        // clearDevice always change the two lists together.
        return bleDeviceList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        //实例化展示的view
        View v = View.inflate(viewGroup.getContext(), R.layout.recycler_scan, null);
        //实例化viewholder
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    public interface OnItemClickListener {
        void onItemClick(JSONObject object);

        void onItemLongClick(JSONObject object);
    }

    /**
     * Null until set; rows bound while it is null get no handlers.
     */
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }
}
