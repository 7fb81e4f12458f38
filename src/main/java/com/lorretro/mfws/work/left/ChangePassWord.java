/*
 * Lets a logged-in user change their password. onCreate reads the user name, company id and
 * updating user id from the application object, then wires three input rows, a title bar and a
 * confirm button. The confirm click checks the three inputs in a fixed order; only when every
 * check passes does ChangePw pack them into a Bundle and start ChangePassWordRequest with this
 * activity's handler. The request reports back through that handler by message code. Codes 0 and
 * 600 both stop the location service, clear saved preferences and send the user to the login
 * screen.
 */
package com.lorretro.mfws.work.left;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;

/**
 * 修改密码
 * 
 */
public class ChangePassWord extends BaseActivity
{
	/**
	 * Activity context kept so the anonymous listeners and the handler can build toasts, dialogs
	 * and intents.
	 */
	private Context mContext;
	/** 标题栏头部 */
	private TextView pwTv;
	private ImageView PwBack;

	private EditText ConPwEd;// 确认新密码
	private EditText NewPwEd;// 新密码
	private EditText OldPwEd;// 当前密码
	private ImageView ConPwIv;// 确认新密码
	private ImageView NewPwIv;// 新密码
	private ImageView OldPwIv;// 当前密码
	private RelativeLayout ConPwRl;// 确认新密码
	private RelativeLayout NewPwRl;// 新密码
	private RelativeLayout OldPwRl;// 当前密码
	private Button PwBt;// 确认按钮
	/**
	 * Filled from the inputs on each confirm click and read later by ChangePw, so ChangePw must
	 * only run after the click listener has set them.
	 */
	String conPw;// 确认新密码
	String newPw;// 新密码
	String oldPw;// 当前密码
	/**
	 * Identity values copied once in onCreate and sent unchanged with every change request; a
	 * later change in the application object is not picked up by this screen.
	 */
	private String user_name;
	private String company_id;
	private String update_user;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_work_left_changepass);
		mContext = this;
		// Read before viewChangePassword, so these fields are already set before any click can
		// reach ChangePw.
		user_name = MfwsApplication.getCustomApplication().getUserName();
		company_id = MfwsApplication.getCustomApplication().getCompany_id();
		update_user = MfwsApplication.getCustomApplication().getUserId_2();
		viewChangePassword();
	}

	/**
	 * 初始化界面
	 */
	public void viewChangePassword()
	{
		/** 设置输入框内容 ***/
		OldPwRl = (RelativeLayout) findViewById(R.id.fragment_work_left_ChangePass_OldPw);
		// All three rows reuse the same child ids, so each EditText and ImageView is looked up
		// inside its own RelativeLayout; a lookup on the activity would return the first row's
		// child every time.
		OldPwEd = (EditText) OldPwRl.findViewById(R.id.fragment_work_left_Changepass_et);
		OldPwEd.setHint("请输入原密码");
		OldPwIv = (ImageView) OldPwRl.findViewById(R.id.fragment_work_left_Changepass_iv);

		NewPwRl = (RelativeLayout) findViewById(R.id.fragment_work_left_ChangePass_NewPw);
		NewPwEd = (EditText) NewPwRl.findViewById(R.id.fragment_work_left_Changepass_et);
		NewPwEd.setHint("请输入新密码");
		NewPwIv = (ImageView) NewPwRl.findViewById(R.id.fragment_work_left_Changepass_iv);

		ConPwRl = (RelativeLayout) findViewById(R.id.fragment_work_left_ChangePass_ConPw);
		ConPwEd = (EditText) ConPwRl.findViewById(R.id.fragment_work_left_Changepass_et);
		ConPwEd.setHint("请确认新密码");
		ConPwIv = (ImageView) ConPwRl.findViewById(R.id.fragment_work_left_Changepass_iv);
		/**** 判断输入框选择的状态 ***/
		OldPwEd.setOnFocusChangeListener(OldPwEdOnFocus);
		NewPwEd.setOnFocusChangeListener(NewPwEdOnFocus);
		ConPwEd.setOnFocusChangeListener(ConPwEdOnFocus);
		/**** 头部 ***/
		pwTv = (TextView) findViewById(R.id.fragment_work_left_ChangePass_title_bar).findViewById(R.id.head_title_bar_tv);
		pwTv.setText("修改密码");
		// The title bar uses the same nested lookup; baseBackListener is inherited from
		// BaseActivity and is not declared here.
		PwBack = (ImageView) findViewById(R.id.fragment_work_left_ChangePass_title_bar).findViewById(R.id.head_title_bar_iv);
		PwBack.setOnClickListener(baseBackListener);
		/** 确认按钮 ***/
		PwBt = (Button) findViewById(R.id.fragment_work_left_Changepass_bt);
		PwBt.setOnClickListener(PwBtOnClick);
	}

	/**
	 * 输入框焦点改动事件(原密码框获得焦点)
	 */
	View.OnFocusChangeListener OldPwEdOnFocus = new View.OnFocusChangeListener()
	{
		// hasFocus is not consulted, so this runs both when the old-password field gains and when
		// it loses focus. Each time it darkens that row to 444444, shows its tick image and dims
		// the other two rows to 999999.
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			OldPwEd.setTextColor(getResources().getColor(R.color.mfws_444444));// 设置选中时字体颜色
			OldPwEd.setHintTextColor(getResources().getColor(R.color.mfws_444444));// 设置选中时初始字体颜色
			OldPwIv.setBackgroundResource(R.drawable.fragment_work_left_changepass_ok);// 背景图片对勾

			NewPwEd.setTextColor(getResources().getColor(R.color.mfws_999999));// 设置不选中时字体颜色
			NewPwEd.setHintTextColor(getResources().getColor(R.color.mfws_999999));// 设置不选中时初始字体颜色
			NewPwIv.setBackgroundResource(R.drawable.fragment_work_left_changepass_no);// 背景图片空白

			ConPwEd.setTextColor(getResources().getColor(R.color.mfws_999999));// 设置不选中时字体颜色
			ConPwEd.setHintTextColor(getResources().getColor(R.color.mfws_999999));// 设置不选中时初始字体颜色
			ConPwIv.setBackgroundResource(R.drawable.fragment_work_left_changepass_no);// 背景图片空白
		}
	};
	/**
	 * 输入框焦点改动事件(新密码获获得焦点)
	 */
	View.OnFocusChangeListener NewPwEdOnFocus = new View.OnFocusChangeListener()
	{
		// Same restyling as the old-password listener, with the new-password row as the
		// highlighted one.
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			OldPwEd.setTextColor(getResources().getColor(R.color.mfws_999999));// 设置不选中时字体颜色
			OldPwEd.setHintTextColor(getResources().getColor(R.color.mfws_999999));// 设置不选中时初始字体颜色
			OldPwIv.setBackgroundResource(R.drawable.fragment_work_left_changepass_no);// 背景图片空白

			NewPwEd.setTextColor(getResources().getColor(R.color.mfws_444444));// 设置选中时字体颜色
			NewPwEd.setHintTextColor(getResources().getColor(R.color.mfws_444444));// 设置选中时初始字体颜色
			NewPwIv.setBackgroundResource(R.drawable.fragment_work_left_changepass_ok);// 背景图片对勾

			ConPwEd.setTextColor(getResources().getColor(R.color.mfws_999999));// 设置不选中时字体颜色
			ConPwEd.setHintTextColor(getResources().getColor(R.color.mfws_999999));// 设置不选中时初始字体颜色
			ConPwIv.setBackgroundResource(R.drawable.fragment_work_left_changepass_no);// 背景图片空白
		}
	};
	/**
	 * 输入框焦点改动事件(确认密码获得焦点)
	 */
	View.OnFocusChangeListener ConPwEdOnFocus = new View.OnFocusChangeListener()
	{
		// Same restyling again, with the confirmation row highlighted.
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			OldPwEd.setTextColor(getResources().getColor(R.color.mfws_999999));// 设置不选中时字体颜色
			OldPwEd.setHintTextColor(getResources().getColor(R.color.mfws_999999));// 设置不选中时初始字体颜色
			OldPwIv.setBackgroundResource(R.drawable.fragment_work_left_changepass_no);// 背景图片空白

			NewPwEd.setTextColor(getResources().getColor(R.color.mfws_999999));// 设置不选中时字体颜色
			NewPwEd.setHintTextColor(getResources().getColor(R.color.mfws_999999));// 设置不选中时初始字体颜色
			NewPwIv.setBackgroundResource(R.drawable.fragment_work_left_changepass_no);// 背景图片空白

			ConPwEd.setTextColor(getResources().getColor(R.color.mfws_444444));// 设置选中时字体颜色
			ConPwEd.setHintTextColor(getResources().getColor(R.color.mfws_444444));// 设置选中时初始字体颜色
			ConPwIv.setBackgroundResource(R.drawable.fragment_work_left_changepass_ok);// 背景图片对勾
		}
	};

	/**
	 * 确定按钮点击事件
	 */
	View.OnClickListener PwBtOnClick = new View.OnClickListener()
	{
		// Checks run in this order and stop at the first failure, each showing one long toast. For
		// example, old "abc" with new "abcdefg" fails the old-password length check before the new
		// password is compared with the confirmation.
		@Override
		public void onClick(View v)
		{
			oldPw = OldPwEd.getText().toString();
			newPw = NewPwEd.getText().toString();
			conPw = ConPwEd.getText().toString();

			if (StringUtil.empty(oldPw))
			{
				Toast.makeText(mContext, "请填写当前密码", Toast.LENGTH_LONG).show();
			} else if (StringUtil.empty(newPw))
			{
				Toast.makeText(mContext, "请填写新密码", Toast.LENGTH_LONG).show();
			} else if (oldPw.length() < 6)
			{
				Toast.makeText(mContext, "当前密码不可小于6位", Toast.LENGTH_LONG).show();
			} else if (!newPw.equals(conPw))
			{
				// Also reached when the confirmation is empty, since the empty checks above cover
				// only the old and new values.
				Toast.makeText(mContext, "两次输入新密码不一致", Toast.LENGTH_LONG).show();
			} else if (newPw.length() < 6)
			{
				// The new password must be 6 to 30 characters long; the minimum is checked here,
				// the maximum only after the same-password test.
				Toast.makeText(mContext, "新密码不可小于6位", Toast.LENGTH_LONG).show();
			} else if (oldPw.trim().equals(newPw.trim()))
			{
				// Compared after trimming, so "abcdef " and "abcdef" count as the same password,
				// even though the untrimmed values are what gets sent.
				Toast.makeText(mContext, "新旧密码不可相同", Toast.LENGTH_LONG).show();
			} else if (newPw.length() > 30)
			{
				Toast.makeText(mContext, "新密码不可大于30位", Toast.LENGTH_LONG).show();
			} else if (!newPw.matches("^\\w+$"))
			{
				// Without extra flags, \w matches only ASCII letters, digits and underscore, so
				// "abc-123" or a value containing a space is rejected.
				Toast.makeText(mContext, "新密码必须是字母,数字或下划线组成", Toast.LENGTH_LONG).show();
			} else
			{
				ChangePw();
			}
		}
	};

	/**
	 * 发送修改请求
	 */
	public void ChangePw()
	{
		// These keys must match the ones ChangePassWordRequest reads back from the Bundle; the
		// password values come from the latest confirm click.
		Bundle bundle = new Bundle();
		bundle.putString("user_name", user_name);
		bundle.putString("old_password", oldPw);
		bundle.putString("new_password", newPw);
		bundle.putString("update_user", update_user);
		bundle.putString("company_id", company_id);
		// The request runs asynchronously and posts its outcome to the handler below.
		new ChangePassWordRequest(handler, mContext, bundle).execute();
	}

	/**
	 * Receives the request's result code as msg.what. Only 0 (success) and 600 (server status 600)
	 * are acted on; codes 1 and 10000 fall through with no action.
	 */
	private Handler handler = new Handler()
	{// 注意这里的handler是作为接收请求返回结果的
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				// Preferences are cleared and the location service stopped before the dialog
				// appears, so the user is logged out even if the dialog is never answered.
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				
				AlertDialog alertDialog = new AlertDialog.Builder(mContext).setMessage("密码更新成功，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(mContext, Login.class);
						startActivity(intent);
						activityManager.finishAllActivity();
					}
				}).create();

				// The dialog cannot be closed by touching outside it. Its button starts Login and
				// then finishes every activity through the inherited activityManager.
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
				break;
			case 600:
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// isPopWin is an inherited flag that lets only one "logged in elsewhere" dialog
				// show at a time. It is cleared here and set back to true only when the button is
				// pressed.
				if (isPopWin)
				{
					Log.e("TrackFrameworkActivity","-------------UserRequest600--------------");
					isPopWin = false;

					AlertDialog alertDialog2 = new AlertDialog.Builder(mContext).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent(mContext, Login.class);
							startActivity(intent);
							activityManager.finishAllActivity();
							isPopWin = true;
						}
					}).create();

					alertDialog2.setCanceledOnTouchOutside(false);
					// Unlike the success dialog, this one also ignores the back key, so the button
					// is the only way out.
					alertDialog2.setCancelable(false);
					alertDialog2.show();
				}
				break;
			}
		}
	};
	
	/**
	 * Android的返回键
	 */
	@Override
	public void onBackPressed()
	{
		// Back removes this activity through the shared activityManager instead of calling the
		// default handling.
		activityManager.popOneActivity(this);
	}
}
