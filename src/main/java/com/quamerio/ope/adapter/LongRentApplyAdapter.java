/*
 * Binds long-rent application rows. CarProDealAdapter fills the shared row first, then the name
 * view is overwritten with the applicant's truename and the status view with a label chosen from
 * applystatus.
 */
package com.quamerio.ope.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamerio.ope.R;

import org.json.JSONObject;

/**
 * Long-rent applications on CarProDealAdapter's rows: applicant, creation time and state.
 */
public class LongRentApplyAdapter extends CarProDealAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The creation time is bound by CarProDealAdapter.
        View v = super.getView(position, convertView, parent);
        JSONObject object = getData().get(position);
        ((TextView) v.findViewById(R.id.tv_name)).setText(object.optString("truename"));
        String status;
        // Each of the five known codes maps to one label. Any other value, including a missing
        // field, sets an empty label rather than leaving the text of a recycled row in place.
        switch (object.optString("applystatus")) {
            case "WAIT":
                status = "待确认";
                break;
            case "CONFIRM":
                status = "已确认";
                break;
            case "READY":
                status = "已备车";
                break;
            case "CANCELLED":
                status = "已取消";
                break;
            case "FINISH":
                status = "已提车";
                break;
            default:
                status = "";
                break;
        }
        ((TextView) v.findViewById(R.id.tv_verify_status)).setText(status);
        return v;
    }
}
