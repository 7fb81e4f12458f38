/*
 * Hosts a two-level picker for choosing follow-up employees. A request fetches the department
 * data, and the handler splits it into leftMap and rightMap. Fragments are then swapped into one
 * container as the user drills down through departments. Both fragments report taps through
 * callbacks, and every add or remove goes into the single eSelect object, which the header strip
 * and the confirm button label both read. fragmentList, optionList and optionPidList work as
 * parallel stacks that the back key pops to rebuild the previous level, and confirm returns
 * eSelect to the caller.
 */
package com.lorretro.mfws.customer;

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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.customer.request.CustomerFollowInfoRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomerFollowActivity extends BaseActivity implements
		CustomerFollowFragment.Callbacks,
		CustomerFollowDetailFragment.Callbacks {

	private static final String TAG = "CustomerFollowActivity";
	private HorizontalListView hListView;
	private HorizontalListViewAdapter hListViewAdapter;
	private Button btnSave;
	private ImageView ivTitleLeft;

	private Context context;
	private String pid = null;
	private String id = null;
	/**
	 * Stack of department ids opened at each detail level; its last entry becomes the optionId
	 * that marks the highlighted department.
	 */
	private List<String> optionList = new ArrayList<String>();
	/**
	 * Parent ids pushed alongside optionList; the last one picks the leftMap entry passed as
	 * "option" when a level is rebuilt.
	 */
	private List<String> optionPidList = new ArrayList<String>();
	/**
	 * Fragments in the order they were loaded; the first is the top-level fragment, so back only
	 * pops while more than one remains.
	 */
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	private CustomerFollowEmployee eSelect;
	/**
	 * leftMap and rightMap are set only when the request succeeds, so the callbacks and back
	 * handling rely on data having arrived. rightMap maps a department id to an option whose
	 * sub-menu list holds that department's employees.
	 */
	private List<Map<String, CustomerAddOption>> dataList;
	private Map<String, CustomerAddOption> leftMap;
	private Map<String, CustomerAddOption> rightMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_follow);
		// A caller that passes no prior selection starts with an empty one, so eSelect is non-null
		// from here on.
		CustomerFollowEmployee eSelectNew = (CustomerFollowEmployee) getIntent()
				.getExtras().getSerializable("select");
		if (eSelectNew == null) {
			eSelect = new CustomerFollowEmployee();
		} else {
			eSelect = eSelectNew;
		}

		findView();
	}

	protected void onResume() {
		super.onResume();
	}

	private void findView() {
		context = this;
		btnSave = (Button) findViewById(R.id.customer_btn_sure);
		btnSave.setOnClickListener(listener);

		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		ivTitleLeft.setOnClickListener(baseBackListener);

		hListView = (HorizontalListView) findViewById(R.id.hzl_head);
		// The adapter and the button label both read eSelect, so employeeSelectChange runs once
		// here to show the initial count.
		hListViewAdapter = new HorizontalListViewAdapter(context, eSelect);
		hListView.setAdapter(hListViewAdapter);
		this.employeeSelectChange();

		Bundle bundle = new Bundle();
		// The request answers through handler; the first fragment is loaded only in its what == 0
		// case.
		new CustomerFollowInfoRequest(context, handler, bundle).execute();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("dev", "fragment list size is " + fragmentList.size());
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With more than one fragment, back drops the top level and re-arguments the one below
			// instead of leaving; this path returns false without calling super.
			if (null != fragmentList && fragmentList.size() > 1) {
				int position = fragmentList.size() - 1;
				fragmentList.remove(position);
				optionList.remove(optionList.size() - 1);
				optionPidList.remove(optionPidList.size() - 1);
				// The fragment object is reused but gets a fresh bundle and is replaced in again,
				// so it builds its lists from the rebuilt arguments.
				Fragment f = fragmentList.get(position - 1);
				Bundle bundle = new Bundle();
				// Empty stacks mean the level below is the top-level fragment, so it gets the same
				// root option that loadFragment uses.
				if (optionList.size() == 0) {
					String id = leftMap.get("-0").getMenuList().get(0)
							.get("id");
					bundle.putSerializable("option", rightMap.get(id));
				} else {
					bundle.putSerializable("option",
							leftMap.get(optionPidList.get(optionPidList.size() - 1)));
					bundle.putSerializable("subOption",
							rightMap.get(optionList.get(optionList.size() - 1)));
					bundle.putString("optionId", optionList.get(optionList.size() - 1));
				}
				bundle.putSerializable("select", eSelect);
				f.setArguments(bundle);
				getFragmentManager().beginTransaction()
						.replace(R.id.customer_fl_fragment, f).commit();
				result = false;
			} else {
				// Only the top-level fragment remains, so back closes the activity through the
				// shared activity manager.
				super.activityManager.popOneActivity(this);
				result = super.onKeyDown(keyCode, event);
			}

		} else {
			// Other keys, such as volume, keep the picker open.
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	// 一级目录点击监听，点第一个fragment
	@Override
	public void onItemSelected(String id, String pid, int position) {
		// A department with no rightMap entry cannot be opened; the user is told to pick another
		// and the stacks stay untouched.
		if (rightMap.get(id) != null) {
			this.pid = pid;
			this.id = id;
			optionList.add(id);
			optionPidList.add(pid);
			loadDetailFragment();
		} else {
			Toast.makeText(context, "该部门下没有员工，请选择其他部门", Toast.LENGTH_LONG)
					.show();
		}
	}

	// 一级目录下状态更改，点第一个fragment
	@Override
	public void onEmployeeAdd(String id, String pid, int position) {
		// pid is the department whose employee list holds the tapped row. Position indexes that
		// list directly because the adapter puts employees before sub-departments.
		Map<String, String> item = rightMap.get(pid).getSubMenuList()
				.get(position);
		// Changing the shared eSelect keeps the fragments, the header strip and the returned
		// result in agreement.
		eSelect.addEmployeeInfo(item);
		this.employeeSelectChange();
		Log.i("dev", "添加跟进人：" + item.get("name"));
		Log.i("dev", "跟进人ID：" + id);
	}

	@Override
	public void onEmployeeRemove(String id, String pid, int position) {
		Map<String, String> item = rightMap.get(pid).getSubMenuList()
				.get(position);
		eSelect.removeEmployeeInfo(item);
		this.employeeSelectChange();
		Log.i("dev", "删除跟进人" + item.get("name"));
	}

	// 点击二级目录状态更改，点第二个fragment
	@Override
	public void onDetailEmployeeAdd(String id, String pid, int position) {
		Map<String, String> item = rightMap.get(pid).getSubMenuList()
				.get(position);
		eSelect.addEmployeeInfo(item);
		this.employeeSelectChange();
		Log.i("dev", "添加跟进人：" + item.get("name"));
		Log.i("dev", "跟进人ID：" + id);
	}

	@Override
	public void onDetailEmployeeRemove(String id, String pid, int position) {
		Map<String, String> item = rightMap.get(pid).getSubMenuList()
				.get(position);
		eSelect.removeEmployeeInfo(item);
		this.employeeSelectChange();
		Log.i("dev", "删除跟进人" + item.get("name"));
	}

	// 点击二级目录变更，点第二个fragment
	@Override
	public void onDetailItemSelected(String id, String pid, int position) {
		if (rightMap.get(id) != null) {
			this.pid = pid;
			this.id = id;
			// Replaces the last stacked id with pid and then pushes id, so optionList grows by one
			// per drill-down; for example, [A] becomes [A, B] when B under A is opened.
			optionList.remove(optionList.size() - 1);
			optionList.add(pid);
			optionList.add(id);
			optionPidList.add(pid);
			loadDetailFragment();
		} else {
			Toast.makeText(context, "该部门下没有员工，请选择其他部门", Toast.LENGTH_LONG)
					.show();
		}
	}

	// 跟进人改变
	private void employeeSelectChange() {
		// Example: with three employees chosen, the button reads 确认(3).
		int selectCount = eSelect.getEmployeeInfo().size();
		btnSave.setText("确认" + "(" + selectCount + ")");
		hListViewAdapter.notifyDataSetChanged();
	}

	// 载入一级fragment
	private void loadFragment() {
		CustomerFollowFragment f = new CustomerFollowFragment();
		Bundle bundle = new Bundle();
		// The root entry under key "-0" names the first top-level department, and its rightMap
		// option is shown first.
		String id = leftMap.get("-0").getMenuList().get(0).get("id");
		bundle.putSerializable("option", rightMap.get(id));
		bundle.putSerializable("select", eSelect);
		f.setArguments(bundle);
		fragmentList.add(f);
		getFragmentManager().beginTransaction()
				.replace(R.id.customer_fl_fragment, f).commit();
	}

	// 载入二级fragment
	private void loadDetailFragment() {
		// The selection callbacks set pid and id, and this method clears them after use, so a call
		// without a fresh selection does nothing.
		if (pid != null) {
			if (rightMap.get(id) != null) {
				CustomerFollowDetailFragment f = new CustomerFollowDetailFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("option", leftMap.get(pid));
				bundle.putSerializable("subOption", rightMap.get(id));
				bundle.putSerializable("select", eSelect);
				// optionId is the newest stacked id, which the department adapter uses to mark the
				// current department.
				bundle.putString("optionId", optionList.get(optionList.size() - 1));
				pid = null;
				id = null;
				f.setArguments(bundle);
				fragmentList.add(f);
				getFragmentManager().beginTransaction()
						.replace(R.id.customer_fl_fragment, f).commit();
			} else {
				Toast.makeText(context, "该部门下没有员工，请选择其他部门",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.customer_btn_sure:
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("follow", eSelect);
				intent.putExtras(bundle);
				// Result code 101 with the selection under "follow" is what the caller reads back.
				setResult(101, intent);
				activityManager.popOneActivity(CustomerFollowActivity.this);
				break;
			default:
				break;
			}
		}
	};

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The payload is a two-element list: index 0 becomes leftMap and index 1 becomes
				// rightMap.
				dataList = (List<Map<String, CustomerAddOption>>) msg.obj;
				leftMap = dataList.get(0);
				rightMap = dataList.get(1);
				loadFragment();
				break;
			case 1:
				Toast.makeText(context, msg.getData().getString("msg"),
						Toast.LENGTH_LONG).show();
				break;
			case 10000:
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT).show();
				break;
			case 600:
				// 账号已在其他设备登录：停止定位、清除登录信息并提示重新登录
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// isPopWin stops a second 600 response from stacking another dialog until this one
				// is confirmed.
				if (isPopWin) {
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(context)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											Intent intent = new Intent(context,
													Login.class);
											startActivity(intent);
											activityManager.finishAllActivity();
											isPopWin = true;
										}
									}).create();
					// The dialog can only be closed by its button, so the user must go through
					// login.
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The detail fragment reads this in onAttach; fragments are added only after the handler has
	 * filled it.
	 */
	public Map<String, CustomerAddOption> getRightMap() {
		return rightMap;
	}

	/**
	 * Returns the live selection, so a fragment rebuilding its employee list shows the current
	 * ticks.
	 */
	public CustomerFollowEmployee getOptionSelected() {
		return eSelect;
	}
}
