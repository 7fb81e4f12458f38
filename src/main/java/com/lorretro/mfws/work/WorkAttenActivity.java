/*
 * Runs the attendance clock-in screen: it loads the user's attendance rules from the server,
 * tracks the device position on a Baidu map, and lets the user record one of up to four daily
 * shifts with optional photos. GetRuleRequest answers into handler, which stores the server time,
 * the per-shift rules and the valid locations, then picks the two-button or four-button layout and
 * starts a one-second clock. Pressing a shift opens the clock panel, where timingHandler keeps
 * recomputing the late/early/location status from timeCompare and checkLoc. Confirming sends
 * CheckOnRequest to clockHandler, which then uploads the shift's photos one at a time through
 * handler_pic. It ends by showing the outcome and reloading the rules.
 */
package com.lorretro.mfws.work;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.visit.VisitPicBrowseActivity;
import com.lorretro.mfws.work.request.CheckOnPicRequest;
import com.lorretro.mfws.work.request.CheckOnRequest;
import com.lorretro.mfws.work.request.GetRuleRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 
 * @function 考勤打卡
 * 
 */
public class WorkAttenActivity extends BaseActivity implements OnClickListener {
	private static String TAG = "WorkAttenActivity";
	private Context mContext;

	/**
	 * Location part of the status string, "0" normal and "1" out of range; it is static, so every
	 * instance of this activity shares it, and signIn resets it to "0" before each check.
	 */
	public static String exc_location_status;
	/**
	 * "0" together with a shift's located flag of "0" makes signIn check the position against
	 * locationList; the server's isAttendance value replaces this in handler case 0 and is also
	 * sent back as isFollowed.
	 */
	private String isAttendance = "1";
	private TextView tv_title_dialog_clock_show1_in,
			tv_title_dialog_clock_show2_in, tv_title_dialog_clock,
			tv_title_dialog_location_show_in, visit_tv_photo_dialog_clock;
	private ImageView visit_iv_photo1_dialog_clock_in,
			visit_iv_photo2_dialog_clock_in, visit_iv_photo3_dialog_clock_in,
			visit_iv_photo4_dialog_clock_in;
	private Button btn_sure;
	private TextView tv_time, tv_location, tv_record;
	private Button btn_location;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LocationClient mLocationClient;
	private MyLocationListener mMyLocationListener;
	private String dutyTypeName, dutyTime;
	private int dutyType;
	// 考勤规则
	private String am_on_flag = "";
	private String am_off_flag = "";
	private String pm_on_flag = "";
	private String pm_off_flag = "";
	private String am_on;
	private String am_off;
	private String pm_on;
	private String pm_off;
	/**
	 * Per-shift located flags default to "1", which skips the location check until the server
	 * rules say otherwise.
	 */
	private String am_on_located = "1";
	private String am_off_located = "1";
	private String pm_on_located = "1";
	private String pm_off_located = "1";
	/**
	 * Valid places from the rules response, each map holding "lon", "lat" and "valid_circle"
	 * (radius in meters) as strings.
	 */
	private List<Map<String, String>> locationList;
	private String record_count;
	public RelativeLayout rl;
	public RelativeLayout rl_four;
	public TextView tv_clock_in_am;
	public TextView tv_clock_in_pm;
	public TextView tv_clock_out_am;
	public TextView tv_clock_out_pm;
	public RelativeLayout rl_clock_in;
	public RelativeLayout rl_clock_out;
	private ImageView ivClockIn;
	private ImageView ivClockOut;
	private TextView tvClockIn;
	private TextView tvClockOut;
	private LinearLayout llClock;
	private ImageView btn_dialog_del_clock_in;
	/**
	 * Keeps timingHandler from being started a second time when the rules are reloaded after each
	 * clock-in.
	 */
	private boolean isTimeHandlerRun = false;
	/**
	 * True while the clock panel is open; onKeyDown uses it so Back closes the panel instead of
	 * leaving the screen.
	 */
	private boolean isLlClockShow = false;
	/**
	 * Server time in milliseconds, set from the rules response and advanced locally by 1000 on
	 * every timingHandler tick.
	 */
	private long sysTime;
	private String status, record_id;
	private String date;
	/**
	 * Index into pathList of the photo currently being uploaded; handler_pic advances it after
	 * each success.
	 */
	int count = 0;
	/**
	 * Full path of the photo the camera was last asked to write, so onActivityResult can compress
	 * that file.
	 */
	private String curPicPath;
	private ImageView titlebarLeft;
	/**
	 * pathList and list run in parallel: the same index gives a photo's file path and its decoded
	 * bitmap.
	 */
	private List<String> pathList = new ArrayList<String>();
	private List<Bitmap> list = new ArrayList<Bitmap>();
	
