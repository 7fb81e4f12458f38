/*
 * Turns one department resource into list rows: staff from getSubMenuList come first and
 * sub-departments from getMenuList follow. getView picks the map by position, inflates a staff or
 * department row by the map's "isParent" value, and tags the row with a ViewHolder of type "1" or
 * "0" plus its id and pid, which the fragment's click listener reads back. A staff row shows as
 * selected when its map equals one in the selection list.
 */
package com.lorretro.mfws.work;

import android.content.Context;
import android.graphics.Bitmap;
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
 * 部门和员工列表适配器，员工在前，部门在后
 */
public class TrackFrameworkCollectionAdapter extends BaseAdapter{

	private Context context;
	
	private LayoutInflater inflater;
	
	private TrackFrameworkResource resource;
	// 员工列表
	private List<Map<String, String>> staffList;
	// 部门列表
	private List<Map<String, String>> groupList;
	// 已选中员工列表
	private List<Map<String, String>> eSelectlist;
	
	public TrackFrameworkCollectionAdapter(Context context, TrackFrameworkResource resource, TrackFrameworkStaff staff){
		
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.staffList = resource.getSubMenuList();
		this.groupList = resource.getMenuList();
		this.eSelectlist = staff.getStaffInfo();
	}
	@Override
	public int getCount() {
		// The count is the sum: 3 staff and 2 departments give 5 rows, with positions 0-2 for
		// staff and 3-4 for departments.
		return staffList.size()+groupList.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows carry their data in the view tag, so clicks must read view.getTag() rather than
		// getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 声明当前list
		Map<String, String> map;
		// 调用两个list之中的一个
		if(position < staffList.size()){
			map = staffList.get(position);
		}
		else{
			// With 3 staff, position 3 maps to groupList index 0.
			map = groupList.get(position-staffList.size());
		}
		// 员工项
		if("false".equals(map.get("isParent"))){
			ViewHolder holderStaff = new ViewHolderStaff();
			convertView = inflater.inflate(R.layout.customer_employee_item, null);
			((ViewHolderStaff) holderStaff).head = (ImageView) convertView.findViewById(R.id.iv_head);
			((ViewHolderStaff) holderStaff).select = (ImageView) convertView.findViewById(R.id.iv_select);
			((ViewHolderStaff) holderStaff).name = (TextView) convertView.findViewById(R.id.tv_name);
			((ViewHolderStaff) holderStaff).job = (TextView) convertView.findViewById(R.id.tv_job);
			// Falls back to the launcher icon when the path is absent, the file is missing or
			// decoding returns null.
			if (map.get("path") != null) {
				Bitmap bitmap = getBitmapByPath(map.get("path"));
				if (bitmap != null) {
					((ViewHolderStaff) holderStaff).head.setImageBitmap(bitmap);
				}
				else {
					((ViewHolderStaff) holderStaff).head.setImageResource(R.drawable.ic_launcher);
				}
			}
			else {
				((ViewHolderStaff) holderStaff).head.setImageResource(R.drawable.ic_launcher);
			}
			// 员工是否已被选中
			if(isStaffSelected(map)){
				((ViewHolderStaff) holderStaff).select.setImageResource(R.drawable.customer_person_select02);
				((ViewHolderStaff) holderStaff).isSelect = true;
			}
			else{
				((ViewHolderStaff) holderStaff).select.setImageResource(R.drawable.customer_person_select01);
				((ViewHolderStaff) holderStaff).isSelect = false;
			}
			((ViewHolderStaff) holderStaff).name.setText(map.get("name"));
			((ViewHolderStaff) holderStaff).job.setText(map.get("position"));
			((ViewHolderStaff) holderStaff).type = "1";
			((ViewHolderStaff) holderStaff).id = map.get("id");
			((ViewHolderStaff) holderStaff).pid = map.get("pid");
			// The fragment's click listener casts this tag to ViewHolder and branches on type.
			convertView.setTag(holderStaff);
		}
		// 部门项
		else if("true".equals(map.get("isParent"))){
			ViewHolder holderGroup = new ViewHolderGroup();
			convertView = inflater.inflate(R.layout.customer_department_item, null);
			((ViewHolderGroup) holderGroup).department = (TextView) convertView.findViewById(R.id.tv_department);
			((ViewHolderGroup) holderGroup).department.setText(map.get("name"));
			((ViewHolderGroup) holderGroup).type = "0";
			((ViewHolderGroup) holderGroup).id = map.get("id");
			((ViewHolderGroup) holderGroup).pid = map.get("pid");
			convertView.setTag(holderGroup);
		}
		return convertView;
	}
	// 确定是否选中员工
	private boolean isStaffSelected(Map<String, String> map) {
		
		for (int i = 0; i < eSelectlist.size(); i++) {
			// Map.equals compares every entry, so a selected map must match the row's map in all
			// keys and values, not just id.
			if (eSelectlist.get(i).equals(map)) {
				return true;
			}
		}
		return false;
	}
	
	private Bitmap getBitmapByPath(String path) {
		Bitmap bitmap;
		if (!StringUtil.empty(path) && new File(path).exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A sample size of 2 decodes at half width and half height, a quarter of the pixels; a
			// 200x200 file becomes 100x100.
			opts.inSampleSize = 2;
			bitmap = BitmapFactory.decodeFile(path, opts);
		}
		else {
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Base row tag: type "1" marks staff and "0" a department, and isSelect mirrors the selection
	 * icon.
	 */
	public class ViewHolder {
		public String type;
		public String id;
		public String pid;
		public boolean isSelect;
		public ViewHolder() {}
	}
	
	public class ViewHolderGroup extends ViewHolder {
		public TextView department;
		public ViewHolderGroup() {
			super();
		}
	}
	
	public class ViewHolderStaff extends ViewHolder {
		
		public ImageView head;
		public ImageView select;
		public TextView name;
		public TextView job;
		
		public ViewHolderStaff() {
			super();
		}
	}
}
