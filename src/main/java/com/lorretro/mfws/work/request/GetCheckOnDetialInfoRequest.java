/*
 * Fetches one user's monthly attendance summary in the background and reports it to a Handler as a
 * Message. The constructor reads id, year and month from the Bundle and joins two string resources
 * into the request URL. onPreExecute shows a spinner the user cannot dismiss, doInBackground
 * builds and posts the request and turns the reply into a Message, and onPostExecute closes the
 * spinner. The receiver tells outcomes apart by what: 10000 for no network, 0 for success with the
 * counts in the data Bundle, 600 for a login on another device, and 1 with a "msg" text for every
 * other failure.
 */
package com.lorretro.mfws.work.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 获取详细考勤信息
 *
 */
public class GetCheckOnDetialInfoRequest extends AsyncTask<String, Integer, Void> implements Serializable {
	private static final String TAG = "GetCheckOnDetialInfoRequest";


	private ProgressDialog progressDialog;
	private Context context;
	private String url;
	private List<Map<String,String>> list;
	private List<Map<String,String>> list_range;
	private Handler handler;
	private Bundle bundle;
	/**
	 * Read from the Bundle in the constructor; each becomes the value of one filter condition in
	 * doInBackground.
	 */
	private String id,year,month;
	public GetCheckOnDetialInfoRequest(Context context, Handler handler, Bundle bundle) {
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		this.id = bundle.getString("id");
		this.year = bundle.getString("year");
		this.month = bundle.getString("month");



		// Host resource followed by path resource with nothing inserted between them, so any slash
		// separating the two has to be part of one of the resources.
		this.url = new StringBuilder(context.getString(R.string.mfws_host))
				.append(context.getString(R.string.get_check_on_info)).toString();
	}

	@Override
	protected void onPreExecute() {
		// Created here because onPreExecute runs on the UI thread before doInBackground;
		// setCancelable(false) keeps it showing until onPostExecute cancels it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(String... arg0) {

		/**
		 * 检测网络是否连接
		 */
		if (!HttpRequestUtil.isConnected(context)) {
			if(handler!=null){
				Message msg = new Message();
				msg.what=10000;
				handler.sendMessage(msg);

			}
		} else {
			// One Message is shared by every branch below, and each path fills and sends it at
			// most once, because the same Message cannot be queued twice.
			Message msg = new Message();
			try {
				JSONObject data = HttpRequestUtil.getJson(context,"getAttendanceByMonth");
				data.put("draw", "2");

				// Each condition carries key, mode "=", value and type "number"; the array holds
				// year, month and t.user_id in that order.
				JSONArray filter = new JSONArray();
				JSONObject jsonY = new JSONObject();
				jsonY.put("key", "year");
				jsonY.put("mode", "=");
				jsonY.put("value",year);
				jsonY.put("type","number");
				filter.put(jsonY);
				JSONObject jsonM = new JSONObject();
				jsonM.put("key", "month");
				jsonM.put("mode", "=");
				jsonM.put("value",month);
				jsonM.put("type","number");
				filter.put(jsonM);
				JSONObject jsonUser_id = new JSONObject();
				jsonUser_id.put("key", "t.user_id");
				jsonUser_id.put("mode", "=");
				jsonUser_id.put("value",id);
				jsonUser_id.put("type","number");
				filter.put(jsonUser_id);

				data.put("filter",filter);
				Log.i(TAG, "上传数据："+data.toString());
				String result = HttpRequestUtil.send(url, data);
				Log.d(TAG,"获取数据："+result);
				if(StringUtil.notEmpty(result)){
					// The reply must be a JSON object; any other top-level value fails the cast
					// and a missing status_code fails getString, and both end in the last catch
					// with the unknown-error text.
					JSONObject responeJson = (JSONObject) new JSONTokener(result).nextValue();
					String status = responeJson.getString("status_code");
					if("200".equals(status)){
						JSONArray array = responeJson.getJSONArray("data");
						// Every field is read from the first element of data only; an empty data
						// array makes getJSONObject(0) throw, which also lands in the last catch.
						String wrong_place_count = HttpRequestUtil.parJsstr(array.getJSONObject(0),"wrong_place_count");//人事地点异常

						String leave_count = HttpRequestUtil.parJsstr(array.getJSONObject(0),"leave_count");//请假次数
						String none_count = HttpRequestUtil.parJsstr(array.getJSONObject(0),"none_count");//缺勤次数
						String real_name = HttpRequestUtil.parJsstr(array.getJSONObject(0),"real_name");//名字
						String early_count = HttpRequestUtil.parJsstr(array.getJSONObject(0),"early_count");//早退次数
						String duty_count = HttpRequestUtil.parJsstr(array.getJSONObject(0),"duty_count");//正常出勤天数
						String late_count = HttpRequestUtil.parJsstr(array.getJSONObject(0),"late_count");//迟到次数



						// Keys in the data Bundle match the JSON field names, so the receiver
						// reads each count back under the same name.
						msg.what=0;
						msg.getData().putString("wrong_place_count", wrong_place_count);
						msg.getData().putString("leave_count", leave_count);
						msg.getData().putString("none_count", none_count);
						msg.getData().putString("real_name", real_name);
						msg.getData().putString("early_count", early_count);
						msg.getData().putString("duty_count", duty_count);
						msg.getData().putString("late_count", late_count);

						handler.sendMessage(msg);
					}  else if("404".equals(status)){
						if(handler!=null){
							msg.what=1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					} else if("505".equals(status)){
						if(handler!=null){
							msg.what=1;
							msg.getData().putString("msg", "用户不存在");
							handler.sendMessage(msg);
						}
					} else if("600".equals(status)){
						if(handler!=null){
							msg.what=600;
							msg.getData().putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
						}
					} else {
						if(handler!=null){
							msg.what=1;
							msg.getData().putString("msg", "获取数据异常");
							handler.sendMessage(msg);
						}
					}
				}else {
					if(handler!=null){
						msg.what=1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);
					}
				}

			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			}catch (HttpHostConnectException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}
		}
		// The task result is always null; the outcome reaches the caller only through the Handler.
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread after doInBackground returns, whichever branch ran.
		progressDialog.cancel();
	}

}
