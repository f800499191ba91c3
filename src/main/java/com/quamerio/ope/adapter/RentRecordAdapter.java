/*
 * Binds rental records to a RecyclerView using the recycler_rent_record layout. Each row shows the
 * user name, name, return time, the amount returned, and a duration that DateUtil.getTime computes
 * from the start and return times. Rows are created in onCreateViewHolder and filled in
 * onBindViewHolder, which also wires click and long-click handlers to the optional listener. The
 * record list is the caller's list, held by reference.
 */
package com.quamerio.ope.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamerio.ope.R;
import com.quamerio.ope.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class RentRecordAdapter extends RecyclerView.Adapter<RentRecordAdapter.ViewHolder> {

    private ArrayList<JSONObject> rentList = null;

    public RentRecordAdapter(ArrayList<JSONObject> list) {
        this.rentList = list;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_username;
        public TextView tv_name;
        public TextView tv_return_time;
        public TextView tv_time;
        public TextView tv_money;

        public ViewHolder(View rootview) {
            super(rootview);
            tv_username = (TextView) rootview.findViewById(R.id.tv_username);
            tv_name = (TextView) rootview.findViewById(R.id.tv_name);
            tv_return_time = (TextView) rootview.findViewById(R.id.tv_return_time);
            tv_time = (TextView) rootview.findViewById(R.id.tv_time);
            tv_money = (TextView) rootview.findViewById(R.id.tv_money);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        JSONObject object = rentList.get(i);
        viewHolder.tv_username.setText(object.optString("username"));
        viewHolder.tv_name.setText(object.optString("name"));
        viewHolder.tv_return_time.setText(object.optString("return_time"));
        // Both timestamps are passed as raw strings, so a missing key reaches DateUtil.getTime as
        // an empty string.
        viewHolder.tv_time.setText(DateUtil.getTime(object.optString("start_time"), object.optString("return_time")));
        // The 元 suffix is added even when return_money is missing, giving just 元.
        viewHolder.tv_money.setText(object.optString("return_money") + "元");

        // Handlers are only set when a listener exists at bind time; setting it later affects rows
        // on their next bind.
        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's current layout position, so a click maps to the record now
                    // shown there rather than the index at bind time.
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(rentList.get(pos));
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(rentList.get(pos));
                    // The long press is consumed, so no click follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return rentList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        //实例化展示的view
        View v = View.inflate(viewGroup.getContext(), R.layout.recycler_rent_record, null);
        //实例化viewholder
        ViewHolder viewHolder = new RentRecordAdapter.ViewHolder(v);
        return viewHolder;
    }

    public interface OnItemClickListener {
        void onItemClick(JSONObject jsonObject);

        void onItemLongClick(JSONObject jsonObject);
    }

    /**
     * Optional callback that receives the clicked record object. It is null until set.
     */
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

}
