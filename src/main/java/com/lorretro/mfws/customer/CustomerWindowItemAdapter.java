/*
 * Adapter for a popup menu with three fixed rows, each an icon plus a label; the two arrays are
 * read in parallel by row position.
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

public class CustomerWindowItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Must have the same length as icons; getCount counts only this array.
	 */
	private String[] items = { "添加备注", "添加联系人", "选择跟进人" };
	private int[] icons = { R.drawable.customer_iv_remark,
			R.drawable.customer_iv_contact, R.drawable.customer_iv_follow };

	public CustomerWindowItemAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the label.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call and ignores convertView; the holder is only set as the
		// view's tag.
		ViewHolder holder = new ViewHolder();

		convertView = inflater.inflate(R.layout.customer_popupwindow_item,
				null);

		holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
		holder.item = (TextView) convertView.findViewById(R.id.tv_item);
		holder.icon.setImageResource(icons[position]);
		holder.item.setText(items[position]);

		convertView.setTag(holder);
		return convertView;
	}

	public class ViewHolder {
		public ImageView icon;
		public TextView item;
	}
}
