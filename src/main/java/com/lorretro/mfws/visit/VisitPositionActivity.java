/*
 * Shows a visit's position offset: the recorded distance in meters and markers for the visit point
 * and the customer point on a Baidu map. onCreate takes the intent extras, and findView fills the
 * offset panel and calls initOverlay. initOverlay turns the string coordinate extras into LatLng
 * values, adds a marker for each one present, and centers the map between them, or on whichever
 * single point exists. The MapView gets onResume and onDestroy from the activity's own lifecycle.
 */
package com.lorretro.mfws.visit;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.util.StringUtil;

/**
 * 拜访详情位置偏差
 */
public class VisitPositionActivity extends BaseActivity{
	private final static String TAG = "VisitPositionActivity";
	/**地图控件**/
	private MapView mMapView;
	/**地图管理器**/
	private BaiduMap mBaiduMap;
	/**传递过来的数据**/
	private Bundle infoBundle;
	/**偏差用到的布局控件**/
	private RelativeLayout rlOffset;
	/**偏差图标**/
	private ImageView ivOffsetIcon;
	/**偏差名字**/
	private TextView tvOffsetName;
	/**偏差距离**/
	private TextView tvOffsetInfo;
	/**返回键**/
	private ImageView ivTitleLeft;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_position);
		// infoBundle is read only by findView and initOverlay, both reached from this onCreate.
		infoBundle = getIntent().getExtras();
		findView();
	}
	
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		// The map view is not used again after it is destroyed.
		mMapView = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back leaves through activityManager rather than the default finish.
		activityManager.popOneActivity( this );
	}

	/**
	 * 查找布局控件
	 */
	private void findView(){
		mMapView = (MapView) findViewById(R.id.map);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();
		rlOffset = (RelativeLayout) findViewById(R.id.view_offset);
		ivOffsetIcon = (ImageView) rlOffset.findViewById(R.id.iv_icon);
		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		ivTitleLeft.setOnClickListener( baseBackListener );
		tvOffsetName = (TextView) rlOffset.findViewById(R.id.tv_info_name);
		tvOffsetInfo = (TextView) rlOffset.findViewById(R.id.tv_info);
		tvOffsetName.setText("位置偏差");
		// The "distance" extra is shown as given, with the meter unit appended.
		tvOffsetInfo.setText(infoBundle.getString("distance")+"米");
		ivOffsetIcon.setImageResource(R.drawable.visit_offset);
		initOverlay();
		
	}
	
	/**
	 * 初始化图标和视野
	 */
	private void initOverlay(){
		Log.i(TAG,"visit_lon is " + infoBundle.getString("visit_lon"));
		Log.i(TAG,"visit_lat is " + infoBundle.getString("visit_lat"));
		Log.i(TAG,"customer_lon is " + infoBundle.getString("customer_lon"));
		Log.i(TAG,"customer_lat is " + infoBundle.getString("customer_lat"));
		// Coordinates arrive as strings; getLatLng takes longitude first, then latitude.
		LatLng visitLat = getLatLng(infoBundle.getString("visit_lon"), infoBundle.getString("visit_lat"));
		LatLng customerLat = getLatLng(infoBundle.getString("customer_lon"), infoBundle.getString("customer_lat"));
		OverlayOptions overlay; 
		// A point whose coordinates were empty gets no marker.
		if( visitLat != null){
			BitmapDescriptor visit = BitmapDescriptorFactory
					.fromResource(R.drawable.visit_marker);
			overlay = new MarkerOptions().position(
					visitLat)
					.icon(visit);
			mBaiduMap.addOverlay(overlay);
		}
		if(customerLat != null){
			BitmapDescriptor customer = BitmapDescriptorFactory
					.fromResource(R.drawable.customer_marker);
			overlay = new MarkerOptions().position(
					customerLat)
					.icon(customer);
			mBaiduMap.addOverlay(overlay);
		}
		MapStatusUpdate u;
		// 设置地图中心点
		if(visitLat != null && customerLat != null ){
			u = MapStatusUpdateFactory
		            .newLatLng(new LatLng((visitLat.latitude + customerLat.latitude) / 2,(visitLat.longitude + customerLat.longitude) / 2));
		}else{
			if(visitLat != null){
				u = MapStatusUpdateFactory
			            .newLatLng(new LatLng(visitLat.latitude,visitLat.longitude));
			}else if(customerLat != null){
				u = MapStatusUpdateFactory
			            .newLatLng(new LatLng(customerLat.latitude, customerLat.longitude));
			}else{
				// With neither point the map status is left unchanged.
				u = null;
			}
		}
		if(u != null)mBaiduMap.setMapStatus(u);
	}

	/**
	 * 得到地图经纬度
	 * @param longitude
	 * @param latitude
	 * @return
	 */
	private LatLng getLatLng(String longitude,String latitude){
		// Returns null when either string is empty; a non-empty string that is not a number makes
		// Double.valueOf throw NumberFormatException.
		LatLng loc = null;
		if( StringUtil.notEmpty(longitude) && StringUtil.notEmpty(latitude) ){
			// LatLng takes latitude first, the reverse of this method's parameter order.
			loc = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
		}
		return loc;
	}
}
