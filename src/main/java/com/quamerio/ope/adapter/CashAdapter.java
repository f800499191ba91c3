/*
 * Shows settlement records in a list widget, each row listing the settlement period, order count,
 * status, and total, settlement, paid and voucher amounts. The inflater is taken from the context
 * once in the constructor; the record list can be replaced by refresh or extended by addData, both
 * of which notify the widget. getView reuses rows through a holder stored as the view's tag and
 * rewrites every field each time.
 */
package com.quamerio.ope.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamerio.ope.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CashAdapter extends BaseAdapter {
    private ArrayList<JSONObject> data;
    private LayoutInflater mInflater;

    public ArrayList<JSONObject> getData() {
        return data;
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


    /**
     * Keeps the caller's list itself, so addData appends into that same object.
     */
    public CashAdapter(Context context, ArrayList<JSONObject> data){
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
    }

    public void refresh(ArrayList<JSONObject> data) {
        this.data = data;
        notifyDataSetChanged();

    }
    /**
     * Copies items one at a time into the current list and notifies only when list has items.
     */
    public void addData(ArrayList<JSONObject> list) {
        if (list.size()>0){
            for (int i = 0; i <list.size() ; i++) {
                data.add(list.get(i));
            }
            notifyDataSetChanged();
        }

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Logs every row request with its position and the offered view, which is null when a new
        // row must be inflated.
        Log.v("MyListViewBase", "getView " + position + " " + convertView);
        ViewHolder holder = null;
        final JSONObject object = data.get(position);

        // Only a fresh row looks up its seven text views; recycled rows reuse the holder from the
        // tag, so the lookups run once per row view.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.recycler_cash_manager, null);
            holder = new ViewHolder();

            holder.cash_time = (TextView) convertView.findViewById(R.id.cash_time);
            holder.cash_number = (TextView) convertView.findViewById(R.id.cash_number);
            holder.cash_status = (TextView) convertView.findViewById(R.id.cash_status);
            holder.cash_money = (TextView) convertView.findViewById(R.id.cash_money);
            holder.cash_real_money = (TextView) convertView.findViewById(R.id.cash_real_money);
            holder.cash_get_money= (TextView) convertView.findViewById(R.id.cash_get_money);
            holder.cash_cut= (TextView) convertView.findViewById(R.id.cash_cut);
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }


        // The period is shown as fromtime and totime joined by a tilde.
        holder.cash_time.setText("结算时间:"+object.optString("fromtime")+
                "~"+object.optString("totime"));
        holder.cash_number.setText("订单总数:"+object.optString("ordernums"));
        // Logs the raw status at error level before it is mapped to a label.
        Log.e("jj","status  "+object.optString("status"));
        // Only WAIT, CONFIRMED, REJECTED and FINISHED are mapped, any other status is shown as it
        // comes; each sets both text and colour because rows are recycled.
        if (object.optString("status").equals("WAIT")){
            holder.cash_status.setText("状态:待确认");
            holder.cash_status.setTextColor(Color.GREEN);
        }else if (object.optString("status").equals("CONFIRMED")){
            holder.cash_status.setText("状态:已确认");
            holder.cash_status.setTextColor(Color.GREEN);
        }else if (object.optString("status").equals("REJECTED")){
            holder.cash_status.setText("状态:已拒绝");
            holder.cash_status.setTextColor(Color.RED);
        }else if (object.optString("status").equals("FINISHED")){
            holder.cash_status.setTextColor(Color.BLACK);
            holder.cash_status.setText("状态:已结算");
        }else {
            holder.cash_status.setTextColor(Color.BLACK);
            holder.cash_status.setText("状态:"+object.optString("status"));
        }
        // Each amount is the record's string followed by the yuan label; a missing key gives an
        // empty number with the label still shown.
        holder.cash_money.setText("总金额:"+object.optString("totalamount")+"元");
        holder.cash_real_money.setText("结算金额:"+object.optString("payment")+"元");
        holder.cash_get_money.setText("实际支付金额:"+object.optString("amount")+"元");
        holder.cash_cut.setText("抵用金:"+object.optString("voucher")+"元");

        return convertView;
    }


    /**
     * Plain field holder for one row; it is filled in getView and stored as the row's tag.
     */
    public final class ViewHolder{
        public TextView cash_cut;
        public TextView cash_time;
        public TextView cash_number;
        public TextView cash_status;
        public TextView cash_money;
        public TextView cash_real_money;
        public TextView cash_get_money;
    }
}
