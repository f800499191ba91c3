/*
 * Feeds a list widget with rows built from JSON records, each showing a bike code, a creation time
 * and a status label. The record list is swapped whole by setData or refresh, or extended by
 * addData, and getView reads it by position; only refresh and addData notify the widget. Rows are
 * reused through a ViewHolder kept as the view's tag.
 */
package com.quamerio.ope.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamerio.ope.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CarProDealAdapter extends BaseAdapter {
    /**
     * Holds the caller's list object itself, so addData appends into that same list and getCount
     * and getView read it live.
     */
    private ArrayList<JSONObject> data;
    private String status;

    public ArrayList<JSONObject> getData() {
        return data;
    }

    /**
     * Unlike refresh, this replaces the list without notifying the widget, so the caller must
     * trigger a redraw.
     */
    public void setData(ArrayList<JSONObject> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void refresh(ArrayList<JSONObject> data) {
        this.data = data;
        notifyDataSetChanged();

    }

    /**
     * Appends in place and notifies only when list has items; an empty list changes nothing.
     */
    public void addData(ArrayList<JSONObject> list) {
        if (list.size() > 0) {
            data.addAll(list);
            notifyDataSetChanged();
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder viewHolder;
        // A new row is inflated and its holder attached as tag only when the widget offers no view
        // to reuse; otherwise the holder stored earlier is read back.
        if (convertView == null) {
            v = View.inflate(parent.getContext(), R.layout.recycler_customer_verify, null);
            viewHolder = new ViewHolder(v);
            v.setTag(viewHolder);
        } else {
            v = convertView;
            viewHolder = (ViewHolder) v.getTag();
        }
        JSONObject object = data.get(position);
            viewHolder.tvBikeCode.setText(object.optString("bikecode"));
            String creatTime = object.optString("createtime");
            // Every space becomes a line break plus two spaces, so a time with one space spans two
            // lines, the second indented.
            if (!creatTime.isEmpty()) {
                creatTime = creatTime.replace(" ", "\n  ");
            }
            viewHolder.tvCreatTime.setText(creatTime);
            // Only PROCESSED, REJECTED and WAIT are mapped to labels; any other status shows none.
            status = "";
            if (object.optString("status").equals("PROCESSED")) {
                status = "已处理";
            }
            if (object.optString("status").equals("REJECTED")) {
                status = "已拒绝";
            }
            if (object.optString("status").equals("WAIT")) {
                status = "待处理";
            }
            viewHolder.tvStatus.setText(status);


        return v;
    }

    public static class ViewHolder {
        private TextView tvBikeCode;
        private TextView tvCreatTime;
        private TextView tvStatus;


        public ViewHolder(View v) {
            tvBikeCode = (TextView) v.findViewById(R.id.tv_name);
            tvCreatTime = (TextView) v.findViewById(R.id.tv_acount);
            tvStatus = (TextView) v.findViewById(R.id.tv_verify_status);
        }
    }
}
