/*
 * Shows one customer's details as read-only rows, filled once from a serialized customer extra,
 * and lets the user call the customer's phone or start adding a remark or a contact. Both add
 * screens are opened for a result; when one returns with the matching code, the screen switches
 * its parent tab host to the contact or remark tab and asks that tab to reload. The follow row can
 * also be rewritten from a list of employees by joining their names with commas.
 */
package com.lorretro.mfws.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorretro.mfws.R;

import java.util.List;
import java.util.Map;

public class CustomerDataActivity extends Activity {

	private LinearLayout llRemark;
	private LinearLayout llContact;
	private RelativeLayout rlName;
	private RelativeLayout rlPhone;
	private RelativeLayout rlPosition;
	private RelativeLayout rlArea;
	private RelativeLayout rlType;
	private RelativeLayout rlGrade;
	private RelativeLayout rlState;

	private RelativeLayout rlSource;
	private RelativeLayout rlFollow;
	private RelativeLayout rlNumber;
	
	private TextView tvNameName;
	private TextView tvPhoneName;
	private TextView tvPositionName;
	private TextView tvAreaName;
	private TextView tvTypeName;
	private TextView tvGradeName;
	private TextView tvStateName;
	private TextView tvSourceName;
	private TextView tvFollowName;
	private TextView tvNumberName;
	
	private TextView tvNameInfo;
	private TextView tvPhoneInfo;
	private TextView tvPositionInfo;
	private TextView tvAreaInfo;
	private TextView tvTypeInfo;
	private TextView tvGradeInfo;
	private TextView tvStateInfo;
	private TextView tvSourceInfo;
	private TextView tvFollowInfo;
	private TextView tvNumberInfo;
	

	private ImageView ivPhone;
	private ImageView ivPosition;
	/**
	 * Customer values read by keys such as customer, phone, location and customer_id; customer_id
	 * is sent as info_id to both add screens.
	 */
	private Map<String,String> map;
	
	private Context context;
	
