/*
 * Shows a splash screen for two seconds and then routes to the next screen from values kept by
 * MfwsApplication. onCreate reads the installed version name and the stored version, first-login
 * and login flags, then posts welcomeMe on a Handler. welcomeMe opens the introduction when the
 * stored version is missing or different; otherwise it falls through CheckFirstLogin to
 * CheckLogin. Each route finishes this activity, so Back does not return to the splash.
 */
package com.lorretro.mfws.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.lorretro.mfws.MainActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.introduction.IntroductionActivity;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;

//欢迎界面
public class Welcome extends Activity {
	Context mContext = null; 
	TextView welcome;
	PackageInfo info = null;
	String logIn;
	String installedVersion;
	String savedVersion;
	String firstLogin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
	    mContext = this;

		try {
			// The installed versionName is compared later with the saved one to detect a fresh
			// install or an update.
			info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0); 
			installedVersion = info.versionName;
		
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();

		}
		logIn = MfwsApplication.getCustomApplication().getLogin();
		savedVersion=MfwsApplication.getCustomApplication().getVersion_id();
		firstLogin=MfwsApplication.getCustomApplication().getFirstLogin();
		
		System.out.println("------------------------------"+installedVersion);

		//handler用于停留welcome页面的时间
		Handler handler = new Handler();
		// welcomeMe reads the fields loaded above, so they must be set before this is posted; the
		// delay is 2000 ms.
		handler.postDelayed(new welcomeMe(), 2000);	

	}

	public void CheckFirstLogin() {
		//程序首次打开欢迎引导界面
		if("YES".equals(firstLogin)||StringUtil.empty(firstLogin)){
			Intent intent = new Intent(mContext, IntroductionActivity.class);
			startActivity(intent);
			finish();

		}
		else if("NO".equals(firstLogin)){
			CheckLogin();
		}
		
	}
	
	//验证是否登录
	public void CheckLogin() {
		//程序首次打开跳转到登录界面
		if("NO".equals(logIn)||StringUtil.empty(logIn)){
			Intent intent = new Intent(mContext, Login.class);
			startActivity(intent);
			finish();

		}
		//之前已经登录过
		else if("YES".equals(logIn)){
			Intent intent = new Intent(mContext, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * 
	 * 验证版本号，是否第一次登录
	 *
	 */
	class welcomeMe implements Runnable{
		@Override
		public void run() {
			// Left with the back key during the wait: nothing more is opened.
			if (isFinishing()) {
				return;
			}
			//第一次开启应用，直接跳转到欢迎引导界面
			if(StringUtil.empty(savedVersion)||!installedVersion.equals(savedVersion)){
			   // The new version is saved before leaving, so the introduction appears once per
			   // installed version and the next launch takes the CheckFirstLogin path.
			   MfwsApplication.getCustomApplication().setVersion_id(installedVersion);
			   MfwsApplication.getCustomApplication().savePrefs();
			   
			   System.out.println("------------welcome--------------"+MfwsApplication.getCustomApplication().getVersion_id());

			   Intent intent = new Intent(mContext, IntroductionActivity.class);
			   startActivity(intent);
			   finish();
			    //非第一次进入，则验证是否已经登录
			}else if(installedVersion.equals(savedVersion)){
				CheckFirstLogin();
			}
		}
		
	  }
}
