/*
 * Shows a department list and a member list side by side for one level of the organisation tree.
 * onAttach takes the right-hand resource map from the host, which must be both a Callbacks and a
 * TrackFrameworkActivity. onCreate reads the starting resources and the selection from the
 * arguments, and onCreateView binds them to the two lists. Tapping a department swaps in that
 * department's member list from the map. Tapping a member row either forwards a group selection or
 * resets the shared selection and reports an added entry to the host.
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
import android.widget.Toast;

import com.lorretro.mfws.R;

import java.util.Map;

public class TrackFrameworkGroupFragment extends Fragment {

	private Callbacks mCallbacks;
	private ListView lvStaff;
	private ListView lvGroup;
	private Map<String,TrackFrameworkResource> rightResourceMap;
	private String resourceId;
	private TrackFrameworkResource resource;
	private TrackFrameworkResource rightResource;
	private Context context;
	private TrackFrameworkStaff eSelect;
	private TrackFrameworkGroupAdapter groupAdapter;
	
	private TrackFrameworkActivity trackFrameworkActivity;
	private TrackFrameworkCollectionAdapter collectionAdapter;

	@Override  
    public void onAttach(Activity activity) {  
        super.onAttach(activity);  

			// The cast throws ClassCastException when the host activity does not implement
			// Callbacks, so a wrong host fails as soon as the fragment attaches.
			mCallbacks = (Callbacks) activity;

        trackFrameworkActivity = (TrackFrameworkActivity) activity;
        // This map is later indexed by the id of a tapped department row; a missing entry means
        // that department has nothing to show.
        rightResourceMap = trackFrameworkActivity.getRightResourcemap();
    }

	@Override  
    public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		// getArguments() returns null when no Bundle was supplied, so the fragment must be created
		// with arguments carrying resourceId, resource, rightResource and select.
		resourceId = getArguments().getString("resourceId");
		resource = (TrackFrameworkResource) getArguments().getSerializable("resource");
		rightResource = (TrackFrameworkResource) getArguments().getSerializable("rightResource");
		eSelect = (TrackFrameworkStaff) getArguments().getSerializable("select");

	}

    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {  
    	context = getActivity();
        View view = inflater.inflate(  
                R.layout.fragment_customer_follow_detail, container, false);  
        lvStaff = (ListView) view.findViewById(R.id.customer_lv_employee);
        lvGroup = (ListView)view.findViewById(R.id.customer_lv_department);
        // Runs after both list views are found and the context is set, because the adapters and
        // listeners need them.
        updateListView();
        return view;  
    }  
    
    private void updateListView(){
    	collectionAdapter = new TrackFrameworkCollectionAdapter(context,rightResource,eSelect);
    	groupAdapter = new TrackFrameworkGroupAdapter(context,resource,resourceId);
    	lvStaff.setAdapter(collectionAdapter);
    	lvGroup.setAdapter(groupAdapter);
        
    	lvStaff.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TrackFrameworkCollectionAdapter.ViewHolder holder = (TrackFrameworkCollectionAdapter.ViewHolder)view.getTag();
				
				// A type "0" row is only forwarded to the host. A type "1" row first resets the
				// selection and then marks this row.
				if("0".equals(holder.type)){
					mCallbacks.onGroupItemSelected(holder.id,holder.pid,position);
				}else if("1".equals(holder.type)){
					// Clearing the shared selection and redrawing removes the marks from earlier
					// rows before the tapped row gets its icon and flag.
					eSelect.removeStaff();
					collectionAdapter.notifyDataSetChanged();
					
					ImageView iv = (ImageView)view.findViewById(R.id.iv_select);
					iv.setImageResource(R.drawable.customer_person_select02);
					holder.isSelect = true;
					
					mCallbacks.onGroupAdd(holder.id,holder.pid,position);
				}
			}
    	});
    	
    	lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TrackFrameworkGroupAdapter.ViewHolder holder = (TrackFrameworkGroupAdapter.ViewHolder)view.getTag();
				
				// A department with no map entry only gets a toast; the member list keeps whatever
				// it showed before.
				if(rightResourceMap.get(holder.id) != null){
					resourceId = holder.id;
					groupAdapter.setResourceId(resourceId);
					groupAdapter.notifyDataSetChanged();

					// The new member adapter takes the activity's current selection rather than
					// the selection passed in the arguments.
					collectionAdapter = new TrackFrameworkCollectionAdapter(context,rightResourceMap.get(holder.id)
							,trackFrameworkActivity.getStaffSelected());
					lvStaff.setAdapter(collectionAdapter);
				}else
					Toast.makeText(context, "该部门下没有员工，请选择其他部门", Toast.LENGTH_LONG).show();
			}
    	});
    }
    
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onGroupItemSelected(String id,String pId,int position);

		/**
		 * Called after a type "1" member row is tapped and the selection has been reset, with that
		 * row's id, pid and list position.
		 */
		public void onGroupAdd(String id,String pId,int position);
	}

}
