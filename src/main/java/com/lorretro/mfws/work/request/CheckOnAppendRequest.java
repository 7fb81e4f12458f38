/*
 * Submits an attendance supplement for a record: onPreExecute shows a non-cancellable spinner,
 * doInBackground posts a "checkOnAppend" JSON request with the id, duty type, description and day
 * from the bundle, and onPostExecute dismisses the spinner. The reply's "status_code" is reported
 * to the handler as what 0 for "200", 600 for "600", or 1 otherwise. No network gives 10000, and
 * each caught exception gives 1 with a "msg" text. The constructor reads the id and day from the
 * bundle, so it needs a non-null Bundle.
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

public class CheckOnAppendRequest extends AsyncTask<String, Integer, Void> implements Serializable{

	private static final String TAG = "CheckOnAppendRequest";
	
	private Context context;
	
	private Handler handler;
	
	private String url;
	
	private Bundle bundle;
	
	private String id;
	
	private String day;
	
	private ProgressDialog progressDialog;
	
	public CheckOnAppendRequest(Context context,Handler handler,Bundle bundle){
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		this.id = bundle.getString("id");
		this.day = bundle.getString("day");
		this.url = context.getString(R.string.mfws_host)+context.getString(R.string.check_on__append_request);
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
			JSONObject json = HttpRequestUtil.getJson(context,"checkOnAppend");
			json.put("id", id);
			// getInt returns 0 when "duty_type" is absent, so a missing type is sent as 0 rather
			// than left out.
			json.put("duty_type", bundle.getInt("duty_type"));
			json.put("description", bundle.getString("description"));
			json.put("day", bundle.getString("day"));
			Log.i(TAG, "上传数据：考勤组fafafafafa"+json.toString());
			// send returns the raw reply body. An empty result skips parsing and is reported by
			// the else branch below as a data error.
			String result = HttpRequestUtil.send(url, json);
			Log.d(TAG, "获取数据：考勤组"+result);
			if(StringUtil.notEmpty(result)){
				JSONTokener jsonParser = new JSONTokener(result);
				// The cast assumes the reply is a JSON object. An array or a bare value throws
				// ClassCastException, and a missing "status_code" throws JSONException; both land
				// in the generic Exception branch.
				JSONObject jsonResult = (JSONObject) jsonParser.nextValue();
				String status_code = jsonResult.getString("status_code");
				if("200".equals(status_code)){
					msg.what=0;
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
					if(handler != null){
						msg.what = 1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);
					}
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
		// onPreExecute runs on the UI thread just before doInBackground. setCancelable(false)
		// stops the user from dismissing the spinner with the back key while the request runs.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// This runs on the UI thread after doInBackground returns, so the handler messages above
		// are already queued when the spinner closes.
		progressDialog.cancel();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
