/*
 * Lets the user pick a staff member from a department tree and hands the pick back to the caller.
 * onCreate takes any earlier selection from the intent, then starts a TrackFrameworkInfoRequest;
 * the handler stores the left and right resource maps and the root id from message 0 and shows a
 * TrackFrameworkCollectionFragment for the root. Department clicks from the fragments push the id
 * and pid onto two stacks and add a TrackFrameworkGroupFragment, and the back key pops all three
 * lists together to show the level above. Adding a staff member stores it in eSelect and calls
 * sure, which sets the result and pops the activity.
 */
package com.lorretro.mfws.work;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 跟踪框架主页面
 *
 */
public class TrackFrameworkActivity extends BaseActivity implements
		TrackFrameworkCollectionFragment.Callbacks,
		TrackFrameworkGroupFragment.Callbacks {
	/**
	 * Result code given to setResult in sure, so the caller's onActivityResult sees it alongside
	 * the selection.
	 */
	public static final int STAFF = 1;
	private Context context;
	
	/**
	 * Selection put into every fragment's arguments under "select" and returned under "usercode"
	 * by sure; it is never null after onCreate.
	 */
	private TrackFrameworkStaff eSelect;
	
	// 待加载的部门fragment所用的id, pid
	private String pid = null;
	/**
	 * Set by the two item callbacks just before loadGroupFragment, which reads both and then
	 * clears them back to null.
	 */
	private String id = null;
	/**
	 * Key of the root department in rightResourceMap, read from message 0; both the root fragment
	 * and a back step to depth zero use it.
	 */
	private String pidForAct;
	
	// 已进入的各层部门id和pid, 用于返回时恢复上一层
	private List<String> resourceIdList = new ArrayList<String>();
	/**
	 * The callbacks push one entry per group fragment, so each stack is normally one shorter than
	 * fragmentList, whose first entry is the root collection fragment; onKeyDown relies on this
	 * when it pops all three together.
	 */
	private List<String> resourcePidList = new ArrayList<String>();
	
	// 已加载的fragment
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	
	private ImageView titlebarBack;
	
	// 请求返回的资源列表
	private List<Map<String, TrackFrameworkResource>> dataList;
	/**
	 * Element 0 of the request's list, keyed by pid; it gives group fragments their "resource",
	 * the department list.
	 */
	private Map<String, TrackFrameworkResource> leftResourceMap;
	/**
	 * Element 1, keyed by department id; it gives the staff lists, and a missing key means the
	 * department has no staff, which the callbacks answer with a toast.
	 */
	private Map<String, TrackFrameworkResource> rightResourceMap;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_track_framework);
		
		this.context = this;
		
		// The launching intent must carry extras; a missing "select" entry starts with an empty
		// selection instead.
		TrackFrameworkStaff select = (TrackFrameworkStaff) getIntent().getExtras().getSerializable("select");
		if (null == select) {
			eSelect = new TrackFrameworkStaff();
		}
		else {
			eSelect = select;
		}
		
		findView();
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	private void findView() {
		// titleBar初始化
		titlebarBack = (ImageView) findViewById(R.id.titlebar_left);
		titlebarBack.setOnClickListener(baseBackListener);
		
		// 请求员工信息列表
		Bundle bundle = new Bundle();

		// The handler below stores the resource maps on message 0; until then both maps are null
		// and no fragment is shown.
		TrackFrameworkInfoRequest request = new TrackFrameworkInfoRequest(context, handler, bundle);
		request.execute();
		
	}
	
	@Override
    public void onItemSelected(String id, String pid, int position) {
		// Only departments with an entry in rightResourceMap are opened; the pair is pushed on
		// both stacks and left in the fields for loadGroupFragment to consume.
		if (rightResourceMap.get(id) != null) {
			// 记录pid和id, 供下一个fragment使用
			this.pid = pid;
			this.id = id;
			resourceIdList.add(id);
			resourcePidList.add(pid);
			
			loadGroupFragment();
			
		}
		else {
			Toast.makeText(context, "该部门下没有员工，请选择其他部门", Toast.LENGTH_LONG).show();
		}
    }
	
	@Override
	public void onStaffAdd(String id, String pid, int position) {
		// position indexes the staff list of rightResourceMap.get(pid); the collection adapter
		// lists staff before departments, so a staff row's list position is also its index in that
		// list.
		eSelect.addStaffInfo(rightResourceMap.get(pid).getSubMenuList().get(position));
		// sure sets the result and passes the activity to popOneActivity, so the loop after it
		// only logs the selection.
		sure();
		for (int i = 0; i < eSelect.getStaffInfo().size(); i ++) {
			String name = eSelect.getStaffInfo().get(i).get("name");
			Log.i("TFA", "name is " + name);
		}
	}

	@Override
    public void onGroupItemSelected(String id, String pid, int position) {
		if (rightResourceMap.get(id) != null) {
			this.pid = pid;
			this.id = id;
			// The clicked department sits under pid, the one on the right, which the group list
			// may have switched to a sibling of the top id. pid replaces the top id and the new id
			// is pushed, so both stacks still grow by one, matching the one fragment that
			// loadGroupFragment adds, and back shows pid's department again.
			resourceIdList.remove(resourceIdList.size() - 1);
			resourceIdList.add(pid);
			resourceIdList.add(id);
			resourcePidList.add(pid);
			
			loadGroupFragment();
		}
		else {
			Toast.makeText(context, "该部门下没有员工，请选择其他部门", Toast.LENGTH_LONG).show();
		}
	   
    }
	
	@Override
	public void onGroupAdd(String id, String pid, int position) {
		// Same as onStaffAdd, for staff rows in a group fragment: the staff map is found by
		// position in rightResourceMap.get(pid)'s staff list.
		eSelect.addStaffInfo(rightResourceMap.get(pid).getSubMenuList().get(position));
		sure();
		for (int i = 0; i < eSelect.getStaffInfo().size(); i ++) {
			String name = eSelect.getStaffInfo().get(i).get("name");
			Log.i("TFA", "name is " + name);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    // Back with more than one fragment steps up a level and returns false; back at the root
	    // pops the activity and returns true; other keys go to the superclass.
	    boolean flag = true;
	    Log.i("TFA", "fragment list size is " + fragmentList.size());
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	    	if(fragmentList != null && fragmentList.size() > 1){
	    		int size = fragmentList.size();
	    		// Pops the current fragment and both stack tops, then gives the fragment below
	    		// arguments rebuilt from the new tops before replace shows it again. With
	    		// fragmentList [root, A, B] and idList [a, b], back removes B and b, and A is
	    		// shown for id a.
	    		fragmentList.remove(size-1);
	    		resourceIdList.remove(resourceIdList.size() - 1);
	    		resourcePidList.remove(resourcePidList.size() - 1);
	    		Fragment f = fragmentList.get(size-2);
	    		Bundle bundle = new Bundle();
	    		// Empty stacks mean the fragment below is the root collection fragment, which
	    		// needs only the root resource.
	    		if (resourceIdList.size() == 0) {
	    			bundle.putSerializable("resource", rightResourceMap.get(pidForAct));
	    		}
	    		else {
		    		// Rebuilds the same three values loadGroupFragment gave: departments by the
		    		// pid top, staff and the highlight id by the id top.
		    		bundle.putSerializable("resource", leftResourceMap.get(resourcePidList.get(resourcePidList.size() - 1)));
		    		bundle.putSerializable("rightResource", rightResourceMap.get(resourceIdList.get(resourceIdList.size() - 1)));
		    		bundle.putString("resourceId", resourceIdList.get(resourceIdList.size() - 1));
	    		}
	    		bundle.putSerializable("select", eSelect);
	    		f.setArguments(bundle);
	    		getFragmentManager().beginTransaction().replace(R.id.customer_fl_fragment, f).commit();
	    		flag = false;
	    	}
	    	else{
	    		Log.e("TrackFrame", "------------------onKeyDown------------------");
	    		// Leaving from the root sets no result.
	    		activityManager.popOneActivity(this);
	    	}
	    }
	    else{
	    	flag = super.onKeyDown(keyCode, event);
	    }
	    return flag;
	}
	
	/** Get the right resource map
	 */
	public Map<String, TrackFrameworkResource> getRightResourcemap() {
		return this.rightResourceMap;
	}
	
	public TrackFrameworkStaff getStaffSelected() {
		return eSelect;
	}
	
	private void loadFragment(){
		// Root level, built once message 0 has filled the maps; it stays first in fragmentList and
		// is never popped, because onKeyDown stops at size 1.
		TrackFrameworkCollectionFragment f = new TrackFrameworkCollectionFragment();
		Bundle bundle = new Bundle();
		
		bundle.putSerializable("resource", rightResourceMap.get(pidForAct));
		bundle.putSerializable("select", eSelect);
		
		f.setArguments(bundle);
		fragmentList.add(f);
		getFragmentManager().beginTransaction().replace(R.id.customer_fl_fragment, f).commit();
	}
	
	private void loadGroupFragment() {
		// A null pid means no pending selection; since both fields are cleared after each load, a
		// call without a new callback does nothing.
		if (pid != null) {
			if(rightResourceMap.get(id) != null) {
				TrackFrameworkGroupFragment f = new TrackFrameworkGroupFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("resource", leftResourceMap.get(pid));
				bundle.putSerializable("rightResource", rightResourceMap.get(id));
				bundle.putSerializable("select", eSelect);
				bundle.putString("resourceId", resourceIdList.get(resourceIdList.size() - 1));

				pid = null;
				id = null;
				
				f.setArguments(bundle);
				fragmentList.add(f);
				getFragmentManager().beginTransaction().replace(R.id.customer_fl_fragment, f).commit();
			}
			else {
				Toast.makeText(context, "该部门下没有员工，请选择其他部门", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void sure() {
		Intent intent = new Intent();  
		Bundle bundle = new Bundle();
		// The caller reads the selection under "usercode".
		bundle.putSerializable("usercode", eSelect);
		intent.putExtras(bundle);

		setResult(STAFF, intent);  
		activityManager.popOneActivity(this);
	}
	
	/**
	 * The no-argument Handler binds to the creating thread's Looper, so these cases run on the UI
	 * thread. Codes: 0 data, 1 error text under "msg", 600 logged in elsewhere, 10000 no network.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Expects msg.obj to be a list of at least two maps, left first and right second, and
			// "pidForAct" in the data bundle.
			case 0:
				// 通过handler传回的是资源map的list
				dataList = (List<Map<String, TrackFrameworkResource>>) msg.obj;
				
				// msg 传 pidForAct
				pidForAct = msg.getData().getString("pidForAct");
				
				// 当有多个map时要分开来取
				leftResourceMap = dataList.get(0);
				rightResourceMap = dataList.get(1);
				loadFragment();

				break;
			case 1: //请求失败
				Toast.makeText(context, msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
				break;
			// On each 600 the location service stops and prefs are cleared, but the dialog shows
			// only while isPopWin is true, so repeated 600s raise one dialog.
			case 600:
				// 停止定位服务
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if (isPopWin) {
					Log.e("TrackFrameworkActivity", "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent(context, Login.class);
							startActivity(intent);
							// Confirming opens Login and finishes all activities, then sets
							// isPopWin back to true for the next 600.
							activityManager.finishAllActivity();
							isPopWin = true;
						}

					}).create();
					// 设置不可消除
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				break;
			case 10000: //网络错误提示
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
