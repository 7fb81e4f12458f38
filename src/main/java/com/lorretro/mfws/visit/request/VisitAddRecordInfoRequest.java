/*
 * Submits a visit report in the background as JSON (task id, user, coordinates, report text, place
 * and distance) and passes the server's answer to the caller's Handler. doInBackground starts from
 * the base object that HttpRequestUtil.getJson builds for "add", adds the Bundle values, sends it
 * and reads status_code from the JSON reply. On "200" the handler gets what 0, with the Bundle's
 * arg1 and the returned "id" in obj. Status "600" gives what 600 and no network gives 10000; every
 * other status, an empty reply or an exception gives what 1 with a "msg" text. A non-cancelable
 * spinner stays up while the request runs.
 */
package com.lorretro.mfws.visit.request;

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

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VisitAddRecordInfoRequest extends AsyncTask<String, Integer, Void> implements Serializable{
	
	private static final String TAG = "VisitAddRecordInfoRequest";
	
	private String url;          // 接口
	private Context context;
	private Handler handler;
	private Bundle bundle;
	private ProgressDialog progressDialog;
	
	/**
	 * The Bundle supplies string values for info_id, user_id, lon, lat, report, place and
	 * distance; the int arg1 is echoed back only on success.
	 */
	public VisitAddRecordInfoRequest(Context context, Handler handler, Bundle bundle) {
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		url = context.getString(R.string.mfws_host)
				+ context.getString(R.string.visit_add_info_request);
	}

	@Override
	protected Void doInBackground(String... params) {
		
		if(!HttpRequestUtil.isConnected(context)){ // 网络不可用
			if(handler!=null){
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		}else{
			Message msg = new Message();
			try {
				JSONObject data = HttpRequestUtil.getJson(context, "add");
				data.put("info_id", bundle.getString("info_id")); // 拜访任务id
				data.put("user_id", bundle.getString("user_id")); // 用户id
				data.put("lon", bundle.getString("lon")); // 经度
				data.put("lat", bundle.getString("lat")); // 纬度
				data.put("report", bundle.getString("report")); // 拜访报告
				data.put("place", bundle.getString("place")); // 拜访地点
				data.put("distance", bundle.getString("distance")); // 距离
				// Request and response bodies are both logged at info level.
				Log.i(TAG, "上传数据：" + data.toString());
				String result = HttpRequestUtil.send(url, data);
				Log.i(TAG, "获取数据：" + result);
				// An empty reply is reported the same way as an unknown status.
				if(StringUtil.notEmpty(result)){
					JSONTokener jsonParser = new JSONTokener(result);
					// The cast throws if the reply is valid JSON but not an object, and a missing
					// status_code or id throws as well; these end in the final catch as an unknown
					// error.
					JSONObject responeJson = (JSONObject) jsonParser.nextValue();
					// Android's getString coerces non-string values, so a numeric 200 also matches
					// "200".
					String status = responeJson.getString("status_code");
					if("200".equals(status)){ // 获取成功
						msg.what = 0;
						msg.arg1 = bundle.getInt("arg1"); // 顺位
						// obj carries the id the server returns for the new record.
						msg.obj = responeJson.getString("id");
						handler.sendMessage(msg);
					}else if("404".equals(status)){
						if(handler!=null){
							msg.what = 1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					}else if("505".equals(status)){
						if(handler!=null){
							msg.what = 1;
							msg.getData().putString("msg", "用户不存在");
							handler.sendMessage(msg);
						}
					}else if("600".equals(status)){ // 已在其他设备登录
						if(handler!=null){
							msg.what = 600;
							msg.getData().putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
						}
					}else{ // 获取失败
						if(handler!=null){
							msg.what = 1;
							msg.getData().putString("msg", "获取数据异常");
							handler.sendMessage(msg);
						}
					}
				}else{
					if(handler!=null){
						msg.what = 1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what = 1;
					msg.getData().putString("msg", "未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}
		}
		return null;
	}

	@Override
	protected void onPreExecute() { // 设置进度框
		// Shown on the UI thread before doInBackground starts; it can't be dismissed by the user
		// and is closed only in onPostExecute.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在上传信息，请稍候... ...");
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
