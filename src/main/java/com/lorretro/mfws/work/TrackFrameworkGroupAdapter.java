/*
 * Lists the departments from a resource's getMenuList and highlights the row whose "id" equals
 * resourceId with the white3 background. Each row is tagged with a ViewHolder holding the
 * department's id and pid for click handling. setResourceId changes which department is
 * highlighted, which shows once the list redraws.
 */
package com.lorretro.mfws.work;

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

/**
 * 部门列表适配器，当前部门高亮显示
 */
public class TrackFrameworkGroupAdapter extends BaseAdapter{

	private Context context;
	
	private LayoutInflater inflater;
	
	private TrackFrameworkResource resource;
	// 部门列表
	private List<Map<String, String>> groupList;
	// 当前选中部门的id
	private String resourceId;
	
	public TrackFrameworkGroupAdapter(Context context, TrackFrameworkResource resource, String resourceId){
		
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.resource = resource;
		
		this.groupList = resource.getMenuList();
		this.resourceId = resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	
	@Override
	public int getCount() {
		return groupList.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike the collection adapter, this returns the department map itself.
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 声明当前list
		Map<String, String> map = groupList.get(position);
		ViewHolder holder = new ViewHolder();
		convertView = inflater.inflate(R.layout.customer_department_item2, null);
		holder.department = (TextView) convertView.findViewById(R.id.tv_department);
		holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_department);
		// resourceId must be non-null, as equals is called on it; rows are inflated fresh each
		// time, so rows that don't match keep the layout's own background.
		if (resourceId.equals(map.get("id"))) {
			holder.layout.setBackgroundResource(R.color.white3);
		}
		holder.department.setText(map.get("name"));
		holder.id = map.get("id");
		holder.pid = map.get("pid");
		convertView.setTag(holder);

		return convertView;
	}
	
	public class ViewHolder {
		public String id;
		public String pid;
		
		public LinearLayout layout;
		public TextView department;
		
		public ViewHolder() {}
	}
	
}
