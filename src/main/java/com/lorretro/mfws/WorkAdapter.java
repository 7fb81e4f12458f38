/*
 * Feeds the work page grid from a map of menu items keyed "i0", "i1" and so on. The constructor
 * copies them into a list in key order, and getView binds each item's icon, name and flag to a
 * recycled or newly inflated row.
 */
package com.lorretro.mfws;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 工作页菜单：按 i0、i1、… 的顺序显示，标题的tag为菜单项标识
 */
public class WorkAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<WorkMenuItem> items = new ArrayList<WorkMenuItem>();

	public WorkAdapter(Context context, Map<String, WorkMenuItem> itemMap) {
		inflater = LayoutInflater.from(context);
		// Stops at the first missing index, so with keys i0, i1 and i3 only two items are shown.
		// Keys not of this form are ignored.
		for (int i = 0; itemMap.containsKey("i" + i); i++) {
			items.add(itemMap.get("i" + i));
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.work_page_item, parent, false);
		}
		WorkMenuItem item = items.get(position);
		ImageView icon = ViewHolder.get(convertView, R.id.item_icon);
		icon.setImageResource(item.getItemIcon());
		TextView title = ViewHolder.get(convertView, R.id.item_title);
		title.setText(item.getItemName());
		// The flag is kept as the title view's tag, so it can be read back from the row view
		// later.
		title.setTag(item.getItemFlag());
		return convertView;
	}
}
