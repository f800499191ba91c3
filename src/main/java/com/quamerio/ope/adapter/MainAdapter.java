/*
 * Binds a list of JSON records to rows of a ListView, one recycler_main row per record, showing
 * the bike code, a battery percentage and a status label. The caller's list is held by reference:
 * the constructor and refresh adopt it, and addData appends to it. Both data-changing methods call
 * notifyDataSetChanged so the list redraws. getView reuses row views through a ViewHolder stored
 * as the view tag, so the text views are looked up once per inflated row.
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

public class MainAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * This is the same list object the caller passed in, not a copy, and getData hands it back
	 * out, so outside edits show on the next redraw.
	 */
	private ArrayList<JSONObject> data;
	public ArrayList<JSONObject> getData() {
		return data;
	}
	public MainAdapter(Context context, ArrayList<JSONObject> data) {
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
	 * Appends to the current list in place, so the list last given to the constructor or refresh
	 * grows too. An empty batch skips the redraw.
	 */
	public void addData(ArrayList<JSONObject> orderList){
		if (orderList.size() > 0) {	
			this.data.addAll(orderList);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.v("MyListViewBase", "getView " + position + " " + convertView);
		final ViewHolder holder;
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// holder is cached in the tag. Otherwise the tag holds the holder made when that view was
		// first inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.recycler_main, null);
			holder = new ViewHolder();
			holder.tv_licence_plate = (TextView) convertView.findViewById(R.id.tv_licence_plate);
			holder.tv_electric_quantity = (TextView) convertView.findViewById(R.id.tv_electric_quantity);
			holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject object = data.get(position);
		holder.tv_licence_plate.setText(object.optString("bikecode"));
		// A missing key gives an empty string here, which is shown as 0% in black.
		String electric_quantity = object.optString("electricity");
		if(electric_quantity != null) {
			if(electric_quantity.equals("")) {
				holder.tv_electric_quantity.setText("0%");
				holder.tv_electric_quantity.setTextColor(Color.BLACK);
			}else {
				holder.tv_electric_quantity.setText(electric_quantity+"%");
				// The value must parse as a whole number. At 20 or below the text turns red: "15"
				// shows 15% in rgb(245,85,85), while "21" stays black.
				if(Integer.parseInt(electric_quantity) <= 20) {
					int color = Color.rgb(245, 85, 85);
					holder.tv_electric_quantity.setTextColor(color);
				}else {
					holder.tv_electric_quantity.setTextColor(Color.BLACK);
				}
				
			}
				
		}
		// Status codes 0 to 4 each pick a label and a colour. Any other code, or a missing status,
		// falls to the last branch and looks the same as code 0.
		if (object.optString("status").equals("0")) {
			holder.tv_distance.setText("未激活");//0、未激活；1、运动；2、静止；3、离线;4、欠费
			holder.tv_distance.setTextColor(Color.GREEN);
		}else if (object.optString("status").equals("1")) {
			holder.tv_distance.setText("运动");//0、未激活；1、运动；2、静止；3、离线；4、欠费
			holder.tv_distance.setTextColor(Color.BLACK);
		}else if (object.optString("status").equals("2")) {
			holder.tv_distance.setText("静止");//0、未激活；1、运动；2、静止；3、离线；4、欠费
			holder.tv_distance.setTextColor(Color.BLACK);
		}else if (object.optString("status").equals("3")) {
			holder.tv_distance.setText("离线");//0、未激活；1、运动；2、静止；3、离线；4、欠费
			holder.tv_distance.setTextColor(Color.GRAY);
		}else if (object.optString("status").equals("4")) {
			holder.tv_distance.setText("欠费");//0、未激活；1、运动；2、静止；3、离线；4、欠费
			holder.tv_distance.setTextColor(Color.RED);
		}else {
			holder.tv_distance.setText("未激活");//0、未激活；1、运动；2、静止；3、离线；4、欠费
			holder.tv_distance.setTextColor(Color.GREEN);
		}
		return convertView;
	}
	
	public final class ViewHolder {
		public TextView tv_licence_plate;
		public TextView tv_electric_quantity;
		public TextView tv_distance;
	}

}
