/*
 * Screen for entering a new customer: onCreate binds the views and sends a
 * CustomerAddOptionRequest, and the reply reaches handler, which stores five option lists through
 * getRequestData. Tapping a row opens a picker with a request code from 100 to 106.
 * onActivityResult matches that code against the result code, stores the choice in a selection
 * field and refreshes the row's text. Saving checks name and phone, packs every filled field into
 * a Bundle and sends a CustomerAddRequest whose reply goes to addHandler. The selection fields are
 * shared by the picker launches, the picker results, save and reset.
 */
package com.lorretro.mfws.customer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.customer.request.CustomerAddOptionRequest;
import com.lorretro.mfws.customer.request.CustomerAddRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加客户基本信息界面
 */
public class CustomerAddActivity extends BaseActivity {

	private static final String TAG = "CustomerAddActivity";
	/**
	 * Assigned to this in findView, which runs inside onCreate before any listener or handler can
	 * fire, so every toast, intent and dialog below can rely on it.
	 */
	private Context context;

	private ImageView ivTitleLeft;
	private TextView tvTitleRight;
	private Button btnReset;
	private Button btnSave;
	private EditText edtNameInfo;
	private EditText edtPhoneInfo;
	private EditText edtPosition;
	private RelativeLayout rlName;
	private RelativeLayout rlPhone;
	private RelativeLayout rlArea;
	private RelativeLayout rlType;
	private RelativeLayout rlGrade;
	private RelativeLayout rlState;
	private RelativeLayout rlSource;
	private RelativeLayout rlFollow;
	private RelativeLayout rlPosition;

	private TextView tvNameInfo;
	private TextView tvPhoneInfo;
	private TextView tvAreaName;
	private TextView tvAreaInfo;
	private TextView tvTypeName;
	private TextView tvTypeInfo;
	private TextView tvGradeName;
	private TextView tvGradeInfo;
	private TextView tvStateName;
	private TextView tvStateInfo;
	private TextView tvSourceName;
	private TextView tvSourceInfo;
	private TextView tvFollowName;
	private TextView tvFollowInfo;
	private TextView tvPosition;

	/**
	 * Follow-up staff choice returned by request 101; null until something is picked or after
	 * reset, and sent as "follow" on save only when set.
	 */
	private CustomerFollowEmployee eSelect;
	/**
	 * Single-choice results for grade, state and source; each map is read by its "id" and
	 * "para_name" keys on save and by "para_name" for display.
	 */
	private Map<String, String> gradeSelected;
	private Map<String, String> stateSelected;
	private Map<String, String> sourceSelected;
	/**
	 * Results from CustomerAddOptionActivity; get() yields a list of maps whose "para_name" values
	 * are joined for the row text, and the whole object is sent on save.
	 */
	private CustomerAddSubOptionSelected areaSelected;
	private CustomerAddSubOptionSelected typeSelected;
	/**
	 * Holds "address", "latitude" and "longitude" from request 100; null means no location keys
	 * are put in the save bundle.
	 */
	private Map<String, String> locMap;

