/*
 * Shows a two-pane picker. The left list holds the options of one parent and marks the current one
 * by optionId. The right list holds the sub-options of that current option. The first screen is
 * built from the fragment arguments; later sub-option sets are looked up in the host's rightMap by
 * the id of the tapped left row. Taps on the right list go to the host through Callbacks, and type
 * "1" rows also toggle a check image in place. The host must be a CustomerAddOptionActivity that
 * also implements Callbacks, because onAttach casts it to both.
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

import com.lorretro.mfws.R;

import java.util.Map;

/**
 * 客户新增子选项的Fragment（两个子选项集）
 */
public class CustomerAddSubOptionFragment extends Fragment {

	/**
	 * Set in onAttach; every handled tap on the right list is forwarded to it.
	 */
	private Callbacks mCallbacks;
	
	private Context context;
	private CustomerAddSubOptionAdapter subOptionAdapter;
	private CustomerAddOptionAdapter optionAdapter;
	
	private CustomerAddOptionActivity optionActivity;
	
	private String optionId;
	private CustomerAddOption option;
	/**
	 * Sub-option sets keyed by option id. It is read once from the host in onAttach and used when
	 * a left row is tapped.
	 */
	private Map<String, CustomerAddOption> rightMap;
	private CustomerAddOption subOption;
	private CustomerAddSubOptionSelected subOptionList;
	
	private ListView optionListView;
	private ListView subOptionListView;
	
	/**
	 * Callback接口,被激活的activity需要实现的接口
	 */
	public interface Callbacks {

		/**
		 * 子选项列表中类型为0的方法,有其父选项id和子选项id
		 */
		public void onSubItemSelected(String id, String pid, int index);

		/**
		 * 子选项列表中类型为1的方法,当子选项被选中时调用
		 */
		public void onSubOptionSelected(String id, String pid, int index);
		
		/**
		 * 子选项列表中类型为1的方法,当子选项被取消选中时调用
		 */
		public void onSubOptionRemove(String id, String pid, int index);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (Callbacks) activity;
		
		this.optionActivity = (CustomerAddOptionActivity) activity;
		this.rightMap = optionActivity.getRightMap();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The four arguments describe the first screen: which left row is marked, the left list,
		// the right list, and which sub-options start as selected.
		optionId = getArguments().getString("optionId");
		option = (CustomerAddOption)getArguments().getSerializable("option");
		subOption = (CustomerAddOption)getArguments().getSerializable("subOption");
		subOptionList = (CustomerAddSubOptionSelected) getArguments().getSerializable("subOptionSelect");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = getActivity();
		View view =  inflater.inflate(R.layout.fragment_customer_two_side, container, false);
		
		optionListView = (ListView) view.findViewById(R.id.customer_lv_option);
		subOptionListView = (ListView) view.findViewById(R.id.customer_lv_subOption);
		
		// The list views must be found first, because updateListView sets adapters and listeners
		// on them.
		updateListView();
		
		return view;
	}
	
	private void updateListView(){
		subOptionAdapter = new CustomerAddSubOptionAdapter(context, subOption, subOptionList);
		subOptionListView.setAdapter(subOptionAdapter);
		optionAdapter = new CustomerAddOptionAdapter(context, option, optionId);
		optionListView.setAdapter(optionAdapter);
		
		// 详情列表点击事件
		subOptionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Each row's tag is the sub-option adapter's ViewHolder, which carries the row's
				// id, parent id, type and selection flag.
				CustomerAddSubOptionAdapter.ViewHolder holder = (CustomerAddSubOptionAdapter.ViewHolder)view.getTag();
				// Type "0" rows are plain picks that only notify the host. Type "1" rows are
				// toggles. Rows of any other type are ignored.
				if ("0".equals(holder.type)) {
					mCallbacks.onSubItemSelected(holder.id, holder.pid, position);
				}else if ("1".equals(holder.type)) {					
					ImageView image = (ImageView) view.findViewById(R.id.iv_select);
					// The flag lives in the row's holder, and the image and callback follow it. An
					// unselected row becomes selected with image 02 and onSubOptionSelected; a
					// selected row goes back to image 01 and onSubOptionRemove.
					if (!holder.isSelect) {
						image.setImageResource(R.drawable.customer_person_select02);
						holder.isSelect = true;
						mCallbacks.onSubOptionSelected(holder.id, holder.pid, position);
					}else{
						image.setImageResource(R.drawable.customer_person_select01);
						holder.isSelect = false;
						mCallbacks.onSubOptionRemove(holder.id, holder.pid, position);
					}
				}
			}
		});
		
		// 左侧列表点击事件
		optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CustomerAddOptionAdapter.ViewHolder holder = (CustomerAddOptionAdapter.ViewHolder)view.getTag();
				// The tapped id is stored and passed to the adapter before notifyDataSetChanged,
				// which moves the mark to this row.
				optionId = holder.id;
				optionAdapter.setOptionId(optionId);
				optionAdapter.notifyDataSetChanged();
				// A new adapter replaces the right list. It is filled from rightMap for the tapped
				// id and uses the host's current selection rather than the starting subOptionList.
				subOptionAdapter = new CustomerAddSubOptionAdapter(context, rightMap.get(holder.id),optionActivity.getOptionSelected());
				subOptionListView.setAdapter(subOptionAdapter);
			}
		});
	}
}
