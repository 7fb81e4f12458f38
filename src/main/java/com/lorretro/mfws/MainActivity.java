/*
 * Hosts the app's main screen, made of four bottom tabs (work, messages, contacts, settings) whose
 * fragments share one container, plus a left sliding menu that the title bar opens. onCreate does
 * several things in turn: it starts a version check, builds the sliding menu, adds the work
 * fragment, binds the tab views, may start location tracking, and fires the contact and message
 * list requests. Results come back through two Handlers. handlerVersion shows update or error
 * prompts. handler reacts to a forced re-login code, and to code 0 by checking stored avatar paths
 * against files on disk. The fields fragment and pageIndex record the visible tab, and
 * setSelectTab and replaceFragment keep them in step.
 */
package com.lorretro.mfws;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.lorretro.mfws.contact.ContactHeadPortraitRequest;
import com.lorretro.mfws.contact.ContactRequest;
import com.lorretro.mfws.contact.SelectContactDate;
import com.lorretro.mfws.contact.pinyin.ContactAdapter;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.message.MessageListRequest;
import com.lorretro.mfws.setting.UpdateVersionActivity;
import com.lorretro.mfws.setting.VersionRequest;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.MyActivityManager;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.db.CommonDao;
import com.lorretro.mfws.util.db.OpenHelperManager;
import com.lorretro.mfws.work.left.LeftFragment;
import com.lorretro.mfws.work.left.fragmenttest.BaseSlidingFragmentActivity;
import com.lorretro.mfws.work.left.fragmenttest.SlidingMenu;
import com.lorretro.mfws.work.left.roundhead.CircularImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extends the sliding-menu activity base, which supplies the getSlidingMenu and
 * setBehindContentView calls used in initSlidingMenu.
 */
public class MainActivity extends BaseSlidingFragmentActivity {

	private static String TAG = "MainActivity";
	
	private Context mContext;
	/**
	 * Holds the 1-based number of the tab last chosen (1 work to 4 settings). It starts at 1
	 * because onCreate shows the work fragment first, and the tab listener reads it to skip
	 * reloading a list whose tab is already showing.
	 */
	private int pageIndex = 1;// 页面--用于跳转刷新数据
	// 工作、消息、通讯录、设置页面的布局
	private RelativeLayout rlWork, rlMessage, rlContact, rlSetting;
	private ImageView ivWork, ivMessage, ivContact, ivSetting, titlebarLeft, titlebarRight, titlebarLogo;
	/**
	 * findView fills both lists in the order work, message, contact, setting, so a list index
	 * equals setTabbar's index, which is pageIndex minus one.
	 */
	private List<ImageView> ivList = new ArrayList<ImageView>();
	private List<TextView> tvList = new ArrayList<TextView>();
	private WorkFragment workFragment;
	private MessageFragment messageFragment;
	private ContactFragment contactFragment;
	private SettingFragment settingFragment;
	private TextView tvWork, tvMessage, tvContact, tvSetting, titlebarTitle_Text;
	/**
	 * The fragment currently shown in tabcontent. replaceFragment hides it before showing the next
	 * one, so it must be set before any tab switch; onCreate sets it to the work fragment.
	 */
	private Fragment fragment;
	private FragmentTransaction transaction;
	protected SlidingMenu mSlidingMenu;

	/** 程序版本更新 **/
	private MyActivityManager activityManager;
	private File file;
	private String SAVE_APK_PATH;

	private String[] user_id;
	private String SAVE_REAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Directory of stored avatar images relative to the storage root. SaveImgPathInLoad rebuilds
	 * it.
	 */
	private String photoPath = null;
	private String imgNameSuffix = null;// 图片后缀名称，直接从string资源获取
	/**
	 * Full target file of the next avatar download, rebuilt by SaveImgPathInLoad and read by
	 * getContactImg.
	 */
	private String path = null;
	/**
	 * 是否首次加载消息内容
	 */
	private boolean isFirstMessage = true;
	/**
	 * 是否首次加载通讯录内容
	 */
	private boolean isContactFragment = true;
	// 地图初始化
	private LocationClient mLocationClient;
	private CircularImage MyHeadImg;
	/**
	 * File name of the avatar being handled. It is set per row in selectUserImgPathFromSqlPathToId
	 * and read by SaveImgPathInLoad, so it must be set before getContactImg runs. If it is not,
	 * the path ends with the previous name, or with the text "null" before any name has been set.
	 */
	private String avatarImgName;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = MainActivity.this;

