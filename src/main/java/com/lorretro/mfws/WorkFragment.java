/*
 * Builds the work menu grid and opens the matching work screen when an item is tapped.
 * onCreateView stores the hosting activity as the context and inflates the layout, then initPage
 * gets the menu map from initMenu, gives it to WorkAdapter and sets a click listener. The listener
 * picks the screen from the tag on the tapped item's title view, not from its position. Entries
 * are keyed "i0", "i1", … in the order they are added, and the track entry is left out for one
 * role code.
 */
package com.lorretro.mfws;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorretro.mfws.customer.CustomerManageActivity;
import com.lorretro.mfws.leave.LeaveActivity;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.visit.VisitCustomerActivity;
import com.lorretro.mfws.work.WorkAttenActivity;
import com.lorretro.mfws.work.WorkTrackActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 工作菜单界面
 */


public class WorkFragment extends Fragment {
	private static String TAG = "WorkFragment";
	/**
	 * Set in onCreateView before initPage runs, because the adapter and every launch intent use
	 * it.
	 */
	private Context mContext;
	private LineGridView gridView;
	private RelativeLayout workFragment;
	
	/**
	 * 以下为Android Fragment 生命周期
	 * **/
	//创建Fragment时创建它的View视图
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG,"workFragment--onCreateView");
		mContext = this.getActivity();
		// A null root means the layout's own top-level layout parameters are not applied here; the
		// fragment framework attaches the returned view.
		workFragment = (RelativeLayout)inflater.inflate(R.layout.fragment_work, null);
		initPage();
        return workFragment;
	}
	/*
	 * 初始化页面
	 */
	private void initPage(){
		// The map is rebuilt on each onCreateView, so the role code is checked again every time
		// the view is recreated.
		Map<String, WorkMenuItem> workMenuItemList = initMenu();
        gridView = (LineGridView) workFragment.findViewById(R.id.work_grid);
        gridView.setAdapter(new WorkAdapter(mContext, workMenuItemList));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag comes from the tag of the item_title view, so each grid cell must carry
                // one of the flag strings set in initMenu as that tag.
                TextView t = (TextView)view.findViewById(R.id.item_title);
                String itemFlag = (String) t.getTag();
                Intent intent = new Intent();
                // Comparing from the literal side means a null tag matches no branch, and an
                // unknown flag starts nothing.
                if ("work_atten".equals(itemFlag)) {
					Log.d(TAG,"work_atten");
					intent.setClass(mContext, WorkAttenActivity.class);
					startActivity(intent);
				}else if ("work_leave".equals(itemFlag)) {
					Log.d(TAG,"work_leave");
					intent.setClass(mContext, LeaveActivity.class);
					startActivity(intent);
				}else if ("work_track".equals(itemFlag)) {
					Log.d(TAG,"work_track");
					intent.setClass(mContext, WorkTrackActivity.class);
					startActivity(intent);
				}else if ("work_customer".equals(itemFlag)) {//客户管理
					startActivity(new Intent(mContext, CustomerManageActivity.class));
					Log.d(TAG,"work_customer");
				}else if ("work_visit".equals(itemFlag)) {//客户拜访
					startActivity(new Intent(mContext, VisitCustomerActivity.class));
					Log.d(TAG,"work_visit");
				}
            }
        });
	}
	private Map<String, WorkMenuItem> initMenu() {
		// Each put uses the current counter value and then increments it, so keys have no gaps.
		// With track shown the keys are atten i0, leave i1, track i2, customer i3, visit i4. With
		// track hidden, customer becomes i2 and visit i3.
		int ser = 0 ;
        Map<String, WorkMenuItem> workMenuItemList = new HashMap<String, WorkMenuItem>();
        
        WorkMenuItem work_atten = new WorkMenuItem();
        work_atten.setItemIcon(R.drawable.work_atten);
        work_atten.setItemName("打卡");
        work_atten.setItemFlag("work_atten");
        workMenuItemList.put("i"+(ser++), work_atten);
        
        WorkMenuItem work_leave = new WorkMenuItem();
        work_leave.setItemIcon(R.drawable.work_leave);
        work_leave.setItemName("请假");
        work_leave.setItemFlag("work_leave");
        workMenuItemList.put("i"+(ser++), work_leave);
        
        WorkMenuItem work_track = new WorkMenuItem();
        work_track.setItemIcon(R.drawable.work_track);
        work_track.setItemName("定位轨迹");
        work_track.setItemFlag("work_track");
        // The role code passes through StringUtil.doEmpty before it is compared with the literal
        // "4".
        if (!"4".equals(StringUtil.doEmpty(MfwsApplication.getCustomApplication().getRole_code()))) {//角色代码为4时不显示轨迹
        	 workMenuItemList.put("i"+(ser++), work_track);
		}
        
        WorkMenuItem work_customer = new WorkMenuItem();
        work_customer.setItemIcon(R.drawable.work_customer);
        work_customer.setItemName("客户管理");
        work_customer.setItemFlag("work_customer");
        workMenuItemList.put("i"+(ser++), work_customer);
        
        WorkMenuItem work_visit = new WorkMenuItem();
        work_visit.setItemIcon(R.drawable.work_visit);
        work_visit.setItemName("客户拜访");
        work_visit.setItemFlag("work_visit");
        workMenuItemList.put("i"+(ser++), work_visit);
        
        return workMenuItemList;
	}
	/**
	 * This and onResume only log and defer to the superclass.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG,"workFragment-------onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	public void onResume() {
		Log.d(TAG,"workFragment---onResume");
		super.onResume();
	}
	public void onDestroy() {
		super.onDestroy();
	}
}
