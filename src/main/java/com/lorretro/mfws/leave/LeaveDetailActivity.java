/*
 * Displays one leave request, whose fields all arrive as Intent extras, and lets the assigned
 * approver agree or disagree with it. onCreate fills a stack of row layouts that reuse the same
 * child ids. It then decides which rows and audit controls show, based on the state extra and on
 * whether the current user id matches checking_id. The agree and disagree buttons send a
 * LeaveAuditRequest carrying the text in the opinion row, and its outcome returns to the shared
 * handler as a message code. The opinion text can be edited in LeaveDesActivity, whose RESULT_OK
 * reply overwrites that row before it is sent.
 */
package com.lorretro.mfws.leave;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.leave.request.LeaveAuditRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;

public class LeaveDetailActivity extends BaseActivity {
	private LinearLayout leaveContent,leaveTime,leaveDes,leaveApproveSecond,leaveApprove,leaveIdea,leaveApplyTime;
	private TextView tvType, agreeView, disagreeView, auditView;
	private TextView desDateEnd, leaveContentType, leaveDesContent,
			leaveApproveSecondType, leaveApproveSecondContent, tvContent,textDes,ideaContent,appTime;
	RelativeLayout auditLayout;
	private LayoutInflater mInflater = null;
	String leaveId, checking_id, checking_name;
	private Context mContext;
	Intent intent;
	private ImageView imgBtnBack, icon;
	private String description,state;
	private View lineView;
	/**
	 * Receives request outcomes by msg.what: 0 closes this screen after a successful audit, 1
	 * shows the server message from the "msg" bundle key, 10000 reports no network, and 600
	 * handles a session taken over on another device; other codes are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				activityManager.popOneActivity(LeaveDetailActivity.this);
				break;
			case 1:
				Toast.makeText(mContext, "审批失败：" + msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
				break;
			case 10000:
				Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_LONG).show();
				break;
			// Location tracking is stopped and stored preferences are cleared before the dialog
			// check, so this runs on every 600 message even when a dialog is already showing.
			case 600:
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// isPopWin is cleared while the dialog shows and set again only from its button,
				// so repeated 600 messages produce a single dialog.
				if (isPopWin) {
					Log.e("WorkTrackActivity", "-------------LineRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(mContext).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// Opens the login screen, then asks the activity manager to finish all
							// activities it holds.
							Intent intent=new Intent(mContext,Login.class);
							startActivity(intent);
							activityManager.finishAllActivity();
							isPopWin = true;
							}
					}).create();
				// The dialog cannot be dismissed by back or by an outside touch, so its button is
				// the only way out and the only place isPopWin is reset.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_leave_detail);
		mContext = this;
		mInflater = LayoutInflater.from(this);
		intent = getIntent();
		leaveId = intent.getStringExtra("id");
		checking_id = intent.getStringExtra("checking_id");
		checking_name = intent.getStringExtra("checking_name");
		leaveContent=(LinearLayout) findViewById(R.id.leave_content);
		leaveTime=(LinearLayout) findViewById(R.id.leave_time);
		leaveApplyTime=(LinearLayout) findViewById(R.id.leave_applyTime);
		leaveDes=(LinearLayout) findViewById(R.id.leave_des);
		leaveApprove=(LinearLayout) findViewById(R.id.leave_approve);
		leaveApproveSecond=(LinearLayout) findViewById(R.id.leave_approveSecond);
		leaveIdea=(LinearLayout) findViewById(R.id.leave_idea);
		auditLayout=(RelativeLayout)findViewById(R.id.auditLayout);
		// Each row container includes children with the same ids (type, content, kk, up, down,
		// line), so every lookup is scoped to its row rather than to the activity.
		tvType = (TextView) leaveApprove.findViewById(R.id.type);
		leaveApproveSecondType = (TextView) leaveApproveSecond.findViewById(R.id.type);
		TextView textDesType=(TextView) leaveDes.findViewById(R.id.type);
		TextView contentType=(TextView) leaveContent.findViewById(R.id.type);
		TextView timeType=(TextView) leaveTime.findViewById(R.id.type);
		TextView appTimeType=(TextView) leaveApplyTime.findViewById(R.id.type);
		// Starts with the pending caption; the state checks below replace it once the approval
		// state is known.
		leaveApproveSecondType.setText("等待"+intent.getStringExtra("checking_name")+"审批");
		textDesType.setText("请假说明");
		contentType.setText("请假内容");
		appTimeType.setText("申请时间");
		timeType.setText(intent.getStringExtra("start_time"));
		timeType.setTextColor(mContext.getResources().getColor(R.color.mfws_999999));
		leaveTime.findViewById(R.id.line).setVisibility(View.VISIBLE);
		icon = (ImageView) leaveApprove.findViewById(R.id.kk);
		lineView=leaveApprove.findViewById(R.id.down);
		ImageView iconSecond=(ImageView) leaveApproveSecond.findViewById(R.id.kk);
		TextView auditContent=(TextView) leaveApproveSecond.findViewById(R.id.content);
		View viewUp=leaveApproveSecond.findViewById(R.id.up);
		auditContent.setText(intent.getStringExtra("check_time"));
		iconSecond.setVisibility(View.VISIBLE);
		iconSecond.setBackgroundResource(R.drawable.leave_second);
		tvContent = (TextView) leaveApprove.findViewById(R.id.content);
		icon.setVisibility(View.VISIBLE);
		icon.setBackgroundResource(R.drawable.leave_first);
		tvType.setText(intent.getStringExtra("user_name")+"提交审批");
		tvContent.setText(intent.getStringExtra("create_date"));
		textDes=(TextView) leaveIdea.findViewById(R.id.textDes);
		ideaContent=(TextView) leaveIdea.findViewById(R.id.content);
		textDes.setText("审批意见");
		leaveContentType = (TextView) leaveContent.findViewById(R.id.content);
		desDateEnd = (TextView) leaveTime.findViewById(R.id.content);
		leaveDesContent = (TextView) leaveDes.findViewById(R.id.content);
		appTime=(TextView) leaveApplyTime.findViewById(R.id.content);
		leaveContentType.setText(intent.getStringExtra("user_name")+","+intent.getStringExtra("type_name"));
		desDateEnd.setText(intent.getStringExtra("end_time"));
		description = intent.getStringExtra("description");
		leaveDesContent.setText(description);
		appTime.setText(intent.getStringExtra("create_date"));
		auditView = (TextView) findViewById(R.id.auditView);
		state=intent.getStringExtra("state");
		lineView.setVisibility(View.VISIBLE);
		viewUp.setVisibility(View.VISIBLE);
		// The state extra must be present, since equals is called on it directly. Any value other
		// than "0" counts as already decided: the audit buttons are hidden, the stored opinion
		// from check_desc is shown, and the second step gets the first-step icon and an approved
		// caption.
		if (!intent.getStringExtra("state").equals("0")) {
			auditLayout.setVisibility(View.INVISIBLE);
			auditView.setVisibility(View.VISIBLE);
			leaveIdea.setVisibility(View.VISIBLE);
			auditView.setVisibility(View.VISIBLE);
			iconSecond.setBackgroundResource(R.drawable.leave_first);
			leaveApproveSecondType.setText(intent.getStringExtra("checking_name")+"已审批");
			ideaContent.setText(intent.getStringExtra("check_desc"));
		} else {
			leaveIdea.setVisibility(View.GONE);
			auditView.setVisibility(View.GONE);
			leaveApproveSecondType.setText("等待"+intent.getStringExtra("checking_name")+"审批");
		}
		// Applied after the state check, so a user whose id differs from checking_id never sees
		// the buttons, while the approver always sees the opinion row. The buttons stay visible
		// only when state is "0" and the ids match, because this branch never makes auditLayout
		// visible again.
		if (!MfwsApplication.getCustomApplication().getUserId_2().equals(checking_id)) {
			auditLayout.setVisibility(View.INVISIBLE);
		}else {
			leaveIdea.setVisibility(View.VISIBLE);
			auditView.setVisibility(View.VISIBLE);
		}
		agreeView = (TextView) findViewById(R.id.agree);
		disagreeView = (TextView) findViewById(R.id.disagree);
		// Type "1" marks agreement and "2" below marks disagreement; both send the leave id, the
		// approver id and name from the extras, and the current opinion text under the key
		// "context".
		agreeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString("type", "1");
				bundle.putString("id", leaveId);
				bundle.putString("user_id", checking_id);
				bundle.putString("user_name", checking_name);
				bundle.putString("context", ideaContent.getText().toString());
				new LeaveAuditRequest(handler, mContext, bundle).execute();
			}
		});
		disagreeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString("type", "2");
				bundle.putString("id", leaveId);
				bundle.putString("user_id", checking_id);
				bundle.putString("user_name", checking_name);
				bundle.putString("context", ideaContent.getText().toString());
				new LeaveAuditRequest(handler, mContext, bundle).execute();
			}
		});
		imgBtnBack = (ImageView) findViewById(R.id.titlebar_left);
		imgBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResult(RESULT_OK);
				activityManager.popOneActivity(LeaveDetailActivity.this);
			}
		});
		// Opens the full description in LeaveDesActivity with a fixed state of "1" and expects no
		// result back.
		this.leaveDes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putExtra("title", "请假说明");
				intent.putExtra("content", description);
				intent.putExtra("state", "1");
				intent.setClass(mContext, LeaveDesActivity.class);
				startActivity(intent);
			}
		});
		// Opens the opinion with the real approval state and waits for a result, which
		// onActivityResult uses to replace the opinion text that the buttons send.
		this.leaveIdea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				intent.putExtra("title", "审批意见");
				intent.putExtra("content", ideaContent.getText().toString());
				intent.putExtra("state", state);
				intent.setClass(mContext, LeaveDesActivity.class);
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is checked, so any child returning RESULT_OK with a "content" extra
		// overwrites the opinion; other codes leave it unchanged.
		switch (resultCode) {
		case RESULT_OK:
			ideaContent.setText(data.getStringExtra("content"));
			break;

		default:
			break;
		}

	}
	
	/**
	 * Back mirrors the title-bar button: RESULT_OK is set before popping so the caller receives
	 * it. Every key returns false, so none is reported as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			activityManager.popOneActivity(this);
		}
		return false;
	}
}
