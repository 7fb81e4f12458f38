/*
 * Shows one staff member's work track for a chosen day on a Baidu map, and can also mark that
 * person's latest reported position. Picking staff, stepping the date or choosing a history day
 * each clears the map and starts a WorkTrackLineRequest with the shared dataLineList; its handler
 * then calls addTrack, which draws from that list. The location button starts a
 * WorkTrackPointRequest with dataPointList, and its handler calls addPoint. Both handlers treat
 * code 600 as a login on another device: they stop LocationService, clear preferences and show one
 * dialog that sends the user to Login.
 */
package com.lorretro.mfws.work;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.ConvertUtil;
import com.lorretro.mfws.util.DateUtil;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class WorkTrackActivity extends BaseActivity {
	
	/**
	 * Used both as request codes and as the result codes the child screens must return;
	 * onActivityResult acts only when the two match.
	 */
	public static final int STAFF = 1;
	public static final int HISTORY = 2;	
	private ImageView titlebarBack;
	private ImageView titlebarRight;
	private RelativeLayout toolBar;
	private ImageView dateLeft;
	private ImageView dateRight;
	private TextView dateText;
	private TextView errorText;
	private TextView toolbarText;
	private ImageView toolbarLocation;
	private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * Selection returned by TrackFrameworkActivity, passed back to it under "select" each time the
     * picker opens.
     */
    private TrackFrameworkStaff eSelect;
    private Context mContext;
    /**
     * Id of the staff whose track and position are queried; taken from the first entry of a STAFF
     * result.
     */
    private String chooseUserId;
    /**
     * Day being shown, always kept as yyyy-MM-dd so it can be compared as a string with today's
     * date.
     */
    private String chooseDate;
    /**
     * The same list instance is handed to each line request and read afterwards by addTrack, so it
     * must not be replaced; dataPointList works the same way for addPoint.
     */
    private List<Map<String, String>> dataLineList = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> dataPointList = new ArrayList<Map<String, String>>();
    private Marker startMarker;
    private Marker stopMarker;
    private Marker locationMarker;
    /**
     * Becomes false once addTrack meets a type "3" row, and is reset at the start of every draw.
     */
    private boolean isLocated = true;
    private InfoWindow locationInfoWindow;
    /**
     * One TextView is reused for every info window; its text is replaced on each marker click.
     */
    private TextView infoWindowText;
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_track);
		mContext = this;
		init();
	}
	
	
	private void init(){
		toolBar = (RelativeLayout) findViewById(R.id.tool_bar);
		titlebarBack = (ImageView) findViewById(R.id.titlebar_left);
		titlebarBack.setOnClickListener(baseBackListener);
		titlebarRight = (ImageView) findViewById(R.id.titlebar_right_icon);
		titlebarRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送组织结构信息至组织结构控件
				Bundle bundle = new Bundle();
				bundle.putSerializable("select", eSelect);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(mContext, TrackFrameworkActivity.class);
				// The picked staff comes back in onActivityResult with STAFF as the result code.
				startActivityForResult(intent, STAFF);
			}
		});
		toolbarLocation = (ImageView) findViewById(R.id.toolbar_location);
		toolbarLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the previous location marker and its window are removed; the drawn track
				// stays on the map.
				if(locationMarker != null){
					locationMarker.remove();
					mBaiduMap.hideInfoWindow();
				}
				// Any old message is hidden before the point request, and addPoint may show it
				// again.
				errorText.setVisibility(View.GONE);
				//定位
				new WorkTrackPointRequest(mContext, pointHandler, chooseUserId, dataPointList).execute();
			}
		});
		toolbarText = (TextView) findViewById(R.id.toolbar_text);
		toolbarText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("userId", chooseUserId);
				intent.setClass(mContext, WorkTrackHistoryActivity.class);
				// WorkTrackHistoryActivity returns the chosen day under loc_date with HISTORY as
				// the result code.
				startActivityForResult(intent, HISTORY);
			}
		});
		// Starts on today, whose label is "今日" rather than a date.
		chooseDate = DateUtil.getDateStr(new Date(), "yyyy-MM-dd");
		dateText = (TextView) findViewById(R.id.date_text);
		dateText.setText("今日");
		dateLeft = (ImageView) findViewById(R.id.date_left);
		dateLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back has no lower bound; each step clears the map and reloads the line for
				// the new day.
				chooseDate = DateUtil.getPreDay(chooseDate,"yyyy-MM-dd");
				dateText.setText(DateUtil.getDateStr(DateUtil.toDate(chooseDate), "M月d日"));
				//每次都清空地图上的标记
				mBaiduMap.clear();
				errorText.setVisibility(View.GONE);
				//查询并绘制查询线
				new WorkTrackLineRequest(mContext, lineHandler,chooseUserId,chooseDate, dataLineList).execute();
			}
		});
		dateRight = (ImageView) findViewById(R.id.date_right);
		dateRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Forward stepping stops at today: if chooseDate already equals today, only a
				// toast is shown and nothing reloads. Example: from yesterday, getNextDay gives
				// today, so the label switches to 今日.
				String currentDate = DateUtil.getDateStr(new Date(), "yyyy-MM-dd");
				//判断当前日期和选择日期是否相等
				if(chooseDate.equals(currentDate)){
					Toast.makeText(mContext, "已无更多", Toast.LENGTH_SHORT).show();
				}else{
					chooseDate = DateUtil.getNextDay(chooseDate,"yyyy-MM-dd");
					if(chooseDate.equals(currentDate)){
						dateText.setText("今日");
					}else{
						dateText.setText(DateUtil.getDateStr(DateUtil.toDate(chooseDate), "M月d日"));
					}
					//每次都清空地图上的标记
					mBaiduMap.clear();
					errorText.setVisibility(View.GONE);
					//查询并绘制查询线
					new WorkTrackLineRequest(mContext, lineHandler,chooseUserId,chooseDate, dataLineList).execute();
				}
			}
		});
		//显示错误信息
		errorText = (TextView) findViewById(R.id.error_text);
		errorText.setVisibility(View.GONE);
		mMapView = (MapView) findViewById(R.id.map_view);
		mMapView.showZoomControls(false); //隐藏缩放按钮
		mMapView.showScaleControl(false); //隐藏比例尺控件
		mBaiduMap = mMapView.getMap();
		//地图单击事件点击监听
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}
			@Override
			public void onMapClick(LatLng arg0) {
				// Tapping the map closes the info window once one has been created.
				if(locationInfoWindow != null){
					mBaiduMap.hideInfoWindow();
				}
			}
		});
		//窗口
		infoWindowText = new TextView(mContext);
		infoWindowText.setBackgroundResource(R.drawable.track_infowindow_bg);
		infoWindowText.setSingleLine(false);//此处必须为false,多行
		infoWindowText.setEms(10); //最大多少个字右换行
		infoWindowText.setTextColor(getResources().getColor(R.color.black)); 
        infoWindowText.setTextSize(12);
        infoWindowText.setGravity(Gravity.CENTER);
		infoWindowText.setLineSpacing(1.0f, 1.2f); //设置行间距
	}
	
	
	//添加轨迹
    private void addTrack(){
    	
        List<LatLng> points = new ArrayList<LatLng>();
    	// points gets one LatLng per row read, and index gets one entry per segment, so n points
    	// give n-1 zeros. For example, 4 points give [0,0,0], and every segment uses the single
    	// arrow texture at position 0.
    	List<Integer> index = new ArrayList<Integer>();
    	//每次绘制前重置定位状态
    	isLocated = true;
    	
    	//轨迹变换图标
    	BitmapDescriptor custom = BitmapDescriptorFactory.fromResource(R.drawable.arrow);
		// The texture list holds only the arrow, so every textureIndex value must be 0.
		List<BitmapDescriptor> customList = new ArrayList<BitmapDescriptor>();
		customList.add(custom);
    	
    	//如果轨迹数据不为空
		if (dataLineList != null && dataLineList.size() > 0) {
			
			// Rows are read in list order, so the first row becomes the start marker and the last
			// row read becomes the stop marker. A type "3" row ends the loop and clears isLocated,
			// so the not-started message replaces the whole track even if earlier rows were valid.
			for (int i = 0; i < dataLineList.size(); i++) {
				Map<String, String> map = dataLineList.get(i);
				String lat = map.get("lat");
				String lon = map.get("lon");
				String type = map.get("type");
				//判断是否开启了定位功能
				if("3".equals(type)){
					isLocated = false;
					break;
				}
				//点
				LatLng p = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
				//线
				points.add(p);
				if(i != (dataLineList.size() - 1)){
					//添加索引
					index.add(0);
				}
			}
			
			if(isLocated){
				//线的覆盖物
				if(points.size() > 1){
					//画线-绿色
					OverlayOptions ooPolyline = new PolylineOptions().width(15).color(0xAA00CC00).points(points);
					//画线-箭头
					OverlayOptions ooPolylineArrow = new PolylineOptions()
					.width(ConvertUtil.dip2px(mContext, 5))
					.color(0xAA00CC00)
					.points(points)
					.customTextureList(customList)
					.textureIndex(index);
					// The solid green line is added first and the arrow-textured line second.
					mBaiduMap.addOverlay(ooPolyline);
					mBaiduMap.addOverlay(ooPolylineArrow);
				}		
				//添加终点覆盖物
				LatLng stopPoint = points.get(points.size() - 1);
				// With a single point no line is drawn, but both markers are still placed on that
				// point.
				BitmapDescriptor stopBitmap = BitmapDescriptorFactory.fromResource(R.drawable.stop_marker);
				OverlayOptions stopOption = new MarkerOptions().position(stopPoint).icon(stopBitmap);
				stopMarker = (Marker) mBaiduMap.addOverlay(stopOption);
				//添加起点覆盖物
				LatLng startPoint = points.get(0);
				BitmapDescriptor startBitmap = BitmapDescriptorFactory.fromResource(R.drawable.start_marker);
				OverlayOptions startOption = new MarkerOptions().position(startPoint).icon(startBitmap);
				startMarker = (Marker) mBaiduMap.addOverlay(startOption);
				//定位到起点
				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(points.get(0));
				// The camera centres on the start of the day's track, not its end.
				mBaiduMap.animateMapStatus(mapStatusUpdate);
			}else{
				//显示错误信息
				errorText.setVisibility(View.VISIBLE);
				errorText.setText("未开启定位任务");
			}			
		}else{
			//显示错误信息
			errorText.setVisibility(View.VISIBLE);
			errorText.setText("轨迹为空");
		}
    }
    
    
    //添加点
    private void addPoint(){
    	
		// Only the first row of dataPointList is used.
		if (dataPointList != null && dataPointList.size() > 0) {
			Map<String, String> map = dataPointList.get(0);
			//最后一个点类型
			String type = map.get("type");
			// Type "3" shows the same not-started message as addTrack.
			if("3".equals(type)){
				//显示错误信息
				errorText.setVisibility(View.VISIBLE);
				errorText.setText("未开启定位任务");
			}else{
				//点的time和当前时间
				String loc_time = map.get("loc_time");
				Log.e("--------------loc_time----------------", loc_time);
				// Age of the last report in milliseconds; loc_time must parse as yyyy-MM-dd
				// HH:mm:ss.
				long timeminus = System.currentTimeMillis() - DateUtil.toDate(loc_time, "yyyy-MM-dd HH:mm:ss").getTime();
				// Reports older than 360000 ms (six minutes) show a warning instead of a marker.
				// For example, a point ten minutes old gives 600000 ms, and timeFormatter receives
				// 600 seconds.
				if(timeminus > 360 * 1000){
					StringBuffer sb = new StringBuffer();
					sb.append("对方已");
					sb.append(ConvertUtil.timeFormatter((int) (timeminus / 1000)));
					sb.append("未提交位置信息，可能原因有退出蚂蚁外勤、没有网络、关机等");
					//显示错误信息
					errorText.setVisibility(View.VISIBLE);
					errorText.setText(sb.toString());
				}else{
					//点覆盖物
					String lat = map.get("lat");
					String lon = map.get("lon");	
					String s = map.get("place");
					// An empty place falls back to a fixed failure text, so the info window is
					// never blank.
					if(StringUtil.empty(s)){
						s = "获取地址信息失败";
					}
					// place is final so the click listener below can capture it.
					final String place = s;
					LatLng point = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
					BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.location_marker);
					OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
					locationMarker = (Marker) mBaiduMap.addOverlay(option);
					//定位到此人
					MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(point);
					mBaiduMap.animateMapStatus(mapStatusUpdate);
					
					//显示定位位置信息
					mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
						@Override
						public boolean onMarkerClick(Marker marker) {
							infoWindowText.setText(place);
							// Every marker click is consumed by returning true, but only the
							// location marker opens the window. Each successful addPoint installs
							// a new listener that captures that call's place.
							if(marker == locationMarker){
								LatLng ll = marker.getPosition();
								// The window is anchored at the marker's position with a y offset
								// of minus 25 dp converted to pixels.
								locationInfoWindow = new InfoWindow(infoWindowText, ll, 0 - ConvertUtil.dip2px(mContext,25));
								mBaiduMap.showInfoWindow(locationInfoWindow);
							}
							return true;
						}
					});		
				}
			}		
		}
    }
    
    
    private Handler lineHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg is read before the switch, but only case 1 uses it, as the server's error text.
			String error = msg.getData().getString("msg");
			// Codes are 0 for success, 1 for a server error, 10000 for a network failure and 600
			// for a login on another device; other values are ignored.
			switch (msg.what) {
			case 0:
				//绘制轨迹
				addTrack();
				break;
			case 1:
				//获取后台返回的异常字符串
				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
				break;
			case 10000:
				Toast.makeText(mContext, "网络不给力", Toast.LENGTH_LONG).show();
				break;	
			case 600:
				// The location service is stopped and preferences are cleared on every 600, even
				// while the dialog is already showing.
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// isPopWin comes from BaseActivity and is cleared before the dialog shows, so
				// repeated 600 replies from either handler open only one dialog; it is set back
				// after the user confirms.
				if(isPopWin){
					Log.e("WorkTrackActivity", "-------------LineRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(mContext)
											      .setMessage("已在其他设备登录，请重新登录！")
											      .setPositiveButton("确定",new DialogInterface.OnClickListener() { 												
											       @Override
											       public void onClick(DialogInterface dialog, int which) {
											    	    Intent intent = new Intent(mContext, Login.class);
											    	    startActivity(intent);
											    	    activityManager.finishAllActivity();
											    	    isPopWin = true;	
											       }
											      }).create();
					// The dialog can only be closed by its button, which opens Login and finishes
					// all activities through activityManager.
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				break;
			}
		}
	};
	
	
	/**
	 * Works like lineHandler, but on success it draws the live position with addPoint.
	 */
	private Handler pointHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String error = msg.getData().getString("msg");
			switch (msg.what) {
			case 0:
				addPoint();
				break;
			case 1:
				//获取后台返回的异常字符串
				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
				break;	
			case 10000:
				Toast.makeText(mContext, "网络不给力", Toast.LENGTH_LONG).show();
				break;
			case 600:
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if(isPopWin){
					Log.e("WorkTrackActivity", "-------------PointRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(mContext)
											      .setMessage("已在其他设备登录，请重新登录！")
											      .setPositiveButton("确定",new DialogInterface.OnClickListener() { 												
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
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must match; any other result goes straight to super.
		if (requestCode == STAFF && resultCode == STAFF) {
			//显示标题栏
			toolBar.setVisibility(View.VISIBLE);
        	//默认选择第一个人员
			eSelect = (TrackFrameworkStaff) data.getExtras().get("usercode");
			// Only the first staff entry is used, so getStaffInfo must hold at least one row with
			// an id.
			List<Map<String, String>> userList = eSelect.getStaffInfo();
			chooseUserId = userList.get(0).get("id");
			//每次都清空地图上的标记
			mBaiduMap.clear();
			errorText.setVisibility(View.GONE);
			//查询并绘制查询线
			new WorkTrackLineRequest(mContext, lineHandler,chooseUserId,chooseDate, dataLineList).execute();
        } else if (requestCode == HISTORY && resultCode == HISTORY) {
        	// A history day keeps chooseUserId and reloads the line, and its label follows the
        	// same today rule as the date arrows.
        	chooseDate = data.getExtras().getString("loc_date");
        	String currentDate = DateUtil.getDateStr(new Date(), "yyyy-MM-dd");
        	if(chooseDate.equals(currentDate)){
				dateText.setText("今日");
			}else{
				dateText.setText(DateUtil.getDateStr(DateUtil.toDate(chooseDate), "M月d日"));
			}
        	//每次都清空地图上的标记
			mBaiduMap.clear();
			errorText.setVisibility(View.GONE);
			//查询并绘制查询线
			new WorkTrackLineRequest(mContext, lineHandler,chooseUserId,chooseDate, dataLineList).execute();
		}
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    @Override
    protected void onPause() {
    	// The MapView is given the activity's pause, resume and destroy calls.
    	mMapView.onPause();
    	super.onPause();
    }
    
    
    @Override
    protected void onResume() {
    	mMapView.onResume();
    	Log.e("onResume测试", "-----------------------1---------------------");
    	super.onResume();
    }
	
    
	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}
	
	
	/**
	 * 当点击返回键时，返回前一个页面
	 */
	@Override
	public void onBackPressed() {
		// Back does not call super; activityManager removes this activity instead.
		activityManager.popOneActivity(this);
	}
	
	
}
