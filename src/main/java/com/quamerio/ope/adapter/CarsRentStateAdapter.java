/*
 * Lists bikes with each one's code, its last-rent time and how long ago that was, colour-coded by
 * age. The record list is set by setData or refresh, extended by addData, and read by position in
 * getView, which reuses rows through a tagged ViewHolder. The elapsed time comes from
 * DateUtil.getTimes between the record's lasttime and now, and decides both text and colour.
 */
package com.quamerio.ope.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamerio.ope.R;
import com.quamerio.ope.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class CarsRentStateAdapter extends BaseAdapter {
    private ArrayList<JSONObject> data;
    private String status;

    public ArrayList<JSONObject> getData() {
        return data;
    }

    /**
     * Does not notify the widget; refresh does.
     */
    public void setData(ArrayList<JSONObject> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void refresh(ArrayList<JSONObject> data) {
        this.data = data;
        notifyDataSetChanged();

    }

    /**
     * Appends into the current list and redraws only when list is non-empty.
     */
    public void addData(ArrayList<JSONObject> list) {
        if (list.size()>0){
            data.addAll(list);
            notifyDataSetChanged();
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder viewHolder;
        if (convertView==null){
            v = View.inflate(parent.getContext(), R.layout.recycler_customer_verify, null);
            viewHolder = new ViewHolder(v);
            v.setTag(viewHolder);
        }else {
            v = convertView;
            viewHolder = (ViewHolder) v.getTag();
        }
        JSONObject object = data.get(position);

            viewHolder.tv_name.setText(object.optString("bikecode"));
            String startTime = object.optString("lasttime");
            if (startTime==null){
                viewHolder.tv_acount.setText("");
                viewHolder.tv_verfyStatus.setText("该车未租用");
                viewHolder.tv_verfyStatus.setTextColor(0xffff0000);
            }else {
                // An empty lasttime means no rental: the time line is cleared and a not-rented
                // label is shown in red.
                if (startTime.equals("")){
                    viewHolder.tv_acount.setText("");
                    viewHolder.tv_verfyStatus.setText("该车未租用");
                    viewHolder.tv_verfyStatus.setTextColor(0xffff0000);
                }else {
                    // Elements 0, 1 and 2 are shown with day, hour and minute labels.
                    long time[] = DateUtil.getTimes(startTime,DateUtil.getNowTime());
                    // Under one day only hours and minutes show, or just minutes when hours are
                    // zero: {0, 2, 15} gives 2小时15分 and {0, 0, 40} gives 40分.
                    if (time[0]==0){
                        if (time[1]>0){
                            viewHolder.tv_verfyStatus.setText(time[1]+"小时"+time[2]+"分");
                        }else {
                            viewHolder.tv_verfyStatus.setText(time[2]+"分");
                        }
                        viewHolder.tv_verfyStatus.setTextColor(parent.getResources().getColor(R.color.colorText));
                    }else if (time[0] < 3){
                        viewHolder.tv_verfyStatus.setText(time[0]+"天"+time[1]+"小时");
                        viewHolder.tv_verfyStatus.setTextColor(parent.getResources().getColor(R.color.colorAccent));
                    }
                    else{
                        viewHolder.tv_verfyStatus.setText(time[0]+"天"+time[1]+"小时");
                        viewHolder.tv_verfyStatus.setTextColor(Color.parseColor("#eeff0000"));
                    }
                    // Each space becomes a line break plus two spaces, putting the rest of the
                    // time on an indented second line.
                    startTime = startTime.replace(" ","\n  ");
                    viewHolder.tv_acount.setText(startTime);
                }
            }

        return v;
    }

    public static class ViewHolder {
        private TextView tv_name;
        private TextView tv_acount;
        private TextView tv_verfyStatus;

        public ViewHolder(View v) {
            tv_name = (TextView) v.findViewById(R.id.tv_name);
            tv_acount = (TextView) v.findViewById(R.id.tv_acount);
            tv_verfyStatus = (TextView) v.findViewById(R.id.tv_verify_status);
        }
    }
}
