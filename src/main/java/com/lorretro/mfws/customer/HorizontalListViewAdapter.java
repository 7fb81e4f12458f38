/*
 * Shows the employees of a CustomerFollowEmployee as avatar and name cells, using each map's
 * "path" and "name". The list returned by getEmployeeInfo is kept from the constructor on.
 */
package com.lorretro.mfws.customer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.R;
import com.lorretro.mfws.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 已选跟进人：头像和姓名
 */
public class HorizontalListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> list;

	public HorizontalListViewAdapter(Context context, CustomerFollowEmployee eSelect) {
		this.inflater = LayoutInflater.from(context);
		this.list = eSelect.getEmployeeInfo();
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
		// convertView is never reused, so each call inflates a new cell, matching
		// HorizontalListView passing null.
		convertView = inflater.inflate(R.layout.customer_horizontal_item, parent, false);
		ImageView head = (ImageView) convertView.findViewById(R.id.iv_head);
		String path = map.get("path");
		// A null or empty path, or a missing file, falls back to the launcher icon. Otherwise the
		// file is decoded at full size.
		if (StringUtil.notEmpty(path) && new File(path).exists()) {
			head.setImageBitmap(BitmapFactory.decodeFile(path));
		} else {
			head.setImageResource(R.drawable.ic_launcher);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(map.get("name"));
		return convertView;
	}
}
