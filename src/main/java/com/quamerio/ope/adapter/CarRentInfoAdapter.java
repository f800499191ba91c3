/*
 * Binds rental order records from a JSON list into recycler rows showing order number, start time,
 * member and real names, status, duration, return time and amount. onBindViewHolder picks one of
 * two layouts by order status, then applies the long-rent badge and the role rule that hides the
 * amount. Click and long-press handlers are attached at bind time only if a listener was already
 * set, and they pass the record at the row's current position to that listener.
 */
package com.quamerio.ope.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamerio.ope.R;
import com.quamerio.ope.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class CarRentInfoAdapter extends RecyclerView.Adapter<CarRentInfoAdapter.ViewHolder> {
    private ArrayList<JSONObject> rentList = null;
    private int role;

    /**
     * Keeps the caller's list itself; getItemCount and the click handlers read it live, so changes
     * appear once the adapter is notified.
     */
    public CarRentInfoAdapter(ArrayList<JSONObject> rentList) {
        this.rentList = rentList;
    }

    /**
     * Read during bind, so a new role only affects rows bound afterwards.
     */
    public void setRole(int role) {
        this.role = role;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        JSONObject rentInfo = rentList.get(position);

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
            // Only the exact value RENTING takes this branch; any other status, empty included, is
            // shown as finished. The duration runs from the start time to now, and return time and
            // amount are hidden.
            viewHolder.tv_state.setText("正在出租中");
            viewHolder.tv_state.setTextColor(Color.parseColor("#4DB6AC"));
            viewHolder.tv_time.setText(DateUtil.getTime(rentInfo.optString("starttime"), DateUtil.getNowTime()));
            viewHolder.tv_return.setVisibility(View.GONE);
            viewHolder.tv_return_time.setVisibility(View.GONE);
            viewHolder.tv_money.setVisibility(View.GONE);

        } else {
            // Holders are recycled, so this branch must restore visibility that a renting row may
            // have turned off; the duration runs from start to end time and the amount gets the
            // yuan suffix.
            viewHolder.tv_return.setVisibility(View.VISIBLE);
            viewHolder.tv_return_time.setVisibility(View.VISIBLE);
            viewHolder.tv_money.setVisibility(View.VISIBLE);
            viewHolder.tv_state.setTextColor(Color.parseColor("#616161"));
            viewHolder.tv_state.setText("出租完成");
            viewHolder.tv_return_time.setText(rentInfo.optString("endtime"));
            viewHolder.tv_time.setText(DateUtil.getTime(rentInfo.optString("starttime"), rentInfo.optString("endtime")));
            viewHolder.tv_money.setText(rentInfo.optString("totalamount") + "元");
        }

        // The badge shows only when renttype is exactly the string "1", and is hidden otherwise so
        // a reused holder does not keep it.
        if (rentInfo.optString("renttype").equals("1")) {
            viewHolder.tv_long_rent.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tv_long_rent.setVisibility(View.GONE);
        }
        // Handlers exist only if a listener was set before this row was bound; setting one later
        // does not reach rows already on screen until they are rebound.
        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured from the bind call,
                    // so the record still matches the row after items above it move.
                    int position = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(rentList.get(position));
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(rentList.get(position));
                    // The long press is consumed, so no click follows it.
                    return true;
                }
            });

        }
        // Runs after the status branch, so for role 2 or 4 the amount stays hidden even for
        // finished orders.
        if (role == 2||role == 4){
            viewHolder.tv_money.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return rentList.size();
    }

    @Override
    public CarRentInfoAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Every view type gets the same rental row layout.
        View v = View.inflate(parent.getContext(), R.layout.recycler_car_rent_info, null);
        ViewHolder viewHolder = new ViewHolder(v);

        return viewHolder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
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
            super(itemView);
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

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(JSONObject order);

        void onItemLongClick(JSONObject order);
    }
}
