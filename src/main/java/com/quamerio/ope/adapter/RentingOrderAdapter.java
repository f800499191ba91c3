package com.quamerio.ope.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Renting orders for an XListView: CarRentedInfoAdapter's rows, with the list's own item clicks
 * in place of the row click.
 */
public class RentingOrderAdapter extends CarRentedInfoAdapter {

    public RentingOrderAdapter(Context context, ArrayList<JSONObject> list) {
        super(list, context);
    }

    public ArrayList<JSONObject> getData() {
        return rentList;
    }

    public void refresh(ArrayList<JSONObject> list) {
        rentList = list;
        notifyDataSetChanged();
    }

    public void addData(ArrayList<JSONObject> list) {
        rentList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // A clickable row would take the tap before the list's OnItemClickListener sees it.
        v.setOnClickListener(null);
        v.setClickable(false);
        return v;
    }
}
