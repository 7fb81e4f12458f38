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
 * 客户联系人列表：姓名、职位、手机
 */
public class CustomerContactAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> list;

	public CustomerContactAdapter(Context context, List<Map<String, String>> list) {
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
			convertView = inflater.inflate(R.layout.customer_contact_item, parent, false);
		}
		Map<String, String> map = list.get(position);
		((TextView) ViewHolder.get(convertView, R.id.tv_name)).setText(map.get("name"));
		((TextView) ViewHolder.get(convertView, R.id.tv_position)).setText(map.get("position"));
		((TextView) ViewHolder.get(convertView, R.id.tv_phone)).setText(map.get("phone"));
		return convertView;
	}
}
