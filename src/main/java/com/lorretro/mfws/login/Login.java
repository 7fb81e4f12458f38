/*
 * Shows the login form with three input rows (user name, password, company), each built from the
 * same included bar layout, and prefills name and company from values held by MfwsApplication,
 * which LoginRequest fills after a successful login. A focus change on any field passes that
 * field's tag to setView, which highlights the matching underline, icon and text colors and greys
 * the other two. Tapping the login area checks that all three fields are non-empty and that the
 * device is online, then starts a LoginRequest that reports back through handler. A result of 0
 * opens MainActivity and closes this screen.
 */
package com.lorretro.mfws.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorretro.mfws.MainActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 登陆Activity
 */
public class Login extends Activity {

	private Context mContext;
	private EditText LoginUserNameEdit, LoginUserPasswordEdit, LoginUserCompanyEdit;
	private ImageView LoginUserNameImg, LoginUserPasswordImg, LoginUserCompanyImg;
	private RelativeLayout LoginUserName, LoginUserPassword, LoginUserCompany, Button_login;
	private RelativeLayout LoginUserNameLine, LoginUserPasswordLine, LoginUserCompanyLine;
	/**
	 * Underline bars in tag order 1, 2, 3; setView walks this list and colors the bar whose tag
	 * matches.
	 */
	private List<RelativeLayout> rlLineList = null;
	/**
	 * Filled only when the login area is tapped, from the three edits, and then passed to login.
	 */
	String name, password, company;
	String nameLoad, companyLoad;
	/**
	 * Overwritten on each login tap before it is read, so its starting value never decides
	 * anything.
	 */
	private boolean hasNet = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		this.mContext = this;
		// An empty saved value leaves its field blank, so the hint shows instead.
		nameLoad = MfwsApplication.getCustomApplication().getUserName();
		companyLoad = MfwsApplication.getCustomApplication().getCompany_name();
		LoginUserName = (RelativeLayout) findViewById(R.id.Login_User_Name);
		// Every row includes the same bar layout, so each lookup goes through that row's own
		// findViewById; a lookup on the activity would return only the first row's child with that
		// id.
		LoginUserNameImg = (ImageView) LoginUserName.findViewById(R.id.login_User_img_Bar);
		LoginUserNameImg.setImageResource(R.drawable.login_name_false);
		LoginUserNameEdit = (EditText) LoginUserName.findViewById(R.id.login_User_Edit_Bar);
		LoginUserNameEdit.setHint("请输入用户名");
		if (StringUtil.notEmpty(nameLoad)) {
			LoginUserNameEdit.setText(nameLoad);
		}
		LoginUserNameLine = (RelativeLayout) LoginUserName.findViewById(R.id.login_User_line_Bar);
		// The edit and its underline share a tag: the focus listener reads the edit's tag and
		// setView compares it with the underline's, so both must stay equal (1 name, 2 password, 3
		// company).
		LoginUserNameEdit.setTag("1");
		LoginUserNameLine.setTag("1");

		LoginUserPassword = (RelativeLayout) findViewById(R.id.Login_User_Password);
		LoginUserPasswordImg = (ImageView) LoginUserPassword.findViewById(R.id.login_User_img_Bar);
		LoginUserPasswordImg.setImageResource(R.drawable.login_name_false);
		LoginUserPasswordEdit = (EditText) LoginUserPassword.findViewById(R.id.login_User_Edit_Bar);
		LoginUserPasswordEdit.setHint("请输入密码");
		// Combining the text class with the password variation masks what is typed.
		LoginUserPasswordEdit.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
		LoginUserPasswordLine = (RelativeLayout) LoginUserPassword.findViewById(R.id.login_User_line_Bar);
		LoginUserPasswordEdit.setTag("2");
		LoginUserPasswordLine.setTag("2");