		// Registers this activity with the shared manager whose finishAllActivity is called from
		// the logout, exit and forced-update paths below.
		activityManager = MyActivityManager.getInstance();
		activityManager.pushOneActivity(MainActivity.this);

		// 第一次请求更新 用来更新Main主页页面
		new VersionRequest(handlerVersion, mContext, null, "main").execute();
		// Joins the storage root, the dir resource, a separator, dir again and ".apk". The dir
		// resource is appended directly to the root with no separator added between them.
		SAVE_APK_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + mContext.getString(R.string.dir)
				+ File.separator + mContext.getString(R.string.dir) + ".apk";
		Log.e(TAG, "qqq" + SAVE_APK_PATH);
		file = new File(SAVE_APK_PATH);

		// Must run before any title bar click, because titlebarLeftOnClick uses mSlidingMenu
		// directly.
		initSlidingMenu();

		// 设置图片存储路径和图片后缀名称
		photoPath = mContext.getString(R.string.dir) + mContext.getString(R.string.dir_img) + File.separator;
		imgNameSuffix = mContext.getString(R.string.dir_imgNameSuffix);

		// The work fragment is added rather than replaced, and is stored in fragment so that the
		// first replaceFragment call has a fragment to hide.
		transaction = getFragmentManager().beginTransaction();// 开启一个Fragment事务
		workFragment = new WorkFragment();// 工作页面
		fragment = workFragment;// TAG
		transaction.add(R.id.tabcontent, workFragment);
		transaction.commit();

		findView();// 控件初始化

		// 获取百度地图的
		if ("1".equals(MfwsApplication.getCustomApplication().getIs_located())) {
			// Location tracking runs only when the application reports is_located as "1". In that
			// case the shared client is started first and LocationService is launched after it.
			MfwsApplication application = (MfwsApplication) getApplication();
			mLocationClient = application.mLocationClient;
			/**
			 * 启动百度定位SDK，获取设备的位置。
			 */
			mLocationClient.start();

			// 启动成功后开启服务
			Intent bingIntent = new Intent(MainActivity.this, LocationService.class);
			startService(bingIntent);
		}

		// Opens a readable database through the helper without keeping the result. After that, the
		// contact group and message list requests start, with handler as their callback.
		OpenHelperManager.getClaimHelper(mContext).getReadableDatabase();

