package com.lorretro.mfws.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorretro.mfws.R;
import com.lorretro.mfws.util.ViewHolder;

import java.util.List;
import java.util.Map;

/**
 * 客户列表：名称、电话、地址、跟进人、拜访次数
 */
public class CustomerListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> list;

	public CustomerListAdapter(Context context, List<Map<String, String>> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.customer_list_item, parent, false);
		}
		Map<String, String> map = list.get(position);
		((TextView) ViewHolder.get(convertView, R.id.customer_tv_name)).setText(map.get("customer_name"));
		((TextView) ViewHolder.get(convertView, R.id.tv_phone)).setText(map.get("customer_phone"));
		((TextView) ViewHolder.get(convertView, R.id.tv_address)).setText(map.get("place_union"));
		((TextView) ViewHolder.get(convertView, R.id.tv_person)).setText(map.get("followings"));
		((TextView) ViewHolder.get(convertView, R.id.tv_number)).setText(map.get("count"));
		return convertView;
	}
}
