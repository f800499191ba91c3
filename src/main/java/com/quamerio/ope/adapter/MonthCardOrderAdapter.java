/*
 * Shows membership-card orders in a ListView, one recycler_month_card_detail row per JSON record,
 * with the price, start time, a remaining-days status and a free-time figure divided by 60. The
 * list arrives through setData, which redraws, and it is null until then. getView derives the
 * status text from the end time using DateUtil.getLeftTime and reuses rows through a ViewHolder
 * stored as the view tag.
 */
package com.quamerio.ope.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamerio.ope.R;
import com.quamerio.ope.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class MonthCardOrderAdapter extends BaseAdapter {
    private ArrayList<JSONObject> data;

    public MonthCardOrderAdapter() {

    }

    public ArrayList<JSONObject> getData() {
        return data;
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
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = View.inflate(viewGroup.getContext(), R.layout.recycler_month_card_detail, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        JSONObject object = data.get(i);

        String type = viewGroup.getContext().getString(R.string.month_card_name, object.optString("memberid"));
        String account = viewGroup.getContext().getString(R.string.month_card_account, object.optString("membername"));
        String price = viewGroup.getContext().getString(R.string.month_card_price, object.optString("totalamount"));
        String start_time_text = object.optString("createtime");
        String end_time = object.optString("endtime");
        // Integer division by 60 truncates, so a freetime of 150 gives 2. A missing key gives 0.
        long left_time = object.optLong("freetime") / 60;
        String left_time_text = viewGroup.getContext().getString(R.string.month_card_left_time, left_time + "");
        long[] time = DateUtil.getLeftTime(end_time);
        // Only a positive first element counts as days. Zero or a negative value leaves daysLeft
        // at 0.
        long daysLeft = 0;
        if (time[0] > 0) {
            daysLeft = time[0];
        }
        // This is the fallback label, kept when neither branch below applies.
        String status = "已失效";
        // The count is raised by one, so a time[0] of 3 shows 4 days. When time[0] is 0 but
        // time[4] is positive, the status shows 1 day; otherwise the fallback remains.
        if (daysLeft > 0) {
            daysLeft++;
            status = "剩余天数：" + daysLeft + "天";
        } else if (daysLeft == 0 && time[4] > 0) {
            status = "剩余天数：" + 1 + "天";
        }

        holder.tvName.setText(account);
        holder.tvAccount.setText(price);
        holder.tvStatus.setText(status);
        holder.tvTime.setText(start_time_text);
        holder.tvLeftTime.setText(left_time_text);

        return view;
    }

    public static class ViewHolder {
        private TextView tvName;
        private TextView tvAccount;
        private TextView tvStatus;
        private TextView tvTime;
        private TextView tvLeftTime;

        public ViewHolder(View view) {
            tvName = (TextView) view.findViewById(R.id.tv_month_card_name);
            tvAccount = (TextView) view.findViewById(R.id.tv_month_card_account);
            tvStatus = (TextView) view.findViewById(R.id.tv_month_card_status);
            tvTime = (TextView) view.findViewById(R.id.tv_month_card_time);
            tvLeftTime = (TextView) view.findViewById(R.id.tv_month_card_left_time);
        }
    }
}