	/**
	 * View tags for the photo slots: NONE ignores taps, ADD opens the camera, PIC opens the photo
	 * browser.
	 */
	private final String NONE = "0", ADD = "1", PIC = "2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_atten);
		mContext = this;

		
		initView();
		initViewFour();
		initClockView();
		titlebarLeft = (ImageView) findViewById(R.id.titlebar_left);
		titlebarLeft.setOnClickListener(baseBackListener);
		tv_record = (TextView) findViewById(R.id.tv_record);
		// Opens the attendance history; showClockView disables this while the clock panel is open.
		tv_record.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WorkAttenActivity.this, AttendanceRecordActivity.class);
				startActivity(intent);
				
			}
		});
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_time.setText("获取中 请稍候... ... ");
		tv_location = (TextView) findViewById(R.id.tv_location);
		btn_location = (Button) findViewById(R.id.btn_location);
		btn_location.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 重新定位
				int reqCode = mLocationClient.requestLocation();
				Log.e("Mady", "---------定位service--------@LocationClient请求码---------------"
						+ reqCode);
				str_address = "";
				tv_location.setText("定位中 请稍候... ... ");
				tv_title_dialog_location_show_in.setText("定位中 请稍候... ... ");
				// The client is started again only when requestLocation returns 1;
				// MyLocationListener stops it after every fix, so each start yields one update.
				if (1 == reqCode) {
					mLocationClient.start();
				}
			}
		});
		mMapView = (MapView) findViewById(R.id.map_view);
		mBaiduMap = mMapView.getMap();
		// 在MapView的子控件中找到缩放按钮并隐藏
		int childCount = mMapView.getChildCount();
		View zoom = null;
		for (int i = 0; i < childCount; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		zoom.setVisibility(View.GONE);
		// 定位图层的显示方式
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		mCurrentMarker = null;
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode,
				true, mCurrentMarker));
		mBaiduMap.setMyLocationEnabled(true);
		// 定位初始化
		mLocationClient = ((MfwsApplication) getApplication()).mLocationClient;
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		mLocationClient.start();

		Bundle bundle = new Bundle();
		bundle.putString("id", MfwsApplication.getCustomApplication()
				.getUserId_2());
		// The rules request must come back before any shift can be clocked: until then every
		// signIn flag is "" and signIn answers that the shift was already done.
		new GetRuleRequest(mContext, handler, bundle).execute();
	}

	private void initView() {
		rl = (RelativeLayout) findViewById(R.id.clock);

		rl_clock_in = (RelativeLayout) rl.findViewById(R.id.rl_clock_in);
		ivClockIn = (ImageView) rl.findViewById(R.id.btn_clock_in);
		ivClockOut = (ImageView) rl.findViewById(R.id.btn_clock_out);
		tvClockIn = (TextView) rl.findViewById(R.id.tv_clock_in);
		tvClockOut = (TextView) rl.findViewById(R.id.tv_clock_out);
		// In the two-button layout, clock-in uses the morning start rule as duty type 1.
		rl_clock_in.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				signIn(am_on_flag, am_on_located, am_on, 1, "上班打卡");
			}
		});
		rl_clock_out = (RelativeLayout) rl.findViewById(R.id.rl_clock_out);
		rl_clock_out.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clock-out in the two-button layout uses the afternoon end rule as duty type 4,
				// so it is treated as a sign-out by timeCompare.
				signIn(pm_off_flag, pm_off_located, pm_off, 4, "下班打卡");
			}
		});
	}

	private void initViewFour() {
		rl_four = (RelativeLayout) findViewById(R.id.clock_four);

		tv_clock_in_am = (TextView) rl_four.findViewById(R.id.tv_clock_in_am);
		tv_clock_in_am.setOnClickListener(this);
		tv_clock_in_pm = (TextView) rl_four.findViewById(R.id.tv_clock_in_pm);
		tv_clock_in_pm.setOnClickListener(this);
		tv_clock_out_am = (TextView) rl_four.findViewById(R.id.tv_clock_out_am);
		tv_clock_out_am.setOnClickListener(this);
		tv_clock_out_pm = (TextView) rl_four.findViewById(R.id.tv_clock_out_pm);
		tv_clock_out_pm.setOnClickListener(this);
	}
	private void showNumber() {
		
		// record_count "2" selects the two-button layout; any other value, including null, selects
		// the four-button layout.
		if ("2" == record_count || "2".equals(record_count)) {
			// clock 两个按钮
			rl.setVisibility(View.VISIBLE);
			rl_four.setVisibility(View.GONE);
			// A signIn flag of "0" means the shift is already recorded, so its button is drawn in
			// the finished style; signIn refuses it for the same value.
			if ("0".equals(am_on_flag)) {
				rl_clock_in.setBackgroundResource(R.drawable.clock_finish_left);
				ivClockIn.setBackgroundResource(R.drawable.work_iv_am_clock_finish);
				tvClockIn.setTextColor(getResources().getColor(R.color.mfws_CCCCCC));
			}
			if ("0".equals(pm_off_flag)) {
				rl_clock_out.setBackgroundResource(R.drawable.clock_finish_right);
				ivClockOut.setBackgroundResource(R.drawable.work_iv_pm_clock_finish);
				tvClockOut.setTextColor(getResources().getColor(R.color.mfws_CCCCCC));
			}
		} else {
			// clock_four
			rl.setVisibility(View.GONE);
			rl_four.setVisibility(View.VISIBLE);
			if ("0".equals(am_on_flag)) {
				tv_clock_in_am.setBackgroundResource(R.drawable.clock_finish_left);
				tv_clock_in_am.setTextColor(getResources().getColor(R.color.mfws_CCCCCC));
			}
			if ("0".equals(am_off_flag)) {
				tv_clock_out_am.setBackgroundResource(R.drawable.clock_finish_middle);
				tv_clock_out_am.setTextColor(getResources().getColor(R.color.mfws_CCCCCC));
			}
			if ("0".equals(pm_on_flag)) {
				tv_clock_in_pm.setBackgroundResource(R.drawable.clock_finish_middle);
				tv_clock_in_pm.setTextColor(getResources().getColor(R.color.mfws_CCCCCC));
			}
			if ("0".equals(pm_off_flag)) {
				tv_clock_out_pm.setBackgroundResource(R.drawable.clock_finish_right);
				tv_clock_out_pm.setTextColor(getResources().getColor(R.color.mfws_CCCCCC));
			}
		}
	}
	/**
	 * 检查定位异常
	 */
	private void checkLoc() {
		// Sets exc_location_status to "0" as soon as one valid place contains the current position
		// and stops; it ends at "1" only if every place is out of range. Example: one place with
		// valid_circle "200" at 150 m gives "0"; a single place at 250 m gives "1". An empty list
		// leaves the "0" that signIn set.
		for(int i = 0; i < locationList.size(); i++){
			Map<String, String> map = locationList.get(i);
			String lonStr = map.get("lon");
			String latStr = map.get("lat");
			String rangeStr = map.get("valid_circle");// 此处range单位为米
			// The rules strings are parsed as doubles here, so a missing or non-numeric value
			// throws NumberFormatException.
			double range_rel = Double.valueOf(rangeStr);
			double lon = Double.valueOf(lonStr);
			double lat = Double.valueOf(latStr);
			double range = getDistance(lon, lat, currentLonStr, currentLatStr);
			// A distance exactly equal to the radius counts as inside.
			if((range > range_rel)){
				// 有效范围之外
				exc_location_status = "1";// 0,正常，1，异常
			}else{
				// 有效范围之内
				exc_location_status = "0";
				break;
			}
		}
		
	}

	/**
	 * 转化为弧度(rad)
	 * */
	private static double rad(double d) {
		// Degrees to radians, for example 180 becomes Math.PI.
		return d * Math.PI / 180.0;
	}
	/**
	 * 地球半径
	 */
	private static final double EARTH_RADIUS = 6378137.0;
	/**
	 * 求两经纬度距离
	 *
	 * @param longitude1 起点的经度
	 * @param latitude1 起点的纬度
	 * @param longitude2 终点的经度
	 * @param latitude2 终点的纬度
	 * @return 距离，单位：米
	 */
	public static double getDistance(double longitude1, double latitude1,
			double longitude2, double latitude2) {
		// 纬度
		double lat1 = rad(latitude1);
		// Haversine great-circle distance on a sphere of EARTH_RADIUS meters: a and b are the
		// latitude and longitude differences in radians, and 2·asin(sqrt(...)) is the central
		// angle. Example: two points 0.001° of latitude apart give an angle of about 1.745e-5 rad,
		// times 6378137 is about 111.3 m.
		double lat2 = rad(latitude2);
		// 经度
		double lon1 = rad(longitude1);
		double lon2 = rad(longitude2);

		// 纬度之差
		double a = lat1 - lat2;
		// 经度之差
		double b = lon1 - lon2;
		// 计算两点距离的公式
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(b / 2), 2)));
		// 弧长乘地球半径, 返回单位: 米
		s = s * EARTH_RADIUS;
		// Rounds the meters to four decimal places, for example 111.31949079 becomes 111.3195.
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}

	/**
	 * 单击监听
	 */
	@Override
	public void onClick(View v) {
		// Handles the four-button layout; each shift passes its own flag, located flag, standard
		// time, duty type 1 to 4 and title to signIn.
		switch (v.getId()) {
		case R.id.tv_clock_in_am:
			signIn(am_on_flag, am_on_located, am_on, 1, "上午上班");
			break;
		case R.id.tv_clock_out_am:
			signIn(am_off_flag, am_off_located, am_off, 2, "上午下班");
			break;
		case R.id.tv_clock_in_pm:
			signIn(pm_on_flag, pm_on_located, pm_on, 3, "下午上班");
			break;
		case R.id.tv_clock_out_pm:
			signIn(pm_off_flag, pm_off_located, pm_off, 4, "下午下班");
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the clock panel for one shift after two checks: an address must have been received,
	 * and the shift's flag must be "1" (not yet recorded). It stores the shift's duty type, name
	 * and standard time so timingHandler and the submit button use them.
	 */
	private void signIn(String signFlag, String locFlag, String dutyTime,
			int dutyType, String dutyTypeName) {
		// An empty str_address means no fix has arrived since start or since the relocate button
		// cleared it.
		if (!StringUtil.notEmpty(str_address)) {
			Toast.makeText(mContext, "定位失败,请重新定位", Toast.LENGTH_LONG).show();
		} else {
			// 考勤签到
			if ("1".equals(signFlag)) {
				// 看是否需要定位
				exc_location_status = "0";
				// Position is checked only when both the global isAttendance and this shift's
				// located flag are "0"; otherwise the location part of the status stays "0".
				if ("0".equals(isAttendance) && "0".equals(locFlag)) {

					checkLoc();

				}
				// 弹出签到框
				this.dutyType = dutyType;
				this.dutyTypeName = dutyTypeName;
				this.dutyTime = dutyTime;
				// Disables the rest of the screen while the panel is shown; the panel's close
				// button and Back undo this through showAttenView.
				showClockView();
				tv_title_dialog_clock.setText(dutyTypeName);
				tv_title_dialog_location_show_in.setText(str_address);
				// Clears the status label; the next timingHandler tick fills it in, so it can stay
				// empty for up to one second.
				tv_title_dialog_clock_show2_in.setText("");
			} else {
				Toast.makeText(mContext, "此班次已经打过卡了", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Map display settings used once when the location layer is configured in onCreate.
	 */
	private MyLocationConfiguration.LocationMode mCurrentMode;
	BitmapDescriptor mCurrentMarker;
	/**
	 * Only the first fix animates the map to the user's position; later fixes update the location
	 * dot and zoom without recentring.
	 */
	boolean isFirstLoc = true;

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Stopping here makes every start of the client deliver a single fix.
			mLocationClient.stop();
			// mMapView 销毁后不在处理新接收的位置
			// mMapView is nulled in onDestroy, so fixes that arrive after destruction are ignored.
			if (location == null || mMapView == null) {
				return;
			}
			Log.e("mady", "考勤定位-----------------" + location.getAddrStr() + "--------"
					+ location.getLatitude() + "----------" + location.getLongitude());
			// Stores the raw coordinates used by checkLoc and sent with the clock-in and to
			// ExceptionActivity.
			currentLonStr = location.getLongitude();
			currentLatStr = location.getLatitude();
			str_address = location.getAddrStr();
			tv_location.setText(str_address);
			tv_title_dialog_location_show_in.setText(str_address);
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			// Every fix resets the zoom level to 15.
			MapStatus ms = new MapStatus.Builder().zoom(15).build();
			MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(ms);
			mBaiduMap.setMapStatus(msu);
			Log.e("WorkAttendActivity", "mBaiduMap.getMin:" + mBaiduMap.getMinZoomLevel());
			Log.e("WorkAttendActivity", "mBaiduMap.getMax:" + mBaiduMap.getMaxZoomLevel());
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}

		}

	}

	/**
	 * Most recent address from the location SDK; signIn relies on it being non-empty before it
	 * opens the clock panel.
	 */
	public String str_address;
	public double currentLatStr;
	public double currentLonStr;

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		// The MapView must be told about lifecycle changes; onDestroy calls its onDestroy too.
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Detaches only this activity's listener from the shared client so fixes stop reaching a
		// destroyed screen.
		mLocationClient.unRegisterLocationListener(mMyLocationListener);
		mLocationClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		// Setting the view to null makes MyLocationListener ignore any later fix.
		mMapView = null;
		// Stops the one-second loop, which otherwise keeps reposting itself.
		timingHandler.removeMessages(10004);
		// Removes any photos left for the current date, as they were not uploaded.
		deletePics();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// These four codes are the camera requests from photo slots 1 to 4; the taken file is
		// shrunk and the slots are redrawn.
		if (requestCode == 130 || requestCode == 131 || requestCode == 132 || requestCode == 133) {
			compressPic(curPicPath);
			updatePic();
		} else if (requestCode == 145 && resultCode == 138) {
			// Code 145 is the photo browser opened by showPics; only result code 138 with isDelete
			// true triggers a reload of the remaining photos.
			boolean isDelete = data.getBooleanExtra("isDelete", false);
			if (isDelete) {
				updatePic();				
			}
		} 
	}

	/**
	 * 用户按返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the panel open, Back closes it and is consumed; otherwise the normal Back
			// handling leaves the screen.
			if (isLlClockShow) {
				isLlClockShow = false;
				showAttenView();
			} else {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Receives the rules response from GetRuleRequest, both at start and after each clock-in
	 * through flushAttenRule. what 0 is success, 1 a failed request, 10000 no network and 600 a
	 * login on another device.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The clock shown is built from the server time, not the device time.
				sysTime = msg.getData().getLong("sysTime");
				SimpleDateFormat dateFormat = new SimpleDateFormat("E HH:mm:ss");
				tv_time.setText(dateFormat.format(new Date(sysTime)));

				// 刷新日期
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// date names the day folder for photos and is part of the SharedPreferences key
				// written on submit.
				date = format.format(new Date(sysTime));
				// 清空文件夹缓存
				deletePics();

				// 时间显示
				if (!isTimeHandlerRun) {
					// The timing loop is started only once; later rule reloads only replace
					// sysTime, and the running loop continues from the new value.
					timingHandler.sendEmptyMessageDelayed(10004, 1000);
					isTimeHandlerRun = true;
				}
				// Every rule field is overwritten, so a key missing from the response sets the
				// field to null.
				isAttendance = msg.getData().getString("isAttendance");
				// 考勤规则
				record_count = msg.getData().getString("record_count");
				am_on_flag = msg.getData().getString("am_on_flag");
				am_off_flag = msg.getData().getString("am_off_flag");
				pm_on_flag = msg.getData().getString("pm_on_flag");
				pm_off_flag = msg.getData().getString("pm_off_flag");
				am_on = msg.getData().getString("am_on_time");
				am_off = msg.getData().getString("am_off_time");
				pm_on = msg.getData().getString("pm_on_time");
				pm_off = msg.getData().getString("pm_off_time");
				am_on_located = msg.getData().getString("am_on_located");
				am_off_located = msg.getData().getString("am_off_located");
				pm_on_located = msg.getData().getString("pm_on_located");
				pm_off_located = msg.getData().getString("pm_off_located");

				// msg.obj carries the list of valid places used by checkLoc.
				locationList = (List<Map<String, String>>) msg.obj;

				// Redraws the buttons with the new flags, which also makes the layout visible
				// again after flushAttenRule hid it.
				showNumber();

				break;
			case 1:// 请求失败
				Toast.makeText(mContext, "获取考勤规则失败：" + msg.getData().getString("msg"),
						Toast.LENGTH_SHORT).show();
				break;
			case 10000:// 网络异常时给提示
				Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_SHORT).show();
				break;
			case 600:// 判定在其他设备登录
				// The session is invalid: the location service is stopped and the saved login
				// cleared before the dialog asks the user to log in again.
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// The isPopWin flag keeps repeated 600 messages from stacking dialogs; it is set
				// back to true when the user confirms.
				if (isPopWin) {
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(mContext)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(mContext, Login.class);
									startActivity(intent);
									activityManager.finishAllActivity();
									isPopWin = true;
								}
							}).create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				break;
			}
		}

	};

	/**
	 * 每秒刷新时间并判断打卡状态
	 */
	private Handler timingHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10004:
				// Advances the server-based clock locally, one second per message.
				sysTime = sysTime + 1000;
				SimpleDateFormat dateFormat = new SimpleDateFormat("E HH:mm:ss");
				tv_time.setText(dateFormat.format(new Date(sysTime)));
				tv_title_dialog_clock_show1_in.setText(dateFormat.format(new Date(sysTime)));
				// dutyTime is only set once signIn has opened the panel, so the status is computed
				// only for the chosen shift.
				if (StringUtil.notEmpty(dutyTime)) {
					timeCompare(dutyTime);
					// Each character of status is a flag for late, early and location in that
					// order, and each code maps to one label. Example: "101" is late and outside
					// the valid places.
					if ("100".equals(status)) {
						tv_title_dialog_clock_show2_in.setText("迟到");
						tv_title_dialog_clock_show2_in.setTextColor(getResources().getColor(R.color.red));
					} else if ("010".equals(status)) {
						tv_title_dialog_clock_show2_in.setText("早退");
						tv_title_dialog_clock_show2_in.setTextColor(getResources().getColor(R.color.red));
					} else if ("001".equals(status)) {
						tv_title_dialog_clock_show2_in.setText("地点异常");
						tv_title_dialog_clock_show2_in.setTextColor(getResources().getColor(R.color.red));
					} else if ("101".equals(status)) {
						tv_title_dialog_clock_show2_in.setText("迟到，地点异常");
						tv_title_dialog_clock_show2_in.setTextColor(getResources().getColor(R.color.red));
					} else if ("011".equals(status)) {
						tv_title_dialog_clock_show2_in.setText("早退，地点异常");
						tv_title_dialog_clock_show2_in.setTextColor(getResources().getColor(R.color.red));
					} else if ("000".equals(status)) {
						tv_title_dialog_clock_show2_in.setText("正常");
						tv_title_dialog_clock_show2_in.setTextColor(getResources().getColor(
								R.color.mfws_42BD41));
					}
				}
				// Reposts itself, which keeps the loop going until onDestroy removes message
				// 10004.
				timingHandler.sendEmptyMessageDelayed(10004, 1000);
				break;
			}
		}
	};

	/**
	 * 展示考勤
	 */
	private void showAttenView() {
		// Closes the clock panel and makes the main screen's controls clickable again for the
		// current layout.
		llClock.setVisibility(View.GONE);
		isLlClockShow = false;
		titlebarLeft.setClickable(true);
		tv_record.setClickable(true);
		btn_location.setClickable(true);
		if ("2" == record_count || "2".equals(record_count)) {
			rl_clock_in.setClickable(true);
			rl_clock_out.setClickable(true);
		} else {
			tv_clock_in_am.setClickable(true);
			tv_clock_in_pm.setClickable(true);
			tv_clock_out_am.setClickable(true);
			tv_clock_out_pm.setClickable(true);
		}
	}

	/**
	 * 展示签到
	 */
	private void showClockView() {
		// Opens the clock panel and disables the controls behind it so another shift can't be
		// started while one is open.
		llClock.setVisibility(View.VISIBLE);
		isLlClockShow = true;
		titlebarLeft.setClickable(false);
		tv_record.setClickable(false);
		btn_location.setClickable(false);
		// The layout choice matches showNumber, so only the buttons actually shown are disabled.
		if ("2" == record_count || "2".equals(record_count)) {
			rl_clock_in.setClickable(false);
			rl_clock_out.setClickable(false);
		} else {
			tv_clock_in_am.setClickable(false);
			tv_clock_in_pm.setClickable(false);
			tv_clock_out_am.setClickable(false);
			tv_clock_out_pm.setClickable(false);
		}
	}

	/**
	 * 初始化签到框
	 */
	private void initClockView() {
		llClock = (LinearLayout) findViewById(R.id.view_clock);
		tv_title_dialog_clock = (TextView) llClock
				.findViewById(R.id.tv_title_dialog_clock);
		btn_dialog_del_clock_in = (ImageView) llClock
				.findViewById(R.id.btn_dialog_del_clock_in);
		btn_dialog_del_clock_in.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showAttenView();
			}
		});
		tv_title_dialog_clock_show1_in = (TextView) llClock
				.findViewById(R.id.tv_title_dialog_clock_show1);
		tv_title_dialog_clock_show2_in = (TextView) llClock
				.findViewById(R.id.tv_title_dialog_clock_show2);
		tv_title_dialog_location_show_in = (TextView) llClock
				.findViewById(R.id.tv_title_dialog_location_show);
		tv_title_dialog_location_show_in.setText("定位中 请稍候... ... ");
		visit_tv_photo_dialog_clock = (TextView) llClock.findViewById(R.id.visit_tv_photo_dialog_clock);
		visit_iv_photo1_dialog_clock_in = (ImageView) llClock.findViewById(R.id.visit_iv_photo1_dialog_clock);
		visit_iv_photo2_dialog_clock_in = (ImageView) llClock.findViewById(R.id.visit_iv_photo2_dialog_clock);
		visit_iv_photo3_dialog_clock_in = (ImageView) llClock.findViewById(R.id.visit_iv_photo3_dialog_clock);
		visit_iv_photo4_dialog_clock_in = (ImageView) llClock.findViewById(R.id.visit_iv_photo4_dialog_clock);
		btn_sure = (Button) findViewById(R.id.btn_sure);

		visit_iv_photo1_dialog_clock_in.setOnClickListener(listener);
		// Only the first slot starts as ADD; updatePic moves the ADD tag to the next empty slot as
		// photos are added.
		visit_iv_photo1_dialog_clock_in.setTag(ADD);
		visit_iv_photo2_dialog_clock_in.setOnClickListener(listener);
		visit_iv_photo2_dialog_clock_in.setTag(NONE);
		visit_iv_photo3_dialog_clock_in.setOnClickListener(listener);
		visit_iv_photo3_dialog_clock_in.setTag(NONE);
		visit_iv_photo4_dialog_clock_in.setOnClickListener(listener);
		visit_iv_photo4_dialog_clock_in.setTag(NONE);
		btn_sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Submits the shift with the status computed by the last timingHandler tick.
				String userId = MfwsApplication.getCustomApplication().getUserId_2();
				SharedPreferences settings = mContext.getSharedPreferences("saveInfo",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor localEditor = settings.edit();
				// Saves the status locally under date_userId_dutyType, for example
				// "2015-06-01_42_1"; it is written before the request and is not removed if the
				// request fails.
				localEditor.putString(date+"_"+userId+"_"+dutyType, status);
				localEditor.commit();
				
				Bundle bundle = new Bundle();
				bundle.putString("id", MfwsApplication.getCustomApplication().getUserId_2());
				bundle.putString("status", status);
				bundle.putInt("duty_type", dutyType);
				bundle.putDouble("lon", currentLonStr);
				bundle.putDouble("lat", currentLatStr);
				bundle.putString("place", str_address);
				bundle.putString("isFollowed", isAttendance);
				// The answer goes to clockHandler, which uploads any photos once it has a record
				// id.
				new CheckOnRequest(mContext, clockHandler, bundle).execute();

			}
		});		
	}

	private void timeCompare(String stanTime) {
		// Builds status from three flags: late applies only to sign-ins (odd duty types 1 and 3),
		// early only to sign-outs (even types 2 and 4), and the location flag is
		// exc_location_status.
		String exc_time_status_late = "0";
		String exc_time_status_early = "0";
		// 当前时间
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		// Formatting then parsing with HH:mm:ss drops the date, so both times fall on the same day
		// and only the time of day is compared.
		String currTime = sdf.format(new Date(sysTime));
		try {
			Date currDate = sdf.parse(currTime);
			Date stanDate = sdf.parse(stanTime);
			if (dutyType % 2 == 1) {
				// 签到
				long late = (currDate.getTime() - stanDate.getTime())/(60*1000);
				// The difference is in whole minutes with truncation. Example: standard 09:00:00
				// and current 09:05:30 give 5, so late is "1" and status "100"; at 09:00:45 it is
				// 0, so not late.
				if ((late > 0)) {
					// 迟到
					exc_time_status_late = "1";// 0,正常，1，异常
				}
			} else {
				// 签退
				long late = (currDate.getTime() - stanDate.getTime())/(60*1000);
				// For a sign-out, any negative whole-minute difference is early. Example: standard
				// 18:00:00 and current 17:58:10 give -1, so status "010"; at 17:59:30 it is 0,
				// which is not early.
				if ((late < 0)) {
					// 早退
					exc_time_status_early = "1";// 0,正常，1，异常
				}
			}
			status = exc_time_status_late + exc_time_status_early + exc_location_status;
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	private String getPicPath() {
		String filePath = null;

		// Returns the photo folder for this user and date, creating it when missing, or null when
		// external storage is not mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			// The path is built from string resources plus the user id and date, so photos of
			// different users and days are kept apart.
			String dirname = mContext.getString(R.string.dir)
					+ mContext.getString(R.string.img)
					+ mContext.getString(R.string.clock)
					+ File.separator
					+ MfwsApplication.getCustomApplication().getUserId_2()
					+ File.separator 
					+ date
					+ File.separator;
			filePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + dirname;

			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}	
		}

		return filePath;
	}

	/**
	 * 签到拍照调用此方法
	 */
	@SuppressWarnings("deprecation")
	private void startCamera(int requestCode, long type) throws IOException {
		String picPath = getPicPath();
		// Files are named timestamp_dutyType, for example "1433145600000_3"; the trailing duty
		// type lets initPicinfo pick out this shift's photos.
		curPicPath = picPath + String.valueOf(type)  + "_" + dutyType;
		// The camera app writes the full image directly to this file, so onActivityResult reads it
		// from curPicPath.
		File out = new File(picPath, String.valueOf(type)  + "_" + dutyType);
		Uri uri = Uri.fromFile(out);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, requestCode);
	}
	
	public Bitmap getBitmapByPicPath(String picPath) {
		Bitmap bm = null;
		if (!StringUtil.empty(picPath)) {
			File file = new File(picPath);
			if (file.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes at half width and height, a quarter of the pixels; compressPic writes
				// this smaller image back over the original.
				opts.inSampleSize = 2;
				bm = BitmapFactory.decodeFile(picPath,opts);
			}
		}
		return bm;
	}
	
	/**
	 * 读取当前班次的照片
	 */
	private void initPicinfo() {
		// Loads this shift's photos from the current day's folder into pathList and list, clearing
		// both first.
		String filepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ mContext.getString(R.string.dir)
				+ mContext.getString(R.string.img)
				+ mContext.getString(R.string.clock)
				+ File.separator
				+ MfwsApplication.getCustomApplication().getUserId_2()
				+ File.separator 
				+ date
				+ File.separator;
		File file = new File(filepath);
		// File.list returns null for a missing folder, which leaves both lists empty; its order is
		// not guaranteed, so slot order follows whatever it returns.
		String[] filelist = file.list();
		list.clear();
		pathList.clear();
		if (filelist != null) {
			for (int i = 0; i < filelist.length; i++) {
				File readfile = new File(filepath+File.separator + filelist[i]);
				if (!readfile.isDirectory()) {
					// Matches on the name ending with the duty type, so photos of other shifts on
					// the same day are skipped.
					if(filelist[i].endsWith(dutyType + "")){
						Bitmap bm = getBitmapByPicPath(readfile.getAbsolutePath());
						list.add(bm);
						Log.e("Atten", "路径"+readfile.getAbsolutePath());
						pathList.add(readfile.getAbsolutePath());
					}
				}
			}
		}

	}

	/**
	 * 删除照片
	 */
	private void deletePics() {
		// Deletes every file in the current day's folder, for all shifts, and empties both photo
		// lists; subfolders are left alone.
		String filepath = getPicPath();
		File file = new File(filepath);
		String[] filelist = file.list();
		list.clear();
		pathList.clear();
		if (filelist != null) {
			for (int i = 0; i < filelist.length; i++) {
				// getPicPath ends with a separator, so the file name is appended directly here.
				File readfile = new File(filepath + filelist[i]);
				if (!readfile.isDirectory()) {
					readfile.delete();
				}
			}
		}
	}

	/**
	 * 浏览图片
	 */
	private void showPics(int item) {
		Intent picIntent = new Intent(mContext, VisitPicBrowseActivity.class);
		// Passes the full path list and the tapped index; the browser reports deletions back
		// through request code 145.
		picIntent.putStringArrayListExtra("path", (ArrayList<String>) pathList);
		picIntent.putExtra("item", item);
		startActivityForResult(picIntent, 145);
	}

	/**
	 * 压缩照片到100KB以内
	 */
	private void compressPic(String path) {
		// Rewrites the photo as JPEG, lowering quality in steps of 10 until it is no more than 100
		// whole kilobytes.
		Bitmap bitmap = getBitmapByPicPath(path);
		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 is the starting point; the loop only recompresses when this first result
			// is too large.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			int options = 100;
			FileOutputStream fos;
			try {
				// Opening the stream empties the file before the new data is ready, so a later
				// failure can leave it empty.
				fos = new FileOutputStream(path);
				// Sizes are truncated to whole KB. Example: 103423 bytes is 100 KB and passes,
				// while 103424 bytes is 101 KB and triggers another pass at quality 10 lower.
				while (baos.toByteArray().length / 1024 > 100) {
					baos.reset();
					options -= 10;
					bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
				}
				Log.e("vic", "bitmap size is " + baos.toByteArray().length
						/ 1024);
				baos.writeTo(fos);
				baos.close();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	private Handler clockHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The record id from a successful clock-in links each uploaded photo to that
				// record.
				record_id = msg.getData().getString("record_id");
				
				// Reloads this shift's photos from disk so pathList holds the files to upload.
				initPicinfo();
				// With photos, the result is shown only after the last upload in handler_pic;
				// without photos it is shown here.
				if (pathList.size() > 0) {
					count = 0;
					submitPic(count);
				} else {
					// "000" means no late, early or location flag, so a short success message is
					// enough; any other status opens ExceptionActivity with the place, shift, time
					// and coordinates.
					if (("000" == status) || ("000".equals(status))) {
						Toast.makeText(mContext, "打卡成功哟", Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(mContext, ExceptionActivity.class);
						intent.putExtra("location", str_address);
						intent.putExtra("clock", dutyTypeName);
						intent.putExtra("status", status);
						intent.putExtra("currentLonStr", currentLonStr);
						intent.putExtra("currentLatStr", currentLatStr);
						intent.putExtra("day", date);
						intent.putExtra("time", tv_title_dialog_clock_show1_in
										.getText().toString().trim());
						startActivity(intent);
					}
					showAttenView();
					// Reloads the rules so the shift just recorded shows as finished.
					flushAttenRule();
				}

				break;
			case 1:// 请求签到信息失败
				Toast.makeText(mContext, "提交打卡信息失败！", Toast.LENGTH_SHORT).show();
				break;
			case 10000:// 网络异常时给提示
				Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_SHORT).show();
				break;
			case 600:// 判定在其他设备登录
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if (isPopWin) {
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(mContext)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(mContext, Login.class);
									startActivity(intent);
									activityManager.finishAllActivity();
									isPopWin = true;
								}
							}).create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				break;
			}
		}

	};
	
	/**
	 * Drives the photo upload chain: every success moves on to the next path, and after the last
	 * one the folder is cleared and the result shown.
	 */
	private Handler handler_pic = new Handler() {

		@Override
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				// count is the index just uploaded; once it reaches pathList.size() every photo
				// has been sent.
				count++;
				if (pathList.size() > count) {
					submitPic(count);
				} else {
					
					// Deleting before updatePic makes the photo slots empty for the next shift.
					deletePics();
					updatePic();
					if (("000" == status) || ("000".equals(status))) {
						Toast.makeText(mContext, "打卡成功哟", Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(mContext, ExceptionActivity.class);
						intent.putExtra("location", str_address);
						intent.putExtra("clock", dutyTypeName);
						intent.putExtra("status", status);
						intent.putExtra("currentLonStr", currentLonStr);
						intent.putExtra("currentLatStr", currentLatStr);
						intent.putExtra("day", date);
						intent.putExtra("time", tv_title_dialog_clock_show1_in
										.getText().toString().trim());
						startActivity(intent);
					}
					showAttenView();
					flushAttenRule();
				}

				break;
			case 1:// 签到照片提交失败
				Toast.makeText(mContext, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
				// The position in arg1 is the 1-based number submitPic put in the request, so a
				// value above 0 names the photo that failed.
				if(msg.arg1 > 0){					
					resubmitPic(msg.arg1);
				}
				break;
			case 10000:// 网络异常时给提示
				Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	/**
	 * Lets the user retry the failed photo or give up on the rest; giving up still finishes the
	 * clock-in, deletes the photos and shows the result.
	 */
	private void resubmitPic(final int count) {
		String msg = "照片提交失败，是否重新提交？";

		AlertDialog alertDialog = new AlertDialog.Builder(mContext)
				.setTitle("提示").setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// count is 1-based, so subtracting one gives the pathList index to send
						// again.
						submitPic(count-1);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The clock-in itself has already been saved, so cancelling only skips the
						// remaining photos.
						deletePics();
						if (("000" == status) || ("000".equals(status))) {
							Toast.makeText(mContext, "打卡成功哟", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(mContext, ExceptionActivity.class);
							intent.putExtra("location", str_address);
							intent.putExtra("clock", dutyTypeName);
							intent.putExtra("status", status);
							intent.putExtra("currentLonStr", currentLonStr);
							intent.putExtra("currentLatStr", currentLatStr);
							intent.putExtra("day", date);
							intent.putExtra("time", tv_title_dialog_clock_show1_in
											.getText().toString().trim());
							startActivity(intent);
						}
						updatePic();
						showAttenView();
						flushAttenRule();
					}
				}).create();
		alertDialog.show();

	}

	/**
	 * Sends one photo at index count with the record id and type PIC; the answer goes to
	 * handler_pic.
	 */
	private void submitPic(int count) {
		if (pathList != null && pathList.size() > 0) {
			
			Bundle bundle2 = new Bundle();
			bundle2.putString("path", pathList.get(count));// 照片路径
			bundle2.putString("record_id", record_id);
			bundle2.putString("id", MfwsApplication.getCustomApplication().getUserId_2());
			bundle2.putString("type", PIC);
			// Sends the 1-based position, for example index 0 is sent as 1, so a failure can be
			// retried through resubmitPic.
			bundle2.putInt("arg1", count + 1);
			new CheckOnPicRequest(mContext, handler_pic, bundle2).execute();// 签到照片提交
		}
	}


	/**
	 * Handles taps on the four photo slots by tag: ADD opens the camera with that slot's request
	 * code (130 to 133) and a timestamp for the file name, PIC opens the browser at that index,
	 * and NONE does nothing.
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			try {
				switch (v.getId()) {
				case R.id.visit_iv_photo1_dialog_clock:
					if (ADD.equals(v.getTag())) {
						startCamera(130, new Date().getTime());
					} else if (PIC.equals(v.getTag())) {
						showPics(0);
					}
					break;
				case R.id.visit_iv_photo2_dialog_clock:
					if (ADD.equals(v.getTag())) {
						startCamera(131, new Date().getTime());
					} else if (PIC.equals(v.getTag())) {
						showPics(1);
					}
					break;
				case R.id.visit_iv_photo3_dialog_clock:
					if (ADD.equals(v.getTag())) {
						startCamera(132, new Date().getTime());
					} else if (PIC.equals(v.getTag())) {
						showPics(2);
					}
					break;
				case R.id.visit_iv_photo4_dialog_clock:
					if (ADD.equals(v.getTag())) {
						startCamera(133, new Date().getTime());
					} else if (PIC.equals(v.getTag())) {
						showPics(3);
					}
					break;

				default:
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 更新拍照后的图片显示
	 */
	private void updatePic(){
		// Rebuilds the slots from disk: filled slots become PIC with their bitmaps, the next slot
		// becomes ADD, and the rest NONE. Example: two photos give PIC, PIC, ADD, NONE and the
		// label "照片(2/4)".
		initPicinfo();
		// With four photos no slot is tagged ADD, which caps this shift at four photos.
		if(list != null && list.size() > 0){
			if(1 == list.size()){
				// 1张
				visit_tv_photo_dialog_clock.setText("照片(1/4)");
				visit_iv_photo1_dialog_clock_in.setTag(PIC);
				visit_iv_photo1_dialog_clock_in.setImageBitmap(list.get(0));
				visit_iv_photo2_dialog_clock_in.setTag(ADD);
				visit_iv_photo2_dialog_clock_in.setImageResource(R.drawable.visit_iv_photo_background);
				visit_iv_photo3_dialog_clock_in.setTag(NONE);
				visit_iv_photo3_dialog_clock_in.setImageBitmap(null);
				visit_iv_photo4_dialog_clock_in.setTag(NONE);
				visit_iv_photo4_dialog_clock_in.setImageBitmap(null);
			}else if(2 == list.size()){
				// 2张
				visit_tv_photo_dialog_clock.setText("照片(2/4)");
				visit_iv_photo1_dialog_clock_in.setTag(PIC);
				visit_iv_photo1_dialog_clock_in.setImageBitmap(list.get(0));
				visit_iv_photo2_dialog_clock_in.setTag(PIC);
				visit_iv_photo2_dialog_clock_in.setImageBitmap(list.get(1));
				visit_iv_photo3_dialog_clock_in.setTag(ADD);
				visit_iv_photo3_dialog_clock_in.setImageResource(R.drawable.visit_iv_photo_background);
				visit_iv_photo4_dialog_clock_in.setTag(NONE);
				visit_iv_photo4_dialog_clock_in.setImageBitmap(null);
			}else if(3 == list.size()){
				// 3张
				visit_tv_photo_dialog_clock.setText("照片(3/4)");
				visit_iv_photo1_dialog_clock_in.setTag(PIC);
				visit_iv_photo1_dialog_clock_in.setImageBitmap(list.get(0));
				visit_iv_photo2_dialog_clock_in.setTag(PIC);
				visit_iv_photo2_dialog_clock_in.setImageBitmap(list.get(1));
				visit_iv_photo3_dialog_clock_in.setTag(PIC);
				visit_iv_photo3_dialog_clock_in.setImageBitmap(list.get(2));
				visit_iv_photo4_dialog_clock_in.setTag(ADD);
				visit_iv_photo4_dialog_clock_in.setImageResource(R.drawable.visit_iv_photo_background);
			}else if(4 == list.size()){
				// 4张
				visit_tv_photo_dialog_clock.setText("照片(4/4)");
				visit_iv_photo1_dialog_clock_in.setTag(PIC);
				visit_iv_photo1_dialog_clock_in.setImageBitmap(list.get(0));
				visit_iv_photo2_dialog_clock_in.setTag(PIC);
				visit_iv_photo2_dialog_clock_in.setImageBitmap(list.get(1));
				visit_iv_photo3_dialog_clock_in.setTag(PIC);
				visit_iv_photo3_dialog_clock_in.setImageBitmap(list.get(2));
				visit_iv_photo4_dialog_clock_in.setTag(PIC);
				visit_iv_photo4_dialog_clock_in.setImageBitmap(list.get(3));
			}
			
		}else{
			// 0张
			visit_tv_photo_dialog_clock.setText("照片(0/4)");
			// No photos: only the first slot can take a picture.
			visit_iv_photo1_dialog_clock_in.setTag(ADD);
			visit_iv_photo1_dialog_clock_in.setImageResource(R.drawable.visit_iv_photo_background);
			visit_iv_photo2_dialog_clock_in.setTag(NONE);
			visit_iv_photo2_dialog_clock_in.setImageBitmap(null);
			visit_iv_photo3_dialog_clock_in.setTag(NONE);
			visit_iv_photo3_dialog_clock_in.setImageBitmap(null);
			visit_iv_photo4_dialog_clock_in.setTag(NONE);
			visit_iv_photo4_dialog_clock_in.setImageBitmap(null);
		}
	}
	
	/**
	 * 更新考勤规则
	 */
	private void flushAttenRule(){
		// Both layouts are hidden until handler receives the new rules and showNumber shows the
		// right one.
		rl.setVisibility(View.GONE);
		rl_four.setVisibility(View.GONE);
		Bundle bundle = new Bundle();
		bundle.putString("id", MfwsApplication.getCustomApplication().getUserId_2());
		// The reply goes to the same handler as at start, which also resets sysTime and deletes
		// the day's photos.
		new GetRuleRequest(mContext, handler, bundle).execute();
		
	}

}