		//联系人分组
		new ContactRequest(handler, mContext, new SelectContactDate().SelectDate(mContext), "Main").execute();
		//消息列表
		new MessageListRequest(mContext, handler, null).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume. When the session is flagged "YES", prefs are cleared and a
		// dialog appears whose only button opens Login and closes all registered activities.
		String offline = MfwsApplication.getCustomApplication().getOffline();
		if ("YES".equals(offline)) {
			MfwsApplication.getCustomApplication().clearPrefs(true);
			AlertDialog alertDialog = new AlertDialog.Builder(mContext).setMessage("已在其他设备登录，请重新登录！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(mContext, Login.class);
							startActivity(intent);
							activityManager.finishAllActivity();
						}
					}).create();

			// With both flags off, the dialog can only be left through its button, so the user
			// cannot stay on this screen.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}

	// 初始化ui
	public void findView() {
		// Each tab layout holds child views with the same ids, imageview and textview. That is why
		// they are looked up inside each tab layout rather than on the activity.
		titlebarLeft = (ImageView) this.findViewById(R.id.titlebar_left);
		titlebarRight = (ImageView) this.findViewById(R.id.titlebar_right);
		titlebarRight.setVisibility(View.GONE);
		titlebarLogo = (ImageView) this.findViewById(R.id.main_logo);
		titlebarTitle_Text = (TextView) this.findViewById(R.id.main_Text_Title);

		titlebarLeft.setOnClickListener(titlebarLeftOnClick);
		titlebarRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(mContext, "right", Toast.LENGTH_SHORT).show();
			}
		});

		// 绑定
		rlWork = (RelativeLayout) findViewById(R.id.view_work);
		rlMessage = (RelativeLayout) findViewById(R.id.view_message);
		rlContact = (RelativeLayout) findViewById(R.id.view_contact);
		rlSetting = (RelativeLayout) findViewById(R.id.view_setting);

		// 添加选项卡单击事件
		rlWork.setOnClickListener(new changeFragmentListener());
		rlMessage.setOnClickListener(new changeFragmentListener());
		rlContact.setOnClickListener(new changeFragmentListener());
		rlSetting.setOnClickListener(new changeFragmentListener());

		// 将四个ImageView 四个TextView初始化和存放到数组中
		ivWork = ((ImageView) rlWork.findViewById(R.id.imageview));
		ivMessage = ((ImageView) rlMessage.findViewById(R.id.imageview));
		ivContact = ((ImageView) rlContact.findViewById(R.id.imageview));
		ivSetting = ((ImageView) rlSetting.findViewById(R.id.imageview));
		ivList.add(ivWork);
		ivList.add(ivMessage);
		ivList.add(ivContact);
		ivList.add(ivSetting);

		tvWork = ((TextView) rlWork.findViewById(R.id.textview));
		tvMessage = ((TextView) rlMessage.findViewById(R.id.textview));
		tvContact = ((TextView) rlContact.findViewById(R.id.textview));
		tvSetting = ((TextView) rlSetting.findViewById(R.id.textview));
		tvList.add(tvWork);
		tvList.add(tvMessage);
		tvList.add(tvContact);
		tvList.add(tvSetting);

		// 设置初始化文本
		tvWork.setText(mContext.getString(R.string.fragment_work));
		tvMessage.setText(mContext.getString(R.string.fragment_message));
		tvContact.setText(mContext.getString(R.string.fragment_contact));
		tvSetting.setText(mContext.getString(R.string.fragment_setting));

		// 初始化底部按钮的状态
		tvWork.setTextColor(this.getResources().getColor(R.color.mfws_2485F1));
		tvMessage.setTextColor(this.getResources().getColor(R.color.mfws_AAAAAA));
		tvContact.setTextColor(this.getResources().getColor(R.color.mfws_AAAAAA));
		tvSetting.setTextColor(this.getResources().getColor(R.color.mfws_AAAAAA));

		ivWork.setBackground(getResources().getDrawable(R.drawable.work_selected));
		ivMessage.setBackground(getResources().getDrawable(R.drawable.message_unselected));
		ivContact.setBackground(getResources().getDrawable(R.drawable.contact_unselected));
		ivSetting.setBackground(getResources().getDrawable(R.drawable.setting_unselected));
	}

	/**
	 * 设置按钮被点击后的状态
	 * 
	 * @param index
	 */
	private void setTabbar(int index) {
		// 设置选项卡文字颜色，选中的高亮
		TextView tvTemp;
		// index is 0-based (0 work to 3 settings). The loop highlights only the text at that
		// index, and each branch below sets the icons and title bar for its tab.
		int size = tvList.size();
		for (int i = 0; i < size; i++) {
			tvTemp = tvList.get(i);
			if (i == index) {
				tvTemp.setTextColor(this.getResources().getColor(R.color.mfws_2485F1));
			} else {
				tvTemp.setTextColor(this.getResources().getColor(R.color.mfws_AAAAAA));
			}
		}
		if (index == 0) {
			ivWork.setBackground(getResources().getDrawable(R.drawable.work_selected));
			ivMessage.setBackground(getResources().getDrawable(R.drawable.message_unselected));
			ivContact.setBackground(getResources().getDrawable(R.drawable.contact_unselected));
			ivSetting.setBackground(getResources().getDrawable(R.drawable.setting_unselected));

			titlebarLogo.setVisibility(View.VISIBLE);
			titlebarRight.setVisibility(View.GONE);
			titlebarTitle_Text.setVisibility(View.GONE);
		} else if (1 == index) {
			ivWork.setBackground(getResources().getDrawable(R.drawable.work_unselected));
			ivMessage.setBackground(getResources().getDrawable(R.drawable.message_selected));
			ivContact.setBackground(getResources().getDrawable(R.drawable.contact_unselected));
			ivSetting.setBackground(getResources().getDrawable(R.drawable.setting_unselected));

			titlebarTitle_Text.setText("消息中心");
			titlebarTitle_Text.setVisibility(View.VISIBLE);
			titlebarLogo.setVisibility(View.GONE);
			titlebarRight.setVisibility(View.GONE);
		} else if (2 == index) {
			ivWork.setBackground(getResources().getDrawable(R.drawable.work_unselected));
			ivMessage.setBackground(getResources().getDrawable(R.drawable.message_unselected));
			ivContact.setBackground(getResources().getDrawable(R.drawable.contact_selected));
			ivSetting.setBackground(getResources().getDrawable(R.drawable.setting_unselected));

			titlebarTitle_Text.setText("通讯录");
			titlebarTitle_Text.setVisibility(View.VISIBLE);
			titlebarLogo.setVisibility(View.GONE);
			titlebarRight.setVisibility(View.GONE);
		} else {
			ivWork.setBackground(getResources().getDrawable(R.drawable.work_unselected));
			ivMessage.setBackground(getResources().getDrawable(R.drawable.message_unselected));
			ivContact.setBackground(mContext.getResources().getDrawable(R.drawable.contact_unselected));
			ivSetting.setBackground(getResources().getDrawable(R.drawable.setting_selected));

			titlebarTitle_Text.setText("设置");
			titlebarTitle_Text.setVisibility(View.VISIBLE);
			titlebarLogo.setVisibility(View.GONE);
			titlebarRight.setVisibility(View.GONE);
		}
	}

	// 底部选项卡切换
	private void setSelectTab(int index) {
		// index is 1-based and becomes the new pageIndex. For example, 3 calls setTabbar(2),
		// creates ContactFragment on first use, shows it and sets pageIndex to 3. Values outside 1
		// to 4 change nothing.
		switch (index) {
		case 1:
			setTabbar(index - 1);
			if (null == workFragment) {
				workFragment = new WorkFragment();
			}
			replaceFragment(workFragment);
			pageIndex = 1;
			break;
		case 2:
			setTabbar(index - 1);
			if (null == messageFragment) {
				messageFragment = new MessageFragment();
			}
			replaceFragment(messageFragment);
			pageIndex = 2;

			break;
		case 3:
			setTabbar(index - 1);
			if (null == contactFragment) {
				contactFragment = new ContactFragment();
			}
			replaceFragment(contactFragment);
			pageIndex = 3;
			break;
		case 4:
			setTabbar(index - 1);
			if (null == settingFragment) {
				settingFragment = new SettingFragment();
			}
			replaceFragment(settingFragment);
			pageIndex = 4;

			break;
		default:
			break;
		}
	}

	/**
	 * Switches tabs by hiding and showing rather than replacing, so each fragment keeps its views
	 * once added. A fragment is added to the container only on its first display, and choosing the
	 * fragment already shown does nothing.
	 */
	public void replaceFragment(Fragment to) {
		if (fragment != to) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			if (!to.isAdded()) {
				transaction.hide(fragment).add(R.id.tabcontent, to).commit();
			} else {
				transaction.hide(fragment).show(to).commit();
			}
			// Updated after the commit so that the next call hides this fragment.
			fragment = to;
		}
	}

	/**
	 * Opens the left sliding menu built in initSlidingMenu.
	 */
	View.OnClickListener titlebarLeftOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mSlidingMenu.showMenu(true);
		}
	};


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-press event (repeat count 0) opens the exit dialog; held-key repeats
		// and other keys get default handling. Returning true stops the activity from finishing on
		// its own.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			new AlertDialog.Builder(mContext).setTitle(R.string.prompt).setMessage("确定退出程序？")
					.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							activityManager.finishAllActivity();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 动态加载左侧侧滑菜单
	 */
	private void initSlidingMenu() {

		// Sizes are fractions of the screen width, using integer division. On a 1080-pixel-wide
		// screen, the shadow is 1080/40 = 27 px and the main page keeps 1080/10 = 108 px visible
		// while the menu is open.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;// 获取分辨率宽度
		setBehindContentView(R.layout.fragment_work_left);// 设置侧滑菜单布局

		// LeftFragment fills main_left_fragment. The transaction is committed after
		// setBehindContentView has set the menu layout.
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		LeftFragment mFrag = new LeftFragment();
		transaction.replace(R.id.main_left_fragment, mFrag);
		transaction.commit();

		mSlidingMenu = getSlidingMenu();

		mSlidingMenu.setShadowWidth(mScreenWidth / 40);// 设置阴影的宽度
		mSlidingMenu.setBehindOffset(mScreenWidth / 10);// SlidingMenu划出时主页面显示的剩余宽度

		mSlidingMenu.setFadeDegree(0.35f);// SlidingMenu滑动时的渐变程度
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow); // 设置阴影图片
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.setFadeEnabled(true);// 设置程度滑动效果
		mSlidingMenu.setBehindScrollScale(0.333f);
	}

	/**
	 * One instance is attached to each of the four tabs. Being an inner class, it reads and
	 * updates the activity's flags and pageIndex.
	 */
	public class changeFragmentListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.view_work:

				setSelectTab(1);
				break;
			case R.id.view_message:
				// The first message-tab click only clears the flag. Later clicks refresh the list
				// when arriving from another tab (pageIndex not 2), so tapping the open tab again
				// does not reload it. The check reads pageIndex before setSelectTab changes it.
				if (isFirstMessage) {
					isFirstMessage = false;
				} else {
					Log.e("---------Main-messageFragment----------", "----------------------" + pageIndex);
					if (pageIndex != 2) {
						messageFragment.refresh();// 刷新消息列表
					}
				}
				setSelectTab(2);

				break;
			case R.id.view_contact:
				// Contacts follow the same pattern. After the first visit, arriving from another
				// tab rebuilds the adapter from getDataList("", "") and sets it on
				// ContactFragment's static list view before the tab is shown.
				if (isContactFragment) {
					isContactFragment = false;
				} else {
					if (pageIndex != 3) {
						Log.e("---------Main-messageFragment----------", "----------------------" + pageIndex);
						ContactFragment.contactAdapter = new ContactAdapter(mContext,
								ContactFragment.inflater, ContactFragment.getDataList("", ""));
						ContactFragment.listView.setAdapter(ContactFragment.contactAdapter);
					}
				}
				
				setSelectTab(3);

				break;
			case R.id.view_setting:
				setSelectTab(4);
				break;
			default:

				break;
			}
		}
	}

	/******** 通讯接口 ********/
	private Handler handler = new Handler() {
		// Receives results from the requests that were given this handler. Code 600 stops
		// LocationService, clears prefs and forces a re-login through a dialog that cannot be
		// dismissed. Code 0 rescans stored avatar paths, and all other codes are ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 多设备登录
			case 600:
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				AlertDialog alertDialog = new AlertDialog.Builder(mContext).setMessage("已在其他设备登录，请重新登录！")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(mContext, Login.class);
								startActivity(intent);
								activityManager.finishAllActivity();
							}
						}).create();

				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setCancelable(false);
				alertDialog.show();
				break;
			case 0:
				Log.e("---------------MAIN---setImageBitmap", "-------地址------" + MyHeadImg);
				selectUserImgPathFromSqlPathToId(mContext,"MAIN");
				break;
			}
		};
	};

	// ======================== 获取版本号 ========================

	// 更新消息机制
	private Handler handlerVersion = new Handler() {
		// size and path are read from the bundle up front so the update buttons can pass them to
		// UpdateVersionActivity. Bundle.getString returns null for a key that is missing.
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			final String str = b.getString("size");
			final String path = b.getString("path");

			switch (msg.what) {
			case 1:
				Toast.makeText(mContext, "服务器异常，稍候重试", Toast.LENGTH_LONG).show();
				break;
			case 10000:
				Toast.makeText(mContext, "网络不给力", Toast.LENGTH_LONG).show();
				break;
			// 多设备登录
			case 600:
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				AlertDialog alertDialog = new AlertDialog.Builder(mContext).setMessage("已在其他设备登录，请重新登录！")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(mContext, Login.class);
								startActivity(intent);
								activityManager.finishAllActivity();
							}
						}).create();

				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setCancelable(false);
				alertDialog.show();
				break;
			// 弱提示版本更新
			case 20001:
				// Optional update: "以后再说" just closes the dialog, and accepting opens
				// UpdateVersionActivity with type "20001".
				new AlertDialog.Builder(mContext).setMessage("已检测到新版本，是否更新？")
						.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.putExtra("size", str);
								intent.putExtra("path", path);
								intent.putExtra("type", "20001");
								intent.setClass(mContext, UpdateVersionActivity.class);
								startActivity(intent);
							}
						}).setNegativeButton("以后再说", null).show();
				break;
			// 强制版本更新
			case 20002:
				// Mandatory update: the user can only update, or close, which finishes every
				// registered activity. Outside touches are ignored, and the key listener below
				// consumes back presses.
				AlertDialog yesAlert = new AlertDialog.Builder(mContext)
						.setMessage("已检测到新版本，请升级")
						.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.putExtra("size", str);
								intent.putExtra("path", path);
								intent.putExtra("type", "20002");
								intent.setClass(mContext, UpdateVersionActivity.class);
								startActivity(intent);
							}
						})
						.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								activityManager.finishAllActivity();
							}
						}).create();

				// 拦截手机返回键，点击返回键不做任何事件处理
				yesAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Consuming back keeps the dialog open; all other keys get default
						// handling.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						} else {
							return false;
						}
					}
				});
				yesAlert.setCanceledOnTouchOutside(false);
				yesAlert.show();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 		UserInfo表中存储本地的头像路径，本地没有该图片时根据对应的user_id拉取头像
	 * @param mContext 上下文
	 * @param type 调用来源
	 */
	public void selectUserImgPathFromSqlPathToId(Context mContext, String type) {
			// Walks every AVATAR_PATH row in FW_USERINFO. For each non-empty path, it makes sure
			// the parent folder exists; when the file itself is missing, it looks up that row's
			// user_id and starts a download. For example, "/s/app/img/u7.png" gives avatarImgName
			// "u7.png" and the folder "/s/app/img".
			StringBuffer sbPath = new StringBuffer();
			sbPath.append("select AVATAR_PATH from FW_USERINFO ");
			CommonDao pathDao = new CommonDao(mContext);
			List<Map<String, Object>> listPathALL = pathDao.getObjectList(sbPath.toString(), null);
	
			for (int i = 0; i < listPathALL.size(); i++) {
				String sPath = listPathALL.get(i).get("avatarPath").toString();
				if (StringUtil.notEmpty(sPath)) {
					// The name is the text after the last "/", and the folder below is the text
					// before it.
					avatarImgName = sPath.substring(sPath.lastIndexOf("/")+1,sPath.length());
					/*
					 * sPath不为空的时候创建本地文件目录
					 * */
					File f = new File(sPath.substring(0, sPath.lastIndexOf("/")));
					if (!f.exists()) {
						f.mkdirs();
					}
					
					/*
					 * 根据SqlPath查找对应user_id
					 * */
					StringBuffer sbId = new StringBuffer();
					// Single quotes in the path are doubled so it can sit inside an SQL string
					// literal; for example, a'b becomes 'a''b'.
					sbId.append("select user_id from FW_USERINFO where AVATAR_PATH = '");
					sbId.append(sPath.replace("'", "''"));
					sbId.append("'");
	
					/*
					 * 判断本地是否有图片，没有的话就拉取图片
					 * */
					File fsPath = new File(sPath);
					// Downloads happen only for missing files, and existing avatars are left
					// alone. getContactImg depends on avatarImgName having just been set for this
					// row.
					if (!fsPath.exists()) {
						Object obj = new CommonDao(mContext).getObject(sbId.toString(), null);
						String sId = obj.toString();
						getContactImg(sId,mContext);
					}
				}
			}
	}
	
	/**
	 * Builds the target file path first, then passes it with the user id to
	 * ContactHeadPortraitRequest, which reports back through handler.
	 */
	public void getContactImg(String sId, Context mContext){
		SaveImgPathInLoad(mContext);
		// 添加传值路径到bundle
		Bundle bundle = new Bundle();
		bundle.putString("path", path);
		bundle.putString("user_id", sId);
		// 网络请求 获取Img图片
		ContactHeadPortraitRequest contactHeadPortraitRequest = new ContactHeadPortraitRequest(handler, mContext,bundle);
		contactHeadPortraitRequest.execute();
		
	}
	
	
	// 保存图片路径
	public void SaveImgPathInLoad(Context mContext) {
		// This local variable shadows the field of the same name. The method rebuilds photoPath,
		// creates the folder if needed, then sets path to the folder plus avatarImgName. For
		// example, root /s, dir /app, dir_img /img and name u7.png give /s/app/img/u7.png.
		String SAVE_REAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
		// 设置图片存储路径和图片后缀名称

		photoPath = mContext.getString(R.string.dir) + mContext.getString(R.string.dir_img) + File.separator;
		// 创建目录文件夹
		path = null;

		// mkdirs also creates any missing parent folders.
		File f = new File(SAVE_REAL_PATH + photoPath);
		if (!f.exists()) {
			f.mkdirs();
		}

		path = SAVE_REAL_PATH + photoPath + avatarImgName;
	}
}
