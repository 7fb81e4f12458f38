/*
 * Submits a clock-in: doInBackground posts a "checkOn" JSON request with the id, status, duty
 * type, longitude, latitude, place and follow flag from the bundle, then parses the reply's
 * "status_code". A "200" reply sends what 0 with the server's "id" stored under "record_id" in the
 * message data. Other codes send 1 or 600, no network sends 10000, and caught exceptions send 1
 * with a "msg" text. A non-cancellable spinner covers the request from onPreExecute to
 * onPostExecute.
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

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckOnRequest extends AsyncTask<String, Integer, Void> implements Serializable{

	private static final String TAG = "CheckOnRequest";
	
	private Context context;
	
	private Handler handler;
	
	private String url;
	
	private Bundle bundle;
	private String id;
	private ProgressDialog progressDialog;
	public CheckOnRequest(Context context,Handler handler,Bundle bundle){
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		// Only the id is copied out at construction. The other fields are read from the stored
		// bundle reference when the request runs, so changes made to that bundle before execution
		// still reach the request.
		this.id = bundle.getString("id");
		this.url = context.getString(R.string.mfws_host)+context.getString(R.string.check_on_request);
	}

	@Override
	protected Void doInBackground(String... params) {
		if(!HttpRequestUtil.isConnected(context)){//判断网络是否可用
			if(handler != null){
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
			return null;
		}
		Message msg = new Message();
		try {
			JSONObject json = HttpRequestUtil.getJson(context,"checkOn");
			json.put("id", id);
			json.put("status", bundle.getString("status"));
			// getInt and getDouble return 0 for a missing key, so absent coordinates are sent as
			// 0.0 rather than dropped.
			json.put("duty_type", bundle.getInt("duty_type"));
			json.put("lon", bundle.getDouble("lon"));
			json.put("lat", bundle.getDouble("lat"));
			json.put("place", bundle.getString("place"));
			// The bundle key "isFollowed" is sent to the server under the name "is_followed".
			json.put("is_followed", bundle.getString("isFollowed"));
			Log.i(TAG, "上传数据："+"考勤组"+json.toString());
			// The reply is parsed as a JSON object string. An empty reply skips parsing and is
			// reported below as a data error.
			String result = HttpRequestUtil.send(url, json);
			Log.d(TAG, "获取数据："+"考勤组"+result);
			if(StringUtil.notEmpty(result)){
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject jsonResult = (JSONObject) jsonParser.nextValue();
				String status_code = jsonResult.getString("status_code");
				// "id" is read before the status code is checked; a reply without it, such as an
				// error status, gives "".
				String record_id = jsonResult.optString("id");
				if("200".equals(status_code)){
					msg.what=0;
					// The record id travels in the message's data Bundle, not in obj, so the
					// handler reads it with getString("record_id").
					msg.getData().putString("record_id", record_id);
					handler.sendMessage(msg);
				}else if("404".equals(status_code)){
					if(handler != null){
						msg.what=1;
						handler.sendMessage(msg);
					}
				}else if("505".equals(status_code)){
					if(handler != null){
						msg.what=1;
						handler.sendMessage(msg);
					}
				}else if("600".equals(status_code)){
					if(handler != null){
						msg.what = 600;
						msg.getData().putString("msg", "已在其他设备登录");
						handler.sendMessage(msg);
					}
				}else{
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常");
					handler.sendMessage(msg);
				}
			}else{
				if(handler != null){
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常");
					handler.sendMessage(msg);
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			if(handler != null){
				msg.what=1;
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);
			}
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			if(handler != null){
				msg.what=1;
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if(handler != null){
				msg.what=1;
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);
			}
		}  catch (IOException e) {
			e.printStackTrace();
			if(handler != null){
				msg.what=1;
				msg.getData().putString("msg", "获取数据异常！");
				handler.sendMessage(msg);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			if(handler != null){
				msg.what=1;
				msg.getData().putString("msg", "获取数据异常！");
				handler.sendMessage(msg);
			}
		}  catch (Exception e) {
			// This branch also receives JSONException from put or getString, and the
			// ClassCastException from the cast above when the reply is not an object.
			e.printStackTrace();
			if(handler != null){
				msg.what=1;
				msg.getData().putString("msg", "未知错误，请联系管理员！");
				handler.sendMessage(msg);
			}
		}
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		// onPreExecute runs on the UI thread before doInBackground. The user cannot dismiss the
		// dialog, so only onPostExecute closes it.
		progressDialog.setMessage("正在提交打卡信息，请稍候... ...");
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
