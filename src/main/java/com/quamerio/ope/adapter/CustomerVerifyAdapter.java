/*
 * Binds customer records from a JSON list into recycler rows showing username, name and creation
 * time. onCreateViewHolder inflates the row and looks up its three text views once;
 * onBindViewHolder fills them and, if a listener is already set, attaches click and long-press
 * handlers that report the record at the row's current position.
 */
package com.quamerio.ope.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamerio.ope.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CustomerVerifyAdapter extends RecyclerView.Adapter<CustomerVerifyAdapter.ViewHolder>  {

    private ArrayList<JSONObject> customerList = null;

    /**
     * Holds the caller's list itself, read live by getItemCount and by the click handlers.
     */
    public CustomerVerifyAdapter(ArrayList<JSONObject> customerList){
        this.customerList = customerList;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        JSONObject customer = customerList.get(position);
        viewHolder.tv_username.setText(customer.optString("username"));
        viewHolder.tv_name.setText(customer.optString("name"));
        viewHolder.tv_create_time.setText(customer.optString("create_time"));

        // A listener set after a row is bound reaches it only once that row is rebound.
        if(mOnItemClickListener!=null){
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time instead of capturing the bind position, so
                    // the record stays matched after items move.
                    int position = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(customerList.get(position));
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(customerList.get(position));
                    // The long press is consumed, so no click follows it.
                    return true;
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return customerList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Every row uses the recycler_cashback_list layout regardless of view type.
        View v = View.inflate(parent.getContext(), R.layout.recycler_cashback_list, null);
        ViewHolder viewHolder=new ViewHolder(v);


        return viewHolder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_username;
        public TextView tv_name;
        public TextView tv_create_time;
        public ViewHolder(View itemView) {
            super(itemView);
            tv_username=(TextView)itemView.findViewById(R.id.tv_username);
            tv_name=(TextView)itemView.findViewById(R.id.tv_name);
            tv_create_time=(TextView)itemView.findViewById(R.id.tv_create_time);


        }
    }

    /**
     * Stores the listener read at each bind; passing null stops new handlers from being attached.
     */
    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }
    private OnItemClickListener mOnItemClickListener;
    public interface OnItemClickListener {
        void onItemClick(JSONObject customer);
        void onItemLongClick(JSONObject customer);
    }
}
