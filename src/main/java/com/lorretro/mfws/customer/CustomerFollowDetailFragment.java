/*
 * Shows a deeper picker level with two lists: the departments under one parent, and the employees
 * and sub-departments of the chosen department. Arguments set by the activity decide which options
 * appear. Employee and sub-department taps go back to the activity through Callbacks. A tap in the
 * department list only swaps the employee list in place, using rightMap and the live selection
 * taken from the host.
 */
package com.lorretro.mfws.customer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lorretro.mfws.R;

import java.util.Map;

public class CustomerFollowDetailFragment extends Fragment {
	private Context context;
	private CustomerAddOption option;
	private CustomerAddOption subOption;
	private ListView lvEmployee;
	private ListView lvDepartment;
	private CustomerFollowAdapter employeeAdapter;
	private CustomerDepartmentAdapter departmentAdapter;
	private CustomerFollowEmployee eSelect;
	private String optionId;

	private Callbacks mCallbacks;
	private CustomerFollowActivity followActivity;
	private Map<String,CustomerAddOption> rightMap;

	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onDetailItemSelected(String id, String pid, int position);

		public void onDetailEmployeeAdd(String id, String pid, int position);

		public void onDetailEmployeeRemove(String id, String pid, int position);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must be CustomerFollowActivity, since it is cast both to Callbacks and to that
		// class; rightMap is read here before any list is built.
		mCallbacks = (Callbacks) activity;
		followActivity = (CustomerFollowActivity) activity;
		rightMap = followActivity.getRightMap();
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// optionId marks the highlighted department; option supplies the department list and
		// subOption supplies the employee list.
		optionId = getArguments().getString("optionId");
		option = (CustomerAddOption) getArguments().getSerializable("option");
		subOption = (CustomerAddOption) getArguments().getSerializable(
				"subOption");
		eSelect = (CustomerFollowEmployee) getArguments().getSerializable(
				"select");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = inflater.inflate(
				R.layout.fragment_customer_follow_detail, container, false);
		lvEmployee = (ListView) view.findViewById(R.id.customer_lv_employee);
		lvDepartment = (ListView) view.findViewById(R.id.customer_lv_department);
		this.updateListView();
		
		return view;
	}

	private void updateListView() {
		// Both adapters are rebuilt each time the view is created, so returning to this fragment
		// picks up its current arguments.
		employeeAdapter = new CustomerFollowAdapter(context, subOption, eSelect);
		departmentAdapter = new CustomerDepartmentAdapter(context, option, optionId);
		lvEmployee.setAdapter(employeeAdapter);
		lvDepartment.setAdapter(departmentAdapter);

		lvEmployee.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CustomerFollowAdapter.ViewHolder holder = (CustomerFollowAdapter.ViewHolder) view
						.getTag();
				// Type "0" is a sub-department row and opens a deeper level through the activity.
				if ("0".equals(holder.type)) {
					mCallbacks.onDetailItemSelected(holder.id, holder.pid,
							position);
				} else if ("1".equals(holder.type)) {
					ImageView v = (ImageView) view.findViewById(R.id.iv_select);
					// The tick and holder flag flip at once, so the row updates without a redraw;
					// the callback then changes the shared selection.
					if (!holder.isSelect) {
						v.setImageResource(R.drawable.customer_person_select02);
						holder.isSelect = true;
						mCallbacks.onDetailEmployeeAdd(holder.id, holder.pid,
								position);
					} else {
						v.setImageResource(R.drawable.customer_person_select01);
						holder.isSelect = false;
						mCallbacks.onDetailEmployeeRemove(holder.id, holder.pid,
								position);
					}
				}
			}
		});
		
		lvDepartment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CustomerDepartmentAdapter.ViewHolder holder = (CustomerDepartmentAdapter.ViewHolder) view
						.getTag();
				// A department without employees keeps the current list and highlight.
				if (rightMap.get(holder.id) != null) {
					// The activity is not called here, so its stacks still hold the department
					// this level was opened with.
					CustomerFollowDetailFragment.this.optionId = holder.id;
					departmentAdapter.setOptionId(optionId);
					departmentAdapter.notifyDataSetChanged();
					// The new adapter uses the activity's live selection, so its ticks include
					// changes made on this level.
					employeeAdapter = new CustomerFollowAdapter(context,
							rightMap.get(holder.id), followActivity.getOptionSelected());
					lvEmployee.setAdapter(employeeAdapter);
				} else {
					Toast.makeText(context, "该部门下没有员工，请选择其他部门", Toast.LENGTH_LONG).show();
				}
								
			}
		});
	}

}