	private CustomerAddSelect customer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_data);
		
		// The caller must pass the customer under the key customer; without extras this throws
		// before any view is built.
		customer = (CustomerAddSelect) getIntent().getExtras().getSerializable("customer");
		map = (Map<String, String>) customer.get();
		
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void findView() {
		context = this;
		llRemark = (LinearLayout) findViewById(R.id.ll_remark);
		llContact = (LinearLayout) findViewById(R.id.ll_contact);
		llRemark.setOnClickListener(listener);
		llContact.setOnClickListener(listener);
		
		rlName = (RelativeLayout) findViewById(R.id.view_name);
		rlPhone = (RelativeLayout) findViewById(R.id.view_phone);
		rlPosition = (RelativeLayout) findViewById(R.id.view_position);
		
		rlArea = (RelativeLayout) findViewById(R.id.view_area);
		rlType = (RelativeLayout) findViewById(R.id.view_type);
		
		rlGrade = (RelativeLayout) findViewById(R.id.view_grade);
		rlState = (RelativeLayout) findViewById(R.id.view_state);
		rlSource = (RelativeLayout) findViewById(R.id.view_source);
		
		rlFollow = (RelativeLayout) findViewById(R.id.view_follow);
		rlNumber = (RelativeLayout) findViewById(R.id.view_number);
		
		// The phone and position rows both contain an icon with id iv_icon, but only the phone
		// icon gets the listener, so an iv_icon click always means dial.
		ivPhone = (ImageView) rlPhone.findViewById(R.id.iv_icon);
		ivPhone.setOnClickListener(listener);
		ivPosition = (ImageView) rlPosition.findViewById(R.id.iv_icon);
		
		tvNameName = (TextView) rlName.findViewById(R.id.tv_info_name);
		tvNameInfo = (TextView) rlName.findViewById(R.id.tv_info);
		
		tvPhoneName = (TextView) rlPhone.findViewById(R.id.tv_info_name);
		tvPhoneInfo = (TextView) rlPhone.findViewById(R.id.tv_info);
		
		tvPositionName = (TextView) rlPosition.findViewById(R.id.tv_info_name);
		tvPositionInfo = (TextView) rlPosition.findViewById(R.id.tv_info);
		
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
		
		tvNumberName = (TextView) rlNumber.findViewById(R.id.tv_info_name);
		tvNumberInfo = (TextView) rlNumber.findViewById(R.id.tv_info);
		
		
		tvNameName.setText(R.string.customer_add_name);
		tvPhoneName.setText(R.string.customer_add_phone);
		tvPositionName.setText(R.string.customer_add_position);
		tvAreaName.setText(R.string.customer_add_area);
		tvTypeName.setText(R.string.customer_add_type);
		tvGradeName.setText(R.string.customer_add_grade);
		tvStateName.setText(R.string.customer_add_state);
		tvSourceName.setText(R.string.customer_add_source);
		tvFollowName.setText(R.string.customer_add_follow);
		tvNumberName.setText(R.string.customer_visit_number);
		
		
		tvNameInfo.setText(map.get("customer"));
		tvPhoneInfo.setText(map.get("phone"));
		tvPositionInfo.setText(map.get("location"));
		tvAreaInfo.setText(map.get("area"));
		tvTypeInfo.setText(map.get("type"));
		tvGradeInfo.setText(map.get("grade"));
		tvStateInfo.setText(map.get("state"));
		tvSourceInfo.setText(map.get("source"));
		tvFollowInfo.setText(map.get("follow"));
		tvNumberInfo.setText(map.get("number"));
		
		ivPhone.setImageResource(R.drawable.customer_iv_phone_blue);
		ivPosition.setImageResource(R.drawable.visit_position);
	}
    
	/**
	 * Joins the name of each employee with commas and shows the result in the follow row; a null
	 * or empty list leaves the row as it was.
	 */
	public void editFollowInfo(CustomerFollowEmployee eSelect){
		List<Map<String, String>> followList = eSelect.getEmployeeInfo();
		if (null != followList && followList.size() > 0) {
			// size is the last index: for names A, B, C it is 2, the loop appends "A," and "B,"
			// and the last name gives "A,B,C"; with one name the loop is skipped and only that
			// name is shown.
			int size = followList.size() - 1;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < size; i++) {
				sb.append(followList.get(i).get("name"));
				sb.append(",");
			}
			sb.append(followList.get(size).get("name"));
			tvFollowInfo.setText(sb.toString());
		}
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_remark:
				Intent remarkAdd = new Intent(context, CustomerRemarkEditActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("info_id", map.get("customer_id"));
				bundle.putString("title", "添加备注");
				// The remark editor receives the customer id, its title and type 116 in one
				// bundle.
				bundle.putInt("type", 116);
				remarkAdd.putExtras(bundle);
				// Request code 143 must match the result code the remark editor sets, or
				// onActivityResult ignores its return.
				startActivityForResult(remarkAdd, 143);
				break;
			case R.id.ll_contact:
				Intent contactAdd = new Intent();
				Bundle contact = new Bundle();
				contact.putString("info_id",map.get("customer_id"));
				contact.putString("company", map.get("customer"));
				contactAdd.putExtras(contact);
				contactAdd.setClass(context, CustomerContactAddActivity.class);
				// Request code 141 pairs with result code 141 from the contact add screen in
				// onActivityResult.
				startActivityForResult(contactAdd, 141);
				break;
			case R.id.iv_icon:
				// Dials the text shown in the phone row; ACTION_CALL places the call at once and
				// needs the call-phone permission.
				Intent phoneintent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ tvPhoneInfo.getText()));
				startActivity(phoneintent);
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Assumes this activity is hosted inside a CustomerDetailTabActivity; any other parent
		// makes this cast fail on every result, even unrelated ones.
		CustomerDetailTabActivity tab = (CustomerDetailTabActivity) getParent();
		if ((requestCode == 141) && (resultCode == 141)) {
			// Tab 1 is taken to hold the contact list; after switching, the current activity is
			// checked before being asked to reload, so a different tab at that index is left
			// untouched.
			tab.getTabHost().setCurrentTab(1);
			Activity activity = tab.getCurrentActivity();
			if (activity instanceof CustomerContactActivity) {
				CustomerContactActivity tabActivity = (CustomerContactActivity) activity;
				tabActivity.flushData();
			}
		}else if((requestCode == 143) && (resultCode == 143)){
			// Tab 2 is taken to hold the remarks, checked and refreshed the same way as the
			// contact tab.
			tab.getTabHost().setCurrentTab(2);
			Activity activity = tab.getCurrentActivity();
			if (activity instanceof CustomerRemarkActivity) {
				CustomerRemarkActivity tabActivity = (CustomerRemarkActivity) activity;
				tabActivity.flushData();
			}
		}
	}
}
