package com.quamerio.ope.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamerio.ope.R;

import org.json.JSONObject;

/**
 * Members waiting for verification, on CarProDealAdapter's rows: name, phone and state. getItem
 * gives the row's JSON text, which the verification screen parses.
 */
public class VerifyAdapter extends CarProDealAdapter {

    @Override
    public Object getItem(int position) {
        return getData().get(position).toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        JSONObject object = getData().get(position);
        ((TextView) v.findViewById(R.id.tv_name)).setText(object.optString("truename"));
        ((TextView) v.findViewById(R.id.tv_acount)).setText(object.optString("membername"));
        ((TextView) v.findViewById(R.id.tv_verify_status)).setText("待审核");
        return v;
    }
}
