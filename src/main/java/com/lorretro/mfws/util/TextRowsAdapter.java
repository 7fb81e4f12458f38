package com.lorretro.mfws.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 列表：每行一个布局，各文本控件显示行数据中对应键的值。列表由调用者持有并就地修改
 */
public class TextRowsAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<Map<String, String>> list;
	private final int layout;
	private final int[] ids;
	private final String[] keys;

	public TextRowsAdapter(Context context, List<Map<String, String>> list, int layout, int[] ids, String[] keys) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.layout = layout;
		this.ids = ids;
		this.keys = keys;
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

	/** The text of a row's i-th view. */
	protected String text(Map<String, String> row, int i) {
		return row.get(keys[i]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
		}
		for (int i = 0; i < ids.length; i++) {
			((TextView) ViewHolder.get(convertView, ids[i])).setText(text(list.get(position), i));
		}
		return convertView;
	}
}
