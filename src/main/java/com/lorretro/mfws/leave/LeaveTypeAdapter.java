/*
 * Lists leave types by their type_name and marks the one equal to a given selection. Each getView
 * inflates a fresh row, so convertView is not reused and the check mark starts from its layout
 * default.
 */
package com.lorretro.mfws.leave;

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

public class LeaveTypeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, String>> list;
	private Map<String, String> select;
	private Context context;

	public LeaveTypeAdapter(Context context, List<Map<String, String>> list, Map<String, String> select) {
		this.context = context;
		this.list = list;
		this.select = select;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// list must be non-null; unlike the other adapters, there is no null check here.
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
		convertView = inflater.inflate(R.layout.customer_condition_item, null);
		ViewHolder holder = new ViewHolder();
		holder.condition = (TextView) convertView.findViewById(R.id.tv_condition);
		holder.select = (ImageView) convertView.findViewById(R.id.iv_select);
		// Map.equals compares all entries, so the mark shows for any row whose map has the same
		// keys and values as select, even if it is a different object.
		if (select != null && select.equals(map)) {
			holder.select.setVisibility(View.VISIBLE);
		}
		holder.condition.setText(map.get("type_name"));
		convertView.setTag(holder);
		return convertView;
	}

	public class ViewHolder {
		public TextView condition;
		public ImageView select;
	}
}
