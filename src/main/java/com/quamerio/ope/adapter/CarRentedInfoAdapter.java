/*
 * Shows the same rental order rows as the recycler version, but for a list widget: getView reuses
 * the row through a tagged ViewHolder, fills it from the JSON record at that position and applies
 * the same status, long-rent and role rules. A tap on a row goes to the OrderInterface given to
 * setOrder, carrying that row's record. The record list is read live by getCount, getItem and
 * getView.
 */
package com.quamerio.ope.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamerio.ope.R;
import com.quamerio.ope.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class CarRentedInfoAdapter extends BaseAdapter {
    protected ArrayList<JSONObject> rentList = null;
    private CarRentInfoAdapter.OnItemClickListener mOnItemClickListener;
    private int role;
    private OrderInterface mOrder;
    private Context mContext;

    /**
     * The context is kept only to inflate rows; the list is held as passed.
     */
    public CarRentedInfoAdapter(ArrayList<JSONObject> rentList, Context context) {
        this.rentList = rentList;
        this.mContext = context;
    }

    public void setRole(int role) {
        this.role = role;
    }

    /**
     * A null argument is ignored, so an earlier callback stays in place.
     */
    public void setOrder(OrderInterface order) {
        if (order != null) {
            this.mOrder = order;
        }
    }

    @Override
    public int getCount() {
        return rentList.size();
    }

    @Override
    public Object getItem(int position) {
        return rentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the row positions, so they shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View v;
        // Inflates and tags a new row only when no recycled view is offered; a reused view returns
        // its holder from the tag.
        if (convertView == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.recycler_car_rent_info, null);
            viewHolder = new ViewHolder(v);
            v.setTag(viewHolder);
        } else {
            v = convertView;
            viewHolder = (ViewHolder) v.getTag();
        }
        // Final so the click handler below captures this position's record.
        final JSONObject rentInfo = rentList.get(position);
        //订单号
        viewHolder.tv_rent_number.setText("订单号：" + rentInfo.optString("orderno"));
        //开始时间
        viewHolder.tv_start_time.setText(rentInfo.optString("starttime"));
        //用户名
        viewHolder.tv_username.setText(rentInfo.optString("membername"));
        //姓名
        viewHolder.tv_name.setText(rentInfo.optString("truename"));
        //订单状态
        if (rentInfo.optString("orderstatus").equals("RENTING")) {
            // Exactly RENTING counts as active; the duration runs from start to now and the
            // finished-order fields are hidden.
            viewHolder.tv_state.setText("正在出租中");
            viewHolder.tv_state.setTextColor(Color.parseColor("#4DB6AC"));
            viewHolder.tv_time.setText(DateUtil.getTime(rentInfo.optString("starttime"), DateUtil.getNowTime()));
            viewHolder.tv_return.setVisibility(View.GONE);
            viewHolder.tv_return_time.setVisibility(View.GONE);
            viewHolder.tv_money.setVisibility(View.GONE);

        } else {
            // Recycled rows may carry fields hidden by a renting order, so visibility is restored
            // before filling return time, duration from start to end, and amount.
            viewHolder.tv_return.setVisibility(View.VISIBLE);
            viewHolder.tv_return_time.setVisibility(View.VISIBLE);
            viewHolder.tv_money.setVisibility(View.VISIBLE);
            viewHolder.tv_state.setTextColor(Color.parseColor("#616161"));
            viewHolder.tv_state.setText("出租完成");
            viewHolder.tv_return_time.setText(rentInfo.optString("endtime"));
            viewHolder.tv_time.setText(DateUtil.getTime(rentInfo.optString("starttime"), rentInfo.optString("endtime")));
            viewHolder.tv_money.setText(rentInfo.optString("totalamount") + "元");
        }

        if (rentInfo.optString("renttype").equals("1")) {
            viewHolder.tv_long_rent.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tv_long_rent.setVisibility(View.GONE);
        }
        // Must follow the status branch, which may have just made the amount visible.
        if (role == 2 || role == 4) {
            viewHolder.tv_money.setVisibility(View.GONE);
        }

        // A fresh handler replaces the one left on a recycled view, so each tap reports the record
        // bound last.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder.onClick(rentInfo);
            }
        });
        return v;
    }

    public static class ViewHolder {
        public TextView
                tv_username,
                tv_name,
                tv_rent_number,
                tv_state,
                tv_start_time,
                tv_return,
                tv_return_time,
                tv_time,
                tv_money,
                tv_long_rent;

        public ViewHolder(View itemView) {
            tv_username = (TextView) itemView.findViewById(R.id.tv_username);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_rent_number = (TextView) itemView.findViewById(R.id.tv_rent_number);
            tv_state = (TextView) itemView.findViewById(R.id.tv_state);
            tv_start_time = (TextView) itemView.findViewById(R.id.tv_start_time);
            tv_return = (TextView) itemView.findViewById(R.id.tv_return);
            tv_return_time = (TextView) itemView.findViewById(R.id.tv_return_time);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_money = (TextView) itemView.findViewById(R.id.tv_money);
            tv_long_rent = (TextView) itemView.findViewById(R.id.tv_longrentstate);

        }
    }

    public interface OrderInterface {
        void onClick(JSONObject order);
    }
}
