/*
 * Adds a due-back line to the rows of RentingOrderAdapter. After the parent builds a row, the
 * return label and the item's endtime are made visible and filled in.
 */
package com.quamerio.ope.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Renting long-rent orders: the rows of RentingOrderAdapter plus the date each one is due back.
 */
public class LongRentingOrderAdapter extends RentingOrderAdapter {

    public LongRentingOrderAdapter(Context context, ArrayList<JSONObject> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        // Both views are set visible on every bind, so the line shows no matter what state the
        // parent or a recycled row left them in.
        viewHolder.tv_return.setVisibility(View.VISIBLE);
        viewHolder.tv_return.setText("到期时间：");
        viewHolder.tv_return_time.setVisibility(View.VISIBLE);
        viewHolder.tv_return_time.setText(rentList.get(position).optString("endtime"));
        return v;
    }
}
