/*
 * Adapts a list of PoiInfo search results, filling each row with the place name and address.
 * convertView is reused when the list recycles a row.
 */
package com.lorretro.mfws.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.lorretro.mfws.R;
import com.lorretro.mfws.util.ViewHolder;

import java.util.List;

/**
 * 位置列表：地点名称和地址
 */
public class CustomerPositionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<PoiInfo> list;

	public CustomerPositionAdapter(Context context, List<PoiInfo> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		// The list must not be null. An empty list shows nothing.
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
			// Inflating with parent and false applies the parent's layout params without attaching
			// the row, which the list does itself.
			convertView = inflater.inflate(R.layout.customer_position_item, parent, false);
		}
		PoiInfo info = list.get(position);
		((TextView) ViewHolder.get(convertView, R.id.tv_name)).setText(info.name);
		((TextView) ViewHolder.get(convertView, R.id.tv_address)).setText(info.address);
		return convertView;
	}
}
