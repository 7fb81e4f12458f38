/*
 * Shows the root department's staff and sub-departments from the "resource" argument and forwards
 * row clicks to the hosting activity through Callbacks. Department rows call onItemSelected; staff
 * rows call removeStaff on the selection, mark the row and call onStaffAdd, so the activity
 * records the staff and returns. The host must implement Callbacks and supply "resource" and
 * "select" before onCreate runs.
 */
package com.lorretro.mfws.work;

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

import com.lorretro.mfws.R;

/**
 * 部门和员工列表页面
 */
public class TrackFrameworkCollectionFragment extends Fragment {

	private Context context;

	private ListView lvStaff;

	private TrackFrameworkResource resource;
	private TrackFrameworkStaff eSelect;
	
	// Activity needs to implement this interface to receive event callbacks.
	private Callbacks mCallbacks;

	/**
	 * Callbacks for selecting a department or adding a staff member.
	 */
	public interface Callbacks {
		public void onItemSelected(String id, String pid, int position);
		public void onStaffAdd(String id, String pid, int position);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Hosts must implement Callbacks, because the click listener calls mCallbacks directly.
		if (activity instanceof Callbacks) {
			mCallbacks = (Callbacks) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取父页面传来的资源和已选员工
		resource = (TrackFrameworkResource) this.getArguments().getSerializable("resource");
		eSelect = (TrackFrameworkStaff) this.getArguments().getSerializable("select");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		
		// 为当前fragment设置contentView
		View view = inflater.inflate(R.layout.fragment_customer_follow, container, false);
		
		/*
		 * findView
		 */
		lvStaff = (ListView) view.findViewById(R.id.customer_lv_employee);
		
		updateListView();
		
		return view;
	}
	
	// 点击部门进入下一层，点击员工则选中该员工
	private void updateListView() {
		TrackFrameworkCollectionAdapter adapter = new TrackFrameworkCollectionAdapter(context, resource, eSelect);
		lvStaff.setAdapter(adapter);
		lvStaff.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TrackFrameworkCollectionAdapter.ViewHolder holder = (TrackFrameworkCollectionAdapter.ViewHolder) view.getTag();
				if ("0".equals(holder.type)) {
					// The activity opens the next level by the id alone; position is the list
					// position.
					mCallbacks.onItemSelected(holder.id, holder.pid, position);
				}
				else if ("1".equals(holder.type)) {
					
					// removeStaff runs before onStaffAdd, so the activity adds to the selection as
					// it stands after removal; notifyDataSetChanged redraws the rows from it, and
					// this row is then marked directly.
					eSelect.removeStaff();
					adapter.notifyDataSetChanged();
					
					ImageView select = (ImageView) view.findViewById(R.id.iv_select);
					select.setImageResource(R.drawable.customer_person_select02);
					holder.isSelect= true;
					mCallbacks.onStaffAdd(holder.id, holder.pid, position);
				}
			}
			
		});
	}
}
