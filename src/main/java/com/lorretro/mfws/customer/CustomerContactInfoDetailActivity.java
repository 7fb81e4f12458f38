/*
 * Shows one contact of a customer in a form of edit boxes, lets the user unlock the boxes and then
 * save or delete the contact on the server. The contact arrives as a serialized extra whose map of
 * field values fills the boxes once, at creation. Save and delete each ask for confirmation, build
 * a bundle from that map (plus the edited texts for a save) and hand it to a request that reports
 * back through the shared handler. On a success message the screen sets a result and removes
 * itself; other message codes show a toast or end the login session.
 */
package com.lorretro.mfws.customer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lorretro.mfws.customer.request.CustomerContactModifyOrDeleteRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.MyActivityManager;

import java.util.Map;

public class CustomerContactInfoDetailActivity extends BaseActivity{

	private static final String TAG = "CustomerContactInfoDetailActivity";
	private ImageView ivTitleLeft;
	private TextView tvTitleRight;
	
	private RelativeLayout rlName;
	private RelativeLayout rlCompany;
	private RelativeLayout rlJob;
	private RelativeLayout rlTelphone;
	private RelativeLayout rlFax;
	private RelativeLayout rlQQ;
	private RelativeLayout rlMail;
	private RelativeLayout rlWeChat;
	
	private TextView tvName;
	private TextView tvCompany;
	private TextView tvJob;
	private TextView tvPhone;
	private TextView tvTelphone;
	private TextView tvFax;
	private TextView tvQQ;
	private TextView tvMail;
	private TextView tvWeChat;
	
	private EditText edtName;
	private EditText edtCompany;
	private EditText edtJob;
	private EditText edtPhone;
	private EditText edtTelphone;
	private EditText edtFax;
	private EditText edtQQ;
	private EditText edtMail;
	private EditText edtWeChat;
	
	private ImageView ivPhone;

	private Button btnSave;
	private Button btnDelete;
	private Context context;
	
	/**
	 * Field values of the contact, read by keys such as name, company, position and phone; it also
	 * supplies the info_id and id that both requests send, so it must be set before findView or
	 * any click runs.
	 */
	private Map<String,String> map;
	
	private CustomerAddSelect contact;
	
