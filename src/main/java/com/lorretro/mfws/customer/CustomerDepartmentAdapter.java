/*
 * Supplies rows for a list of menu entries taken from a CustomerAddOption, each row showing the
 * entry's name and carrying its id and pid in a tag. The entry whose id equals the current option
 * id is drawn with a shaded background, and setOptionId changes which one that is.
 */
package com.lorretro.mfws.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorretro.mfws.R;

import java.util.List;
import java.util.Map;

public class CustomerDepartmentAdapter extends BaseAdapter {

	private List<Map<String, String>> departmentList;
	private Context context;
	private LayoutInflater inflater;
	private CustomerAddOption option;
	/**
	 * Id of the highlighted entry; it must not be null, because getView calls equals on it for
	 * every row.
	 */
	private String optionId;
	
	public CustomerDepartmentAdapter(Context context,CustomerAddOption option, String optionId) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.option = option;
		this.optionId = optionId;
		this.departmentList = option.getMenuList();
	}

	@Override
	public int getCount() {
		return departmentList.size();
	}

	@Override
	public Object getItem(int position) {
		return departmentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = departmentList.get(position);
		ViewHolder viewHolder = new ViewHolder();
		// A new row is inflated on every call instead of reusing convertView, so the shade set
		// below never lingers on a row that now shows a different entry.
		convertView = inflater.inflate(R.layout.customer_department_item2, null);
		viewHolder.department = (TextView) convertView.findViewById(R.id.tv_department);
		viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.ll_department);
		if (optionId.equals(map.get("id"))) {
			viewHolder.layout.setBackgroundResource(R.color.mfws_DDDDDD);
		} 
		viewHolder.department.setText(map.get("name"));
		viewHolder.id = map.get("id");
		viewHolder.pid = map.get("pid");
		// The holder is stored as the row's tag so a click handler can read the entry's id and pid
		// from the clicked view.
		convertView.setTag(viewHolder);
		return convertView;
	}

	public class ViewHolder{
		public TextView department;
		public String id;
		public String pid;
		public LinearLayout layout;
	}
	
	/**
	 * The new id shows only when rows are built again, for example after notifyDataSetChanged.
	 */
	public void setOptionId(String optionId) {
		this.optionId = optionId;
	}

}