	/**
	 * Only filled by getRequestData when the option request reports code 0; until then they stay
	 * null, and tapping the matching row shows a toast instead of opening a picker.
	 */
	private List<Map<String, CustomerAddOption>> areaList;
	private List<Map<String, CustomerAddOption>> typeList;
	private List<Map<String, String>> gradeList;
	private List<Map<String, String>> stateList;
	private List<Map<String, String>> sourceList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_add);
		// Keeps the soft keyboard hidden when the screen opens, even though the name and phone
		// fields are editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Delegates to activityManager.popOneActivity instead of calling super, so the default
		// back handling is not run here.
		activityManager.popOneActivity(this);
	}

	/**
	 * 初始化界面
	 */
	private void findView() {
		context = this;
		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		// The left title icon uses BaseActivity's shared back listener, while everything else on
		// this screen goes through the local listener.
		ivTitleLeft.setOnClickListener(baseBackListener);
		tvTitleRight = (TextView) findViewById(R.id.titlebar_right);
		// The right title text is a second save control; its id falls through to the same case as
		// the save button.
		tvTitleRight.setOnClickListener(listener);

		// 当前位置
		tvPosition = (TextView) findViewById(R.id.customer_tv_position);
		// 详细地址
		edtPosition = (EditText) findViewById(R.id.customer_edt_position);
		// 重置按钮
		btnReset = (Button) findViewById(R.id.customer_btn_reset);
		// 保存按钮
		btnSave = (Button) findViewById(R.id.customer_btn_save);
		// 当前位置
		rlPosition = (RelativeLayout) findViewById(R.id.rl_position);

		rlPosition.setOnClickListener(listener);
		btnReset.setOnClickListener(listener);
		btnSave.setOnClickListener(listener);

		// 客户名称
		rlName = (RelativeLayout) findViewById(R.id.view_name);
		// 联系电话
		rlPhone = (RelativeLayout) findViewById(R.id.view_phone);
		// 客户区域
		rlArea = (RelativeLayout) findViewById(R.id.view_area);
		// 行业分类
		rlType = (RelativeLayout) findViewById(R.id.view_type);
		// 客户等级
		rlGrade = (RelativeLayout) findViewById(R.id.view_grade);
		// 客户状态
		rlState = (RelativeLayout) findViewById(R.id.view_state);
		// 客户来源
		rlSource = (RelativeLayout) findViewById(R.id.view_source);
		// 业务跟进
		rlFollow = (RelativeLayout) findViewById(R.id.view_follow);

		rlArea.setOnClickListener(listener);
		rlType.setOnClickListener(listener);
		rlGrade.setOnClickListener(listener);
		rlState.setOnClickListener(listener);
		rlSource.setOnClickListener(listener);
		rlFollow.setOnClickListener(listener);

		// 实例名称及内容文本
		tvNameInfo = (TextView) rlName.findViewById(R.id.tv_info_name);
		tvPhoneInfo = (TextView) rlPhone.findViewById(R.id.tv_info_name);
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
		// 编辑框
		edtNameInfo = (EditText) rlName.findViewById(R.id.edt_info);
		edtPhoneInfo = (EditText) rlPhone.findViewById(R.id.edt_info);

		// Shows the phone keypad for the phone field.
		edtPhoneInfo.setInputType(InputType.TYPE_CLASS_PHONE);
		edtNameInfo.setEnabled(true);
		edtPhoneInfo.setEnabled(true);

		tvNameInfo.setText(R.string.customer_add_name);
		tvPhoneInfo.setText(R.string.customer_add_phone);
		tvAreaName.setText(R.string.customer_add_area);
		tvTypeName.setText(R.string.customer_add_type);
		tvGradeName.setText(R.string.customer_add_grade);
		tvStateName.setText(R.string.customer_add_state);
		tvSourceName.setText(R.string.customer_add_source);
		tvFollowName.setText(R.string.customer_add_follow);
		// The follow row starts as "无" while the other info texts keep whatever the layout sets;
		// reset later writes "全部" to all of them.
		tvFollowInfo.setText("无");
		 
		// The option request is sent with an empty Bundle, and its result is delivered to handler.
		Bundle bundle = new Bundle();
		new CustomerAddOptionRequest(context, handler, bundle).execute();
	}
	
	/**
	 * 解析获取到的客户区域，客户行业类型，客户等级，客户状态，客户来源数据<br/>
	 * 请求返回的数据按顺序放入对应的LIST中 <br/>
	 * 
	 * @param list
	 */
	@SuppressWarnings("unchecked")
	private void getRequestData(List<Object> list) {
		// Position in the reply decides the meaning: 0 area, 1 type, 2 grade, 3 state, 4 source; a
		// reply with fewer than five entries makes list.get throw IndexOutOfBoundsException.
		areaList = (List<Map<String, CustomerAddOption>>) list.get(0);
		typeList = (List<Map<String, CustomerAddOption>>) list.get(1);
		gradeList = (List<Map<String, String>>) list.get(2);
		stateList = (List<Map<String, String>>) list.get(3);
		sourceList = (List<Map<String, String>>) list.get(4);
	}

	/**
	 * 获取该界面里面的点击事件
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The request code passed to startActivityForResult for each row is the same number
			// onActivityResult later expects as the result code: 100 position, 101 follow, 102
			// area, 103 type, 104 grade, 105 state, 106 source.
			switch (v.getId()) {
			case R.id.titlebar_right:
			case R.id.customer_btn_save:
				addCustomerInfo();
				break;
			case R.id.view_type:
				// A null list means the option request has not succeeded; an empty list is turned
				// away the same way.
				if (typeList != null && typeList.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(context, CustomerAddOptionActivity.class);
					Bundle bundle = new Bundle();
					// The picker receives the request code as "type" and the current selection as
					// "select", which is null on first use or after reset.
					bundle.putInt("type", 103);
					CustomerAddSelect typeData = new CustomerAddSelect();
					typeData.add(typeList);
					bundle.putSerializable("data", typeData);
					bundle.putSerializable("select", typeSelected);
					intent.putExtras(bundle);
					startActivityForResult(intent, 103);
				} else {
					Toast.makeText(context, "没有获取到行业类型信息，请重新获取", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.view_area:
				if (areaList != null && areaList.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(context, CustomerAddOptionActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 102);
					CustomerAddSelect areaData = new CustomerAddSelect();
					areaData.add(areaList);
					bundle.putSerializable("data", areaData);
					bundle.putSerializable("select", areaSelected);
					intent.putExtras(bundle);
					startActivityForResult(intent, 102);
				} else {
					Toast.makeText(context, "没有获取到客户区域信息，请重新获取", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.view_grade:
				if (gradeList != null && gradeList.size() > 0) {
					Intent intent = new Intent();
					// Grade, state and source use the single-choice CustomerAddSelectActivity with
					// a title; both the full list and the current choice are wrapped in
					// CustomerAddSelect, even when the choice is still null.
					intent.setClass(context, CustomerAddSelectActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 104);
					bundle.putString("title", "客户等级");
					CustomerAddSelect data = new CustomerAddSelect();
					CustomerAddSelect select = new CustomerAddSelect();
					data.add(gradeList);
					select.add(gradeSelected);
					bundle.putSerializable("data", data);
					bundle.putSerializable("select", select);
					intent.putExtras(bundle);
					startActivityForResult(intent, 104);
				} else {
					Toast.makeText(context, "没有获取到客户等级信息，请重新获取", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.view_state:
				if (stateList != null && stateList.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(context, CustomerAddSelectActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 105);
					bundle.putString("title", "客户状态");
					CustomerAddSelect data = new CustomerAddSelect();
					CustomerAddSelect select = new CustomerAddSelect();
					data.add(stateList);
					select.add(stateSelected);
					bundle.putSerializable("data", data);
					bundle.putSerializable("select", select);
					intent.putExtras(bundle);
					startActivityForResult(intent, 105);
				} else {
					Toast.makeText(context, "没有获取到客户状态信息，请重新获取", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.view_source:
				if (sourceList != null && sourceList.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(context, CustomerAddSelectActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 106);
					bundle.putString("title", "客户来源");
					CustomerAddSelect data = new CustomerAddSelect();
					CustomerAddSelect select = new CustomerAddSelect();
					data.add(sourceList);
					select.add(sourceSelected);
					bundle.putSerializable("data", data);
					bundle.putSerializable("select", select);
					intent.putExtras(bundle);
					startActivityForResult(intent, 106);
				} else {
					Toast.makeText(context, "没有获取到客户来源信息，请重新获取", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.view_follow:
				// The follow picker needs no loaded list, so this row always opens and passes the
				// current eSelect, possibly null.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("select", eSelect);
				intent.putExtras(bundle);
				intent.setClass(context, CustomerFollowActivity.class);
				startActivityForResult(intent, 101);
				break;
			case R.id.rl_position:
				// The position picker is opened with no extras; its answer comes back under
				// request and result code 100.
				startActivityForResult(new Intent(context, CustomerPositionActivity.class), 100);
				break;
			case R.id.customer_btn_reset:
				resetCustomerInfo();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 请求客户选项参数值Handler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes: 0 carries the option lists in msg.obj, 1 carries an error text under "msg" in
			// the data bundle, 600 means the account signed in on another device, 10000 means no
			// network; other codes are ignored.
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked") List<Object> list = (List<Object>) msg.obj;
				getRequestData(list);
				break;
			case 1:
				Bundle bundle = msg.getData();
				Toast.makeText(context, bundle.getString("msg"), Toast.LENGTH_LONG).show();
				break;
			case 600:
				// The location service is stopped and stored prefs cleared on every 600, but
				// isPopWin from BaseActivity lets only one dialog appear at a time; it is set back
				// to true only after the user confirms.
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if (isPopWin) {
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(context, Login.class);
									startActivity(intent);
									activityManager.finishAllActivity();
									isPopWin = true;
								}
							}).create();
					// Neither an outside touch nor back closes the dialog, so the only way out is
					// confirming, which opens Login and finishes every activity the manager
					// tracks.
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				break;
			case 10000:
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 添加客户事件返回Handler
	 */
	private Handler addHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Same code meanings as handler, except that 0 means the customer was saved.
			case 0:
				Toast.makeText(context, "客户添加成功", Toast.LENGTH_SHORT).show();
				// Result code 140 is set before popping so the calling screen receives it in its
				// onActivityResult.
				setResult(140);
				activityManager.popOneActivity(CustomerAddActivity.this);
				break;
			case 1:
				Bundle bundle = msg.getData();
				Toast.makeText(context, bundle.getString("msg"), Toast.LENGTH_LONG).show();
				break;
			case 600:
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if (isPopWin) {
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(context, Login.class);
									startActivity(intent);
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
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 添加客户请求事件<br/>
	 * 收集所有有效信息
	 */
	@SuppressWarnings("unchecked")
	private void addCustomerInfo() {
		Bundle bundle = new Bundle();
		// Name is checked before phone, so when both are blank only the name toast appears and
		// nothing is sent.
		if (StringUtil.empty(edtNameInfo.getText().toString())) {
			Toast.makeText(context, "请填写客户名称", Toast.LENGTH_LONG).show();
		} else if (StringUtil.empty(edtPhoneInfo.getText().toString())) {
			Toast.makeText(context, "请填写联系电话", Toast.LENGTH_LONG).show();
		} else {
			bundle.putString("name", edtNameInfo.getText().toString());
			bundle.putString("phone", edtPhoneInfo.getText().toString());
			// Optional values are added only when present, so their keys are simply absent
			// otherwise; with no grade picked, for example, neither grade_id nor grade_name is in
			// the bundle.
			if (locMap != null) {
				bundle.putString("address", locMap.get("address"));
				bundle.putString("latitude", locMap.get("latitude"));
				bundle.putString("longitude", locMap.get("longitude"));
			}
			if (StringUtil.notEmpty(edtPosition.getText().toString())) {
				bundle.putString("detail_address", edtPosition.getText().toString());
			}
			if (areaSelected != null) {
				// Area and type go in whole as Serializable objects, while grade, state and source
				// are flattened into separate id and name strings.
				bundle.putSerializable("area", areaSelected);
			}
			if (typeSelected != null) {
				bundle.putSerializable("type", typeSelected);
			}
			if (gradeSelected != null) {
				bundle.putString("grade_id", gradeSelected.get("id"));
				bundle.putString("grade_name", gradeSelected.get("para_name"));
			}
			if (stateSelected != null) {
				bundle.putString("state_id", stateSelected.get("id"));
				bundle.putString("state_name", stateSelected.get("para_name"));
			}
			if (sourceSelected != null) {
				bundle.putString("source_id", sourceSelected.get("id"));
				bundle.putString("source_name", sourceSelected.get("para_name"));
			}
			if (eSelect != null) {
				bundle.putSerializable("follow", eSelect);
			}
			new CustomerAddRequest(context, addHandler, bundle).execute();
		}

	}

	/**
	 * 重置所有输入事件内容和属性参数
	 */
	private void resetCustomerInfo() {
		edtNameInfo.setText("");
		edtPhoneInfo.setText("");
		edtPosition.setText("");
		tvPosition.setText("");
		// After reset these rows read "全部", whereas a picker that returns nothing makes a row read
		// "无".
		tvAreaInfo.setText("全部");
		tvTypeInfo.setText("全部");
		tvGradeInfo.setText("全部");
		tvStateInfo.setText("全部");
		tvSourceInfo.setText("全部");
		tvFollowInfo.setText("全部");
		// Clearing locMap makes the next save omit address, latitude and longitude.
		locMap = null;
		if (eSelect != null) {
			eSelect = null;
		}
		if (areaSelected != null) {
			areaSelected = null;
		}
		if (typeSelected != null) {
			typeSelected = null;
		}
		if (gradeSelected != null) {
			gradeSelected = null;
		}
		if (stateSelected != null) {
			stateSelected = null;
		}
		if (sourceSelected != null) {
			sourceSelected = null;
		}
	}

	/**
	 * 设置该界面里获取返回值的方式<br/>
	 * 1.获取客户业务跟进选中人员信息<br/>
	 * 2.读取当前位置信息<br/>
	 * 3.获取客户区域选择信息<br/>
	 * 4.获取行业类型选择信息<br/>
	 * 5.获取客户等级选择信息<br/>
	 * 6.获取客户状态选择信息<br/>
	 * 7.获取客户来源选择信息<br/>
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 获取选择客户业务跟进人员
		if (requestCode == 101 && resultCode == 101) {
			// Each branch needs both codes to match, so a picker that finishes with any other
			// result code leaves the previous selection untouched; with a match, data and its
			// extras are used without a null check.
			eSelect = (CustomerFollowEmployee) data.getExtras().get("follow");
			updateFollowInfo();
		}
		// 获取输入当前位置
		if (requestCode == 100 && resultCode == 100) {
			// A fresh map replaces locMap as a whole, so no key from an earlier location survives.
			Map<String, String> map = new HashMap<String, String>();
			Bundle bundle = data.getExtras();
			map.put("address", bundle.getString("address"));
			map.put("latitude", bundle.getString("latitude"));
			map.put("longitude", bundle.getString("longitude"));
			locMap = map;
			updateLocInfo();
		}
		// 获取选择客户区域
		if (requestCode == 102 && resultCode == 102) {
			// A null area from the picker also clears the stored selection, so the next save omits
			// "area".
			areaSelected = (CustomerAddSubOptionSelected) data.getExtras().getSerializable("area");
			if (areaSelected != null) {
				updateAreaInfo();
			} else {
				tvAreaInfo.setText("无");
			}
		}

		// 获取选择行业类型
		if (requestCode == 103 && resultCode == 103) {
			typeSelected = (CustomerAddSubOptionSelected) data.getExtras().getSerializable("type");
			if (typeSelected != null) {
				updateTypeInfo();
			} else {
				tvTypeInfo.setText("无");
			}
		}

		// 获取选择客户等级
		if (requestCode == 104 && resultCode == 104) {
			// The single-choice picker returns its wrapper under "data"; select.get() gives the
			// chosen map, and a null wrapper clears the choice.
			CustomerAddSelect select = (CustomerAddSelect) data.getExtras().getSerializable("data");
			if (select != null) {
				gradeSelected = (Map<String, String>) select.get();
				updateGradeInfo();
			} else {
				gradeSelected = null;
				tvGradeInfo.setText("无");
			}
		}

		// 获取选择客户状态
		if (requestCode == 105 && resultCode == 105) {
			CustomerAddSelect select = (CustomerAddSelect) data.getExtras().getSerializable("data");
			if (select != null) {
				stateSelected = (Map<String, String>) select.get();
				updateStateInfo();
			} else {
				stateSelected = null;
				tvStateInfo.setText("无");
			}
		}

		// 获取选择客户来源
		if (requestCode == 106 && resultCode == 106) {
			CustomerAddSelect select = (CustomerAddSelect) data.getExtras().getSerializable("data");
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
	 * 解析当前位置<br/>
	 * 根据返回的当前位置信息显示
	 */
	private void updateLocInfo() {
		if (locMap != null) {
			tvPosition.setText(locMap.get("address"));
		}
	}

	/**
	 * 解析获取选中的客户区域数据<br/>
	 * 根据选中的区域名称显示
	 */
	private void updateAreaInfo() {
		if (areaSelected != null) {
			// The loop adds every "para_name" except the last with a trailing comma, then adds the
			// last alone: names A, B, C give "A,B,C" and a single A gives "A". At least one entry
			// is expected, since an empty list makes count -1.
			List<Map<String, String>> list = areaSelected.get();
			StringBuffer sb = new StringBuffer();
			int i = 0;
			int count = list.size() - 1;
			for (; i < count; i++) {
				sb.append(list.get(i).get("para_name"));
				sb.append(",");
			}
			sb.append(list.get(count).get("para_name"));
			tvAreaInfo.setText(sb.toString());
		}
	}

	/**
	 * 解析获取选中的客户行业类型数据<br/>
	 * 根据选中的类型名称显示
	 */
	private void updateTypeInfo() {
		if (typeSelected != null) {
			// Same comma join as the area row, applied to the selected industry types.
			List<Map<String, String>> list = typeSelected.get();
			StringBuffer sb = new StringBuffer();
			int i = 0;
			int count = list.size() - 1;
			for (; i < count; i++) {
				sb.append(list.get(i).get("para_name"));
				sb.append(",");
			}
			sb.append(list.get(count).get("para_name"));
			tvTypeInfo.setText(sb.toString());
		}
	}

	/**
	 * 解析获取选中的客户等级数据<br/>
	 * 根据选中的等级名称显示
	 */
	private void updateGradeInfo() {
		// Called only right after gradeSelected is set from select.get(), so the map is expected
		// to be non-null here.
		tvGradeInfo.setText(gradeSelected.get("para_name"));
	}

	/**
	 * 解析获取选中的客户状态数据<br/>
	 * 根据选中的状态名称显示
	 */
	private void updateStateInfo() {
		// Called only after stateSelected is set from the picker result.
		tvStateInfo.setText(stateSelected.get("para_name"));
	}

	/**
	 * 解析获取选中的客户来源数据<br/>
	 * 根据选中的来源名称显示
	 */
	private void updateSourceInfo() {
		// Called only after sourceSelected is set from the picker result.
		tvSourceInfo.setText(sourceSelected.get("para_name"));
	}

	/**
	 * 解析获取选中的人员信息<br/>
	 * 根据返回的姓名在TEXTVIEW中进行显示
	 */
	private void updateFollowInfo() {
		// Joins the staff "name" values with commas the same way as the area row; a null or empty
		// list shows "无" instead. eSelect itself is expected to be set before this call.
		List<Map<String, String>> followList = eSelect.getEmployeeInfo();
		if (followList != null && followList.size() > 0) {
			StringBuffer sb = new StringBuffer();
			int i = 0;
			int count = followList.size() - 1;
			for (; i < count; i++) {
				sb.append(followList.get(i).get("name"));
				sb.append(",");
			}
			sb.append(followList.get(count).get("name"));
			tvFollowInfo.setText(sb.toString());
		} else {
			tvFollowInfo.setText("无");
		}
	}
}
