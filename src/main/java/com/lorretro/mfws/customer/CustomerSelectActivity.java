/*
 * Customer filter screen: the user picks area, industry type, grade, state, source and follow-up
 * employee filters, each in a child picker started for result with request codes 101 to 106, and
 * onActivityResult stores each answer in a selection field and shows it in that row's info text.
 * On create, filters handed in through the intent extras are restored, and an option request is
 * started whose handler message fills the option lists. The area, type, grade, state and source
 * pickers only open once those lists have arrived. Save packs the selections into a result intent
 * with code 118 and closes the screen; reset clears them.
 */
package com.lorretro.mfws.customer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.customer.request.CustomerAddOptionRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 筛选页面，可设置客户筛选条件
 */
public class CustomerSelectActivity extends BaseActivity {
	private static final String TAG = "CustomerSelectActivity";
	private RelativeLayout rlArea, rlType, rlGrade, rlState, rlSource, rlFollow;
	private TextView tvTypeName, tvTypeInfo, tvGradeName, tvGradeInfo,
			tvAreaName, tvAreaInfo, tvStateName, tvStateInfo, tvSourceName,
			tvSourceInfo, tvFollowName, tvFollowInfo;
	private ImageView ivTitleLeft;
	private Button btnReset, btnSave;
	private Context context;
	private Bundle bundle;
	/**
	 * Follow-up employee selection, read from the extra "follow" and written back to it.
	 */
	private CustomerFollowEmployee eSelect;
	/**
	 * Multi-level selections sent to the picker as "select" and returned under the keys "area" and
	 * "type".
	 */
	private CustomerAddSubOptionSelected areaSelected, typeSelected;
	/**
	 * Single-choice selections; each map holds "id" and "para_name", the two keys saveFilterInfo
	 * and getFilterInfo use.
	 */
	private Map<String, String> gradeSelected, stateSelected, sourceSelected;
	/**
	 * Option lists, assigned only in getRequestData; they stay null until the option request
	 * succeeds.
	 */
	private List<Map<String, CustomerAddOption>> areaList, typeList;
	private List<Map<String, String>> gradeList, stateList, sourceList;

	/**
	 * One listener for every row and button, chosen by view id; each picker's request code equals
	 * its "type" extra and the result code onActivityResult expects back.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;

			switch (v.getId()) {
			case R.id.view_area:
				// Stops the picker from opening before the option request has delivered data, or
				// after it has failed.
				if (areaList != null && areaList.size() > 0) {
					intent = new Intent();
					intent.setClass(context, CustomerAddOptionActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 102);
					CustomerAddSelect data = new CustomerAddSelect();
					data.add(areaList);
					bundle.putSerializable("data", data);
					// Sends the current selection so the picker can show it; this is null when
					// nothing is chosen yet.
					bundle.putSerializable("select", areaSelected);
					intent.putExtras(bundle);
					startActivityForResult(intent, 102);
				} else {
					Toast.makeText(context, "没有获取到客户区域信息，请重新获取",
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.view_type:
				if (typeList != null && typeList.size() > 0) {
					intent = new Intent();
					intent.setClass(context, CustomerAddOptionActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 103);
					CustomerAddSelect data = new CustomerAddSelect();
					data.add(typeList);
					bundle.putSerializable("data", data);
					bundle.putSerializable("select", typeSelected);
					intent.putExtras(bundle);
					startActivityForResult(intent, 103);
				} else {
					Toast.makeText(context, "没有获取到行业类型信息，请重新获取",
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.view_grade:
				if (gradeList != null && gradeList.size() > 0) {
					intent = new Intent();
					// Grade, state and source use the single-choice picker with a title, whereas
					// area and type use CustomerAddOptionActivity.
					intent.setClass(context, CustomerAddSelectActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 104);
					bundle.putString("title", "客户等级");
					CustomerAddSelect data = new CustomerAddSelect();

					// The single selected map is wrapped in a CustomerAddSelect; the picker
					// returns its answer under "data".
					CustomerAddSelect gradeSelect = new CustomerAddSelect();
					data.add(gradeList);
					gradeSelect.add(gradeSelected);
					bundle.putSerializable("data", data);
					bundle.putSerializable("select", gradeSelect);
					intent.putExtras(bundle);
					startActivityForResult(intent, 104);
				} else {
					Toast.makeText(context, "没有获取到客户等级信息，请重新获取",
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.view_state:
				if (stateList != null && stateList.size() > 0) {
					intent = new Intent();
					intent.setClass(context, CustomerAddSelectActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 105);
					bundle.putString("title", "客户状态");
					CustomerAddSelect data = new CustomerAddSelect();
					CustomerAddSelect stateSelect = new CustomerAddSelect();
					data.add(stateList);
					stateSelect.add(stateSelected);
					bundle.putSerializable("data", data);
					bundle.putSerializable("select", stateSelect);
					intent.putExtras(bundle);
					startActivityForResult(intent, 105);
				} else {
					Toast.makeText(context, "没有获取到客户状态信息，请重新获取",
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.view_source:
				if (sourceList != null && sourceList.size() > 0) {
					intent = new Intent();
					intent.setClass(context, CustomerAddSelectActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 106);
					bundle.putString("title", "客户来源");
					CustomerAddSelect data = new CustomerAddSelect();
					CustomerAddSelect sourceSelect = new CustomerAddSelect();
					data.add(sourceList);
					sourceSelect.add(sourceSelected);
					bundle.putSerializable("data", data);
					bundle.putSerializable("select", sourceSelect);
					intent.putExtras(bundle);
					startActivityForResult(intent, 106);
				} else {
					Toast.makeText(context, "没有获取到客户来源信息，请重新获取",
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.view_follow:
				// The follow-up picker does not need the loaded lists, so it always opens.
				intent = new Intent();
				Bundle b = new Bundle();
				b.putSerializable("select", eSelect);
				intent.putExtras(b);
				intent.setClass(context, CustomerFollowActivity.class);
				startActivityForResult(intent, 101);
				break;
			case R.id.customer_btn_save:
				saveFilterInfo();
				break;
			// The title bar's right button and the reset button both clear the filters.
			case R.id.titlebar_right:
			case R.id.customer_btn_reset:
				resetCustomerInfo();
				break;
			}

		}

	};

	/**
	 * Created on the UI thread, so it handles the option request's replies there: 0 is success
	 * with the result list in obj, 1 is an error text under "msg", 600 is a login on another
	 * device, 10000 is no network.
	 */
	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				List<Object> returnList = (List<Object>) msg.obj;
				getRequestData(returnList);

