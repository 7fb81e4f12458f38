/*
 * Fetches the clock-in rule for one record id from the server on a background thread, and reports
 * the outcome to a caller-supplied Handler as a single Message. onPreExecute shows a blocking
 * spinner on the UI thread, doInBackground posts a JSON request and sorts the reply by its
 * status_code, and onPostExecute dismisses the spinner. On success the Message carries the parsed
 * clock-in places as a list in obj and the rule fields in its data Bundle; failures carry a
 * user-facing text under "msg".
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
import java.util.ArrayList;
import java.util.HashMap;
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
 *获取打卡规则请求类
 */
public class GetRuleRequest  extends AsyncTask<String, Integer,Void> implements Serializable{
	private static final long serialVersionUID = 3182242724425399497L;
	/**
	 * The Context is used both for the connectivity check and the resource strings, and as the
	 * owner of the progress dialog.
	 */
	private Context context;
	private Handler handler;
	private ProgressDialog progressDialog;
	private String url;
	private String id;
	private Bundle bundle;
	/**
	 * Filled once during doInBackground and handed to the Handler as msg.obj. It stays empty
	 * unless the server says attendance is required.
	 */
	private List<Map<String, String>> list=new ArrayList<Map<String, String>>();
	private static final String TAG="GetRuleRequest";
	/**
	 * The Bundle must hold the record id under "id". The endpoint URL is the host resource string
	 * followed directly by the path resource string, with no separator added.
	 */
	public GetRuleRequest(Context context,Handler handler,Bundle bundle) {
		this.context=context;
		this.handler=handler;
		this.bundle=bundle;
		this.id=bundle.getString("id");
		url=new StringBuilder(context.getString(R.string.mfws_host)).append(context.getString(R.string.get_rule_request)).toString();
	}
	@Override
	protected Void doInBackground(String... params) {
		// With no connection the task makes no request and sends only what=10000, and nothing at
		// all if the handler is null.
		boolean flag2=HttpRequestUtil.isConnected(context);
		if(!flag2){
			if(handler!=null){
	    		Message msg=new Message();
    			msg.what=10000;
    			handler.sendMessage(msg);
	    	}
		}else{
			// One Message is shared by every branch and catch below. Each path sends it at most
			// once, so reusing it is never a problem.
			Message msg=new Message();
			try { 
				// The request body starts from the helper's base JSON for the "getRule" action,
				// with the record id added to it.
				JSONObject json=HttpRequestUtil.getJson(context, "getRule");
				json.put("id", id);
				Log.d(TAG, "打卡规则上传数据："+json.toString());
				String jsonString=HttpRequestUtil.send(url, json); 
				Log.d(TAG, "打卡规则获取数据："+jsonString);
				if(StringUtil.notEmpty(jsonString)){
					JSONTokener jsonParser = new JSONTokener(jsonString);
					// If the reply is not a JSON object, this cast throws ClassCastException,
					// which falls through to the final catch and sends the unknown-error text.
					JSONObject responseJson = (JSONObject)jsonParser.nextValue();
					String status_code=responseJson.getString("status_code");
					if("200".equals(status_code)){
						
						String isAttendance=responseJson.getString("isAttendance");
						long sysTime=responseJson.getLong("nowTime");
					
						// These defaults are sent as they are when isAttendance is not "0": record
						// id 0, count 2, empty times, and every located flag set to "1".
						int record_id=0;
						int record_count=2;
						String am_on="";
						String am_off="";
						String pm_on="";
						String pm_off="";
						String am_on_located="1";
						String am_off_located="1";
						String pm_on_located="1";
						String pm_off_located="1";
						String am_on_flag=responseJson.getString("am_on_flag");
						String am_off_flag=responseJson.getString("am_off_flag");
						String pm_on_flag=responseJson.getString("pm_on_flag");
						String pm_off_flag=responseJson.getString("pm_off_flag");
						//需要打卡
						if("0".equals(isAttendance)){
							record_id=responseJson.getInt("id");
							record_count=responseJson.getInt("count");
						    am_on=responseJson.getString("am_on");
						    am_off=responseJson.getString("am_off");
						    pm_on=responseJson.getString("pm_on");
						    pm_off=responseJson.getString("pm_off");
						    am_on_located=responseJson.getString("am_on_located");
						    am_off_located=responseJson.getString("am_off_located");
						    pm_on_located=responseJson.getString("pm_on_located");
						    pm_off_located=responseJson.getString("pm_off_located");
						    //打卡地点
						    JSONArray array=responseJson.getJSONArray("data_place");
						    for(int i=0;i<array.length();i++){
						    	Map<String, String> map=new HashMap<String, String>();
						    	JSONObject subjson=array.getJSONObject(i);
						    	// Each place becomes a map with the keys lon, lat and
						    	// valid_circle, read through HttpRequestUtil.parJsstr.
						    	String lon=HttpRequestUtil.parJsstr(subjson, "lon");
						    	map.put("lon", lon);
						    	String lat=HttpRequestUtil.parJsstr(subjson, "lat");
						    	map.put("lat", lat);
						    	String valid_circle=HttpRequestUtil.parJsstr(subjson, "valid_circle");
						    	map.put("valid_circle", valid_circle);
						    	list.add(map);
						    }
							
						}
						// what=0 signals success. The keys are renamed for the receiver, so am_on
						// is sent as "am_on_time", and record_id and record_count go out as
						// strings.
						msg.what=0;
						msg.obj=list;
						msg.getData().putLong("sysTime", sysTime);
						msg.getData().putString("record_id", String.valueOf(record_id));
						msg.getData().putString("isAttendance", isAttendance);
						msg.getData().putString("record_count", String.valueOf(record_count));
						msg.getData().putString("am_on_flag", am_on_flag);
						msg.getData().putString("am_off_flag", am_off_flag);
						msg.getData().putString("pm_on_flag", pm_on_flag);
						msg.getData().putString("pm_off_flag", pm_off_flag);
						msg.getData().putString("am_on_time",am_on);
						msg.getData().putString("am_off_time", am_off);
						msg.getData().putString("pm_on_time", pm_on);
						msg.getData().putString("pm_off_time", pm_off);
						msg.getData().putString("am_on_located", am_on_located);
						msg.getData().putString("am_off_located", am_off_located);
						msg.getData().putString("pm_on_located", pm_on_located);
						msg.getData().putString("pm_off_located", pm_off_located);
						 handler.sendMessage(msg);
					}else if("404".equals(status_code)){
						if(handler!=null){
				    		msg.what=1;
				    		msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
				    	}
					}else if("505".equals(status_code)){
						if(handler!=null){
				    		msg.what=1;
				    		msg.getData().putString("msg", "用户不存在");
							handler.sendMessage(msg);
				    	}
					}else if("600".equals(status_code)){
						if(handler!=null){
				    		// Status 600 (logged in on another device) gets its own what code, so
				    		// the receiver can tell it apart from the ordinary what=1 errors.
				    		msg.what=600;
				    		msg.getData().putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
				    	}
					}else{
						msg.what=1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);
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
		
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (IOException e2) {
				e2.printStackTrace();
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
		
			}catch (Exception e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}
		}
		return null;
	}
	@Override
	protected void onPreExecute() {
		// This runs on the UI thread before doInBackground. The dialog cannot be cancelled, so it
		// stays up until onPostExecute closes it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("努力加载中... ...");
		progressDialog.show();
		
	}
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The dialog is closed only here, after the background work returns. The Handler may
		// already have received its Message before the spinner goes away.
		progressDialog.cancel();
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
}