	private MyActivityManager activityManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_contact_info_detail);
		//始终隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Throws if the launching intent has no extras; the caller must put the contact under the
		// key contact as a Serializable CustomerAddSelect.
		contact = (CustomerAddSelect) getIntent().getExtras().getSerializable("contact");
		map = (Map<String, String>) contact.get();
				
		activityManager = MyActivityManager.getInstance();
		// Must come after setContentView and after map is set, because findView looks up the
		// inflated views and fills them from map.
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	private void findView(){
		context = this;
		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		ivTitleLeft.setOnClickListener(baseBackListener);
		
		tvTitleRight = (TextView) findViewById(R.id.titlebar_right);
		// One listener serves the title-bar action, both buttons and the phone icon, and picks the
		// action by view id.
		tvTitleRight.setOnClickListener(listener);
		
		btnDelete = (Button) findViewById(R.id.customer_btn_delete);
		btnSave = (Button) findViewById(R.id.customer_btn_save);
		btnDelete.setOnClickListener(listener);
		btnSave.setOnClickListener(listener);
		ivPhone = (ImageView) findViewById(R.id.iv_phone);
		ivPhone.setOnClickListener(listener);
		
		rlName = (RelativeLayout) findViewById(R.id.view_name);
		rlCompany = (RelativeLayout) findViewById(R.id.view_company);
		rlJob = (RelativeLayout) findViewById(R.id.view_job);
		rlTelphone = (RelativeLayout) findViewById(R.id.view_telphone);
		rlFax = (RelativeLayout) findViewById(R.id.view_fax);
		rlQQ = (RelativeLayout) findViewById(R.id.view_qq);
		rlMail = (RelativeLayout) findViewById(R.id.view_mail);
		rlWeChat = (RelativeLayout) findViewById(R.id.view_weChat);
		
		// Every row layout reuses the ids edt_info and tv_info_name, so each lookup goes through
		// its own row to reach the right child; the mobile phone field has its own ids and is
		// found from the activity root.
		edtName = (EditText) rlName.findViewById(R.id.edt_info);
		edtCompany = (EditText) rlCompany.findViewById(R.id.edt_info);
		edtJob = (EditText) rlJob.findViewById(R.id.edt_info);
		edtPhone = (EditText) findViewById(R.id.customer_edt_info);
		edtTelphone = (EditText) rlTelphone.findViewById(R.id.edt_info);
		edtFax = (EditText) rlFax.findViewById(R.id.edt_info);
		edtQQ = (EditText) rlQQ.findViewById(R.id.edt_info);
		edtMail = (EditText) rlMail.findViewById(R.id.edt_info);
		edtWeChat= (EditText) rlWeChat.findViewById(R.id.edt_info);
		
		tvName = (TextView) rlName.findViewById(R.id.tv_info_name);
		tvCompany = (TextView) rlCompany.findViewById(R.id.tv_info_name);
		tvJob = (TextView) rlJob.findViewById(R.id.tv_info_name);
		tvPhone = (TextView) findViewById(R.id.customer_tv_info);
		tvTelphone = (TextView) rlTelphone.findViewById(R.id.tv_info_name);
		tvFax = (TextView) rlFax.findViewById(R.id.tv_info_name);
		tvQQ = (TextView) rlQQ.findViewById(R.id.tv_info_name);
		tvMail = (TextView) rlMail.findViewById(R.id.tv_info_name);
		tvWeChat= (TextView) rlWeChat.findViewById(R.id.tv_info_name);
		
		tvName.setText(R.string.customer_contact_name);
		tvCompany.setText(R.string.customer_contact_company);
		tvJob.setText(R.string.customer_contact_job);
		tvPhone.setText(R.string.customer_contact_phone);
		tvTelphone.setText(R.string.customer_contact_telphone);
		tvFax.setText(R.string.customer_contact_fax);
		tvQQ.setText(R.string.customer_contact_qq);
		tvMail.setText(R.string.customer_contact_mail);
		tvWeChat.setText(R.string.customer_contact_weChat);
		
		// A key missing from map gives null, and setText(null) leaves the box empty.
		edtName.setText(map.get("name"));
		edtCompany.setText(map.get("company"));
		edtJob.setText(map.get("position"));
		edtPhone.setText(map.get("phone"));
		edtTelphone.setText(map.get("telphone"));
		edtQQ.setText(map.get("qq"));
		edtMail.setText(map.get("mail"));
		edtWeChat.setText(map.get("wechat"));

	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_right:
				setEditable();
				break;
			case R.id.customer_btn_save:
				new AlertDialog.Builder(context)
						.setTitle("确定修改联系人？")
						.setPositiveButton("确定", new  DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Bundle bundle = new Bundle();
								// Both requests send info_id and id taken from the original
								// record, not from the edited boxes, so the record is identified
								// even if the user changed the name.
								bundle.putString("info_id", map.get("info_id"));
								bundle.putString("id", map.get("id"));
								bundle.putInt("type", 1/*联系人修改*/);
								// Adds the edited texts after info_id, id and type are set, so the
								// bundle holds identity and new values together when the request
								// is built.
								getContactInfo(bundle);
								// The request reports its outcome to handler; its what and arg1
								// choose the toast and whether this screen closes.
								CustomerContactModifyOrDeleteRequest request = new CustomerContactModifyOrDeleteRequest(context, handler, bundle);
								request.execute();
							}
						}).setNegativeButton("取消",null).show();

				break;
			case R.id.iv_phone:
				// Dials whatever is in the phone box now, unsaved edits included; ACTION_CALL
				// places the call at once and needs the call-phone permission.
				Intent phoneintent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ edtPhone.getText().toString()));
				context.startActivity(phoneintent);
				break;
			case R.id.customer_btn_delete:
				new AlertDialog.Builder(context)
						.setTitle("确定删除联系人？")
						.setPositiveButton("确定", new  DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Bundle bundle1 = new Bundle();
								bundle1.putString("info_id", map.get("info_id"));
								bundle1.putString("id", map.get("id"));
								// Type 0 marks a delete, so unlike the save path no field values
								// are added to this bundle.
								bundle1.putInt("type", 0/*删除*/);
								CustomerContactModifyOrDeleteRequest request = new CustomerContactModifyOrDeleteRequest(context, handler, bundle1);
								request.execute();
							}
						}).setNegativeButton("取消",null).show();
				break;
			}
		}
	};
	/**
	 * 设置输入框可以编辑
	 */
	private void setEditable(){
		edtName.setEnabled(true);
		edtJob.setEnabled(true);
		edtPhone.setEnabled(true);
		edtTelphone.setEnabled(true);
		edtFax.setEnabled(true);
		edtQQ.setEnabled(true);
		edtMail.setEnabled(true);
		edtWeChat.setEnabled(true);
	}
	/**
	 * Writes the current text of each box into the given bundle under the keys the request reads;
	 * getText of an EditText gives an Editable, so an empty box is sent as an empty string rather
	 * than null.
	 */
	private void getContactInfo(Bundle bundle){
		bundle.putString("name", edtName.getText().toString());
		bundle.putString("position", edtJob.getText().toString());
		bundle.putString("phone", edtPhone.getText().toString());
		bundle.putString("telphone", edtTelphone.getText().toString());
		bundle.putString("qq", edtQQ.getText().toString());
		bundle.putString("mail", edtMail.getText().toString());
		bundle.putString("weChat", edtWeChat.getText().toString());

	}
	
	/**
	 * Created on the main thread, so messages from the request are handled on the UI thread where
	 * toasts and dialogs may be shown.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case 0: 
				// arg1 of 1 gives the modify toast and 0 the delete toast; any other arg1 shows no
				// toast but still closes the screen below.
				if (1 == msg.arg1) {
					Toast.makeText(context, "联系人修改成功", Toast.LENGTH_LONG).show();
					
				}else if(msg.arg1 == 0){
					Toast.makeText(context, "联系人删除成功", Toast.LENGTH_LONG).show();
				}
				// Result code 142 is set before the activity is removed so that the opening screen
				// receives it with the finish.
				setResult(142);
				activityManager.popOneActivity(CustomerContactInfoDetailActivity.this);
				break;
			case 1:
				Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
				break;
			case 10000:
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT).show();
				break;
			case 600:
				// Code 600 ends the session: location tracking stops and saved preferences are
				// cleared even if a dialog is already showing.
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// isPopWin is an inherited flag that stops repeated 600 messages from stacking
				// dialogs; it is cleared here and set again only after the user confirms.
				if (isPopWin) {
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog dialog = new AlertDialog.Builder(context)
						.setMessage("已在其他设备登录，请重新登录！")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(context, Login.class);
								startActivity(intent);
								// Login is started before every tracked activity is finished, so
								// the app keeps a screen to show.
								activityManager.finishAllActivity();
								isPopWin = true;
							}
						}).create();
					// With both cancel paths off, the only way out of the dialog is its confirm
					// button, which leads to the login screen.
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
				}
				
				break;
			}
		};
	};
}