		LoginUserCompany = (RelativeLayout) findViewById(R.id.Login_User_Company);
		LoginUserCompanyImg = (ImageView) LoginUserCompany.findViewById(R.id.login_User_img_Bar);
		LoginUserCompanyImg.setImageResource(R.drawable.login_name_false);
		LoginUserCompanyEdit = (EditText) LoginUserCompany.findViewById(R.id.login_User_Edit_Bar);
		LoginUserCompanyEdit.setHint("请输入公司名");
		if (StringUtil.notEmpty(companyLoad)) {
			LoginUserCompanyEdit.setText(companyLoad);
		}
		LoginUserCompanyLine = (RelativeLayout) LoginUserCompany.findViewById(R.id.login_User_line_Bar);
		LoginUserCompanyEdit.setTag("3");
		LoginUserCompanyLine.setTag("3");

		// Built only after all three underlines are found, so setView must not run before this
		// point in onCreate.
		rlLineList = new ArrayList<RelativeLayout>();
		rlLineList.add(LoginUserNameLine);
		rlLineList.add(LoginUserPasswordLine);
		rlLineList.add(LoginUserCompanyLine);

		Button_login = (RelativeLayout) findViewById(R.id.login_RelativeLayout_ok);

		// No field is given focus here, so nothing is highlighted until one first gains focus;
		// until then all three icons show login_name_false.
		LoginUserCompanyEdit.setOnFocusChangeListener(focusOFInput);
		LoginUserNameEdit.setOnFocusChangeListener(focusOFInput);
		LoginUserPasswordEdit.setOnFocusChangeListener(focusOFInput);

