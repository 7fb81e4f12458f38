package com.lorretro.mfws;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.MyActivityManager;

/**
 * Every subclass registers itself with MyActivityManager here, which lets finishAllActivity close
 * the whole stack when the user is forced to log out.
 */
public class BaseActivity extends Activity {
	private static final String TAG = "BaseActivity";
	private Activity currActivity;
	public MyActivityManager activityManager;
	private Context mContext;

	public boolean isPopWin = true;

	public View.OnClickListener baseBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activityManager.popOneActivity(currActivity);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currActivity = this;
		mContext = this;
		activityManager = MyActivityManager.getInstance();
		activityManager.pushOneActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String offline = MfwsApplication.getCustomApplication().getOffline();
		// An offline flag of "YES" is treated as a login from another device. Saved preferences
		// are cleared on every such resume, even while the dialog is already showing.
		if ("YES".equals(offline)) {
			MfwsApplication.getCustomApplication().clearPrefs(true);
			if (this.isPopWin) {
				Log.e("Base", "-------------onResume600--------------");
				// 创建退出对话框
				isPopWin = false;
				AlertDialog isExit = new AlertDialog.Builder(mContext)
						.setMessage("已在其他设备登录，请重新登录！")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(mContext,
												Login.class);
										startActivity(intent);
										activityManager.finishAllActivity();
										isPopWin = true;
									}
								}).create();
				isExit.setCanceledOnTouchOutside(false);
				isExit.setCancelable(false);
				isExit.show();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
