/*
 * Builds one level's right-hand list from a CustomerAddOption. The first positions show its
 * subMenuList as selectable rows, and the rest show its menuList as rows to descend into. Each
 * row's ViewHolder tag carries id, parent_id, a type of "1" or "0" and, for leaves, whether it is
 * selected.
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

/**
 * 多级选项的右侧列表：先列出可选的子选项（type "1"），再列出可进入下一级的父选项（type "0"）
 */
public class CustomerAddSubOptionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> leafList;
	private List<Map<String, String>> parentList;
	private List<Map<String, String>> selectedList;

	public CustomerAddSubOptionAdapter(Context context, CustomerAddOption subOption, CustomerAddSubOptionSelected selected) {
		this.inflater = LayoutInflater.from(context);
		this.leafList = subOption.getSubMenuList();
		this.parentList = subOption.getMenuList();
		this.selectedList = selected.get();
	}

	@Override
	public int getCount() {
		return leafList.size() + parentList.size();
	}

	@Override
	public Object getItem(int position) {
		// With 3 leaves and 2 parents, position 4 maps to parentList index 1.
		return position < leafList.size() ? leafList.get(position) : parentList.get(position - leafList.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) getItem(position);
		convertView = inflater.inflate(R.layout.customer_add_sub_option, null);
		ViewHolder holder = new ViewHolder();
		TextView name = (TextView) convertView.findViewById(R.id.tv_sub_menu);
		ImageView select = (ImageView) convertView.findViewById(R.id.iv_select);
		holder.id = map.get("id");
		holder.pid = map.get("parent_id");
		if (position < leafList.size()) {
			name.setText(map.get("para_name"));
			holder.type = "1";
			// contains uses map equality, so a selected entry must match the leaf map key for key.
			holder.isSelect = selectedList.contains(map);
			select.setImageResource(holder.isSelect ? R.drawable.customer_person_select02 : R.drawable.customer_person_select01);
		} else {
			// 父选项：点击进入下一级
			name.setText(map.get("para_name") + "  >");
			holder.type = "0";
			// Parent rows hide the check icon and keep isSelect at its default of false.
			select.setVisibility(View.GONE);
		}
		convertView.setTag(holder);
		return convertView;
	}

	public class ViewHolder {
		public String id;
		public String pid;
		public String type;
		public boolean isSelect;
	}
}