		// 立即登陆
		Button_login.setOnClickListener(onButton_loginClickListener);
	}

	/**
	 * 输入框焦点变更
	 */
	View.OnFocusChangeListener focusOFInput = new View.OnFocusChangeListener() {
		/**
		 * 焦点变化监听
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Runs on losing focus as well as gaining it, since hasFocus is not checked; a view
			// without a tag would throw NullPointerException at toString.
			String temp = v.getTag().toString();
			setView(temp);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 发起登录请求
	 * 
	 * @param name 用户名
	 * @param password 密码
	 * @param company 公司名
	 */
	private void login(String name, String password, String company) {
		// The task opens a progress dialog, posts off the UI thread, then hands an integer result
		// to handler on the UI thread; an empty array is passed because the task takes its inputs
		// from the constructor.
		new LoginRequest(handler, mContext, name, password, company).execute(new String[0]);
	}

	/**
	 * 立即登录
	 */
	private View.OnClickListener onButton_loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The doEmpty results are what get checked and sent; checks run company, then name,
			// then password, so only the first missing field is reported.
			name = StringUtil.doEmpty(LoginUserNameEdit.getText().toString());
			password = StringUtil.doEmpty(LoginUserPasswordEdit.getText().toString());
			company = StringUtil.doEmpty(LoginUserCompanyEdit.getText().toString());
			if (StringUtil.empty(company)) {
				Toast.makeText(mContext, "公司名不能为空！", Toast.LENGTH_LONG).show();
			} else if (StringUtil.empty(name)) {
				Toast.makeText(mContext, "用户名不能为空！", Toast.LENGTH_LONG).show();
			} else if (StringUtil.empty(password)) {
				Toast.makeText(mContext, "密码不能为空！", Toast.LENGTH_LONG).show();
			} else {
				// Checked here so no dialog opens when offline; LoginRequest checks again in the
				// background.
				hasNet = HttpRequestUtil.isConnected(mContext);
				if (hasNet) {
					login(name, password, company);
				} else {
					Toast.makeText(mContext, "网络不给力", Toast.LENGTH_LONG).show();
				}

			}
		}
	};

	/**
	 * 主线程Handler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String value = data.getString("msg");
			// what is the task's result: 0 success, 1 failure, 10000 offline. Only 0 acts; on the
			// others the form stays open and the only feedback was the text shown in the progress
			// dialog.
			switch (msg.what) {
			case 0:// 登录成功
				Intent intent = new Intent(mContext, MainActivity.class);
				startActivity(intent);
				// finish removes the login screen, so going back from MainActivity does not return
				// here.
				finish();
				break;
			default:

				break;
			}
		}

	};

	/**
	 * 跳转到主界面并关闭当前界面
	 */
	View.OnClickListener finishOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, MainActivity.class);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * 点击输入框的相对应效果；
	 * 
	 * @param temp
	 */
	public void setView(String temp) {
		// Example: temp "2" paints the password underline mfws_2486f1 and the name and company
		// underlines mfws_F5F5F5.
		for (int i = 0; i < rlLineList.size(); i++) {
			RelativeLayout rlTemp = rlLineList.get(i);
			if (temp.equals(rlTemp.getTag().toString())) {
				rlTemp.setBackgroundColor(getResources().getColor(R.color.mfws_2486f1));
			} else {
				rlTemp.setBackgroundColor(getResources().getColor(R.color.mfws_F5F5F5));
			}
		}
		// Any tag other than "1" or "2" falls to the last branch, which highlights the company
		// row.
		if ("1".equals(temp)) {
			LoginUserNameImg.setImageResource(R.drawable.login_name_ok);
			LoginUserPasswordImg.setImageResource(R.drawable.login_password_false);
			LoginUserCompanyImg.setImageResource(R.drawable.login_company_false);
			LoginUserNameEdit.setTextColor(getResources().getColor(R.color.mfws_444444));
			LoginUserPasswordEdit.setTextColor(getResources().getColor(R.color.mfws_BABABA));
			LoginUserCompanyEdit.setTextColor(getResources().getColor(R.color.mfws_BABABA));
			LoginUserNameEdit.setHintTextColor(getResources().getColor(R.color.mfws_444444));
			LoginUserPasswordEdit.setHintTextColor(getResources().getColor(R.color.mfws_BABABA));
			LoginUserCompanyEdit.setHintTextColor(getResources().getColor(R.color.mfws_BABABA));
		} else if ("2".equals(temp)) {
			LoginUserNameImg.setImageResource(R.drawable.login_name_false);
			LoginUserPasswordImg.setImageResource(R.drawable.login_password_ok);
			LoginUserCompanyImg.setImageResource(R.drawable.login_company_false);
			LoginUserNameEdit.setTextColor(getResources().getColor(R.color.mfws_BABABA));
			LoginUserPasswordEdit.setTextColor(getResources().getColor(R.color.mfws_444444));
			LoginUserCompanyEdit.setTextColor(getResources().getColor(R.color.mfws_BABABA));
			LoginUserNameEdit.setHintTextColor(getResources().getColor(R.color.mfws_BABABA));
			LoginUserPasswordEdit.setHintTextColor(getResources().getColor(R.color.mfws_444444));
			LoginUserCompanyEdit.setHintTextColor(getResources().getColor(R.color.mfws_BABABA));
		} else {
			LoginUserNameImg.setImageResource(R.drawable.login_name_false);
			LoginUserPasswordImg.setImageResource(R.drawable.login_password_false);
			LoginUserCompanyImg.setImageResource(R.drawable.login_company_ok);
			LoginUserNameEdit.setTextColor(getResources().getColor(R.color.mfws_BABABA));
			LoginUserPasswordEdit.setTextColor(getResources().getColor(R.color.mfws_BABABA));
			LoginUserCompanyEdit.setTextColor(getResources().getColor(R.color.mfws_444444));
			LoginUserNameEdit.setHintTextColor(getResources().getColor(R.color.mfws_BABABA));
			LoginUserPasswordEdit.setHintTextColor(getResources().getColor(R.color.mfws_BABABA));
			LoginUserCompanyEdit.setHintTextColor(getResources().getColor(R.color.mfws_444444));
		}
	}

}
