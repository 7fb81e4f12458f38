package com.lorretro.mfws.util;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 后台位置上报：服务自己的定位客户端每次定位后把位置提交到服务器，供轨迹页面查看；服务器返回600时标记异地登录。
 * 应用共享的定位客户端留给前台页面单次定位（考勤打卡定位后即停止它）
 */
public class LocationService extends Service {

	private static final String TAG = "LocationService";

	private LocationClient client;

	private final BDLocationListener listener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				new SubmitRequest().execute(location);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		client = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// 后台上报位置的间隔：一分钟
		option.setScanSpan(60000);
		client.setLocOption(option);
		client.registerLocationListener(listener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!client.isStarted()) {
			client.start();
		}
		// 主页面启动的共享客户端交由前台页面使用：停下后，页面再开启即可马上收到位置
		MfwsApplication.getCustomApplication().mLocationClient.stop();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		client.unRegisterLocationListener(listener);
		client.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 提交一次定位结果
	 */
	private class SubmitRequest extends AsyncTask<BDLocation, String, Integer> {

		@Override
		protected Integer doInBackground(BDLocation... params) {
			if (!HttpRequestUtil.isConnected(LocationService.this)) {
				return 10000;
			}
			try {
				BDLocation location = params[0];
				JSONObject json = HttpRequestUtil.getJson(LocationService.this, "locationSubmit");
				json.put("lat", String.valueOf(location.getLatitude()));
				json.put("lon", String.valueOf(location.getLongitude()));
				json.put("place", location.getAddrStr());
				json.put("loc_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				// 1：正常定位点
				json.put("type", "1");
				String result = HttpRequestUtil.send(getString(R.string.mfws_host) + getString(R.string.locationSubmitAction), json);
				Log.i(TAG, result);
				JSONObject reply = (JSONObject) new JSONTokener(result).nextValue();
				return "600".equals(reply.getString("status_code")) ? 600 : 0;
			} catch (Exception e) {
				e.printStackTrace();
				return 1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 600) {
				MfwsApplication.getCustomApplication().setOffline("YES");
				MfwsApplication.getCustomApplication().savePrefs();
			}
		}
	}
}
