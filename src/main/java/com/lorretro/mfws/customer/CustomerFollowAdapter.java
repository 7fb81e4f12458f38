/*
 * Lists one department level as a single list, with the option's employees first and then its
 * sub-departments, each kind inflated from its own layout. Employee rows show a head image decoded
 * from a local file path, and a tick when the employee is in the shared selection list. Every row
 * stores a holder whose type, id and pid the fragment's click listener reads.
 */
package com.lorretro.mfws.customer;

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
import com.lorretro.mfws.work.left.roundhead.CircularImage;

import java.io.File;
import java.util.List;
import java.util.Map;

public class CustomerFollowAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private CustomerAddOption option;
	private List<Map<String, String>> employeeList;
	private List<Map<String, String>> departmentList;
	/**
	 * This is the selection object's own list, so a redraw reflects adds and removes made through
	 * that object after construction.
	 */
	private List<Map<String, String>> eSelectlist;

	public CustomerFollowAdapter(Context context, CustomerAddOption option,
			CustomerFollowEmployee eSelect) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.option = option;
		employeeList = option.getSubMenuList();
		departmentList = option.getMenuList();
		eSelectlist = eSelect.getEmployeeInfo();
	}

	@Override
	public int getCount() {
		// Example: 3 employees and 2 sub-departments give 5 rows.
		return employeeList.size() + departmentList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = null;
		// Positions below the employee count index employeeList and the rest are shifted down; for
		// example, position 4 with 3 employees reads departmentList index 1.
		if (position < employeeList.size()) {
			map = employeeList.get(position);
		} else {
			map = departmentList.get(position - employeeList.size());
		}
		// A fresh view is inflated for every row rather than reusing convertView; isParent "false"
		// marks an employee row and "true" a department row.
		if ("false".equals(map.get("isParent"))) {
			ViewHolderEmployee holder = new ViewHolderEmployee();
			convertView = inflater
					.inflate(R.layout.customer_employee_item, null);
			holder.head = (CircularImage) convertView
					.findViewById(R.id.iv_head);
			holder.select = (ImageView) convertView
					.findViewById(R.id.iv_select);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.job = (TextView) convertView.findViewById(R.id.tv_job);

			if (map.get("path") != null) {
				Bitmap bitmap = getBitmapByPath(map.get("path"));
				if (bitmap != null) {
					holder.head.setImageBitmap(bitmap);
				} else {
					holder.head.setImageResource(R.drawable.ic_launcher);
				}
			} else {
				holder.head.setImageResource(R.drawable.ic_launcher);
			}

			if (isEmployeeSelected(map)) {
				holder.select.setImageResource(R.drawable.customer_person_select02);
				holder.isSelect = true;
			} else {
				holder.select.setImageResource(R.drawable.customer_person_select01);
				holder.isSelect = false;
			}
			holder.name.setText(map.get("name"));
			holder.job.setText(map.get("position"));
			// Type "1" tells the click listener this row toggles selection; department rows get
			// "0".
			holder.type = "1";
			holder.id = map.get("id");
			holder.pid = map.get("pid");
			convertView.setTag(holder);
		} else if ("true".equals(map.get("isParent"))) {
			ViewHolderDepartment holder = new ViewHolderDepartment();
			convertView = inflater.inflate(R.layout.customer_department_item,
					null);
			holder.department = (TextView) convertView
					.findViewById(R.id.tv_department);
			holder.department.setText(map.get("name"));
			holder.type = "0";
			holder.id = map.get("id");
			holder.pid = map.get("pid");
			convertView.setTag(holder);
		}
		return convertView;
	}

	private boolean isEmployeeSelected(Map<String, String> map) {
		boolean flag = false;

		for (int i = 0; i < eSelectlist.size(); i++) {
			// Map.equals compares entries, so a selected employee matches even when the map
			// instance differs.
			if (eSelectlist.get(i).equals(map)) {
				flag = true;
				break;
			}
		}

		return flag;
	}

	private Bitmap getBitmapByPath(String path) {
		Bitmap bitMap = null;
		// A missing or empty path, or an absent file, returns null, and the caller then uses the
		// default icon.
		if (!StringUtil.empty(path)) {
			File image = new File(path);
			if (image.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A sample size of 2 decodes at half width and half height, a quarter of the
				// pixels.
				opts.inSampleSize = 2;
				bitMap = BitmapFactory.decodeFile(path, opts);
			}
		}
		return bitMap;
	}

	/**
	 * Shared base type, so one click listener can cast any row's tag and branch on type.
	 */
	public class ViewHolder {
		public String id;
		public String pid;
		public String type;
		public boolean isSelect;

	}

	public class ViewHolderEmployee extends ViewHolder {
		public CircularImage head;
		public ImageView select;
		public TextView name;
		public TextView job;
	}

	public class ViewHolderDepartment extends ViewHolder {
		public TextView department;
	}
}