				break;
			case 1:
				String error = msg.getData().getString("msg");
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
				break;
			case 600:
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// isPopWin lets only one dialog show when several 600 messages arrive; it goes
				// back to true after the user confirms.
				if (isPopWin) {

					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(context)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													context, Login.class);
											startActivity(intent);
											// Closes every open screen so that only Login remains.
											activityManager.finishAllActivity();
											isPopWin = true;
										}
									}).create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				break;
			case 10000:
				// Falls through into default, which only breaks.
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT).show();

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_select);
		// Filters passed in by the caller; this is null when the activity starts without extras.
		bundle = getIntent().getExtras();
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Closes through activityManager without calling setResult, unlike saveFilterInfo.
		activityManager.popOneActivity(this);
	}

	/**
	 * Views must be bound before getFilterInfo runs, because the update methods write into these
	 * text views.
	 */
	private void findView() {
		context = this;
		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		ivTitleLeft.setOnClickListener(baseBackListener);
		findViewById(R.id.titlebar_right).setOnClickListener(listener);

		btnReset = (Button) findViewById(R.id.customer_btn_reset);
		btnSave = (Button) findViewById(R.id.customer_btn_save);
		btnReset.setOnClickListener(listener);
		btnSave.setOnClickListener(listener);

		rlArea = (RelativeLayout) findViewById(R.id.view_area);
		rlType = (RelativeLayout) findViewById(R.id.view_type);
		rlGrade = (RelativeLayout) findViewById(R.id.view_grade);
		rlState = (RelativeLayout) findViewById(R.id.view_state);
		rlSource = (RelativeLayout) findViewById(R.id.view_source);
		rlFollow = (RelativeLayout) findViewById(R.id.view_follow);

		rlArea.setOnClickListener(listener);
		rlType.setOnClickListener(listener);
		rlGrade.setOnClickListener(listener);
		rlState.setOnClickListener(listener);
		rlSource.setOnClickListener(listener);
		rlFollow.setOnClickListener(listener);

		tvAreaName = (TextView) rlArea.findViewById(R.id.tv_info_name);
		tvAreaInfo = (TextView) rlArea.findViewById(R.id.tv_info);

		tvTypeName = (TextView) rlType.findViewById(R.id.tv_info_name);
		tvTypeInfo = (TextView) rlType.findViewById(R.id.tv_info);

		tvGradeName = (TextView) rlGrade.findViewById(R.id.tv_info_name);
		tvGradeInfo = (TextView) rlGrade.findViewById(R.id.tv_info);

		tvStateName = (TextView) rlState.findViewById(R.id.tv_info_name);
		tvStateInfo = (TextView) rlState.findViewById(R.id.tv_info);

		tvSourceName = (TextView) rlSource.findViewById(R.id.tv_info_name);
		tvSourceInfo = (TextView) rlSource.findViewById(R.id.tv_info);

		tvFollowName = (TextView) rlFollow.findViewById(R.id.tv_info_name);
		tvFollowInfo = (TextView) rlFollow.findViewById(R.id.tv_info);

		tvAreaName.setText(R.string.customer_manage_area);
		tvTypeName.setText(R.string.customer_manage_type);
		tvGradeName.setText(R.string.customer_manage_grade);
		tvStateName.setText(R.string.customer_manage_state);
		tvSourceName.setText(R.string.customer_manage_source);
		tvFollowName.setText(R.string.customer_manage_follow);

		if (bundle != null) {
			getFilterInfo();
		}

		// 获取客户区域，行业类型等信息
		Bundle bundle = new Bundle();
		CustomerAddOptionRequest customerOptionRequest = new CustomerAddOptionRequest(
				context, handler, bundle);
		customerOptionRequest.execute();
	}

	/**
	 * 跳转页面的回传信息
	 * */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each picker replies with a result code equal to its request code; any other pair, for
		// example when the picker is left with back, leaves the filters unchanged.
		if (requestCode == 101 && resultCode == 101) {
			eSelect = (CustomerFollowEmployee) data.getExtras().get("follow");
			updateFollowInfo();
		}
		if (requestCode == 102 && resultCode == 102) {
			areaSelected = (CustomerAddSubOptionSelected) data.getExtras()
					.getSerializable("area");
			// A null selection means the user cleared the area, so the row shows "无".
			if (areaSelected != null)
				updateAreaInfo();
			else
				tvAreaInfo.setText("无");
		}
		if (requestCode == 103 && resultCode == 103) {
			typeSelected = (CustomerAddSubOptionSelected) data.getExtras()
					.getSerializable("type");
			if (typeSelected != null)
				updateTypeInfo();
			else
				tvTypeInfo.setText("无");
		}
		if (requestCode == 104 && resultCode == 104) {
			CustomerAddSelect select = (CustomerAddSelect) data.getExtras()
					.getSerializable("data");
			if (select != null) {
				// The picker puts the chosen grade map inside the returned CustomerAddSelect.
				gradeSelected = (Map<String, String>) select.get();
				updateGradeInfo();
			} else {
				gradeSelected = null;
				tvGradeInfo.setText("无");
			}
		}
		if (requestCode == 105 && resultCode == 105) {
			CustomerAddSelect select = (CustomerAddSelect) data.getExtras()
					.getSerializable("data");
			if (select != null) {
				stateSelected = (Map<String, String>) select.get();
				updateStateInfo();
			} else {
				stateSelected = null;
				tvStateInfo.setText("无");
			}
		}
		if (requestCode == 106 && resultCode == 106) {
			CustomerAddSelect select = (CustomerAddSelect) data.getExtras()
					.getSerializable("data");
			if (select != null) {
				sourceSelected = (Map<String, String>) select.get();
				updateSourceInfo();
			} else {
				sourceSelected = null;
				tvSourceInfo.setText("无");
			}
		}
	}

	/**
	 * 保存筛选信息并返回
	 * */
	private void saveFilterInfo() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Only selections that are set get written, so the caller sees no key for an unset filter;
		// grade, state and source are flattened to an id plus a display name, which getFilterInfo
		// turns back into maps.
		if (eSelect != null) {
			bundle.putSerializable("follow", eSelect);
		}
		if (areaSelected != null) {
			bundle.putSerializable("area", areaSelected);
		}
		if (typeSelected != null) {
			bundle.putSerializable("type", typeSelected);
		}
		if (gradeSelected != null) {
			bundle.putString("grade", gradeSelected.get("id"));
			bundle.putString("gradeInfo", gradeSelected.get("para_name"));
		}
		if (stateSelected != null) {
			bundle.putString("state", stateSelected.get("id"));
			bundle.putString("stateInfo", stateSelected.get("para_name"));
		}
		if (sourceSelected != null) {
			bundle.putString("source", sourceSelected.get("id"));
			bundle.putString("sourceInfo", sourceSelected.get("para_name"));
		}
		intent.putExtras(bundle);

		// 118 is the result code the calling screen must check.
		setResult(118, intent);
		activityManager.popOneActivity(this);
	}

	/**
	 * 获取筛选栏信息
	 **/
	public void getFilterInfo() {
		// Reads the keys that saveFilterInfo writes, so filters round-trip between the two
		// screens.
		if (bundle.getSerializable("follow") != null) {
			eSelect = (CustomerFollowEmployee) bundle.getSerializable("follow");
			updateFollowInfo();
		}
		if (bundle.getSerializable("area") != null) {
			areaSelected = (CustomerAddSubOptionSelected) bundle
					.getSerializable("area");
			updateAreaInfo();
		}
		if (bundle.getSerializable("type") != null) {
			typeSelected = (CustomerAddSubOptionSelected) bundle
					.getSerializable("type");
			updateTypeInfo();
		}
		if (bundle.getString("grade") != null) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", bundle.getString("grade"));
			map.put("para_name", bundle.getString("gradeInfo"));
			gradeSelected = map;
			updateGradeInfo();
		}
		if (bundle.getString("state") != null) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", bundle.getString("state"));
			map.put("para_name", bundle.getString("stateInfo"));
			stateSelected = map;
			updateStateInfo();
		}
		if (bundle.getString("source") != null) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", bundle.getString("source"));
			map.put("para_name", bundle.getString("sourceInfo"));
			sourceSelected = map;
			updateSourceInfo();
		}
	}

	/**
	 * 获取网络请求返回的数据 包括客户区域，客户类型等数据
	 * */
	@SuppressWarnings("unchecked")
	private void getRequestData(List<Object> list) {
		// The order is by position: 0 area, 1 type, 2 grade, 3 state, 4 source. The option
		// request's list must keep this order.
		areaList = (List<Map<String, CustomerAddOption>>) list.get(0);
		typeList = (List<Map<String, CustomerAddOption>>) list.get(1);
		gradeList = (List<Map<String, String>>) list.get(2);
		stateList = (List<Map<String, String>>) list.get(3);
		sourceList = (List<Map<String, String>>) list.get(4);
	}

	/** 更新客户区域筛选信息 */
	private void updateAreaInfo() {
		if (areaSelected != null) {
			List<Map<String, String>> list = areaSelected.get();
			StringBuffer sb = new StringBuffer();
			// Joins the "para_name" values with commas and no trailing comma: the loop stops
			// before the last item, which is appended on its own. For the names A, B, C, size is
			// 2, the loop writes "A,B," and then "C" gives "A,B,C". The selected list must not be
			// empty.
			int size = list.size() - 1;
			for (int i = 0; i < size; i++) {
				sb.append(list.get(i).get("para_name"));
				sb.append(",");
			}
			sb.append(list.get(size).get("para_name"));
			tvAreaInfo.setText(sb.toString());
		} else {
			return;
		}
	}

	/** 更新行业类型筛选信息 */
	private void updateTypeInfo() {
		if (typeSelected != null) {
			List<Map<String, String>> list = typeSelected.get();
			StringBuffer sb = new StringBuffer();
			// Joins the names the same way as updateAreaInfo, with the same need for a non-empty
			// list.
			int size = list.size() - 1;
			for (int i = 0; i < size; i++) {
				sb.append(list.get(i).get("para_name"));
				sb.append(",");
			}
			sb.append(list.get(size).get("para_name"));
			tvTypeInfo.setText(sb.toString());
		} else {
			return;
		}
	}

	/** 更新客户等级筛选信息 */
	private void updateGradeInfo() {
		// Needs gradeSelected to be non-null; both callers set it just before.
		tvGradeInfo.setText(gradeSelected.get("para_name"));
	}

	/** 更新客户状态筛选信息 */
	private void updateStateInfo() {
		tvStateInfo.setText(stateSelected.get("para_name"));
	}

	/** 更新客户来源筛选信息 */
	private void updateSourceInfo() {
		tvSourceInfo.setText(sourceSelected.get("para_name"));
	}

	/** 更新客户选择跟进人筛选信息 */
	private void updateFollowInfo() {
		// Needs eSelect to be non-null. A null or empty employee list shows "无"; otherwise the
		// "name" values are joined with commas, as for area.
		List<Map<String, String>> followList = eSelect.getEmployeeInfo();
		if (null != followList && followList.size() > 0) {

			int size = followList.size() - 1;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < size; i++) {
				sb.append(followList.get(i).get("name"));
				sb.append(",");
			}
			sb.append(followList.get(size).get("name"));
			tvFollowInfo.setText(sb.toString());

		} else {
			tvFollowInfo.setText("无");
		}
	}

	/** 重置客户筛选信息 */
	private void resetCustomerInfo() {
		// Clears only the displayed text and the selections; the loaded option lists stay, so the
		// pickers still open. Nothing reaches the caller until save is pressed.
		tvAreaInfo.setText("无");
		tvTypeInfo.setText("无");
		tvGradeInfo.setText("无");
		tvStateInfo.setText("无");
		tvSourceInfo.setText("无");
		tvFollowInfo.setText("无");

		if (eSelect != null)
			eSelect = null;

		if (areaSelected != null)
			areaSelected = null;

		if (typeSelected != null)
			typeSelected = null;

		if (gradeSelected != null)
			gradeSelected = null;

		if (stateSelected != null)
			stateSelected = null;

		if (sourceSelected != null)
			sourceSelected = null;
	}

}
