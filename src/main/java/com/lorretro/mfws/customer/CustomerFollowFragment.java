/*
 * Shows an employee list whose adapter is built from the "option" and "select" objects passed as
 * fragment arguments, and reports row taps to the host activity through Callbacks. onCreate reads
 * both arguments, then onCreateView inflates the layout and calls updateListView, which installs
 * the adapter and the click listener. The ViewHolder tag of each row decides what a tap does: type
 * "0" reports a plain selection, and type "1" toggles a selected flag and its icon and reports an
 * add or a remove.
 */
package com.lorretro.mfws.customer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorretro.mfws.R;

public class CustomerFollowFragment extends Fragment {
    private Context context;
    private ListView lvEmployee;
    private CustomerAddOption option;
    private CustomerFollowEmployee eSelect;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id, String pid, int position);

        public void onEmployeeAdd(String id,String pid,int position);
        public void onEmployeeRemove(String id,String pid,int position);
    }

    /**
     * Stays null unless the host activity implements Callbacks; the click listener calls it with
     * no null check, so a host that shows this fragment is expected to implement it.
     */
    private Callbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null and should hold serializable "option" and "select"
        // entries; a missing key gives null here, and that null goes straight into the adapter.
        option = (CustomerAddOption) getArguments().getSerializable("option");
        eSelect = (CustomerFollowEmployee) getArguments().getSerializable("select");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The activity is kept as the context because updateListView builds the adapter with it
        // once the view exists.
        context = this.getActivity();

        View view = inflater.inflate(R.layout.fragment_customer_follow, container, false);
        lvEmployee = (ListView)view.findViewById(R.id.customer_lv_employee);

        updateListView();
        return view;
    }

    private void updateListView(){
        CustomerFollowAdapter adapter = new CustomerFollowAdapter(context, option, eSelect);
        lvEmployee.setAdapter(adapter);

        lvEmployee.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tag of the row view must be the adapter's ViewHolder, whose type field picks
                // the branch; rows of any other type ignore taps.
                CustomerFollowAdapter.ViewHolder holder = (CustomerFollowAdapter.ViewHolder) view.getTag();
                if("0".equals(holder.type)){
                    mCallbacks.onItemSelected(holder.id, holder.pid, position);
                }else if("1".equals(holder.type)){
                    ImageView image = (ImageView)view.findViewById(R.id.iv_select);
                    // The selected state lives on the holder, so taps alternate: the first tap on
                    // an unselected row shows select02 and calls onEmployeeAdd, and the next tap
                    // shows select01 and calls onEmployeeRemove with the same id, pid and
                    // position.
                    if(!holder.isSelect){
                        image.setImageResource(R.drawable.customer_person_select02);
                        holder.isSelect = true;
                        Log.i("trace","holder.id "+holder.id);
                        Log.i("trace","holder.pid "+holder.pid);
                        Log.i("trace","position "+position);
                        mCallbacks.onEmployeeAdd(holder.id, holder.pid, position);
                    }else{
                        image.setImageResource(R.drawable.customer_person_select01);
                        holder.isSelect = false;
                        mCallbacks.onEmployeeRemove(holder.id, holder.pid, position);
                    }
                }
            }

        });
    }
}
