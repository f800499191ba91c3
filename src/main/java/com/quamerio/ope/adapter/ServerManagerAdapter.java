/*
 * Binds a caller-owned list of JSON user records to rows of an adapter-backed list, showing each
 * record's real name, phone, username and a role label. refresh swaps in a new list reference.
 * addData appends into whichever list is currently held, so if that is the caller's object the
 * caller sees the new items too. getView inflates a row only when no recycled view is offered, and
 * keeps its four TextViews in a ViewHolder stored as the view's tag, so later binds skip the
 * lookups.
 */
package com.quamerio.ope.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamerio.ope.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServerManagerAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<JSONObject> data;

    public ArrayList<JSONObject> getData() {
        return data;
    }

    public ServerManagerAdapter(Context context, ArrayList<JSONObject> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
    }

    /**
     * Row count follows the held list, so changes made to it from outside show only after
     * notifyDataSetChanged is called.
     */
    public int getCount() {
        return this.data.size();
    }

    public void refresh(ArrayList<JSONObject> list) {
        data = list;
        notifyDataSetChanged();
    }

    public void addData(ArrayList<JSONObject> list) {
        // An empty list skips both the loop and the notification, so no redraw is triggered.
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                data.add(list.get(i));
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.v("MyListViewBase", "getView " + position + " " + convertView);
        ViewHolder holder;
        // A null convertView means no row is available for reuse; otherwise the tag set below
        // already carries the cached views.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.recycler_server_manager, null);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tv_oldname = (TextView) convertView.findViewById(R.id.tv_oldname);
            holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject object = data.get(position);
        holder.tv_name.setText("姓名:" + object.optString("truename"));

        String tel;
        // optString returns an empty string for a missing key, so an absent or blank phone falls
        // back to the placeholder label.
        if (object.optString("tel").isEmpty()) {
            tel = "未完善";
        } else {
            tel = object.optString("tel");
        }
        holder.tv_username.setText("电话: " + tel);
        holder.tv_oldname.setText("用户名: " + object.optString("username"));

        // Any rolecode other than CJGLY, including a missing one, gets the same label as WXRY.
        switch (object.optString("rolecode")) {
            case "CJGLY":
                holder.tv_type.setText("管理员");
                break;
            case "WXRY":
                holder.tv_type.setText("维修工");
                break;
            default:
                holder.tv_type.setText("维修工");
                break;
        }
        return convertView;
    }

    public final class ViewHolder {
        public TextView tv_name;
        public TextView tv_oldname;
        public TextView tv_type;
        public TextView tv_username;
    }
}
