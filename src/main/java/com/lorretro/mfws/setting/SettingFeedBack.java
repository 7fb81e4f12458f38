/*
 * Activity where a logged-in user types feedback and submits it. init reads the user name, phone
 * and version from the application object and collects the device type and model. The submit click
 * checks the text, packs these fields with the user id into a Bundle and starts a FeedBackRequest
 * bound to this screen's handler. That handler updates the UI from the result codes: 0 success, 1
 * error text, 600 session ended, 10000 network.
 */
package com.lorretro.mfws.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
import com.lorretro.mfws.util.MyActivityManager;
import com.lorretro.mfws.util.StringUtil;

public class SettingFeedBack extends BaseActivity {
	private Context mContext;
	private RelativeLayout Submit;
	private EditText Setting_feedback_tv;
	private String text;
	private String User_id_me;
	private ImageView Setting_FeedBack_back;
	private TextView Setting_FeedBack_Tv;
	private MyActivityManager activityManager;
	private String user_name, phone, device_type, device_model, version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_feedback);
		mContext = this;
		activityManager = MyActivityManager.getInstance();
		Setting_FeedBack_Tv = ((TextView) (findViewById(R.id.Setting_feedback))
				.findViewById(R.id.head_title_bar_tv));
		Setting_FeedBack_Tv.setText("意见反馈");
		Setting_FeedBack_back = (ImageView) (findViewById(R.id.Setting_feedback))
				.findViewById(R.id.head_title_bar_iv);
		// The user id is read once in onCreate, so every submission from this screen uses the id
		// current at creation.
		User_id_me = MfwsApplication.getCustomApplication().getUserId_2();
		init();

	}

	public void init() {
		Setting_FeedBack_back.setOnClickListener(baseBackListener);
		Setting_feedback_tv = (EditText) findViewById(R.id.Setting_feedback_ET);
		Submit = (RelativeLayout) findViewById(R.id.String_feddback_RL3);
		Submit.setOnClickListener(Submit_OnClick);
		user_name = MfwsApplication.getCustomApplication().getUserName();
		phone = MfwsApplication.getCustomApplication().getMobile();
		// device_type is a fixed label; device_model comes from Build.MODEL, the manufacturer's
		// model string.
		device_type = "ANDROID";
		device_model = android.os.Build.MODEL;
		version = MfwsApplication.getCustomApplication().getVersion_id();
	}

	View.OnClickListener Submit_OnClick = new View.OnClickListener() {
		// 获得意见反馈的信息
		@Override
		public void onClick(View v) {
			text = Setting_feedback_tv.getText().toString();
			// Empty input only shows a prompt. Length is counted in chars, so 50 passes and 51 is
			// rejected.
			if (StringUtil.notEmpty(text)) {
				if (text.length() <= 50) {
					Bundle bundle = new Bundle();
					bundle.putString("user_id", User_id_me);
					bundle.putString("user_name", user_name);
					bundle.putString("phone", phone);
					bundle.putString("opinion", text);
					bundle.putString("device_type", device_type);
					bundle.putString("device_model", device_model);
					bundle.putString("version", version);
					bundle.putString("title", "无");
					// Each valid click starts a new task. The spinner from FeedBackRequest is
					// modal and cannot be cancelled, which blocks further taps while a request
					// runs.
					new FeedBackRequest(handler, mContext, bundle)
							.execute();
				} else {
					Toast.makeText(mContext, "建议过长,在50字以内.", Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(mContext, "请填写反馈意见！", Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * The Handler is created on the UI thread with this activity, so messages sent from
	 * FeedBackRequest's background thread are handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The input is cleared only on success, so text from a failed attempt can be
				// resent.
				Setting_feedback_tv.setText("");
				Toast.makeText(mContext, "提交成功,感谢您的反馈", Toast.LENGTH_LONG)
						.show();
				break;
			case 1:
				Toast.makeText(mContext, msg.getData().getString("msg"),
						Toast.LENGTH_LONG).show();
				break;
			// Code 600 means the server no longer accepts this login. The location service is
			// stopped and stored preferences are cleared before the user is asked to log in again.
			case 600:
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// isPopWin gates the dialog: it is cleared before showing, so repeated 600
				// messages show only one dialog, and set back to true when the user confirms.
				if (isPopWin) {
					Log.e("TrackFrameworkActivity", "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(mContext)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// The dialog can be closed only through this button,
											// which opens Login and then finishes every activity
											// tracked by the manager.
											Intent intent2Login = new Intent(mContext, Login.class);
											startActivity(intent2Login);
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
				// 10000 comes either from being offline or from an empty server response.
				Toast.makeText(mContext, "网络不给力", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
}
