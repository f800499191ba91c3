/*
 * Relabels each row that ServerManagerAdapter builds, for a verified member: the phone field is
 * filled from membername, the old-name field from createtime, and the type field always shows the
 * fixed verified label.
 */
package com.quamerio.ope.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Verified members on ServerManagerAdapter's rows: name, phone and sign-up time.
 */
public class CustomerAdapter extends ServerManagerAdapter {

    public CustomerAdapter(Context context, ArrayList<JSONObject> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent builds or recycles the row and tags it with its ViewHolder first, so the text
        // set here overwrites whatever it put in those views.
        View v = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) v.getTag();
        JSONObject object = getData().get(position);
        holder.tv_username.setText("电话: " + object.optString("membername"));
        holder.tv_oldname.setText("注册时间: " + object.optString("createtime"));
        holder.tv_type.setText("已认证");
        return v;
    }
}
