/*
 * Binds recharge records to a RecyclerView, one recycler_recharge_record row per JSON object,
 * showing the order number, account, name, a composed recharge-type label and two amounts.
 * onCreateViewHolder inflates rows, and the ViewHolder looks up its six text views once.
 * onBindViewHolder fills them and, when a listener was set, attaches click and long-click
 * handlers. The listener receives the record itself rather than its position.
 */
package com.quamerio.ope.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamerio.ope.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class RechargeRecordAdapter extends RecyclerView.Adapter<RechargeRecordAdapter.ViewHolder> {

    /**
     * Held by reference from the constructor. No method here replaces it, so changes must go to
     * the caller's list and be followed by a notify call.
     */
    private ArrayList<JSONObject> rechargeList = null;

    public RechargeRecordAdapter(ArrayList<JSONObject> list) {
        this.rechargeList = list;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_order_number;
        public TextView tv_name;
        public TextView tv_username;
        public TextView tv_type;
        public TextView tv_pay_money;
        public TextView tv_money;

        public ViewHolder(View rootview) {
            super(rootview);
            tv_order_number = (TextView) rootview.findViewById(R.id.tv_order_number);
            tv_name = (TextView) rootview.findViewById(R.id.tv_name);
            tv_username = (TextView) rootview.findViewById(R.id.tv_username);
            tv_type = (TextView) rootview.findViewById(R.id.tv_type);
            tv_pay_money = (TextView) rootview.findViewById(R.id.tv_pay_money);
            tv_money = (TextView) rootview.findViewById(R.id.tv_money);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        JSONObject object = rechargeList.get(i);
        viewHolder.tv_order_number.setText("订单号:" + object.optString("order_number"));
        viewHolder.tv_username.setText("账号:" + object.optString("username"));
        viewHolder.tv_name.setText(object.optString("name"));
        // Payment code 2 or 3 chooses the prefix; any other code leaves it empty.
        String type = "";
        switch (object.optString("type")) {
            case "2":
                type = "支付宝";
                break;
            case "3":
                type = "现金";
                break;
        }
        // State code 1 or 2 picks the suffix word. For example, type "2" with state "1" yields
        // 支付宝保证金充值, while type "9" with state "2" yields 账户充值.
        String state = "";
        switch (object.optString("state")) {
            case "1":
                state = "保证金";
                break;
            case "2":
                state = "账户";
                break;
        }
        // For any other state, the label has no deposit or account word.
        switch (state) {
            case "保证金":
                viewHolder.tv_type.setText(type + "保证金充值");
                break;
            case "账户":
                viewHolder.tv_type.setText(type + "账户充值");
                break;
            default:
                viewHolder.tv_type.setText(type + "充值");
                break;
        }
        viewHolder.tv_pay_money.setText("支付金额:" + object.optString("pay_money") + "元");
        viewHolder.tv_money.setText("充值金额:" + object.optString("money") + "元");

        // Listeners are attached during binding, so a listener set after rows are bound only
        // reaches those rows when they are bound again.
        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured from i, so the
                    // handler still finds the right record after items shift without a rebind.
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(rechargeList.get(pos));
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(rechargeList.get(pos));
                    // The long press is consumed, so no click follows it.
                    return true;
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return rechargeList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        //实例化展示的view
        View v = View.inflate(viewGroup.getContext(), R.layout.recycler_recharge_record, null);
        //实例化viewholder
        ViewHolder viewHolder = new RechargeRecordAdapter.ViewHolder(v);
        return viewHolder;
    }

    public interface OnItemClickListener {
        void onItemClick(JSONObject jsonObject);
        void onItemLongClick(JSONObject jsonObject);
    }

    /**
     * Null until setOnItemClickListener is called; while it is null, bound rows get no click
     * handlers.
     */
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

}
