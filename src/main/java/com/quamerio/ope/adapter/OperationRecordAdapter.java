/*
 * Lists operation records in a ListView, one car_operation_record row per JSON record, showing the
 * bike code, phone number and creation time. It holds the caller's list by reference. refresh
 * swaps in a new list and addData appends to it, each followed by notifyDataSetChanged, while
 * getView recycles rows through a ViewHolder stored as the view tag.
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

public class OperationRecordAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<JSONObject> data;
	
	public OperationRecordAdapter(Context context, ArrayList<JSONObject> data) {
		super();
		mInflater = LayoutInflater.from(context);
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
	 * Adds each record to the current list one at a time, so the list last given to the
	 * constructor or refresh grows too. An empty batch skips the redraw.
	 */
	public void addData(ArrayList<JSONObject> orderList){
		if (orderList.size() > 0) {	
			for (int i = 0; i < orderList.size(); i++) {
				this.data.add(orderList.get(i));
			}
			
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.v("MyListViewBase", "getView " + position + " " + convertView);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.car_operation_record, null);
			holder = new ViewHolder();
			holder.tv_bikecode = (TextView) convertView.findViewById(R.id.tv_bikecode);
			holder.tv_user_name = (TextView) convertView.findViewById(R.id.tv_user_name);
			holder.tv_operate_time = (TextView) convertView.findViewById(R.id.tv_operate_time);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject object = data.get(position);
		holder.tv_bikecode.setText(object.optString("bikecode"));
		holder.tv_operate_time.setText(object.optString("createtime"));
		// The user-name field shows the tel value.
		holder.tv_user_name.setText(object.optString("tel"));
		return convertView;
	}
	
	public final class ViewHolder {
		public TextView tv_bikecode;
		public TextView tv_user_name;
		public TextView tv_operate_time;
	}

}
