/*
 * Feeds a ListView with membership-card history rows, each built from one JSON record into the
 * recycler_month_card_history layout. The list is supplied later through setData, which also
 * triggers a redraw. getView fills three text fields from formatted string resources, and rows are
 * recycled through a ViewHolder kept in the view tag.
 */
package com.quamerio.ope.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamerio.ope.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class MonthCardHistoryAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * This is null until setData runs, so setData must come before the list asks for its count.
     */
    private ArrayList<JSONObject> data;

    public ArrayList<JSONObject> getData() {
        return data;
    }

    public MonthCardHistoryAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(ArrayList<JSONObject> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        if (view == null) {
            // Inflated without attaching to a parent. The holder looks up the three text views
            // once and is stored as the tag so recycled views skip the lookups.
            view = LayoutInflater.from(mContext).inflate(R.layout.recycler_month_card_history, null, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        JSONObject object = data.get(i);
        Log.i("Month", object.toString());

        // Each value comes from optString, so a missing key becomes an empty string inserted into
        // the resource format.
        String type = mContext.getString(R.string.month_card_name, object.optString("memberid"));
        String account = mContext.getString(R.string.month_card_account, object.optString("membername"));
        String price = mContext.getString(R.string.month_card_price, object.optString("totalamount"));
        String start_time_text = object.optString("createtime");
        String end_time = mContext.getString(R.string.month_card_history_end_time, object.optString("endtime"));
        long freetime = object.optLong("freetime");

        holder.tvAccount.setText(account);
        holder.tvPrice.setText(price);
        holder.tvEndTime.setText(end_time);

        return view;
    }

    public class ViewHolder {
        TextView tvAccount;
        TextView tvPrice;
        TextView tvEndTime;

        public ViewHolder(View view) {
            tvAccount = (TextView) view.findViewById(R.id.tv_month_card_history_account);
            tvPrice = (TextView) view.findViewById(R.id.tv_month_card_history_price);
            tvEndTime = (TextView) view.findViewById(R.id.tv_month_card_history_time);
        }
    }
}
