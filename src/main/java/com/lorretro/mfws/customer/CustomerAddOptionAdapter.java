/*
 * Lists one level's sibling options from option's menuList, showing each para_name. Each row is
 * tagged with a ViewHolder holding its id and parent_id. The row whose id equals optionId gets the
 * mfws_DDDDDD background.
 */
package com.lorretro.mfws.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorretro.mfws.R;

import java.util.List;
import java.util.Map;

/**
 * 多级选项的左侧列表：同级的父选项，当前选项灰色背景
 */
public class CustomerAddOptionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> menuList;
	private String optionId;

	public CustomerAddOptionAdapter(Context context, CustomerAddOption option, String optionId) {
		this.inflater = LayoutInflater.from(context);
		this.menuList = option.getMenuList();
		this.optionId = optionId;
	}

	@Override
	public int getCount() {
		return menuList.size();
	}

	@Override
	public Object getItem(int position) {
		return menuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = menuList.get(position);
		// A new row is inflated every time, so a highlight set on one row cannot carry over to
		// another through recycling.
		convertView = inflater.inflate(R.layout.customer_add_option, null);
		ViewHolder holder = new ViewHolder();
		((TextView) convertView.findViewById(R.id.tv_menu)).setText(map.get("para_name"));
		// Every map needs an id, or equals throws.
		if (map.get("id").equals(optionId)) {
			convertView.setBackgroundResource(R.color.mfws_DDDDDD);
		}
		holder.id = map.get("id");
		holder.pid = map.get("parent_id");
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Only changes which row highlights on the next getView, so notifyDataSetChanged is needed to
	 * redraw.
	 */
	public void setOptionId(String optionId) {
		this.optionId = optionId;
	}

	public class ViewHolder {
		public String id;
		public String pid;
	}
}
