/*
 * Reuses CarProDealAdapter's row for notices and overwrites three of its text views with the
 * notice's title, its effect time and its expiry time.
 */
package com.quamerio.ope.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamerio.ope.R;

import org.json.JSONObject;

/**
 * Notices on CarProDealAdapter's rows: title, and the time it takes effect and expires.
 */
public class NoticeAdapter extends CarProDealAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // A space in the effect time becomes a line break, so its date and time show on two lines
        // with the time indented. The expiry text starts on the line after its prefix.
        JSONObject object = getData().get(position);
        ((TextView) v.findViewById(R.id.tv_name)).setText(object.optString("title"));
        ((TextView) v.findViewById(R.id.tv_acount)).setText(object.optString("effecttime").replace(" ", "\n  "));
        ((TextView) v.findViewById(R.id.tv_verify_status)).setText("至\n" + object.optString("expiredtime"));
        return v;
    }
}
