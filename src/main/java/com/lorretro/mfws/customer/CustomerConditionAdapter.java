/*
 * Lists condition maps by their "para_name" and shows a check image on the chosen row. A row is
 * checked when its "id" equals the "id" in select. When select is null, the first row is checked
 * instead.
 */
package com.lorretro.mfws.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.R;

import java.util.List;
import java.util.Map;

public class CustomerConditionAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> list;
	private Map<String, String> select;
	private LayoutInflater inflater;
	
	public CustomerConditionAdapter(Context context, List<Map<String, String>> list, Map<String, String> select){
		this.context = context;
		this.list = list;
		this.select = select;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(position);
		
		// convertView is not reused, so every call inflates a fresh row, and only the matching
		// row's check image is made visible.
		View view = inflater.inflate(R.layout.customer_condition_item, null);
		ViewHolder holder = new ViewHolder();
		holder.condition = (TextView) view.findViewById(R.id.tv_condition);
		holder.select = (ImageView) view.findViewById(R.id.iv_select);
		
		if (select != null) {
			if (select.get("id").equals(map.get("id"))) {
				holder.select.setVisibility(View.VISIBLE);
			}
		}else if (position == 0){
			holder.select.setVisibility(View.VISIBLE);
		}
		
		holder.condition.setText(map.get("para_name"));
		
		// The holder is kept as the row's tag so that click handlers can reach the row's views.
		view.setTag(holder);

		return view;
	}
	
	public class ViewHolder{
		public TextView condition;
		public ImageView select;
	}

}
