/*
 * Screen for adding or editing one customer remark, driven by the int "type" extra: 117 pre-fills
 * the text box with the given remark and saves through CustomerRemarkModifyRequest, and 116 starts
 * empty and saves through CustomerRemarkAddRequest. Both requests receive the shared handler,
 * which reacts to message codes 0, 1, 600 and 10000. Code 0 shows a success toast, sets result 143
 * and closes the screen, and code 600 clears local state and forces a return to login. findView
 * must run after setContentView and before any click, because both listeners use its fields.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.customer.request.CustomerRemarkAddRequest;
import com.lorretro.mfws.customer.request.CustomerRemarkModifyRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;

public class CustomerRemarkEditActivity extends BaseActivity {

	private static final String TAG = "CustomerRemarkEditActivity";

	private Context context;
	private ImageView ivTitleLeft;
	private Button btnSave;
	private TextView tvTitle;
	private EditText edtContent;

	private String info_id;
	private String id;
	private String remark;
	/**
	 * 116 means add and 117 means modify; any other value leaves the box empty and makes Save do
	 * nothing.
	 */
	private int type;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_remark_edit);

		// getExtras is null when the launching Intent has no extras, so callers must always supply
		// them; a missing "type" reads as 0.
		Bundle bundle = getIntent().getExtras();
		// 获取客户ID
		info_id = bundle.getString("info_id");
		id = bundle.getString("id");
		remark = bundle.getString("remark");
		type = bundle.getInt("type");
		title = bundle.getString("title");

		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() { // 重写系统的返回方法
		// The activity is closed through the shared activity manager without calling setResult, so
		// the caller gets no 143 on this path.
		activityManager.popOneActivity(CustomerRemarkEditActivity.this);
	}

	private void findView() {
		// The handler's toasts and dialog use this context, so it must be set before any request
		// can reply.
		context = this;

		// ---备注内容---
		edtContent = (EditText) findViewById(R.id.edt_content);
		// 117: 修改备注
		if (117 == type)
			edtContent.setText(remark);
		// ---保存---
		btnSave = (Button) findViewById(R.id.titlebar_right);
		btnSave.setOnClickListener(listener);
		// ---返回---
		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		ivTitleLeft.setOnClickListener(baseBackListener);
		// ---标题---
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_right:
				// 117: 修改备注, 116: 添加备注
				if (117 == type) {
					String content = edtContent.getText().toString();
					// An empty box only shows a toast, so no request is sent.
					if (StringUtil.notEmpty(content)) {
						Bundle bundle = new Bundle();
						bundle.putString("remark", content);
						bundle.putString("info_id", info_id);
						bundle.putString("id", id);
						new CustomerRemarkModifyRequest(context, handler, bundle).execute();
					} else {
						Toast.makeText(context, "备注内容不能为空", Toast.LENGTH_LONG).show();
					}
				} else if (116 == type) {
					String content = edtContent.getText().toString();
					if (StringUtil.notEmpty(content)) {
						Bundle bundle = new Bundle();
						bundle.putString("remark", content);
						bundle.putString("info_id", info_id);
						// Add sends the type but no id; modify sends the id instead.
						bundle.putInt("type", type);
						new CustomerRemarkAddRequest(context, handler, bundle).execute();
					} else {
						Toast.makeText(context, "请填写备注后，再提交", Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 0 means success, 1 means failure, 600 means a login conflict and 10000 means no
			// network.
			switch (msg.what) {
			case 0:
				// The screen's type (116 add, 117 modify) picks the toast.
				if (116 == type) {
					Toast.makeText(context, "备注添加成功", Toast.LENGTH_LONG).show();
				} else if (117 == type) {
					Toast.makeText(context, "备注修改成功", Toast.LENGTH_LONG).show();
				}
				// Result 143 is set only here, before the screen closes, so it reaches the opener
				// only after a successful save.
				setResult(143);
				activityManager.popOneActivity(CustomerRemarkEditActivity.this);
				break;
			case 1:
				//返回失败状态码，给出提示
				if (116 == type)
					Toast.makeText(context, "备注添加失败", Toast.LENGTH_LONG).show();
				else if (117 == type)
					Toast.makeText(context, "备注修改失败", Toast.LENGTH_LONG).show();
				break;
			case 600: {// 用户冲突
				//关闭GPS服务
        		stopService(new Intent(context, LocationService.class));
        		//清空缓存
        		MfwsApplication.getCustomApplication().clearPrefs(true);

				// isPopWin lets only one conflict dialog show when several 600 replies arrive; the
				// OK button sets it back to true.
				if (isPopWin) {
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;// 在返回到登录界面重置该值
					AlertDialog buConflictAlertDialog = new AlertDialog.Builder(context)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(context, Login.class);
									startActivity(intent);
									// Login is started first, then every tracked activity is
									// finished, this one included.
									activityManager.finishAllActivity();
									isPopWin = true;
								}
							}).create();
					buConflictAlertDialog.setCanceledOnTouchOutside(false);
					// Back and outside touches are ignored, so the user can only leave through the
					// OK button.
					buConflictAlertDialog.setCancelable(false);
					buConflictAlertDialog.show();
				}
				break;}
			case 10000:
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
