/*
 * Builds the settings screen, with version check, about, feedback and sign-out rows; the push and
 * supermarket rows are hidden. onCreateView reads the app's versionName before viewSetting so the
 * version row can show it. Tapping the version row starts VersionRequest, whose results arrive in
 * handler. Codes 20000, 20001 and 20002 there lead to an up-to-date notice, an optional update
 * prompt or a mandatory one. Either update prompt passes size and path on to
 * UpdateVersionActivity. Sign-out goes through a confirmation dialog, then stops LocationService,
 * clears preferences and opens Login.
 */
package com.lorretro.mfws;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.setting.SettingAboutUs;
import com.lorretro.mfws.setting.SettingFeedBack;
import com.lorretro.mfws.setting.UpdateVersionActivity;
import com.lorretro.mfws.setting.VersionRequest;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.MyActivityManager;

import java.io.File;

public class SettingFragment extends Fragment {

	private Context mContext;
	private RelativeLayout settingFragment;
	private String photoPath;
	private String SAVE_APK_PATH;
	private File file ;
	private String versionNumber;
	/**
	 * Holds the push toggle's state; the toggle's image follows it.
	 */
	private Boolean push = false;
	public MyActivityManager activityManager ;
	private static String TAG = "SettingFragment";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		activityManager = MyActivityManager.getInstance();
		photoPath = mContext.getString(R.string.dir)+ File.separator ;
		settingFragment =  (RelativeLayout) inflater.inflate(R.layout.fragment_setting, null);
		SAVE_APK_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+mContext.getString(R.string.dir)+File.separator+mContext.getString(R.string.dir)+".apk";
		file = new File(SAVE_APK_PATH);
		try {
			// If the package lookup fails, versionNumber stays null and the version row shows no
			// number.
			versionNumber = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Must follow the version lookup, since viewSetting puts versionNumber on screen.
		viewSetting();
		return settingFragment;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "fragment_setting-------onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onResume() {
		Log.d(TAG,"fragment_setting---onResume");
		super.onResume();
	}
	//版本更新的回调
		String SAVE_REAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
		@SuppressWarnings("deprecation")
		private Handler handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				// size and path are read once and made final so the update buttons' listeners can
				// pass them on after the dialog is shown.
				Bundle b = msg.getData();
				final String str = b.getString("size");
				final String path = b.getString("path");
				
				switch (msg.what) {
				// Code 1 shows the request's own msg text.
				case 1:
					Toast.makeText(mContext, msg.getData().getString("msg"),Toast.LENGTH_LONG).show();
					break;
				case 20000:
					new AlertDialog.Builder(mContext).setMessage("已是最新版本")
					.setPositiveButton("确定",null).show();
					break;
				// Code 600 stops LocationService, clears preferences and shows a dialog that
				// closes only through its button, which opens Login and finishes every tracked
				// activity.
				case 600:
					mContext.stopService(new Intent(mContext, LocationService.class));
					MfwsApplication.getCustomApplication().clearPrefs(true);
					AlertDialog builder = new AlertDialog.Builder(mContext).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(mContext, Login.class);
							startActivity(intent);
							activityManager.finishAllActivity(); 
						}
					}).create();
					builder.setCanceledOnTouchOutside(false);
					builder.setCancelable(false);
					builder.show();
					break;
				case 10000:
					Toast.makeText(mContext, "网络不给力", Toast.LENGTH_LONG).show();
					break;
				// Optional update: the later button just closes the dialog, and the back key or an
				// outside touch also dismiss it, since nothing turns those off here.
				case 20001:
						new AlertDialog.Builder(mContext).setMessage("已检测到新版本，是否更新？")
						.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.putExtra("size", str);
								intent.putExtra("path", path);
								// The type extra carries the code of the prompt that was accepted;
								// the mandatory prompt sends 20002.
								intent.putExtra("type", "20001");
								intent.setClass(mContext, UpdateVersionActivity.class);
								startActivity(intent);
							}
						}).setNegativeButton("以后再说", null).show();
					break;
				// Mandatory update: the only ways out are updating, or the close button, which
				// finishes every tracked activity.
				case 20002:
					AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage("已检测到新版本，请升级")
					.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent();
							intent.putExtra("size", str);
							intent.putExtra("path", path);
							intent.putExtra("type", "20002");
							intent.setClass(mContext, UpdateVersionActivity.class);
							startActivity(intent);
						}
					}).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
									activityManager.finishAllActivity(); 
								}
							}).create();
					
					// Returning true for the back key consumes it so the dialog stays open; other
					// keys return false and are handled as usual. Together with the outside-touch
					// flag this keeps the dialog up without setCancelable(false).
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							if(keyCode == KeyEvent.KEYCODE_BACK){
								return true;
							}
							return false;
						}
					});
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					break;
				}
			}
		};
		@Override
	public void onDestroy() {
		super.onDestroy();
	}
	//版本
	View.OnClickListener setting_banbenOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Passes handler and the setting tag to the request; every outcome comes back as one
			// of the codes handled above.
			new VersionRequest(handler,mContext,null,"setting").execute();
		}
	};
	//关于
	View.OnClickListener setting_guanyu_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(mContext, SettingAboutUs.class);
			startActivity(intent);
		}
	};
	//反馈
	View.OnClickListener setting_fankui_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(mContext, SettingFeedBack.class);
			startActivity(intent);
		}
	};
	//设置界面初始化
	public void viewSetting(){
		
		//版本
		RelativeLayout setting_banben = (RelativeLayout) settingFragment.findViewById(R.id.setting_banben);
		// Every row reuses the same child ids, so each lookup is made inside its own row, not on
		// the fragment root.
		ImageView img_banben = (ImageView) setting_banben.findViewById(R.id.settingBar_Image);
		img_banben.setImageResource(R.drawable.setting_checkversion);
		TextView text_banben = (TextView) setting_banben.findViewById(R.id.settingBar_Text);
		text_banben.setText("检查新版本");
		TextView text_banben_numb = (TextView) setting_banben.findViewById(R.id.settingBar_Text_Numb);
		text_banben_numb.setText(versionNumber);
		text_banben_numb.setVisibility(View.VISIBLE);
		TextView text_banben_banben = (TextView) setting_banben.findViewById(R.id.settingBar_Text_Banben);
		text_banben_banben.setVisibility(View.VISIBLE);
		setting_banben.setOnClickListener(setting_banbenOnClick);
		//消息推送--不用，隐藏
		RelativeLayout setting_tuisong = (RelativeLayout) settingFragment.findViewById(R.id.setting_tuisong);
		// Hidden but still fully set up and wired, so making it visible again brings back a
		// working toggle.
		setting_tuisong.setVisibility(View.GONE);
		ImageView img_tuisong = (ImageView) setting_tuisong.findViewById(R.id.settingBar_Image);
		img_tuisong.setImageResource(R.drawable.setting_pushinformation);
		TextView text_tuisong = (TextView) setting_tuisong.findViewById(R.id.settingBar_Text);
		text_tuisong.setText("是否接收推送信息");
		ImageView settingBar_Img_Turn = (ImageView) setting_tuisong.findViewById(R.id.settingBar_Img_Turn);
		settingBar_Img_Turn.setVisibility(View.GONE);
		final ImageView settingBar_Img_TuiSong = (ImageView) setting_tuisong.findViewById(R.id.settingBar_Img_TuiSong);	
		settingBar_Img_TuiSong.setVisibility(View.VISIBLE);
		settingBar_Img_TuiSong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each tap flips push and shows the matching image. Starting from false, the first
				// tap shows the true image and sets push to true.
				if (push){
					settingBar_Img_TuiSong.setImageResource(R.drawable.setting_pushinformation_false);
					push=false;
				}else {
					settingBar_Img_TuiSong.setImageResource(R.drawable.setting_pushinformation_true);
					push=true;
				}
			}
		});
		
		//关于
		RelativeLayout setting_guanyu = (RelativeLayout) settingFragment.findViewById(R.id.setting_guanyu);
		ImageView img_guanyu = (ImageView) setting_guanyu.findViewById(R.id.settingBar_Image);
		img_guanyu.setImageResource(R.drawable.setting_aboutus);
		TextView text_guanyu = (TextView) setting_guanyu.findViewById(R.id.settingBar_Text);
		text_guanyu.setText("关于我们");
		setting_guanyu.setOnClickListener(setting_guanyu_OnClick);
		
		//反馈
		RelativeLayout setting_fankui = (RelativeLayout) settingFragment.findViewById(R.id.setting_fankui);
		ImageView img_fankui = (ImageView) setting_fankui.findViewById(R.id.settingBar_Image);
		img_fankui.setImageResource(R.drawable.setting_feedback);
		TextView text_fankui = (TextView) setting_fankui.findViewById(R.id.settingBar_Text);
		text_fankui.setText("意见反馈");
		setting_fankui.setOnClickListener(setting_fankui_OnClick);
		
		//超市--隐藏
		RelativeLayout setting_chaoshi = (RelativeLayout) settingFragment.findViewById(R.id.setting_chaoshi);
		// Hidden like the push row; only its icon and label are set, and it gets no click
		// listener.
		setting_chaoshi.setVisibility(View.GONE);
		ImageView img_chaoshi = (ImageView) setting_chaoshi.findViewById(R.id.settingBar_Image);
		img_chaoshi.setImageResource(R.drawable.setting_functionsupermarket);
		TextView text_chaoshi = (TextView) setting_chaoshi.findViewById(R.id.settingBar_Text);
		text_chaoshi.setText("功能超市");
		
		//登出
		RelativeLayout Setting_logOut_Rl  = (RelativeLayout) settingFragment.findViewById(R.id.Setting_logOut_Rl);
		// Sign-out goes through a confirmation dialog first.
		Setting_logOut_Rl.setOnClickListener(Setting_logOut_RlOnClick);
		
	}
	View.OnClickListener Setting_logOut_RlOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showDialog();
		}
	};
	//点击退出当前账号弹出Dialog的方法
	public void showDialog(){
		// setCancelable(false) means only the two buttons close this dialog.
		new AlertDialog.Builder(getActivity())
	.setCancelable(false)
	.setMessage("退出当前账号")
	.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Confirming stops tracking and clears preferences before opening Login. It then
			// finishes only the host activity, not every tracked one as the code-600 path does.
			getActivity().stopService(new Intent(mContext, LocationService.class));
			MfwsApplication.getCustomApplication().clearPrefs(true);//置空并且更新
			Intent intent = new Intent(mContext, Login.class);
			startActivity(intent);
			getActivity().finish();
		}
	})
	.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	})
	.show();
	}
}
