/*
 * Fetches the current user's message list on an AsyncTask background thread, stores each returned
 * row locally and reports the outcome to the caller's Handler. doInBackground checks connectivity
 * first. It then builds a base request object, adds owner_id, posts it to the URL formed in the
 * constructor and branches on the response's status_code. Outcomes are signalled through
 * Message.what, plus a "msg" string in the message data for every case except the no-connection
 * one.
 */
package com.lorretro.mfws.message;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.db.CommonDao;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageListRequest extends AsyncTask<String, Integer, Void> implements Serializable{
	
	private static final String TAG = "MessageListRequest";
	private Context context;
	private Handler handler;
	private Bundle bundle;
	private String url;
	private ProgressDialog progressDialog;
	private List<Map<String, String>> list=new ArrayList<Map<String,String>>();
	
	public MessageListRequest(Context context, Handler handler, Bundle bundle){
		this.context=context;
		this.handler=handler;
		this.bundle=bundle;
		// The two string resources are joined by plain concatenation, so the host value must
		// supply any separator the path lacks.
		this.url=context.getString(R.string.mfws_host)+context.getString(R.string.mfws_msgRequest);
	}
	
	
	@Override
	protected Void doInBackground(String... params) {
		// With no connection nothing is sent, and the handler gets what=10000 with an empty data
		// bundle.
		if(!HttpRequestUtil.isConnected(context)){
			if(handler!=null){
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		}else{
			// A single Message is created before the try so that whichever branch or catch runs
			// fills and sends this same object.
			Message msg = new Message();	
			try{
				JSONObject pa = HttpRequestUtil.getJson(context,"msgList");
				String user_id=MfwsApplication.getCustomApplication().getUserId_2();
				// owner_id comes from the user id held by the application object and is added on
				// top of the base request object.
				pa.put("owner_id",user_id);
				Log.i(TAG, "上传数据："+pa.toString());
				String result = HttpRequestUtil.send(url,pa);
				Log.d(TAG, "获取数据："+result);
				if(StringUtil.notEmpty(result)){
					JSONTokener jsonParser = new JSONTokener(result);
					// The cast expects a JSON object at the top level. An array, or a missing
					// status_code or error_msg key, throws and ends in the generic catch with the
					// unknown-error text.
					JSONObject json = (JSONObject) jsonParser.nextValue();
					String status_code=json.getString("status_code");
					String error_msg=json.getString("error_msg");
					if("200".equals(status_code)){//成功
						JSONArray array = json.getJSONArray("data");
						for(int i = 0; i < array.length(); i++){
							ContentValues values=new ContentValues();
							JSONObject jsonObject = array.getJSONObject(i);
							values.put("id",HttpRequestUtil.parJsstr(jsonObject, "id"));//消息ID
							values.put("unique_code",HttpRequestUtil.parJsstr(jsonObject, "unique_code"));//消息识别码
							values.put("recent_desc",HttpRequestUtil.parJsstr(jsonObject, "recent_desc"));//消息描述
							values.put("unread_count",HttpRequestUtil.parJsstr(jsonObject, "unread_count"));
							values.put("guest_name",HttpRequestUtil.parJsstr(jsonObject, "guest_name"));
							values.put("guest_id",HttpRequestUtil.parJsstr(jsonObject, "guest_id"));
							values.put("owner_id",HttpRequestUtil.parJsstr(jsonObject, "owner_id"));
							values.put("owner_name",HttpRequestUtil.parJsstr(jsonObject, "owner_name"));
							// recent_time is cut down by validStr before storage, and a null or
							// blank value is stored as "".
							values.put("recent_time",validStr(HttpRequestUtil.parJsstr(jsonObject, "recent_time")));//接收时间
							values.put("del_state",HttpRequestUtil.parJsstr(jsonObject, "del_state"));//删除状态
							// Rows are written one at a time as they are read. If a later row
							// throws, the rows already handed to the DAO stay written, and the
							// handler gets what=1 from a catch instead of a success code.
							CommonDao dao=new CommonDao(context);
						 	dao.insertOrUpdateObject(values,"MSG_LIST");
						}
						// An empty data array still takes the success path but is reported with
						// 10001 rather than 0.
						if(array.length()==0){
							msg.what = 10001;
						}else{
							msg.what = 0;
						}
						msg.getData().putString("msg", "请求成功");
						handler.sendMessage(msg);
					}else if("404".equals(status_code)){//系统维护
						if(handler!=null){
							msg.what = 1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					}else if("505".equals(status_code)){//其他错误提示
						if(handler!=null){
							msg.what = 1;
							msg.getData().putString("msg", error_msg);
							handler.sendMessage(msg);
						}
					}else if("600".equals(status_code)){//已在其他设备登录
						if(handler!=null){
							msg.what = 600;
							msg.getData().putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
						}
					}else{//获取数据异常
						if(handler!=null){
							msg.what = 1;
							msg.getData().putString("msg", "获取数据异常");
							handler.sendMessage(msg);
						}
					}
				}else{//获取数据异常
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
			} catch (ClientProtocolException e){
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

	/**
	 * These lifecycle overrides only call through to AsyncTask, so results reach the UI only
	 * through the handler messages sent from doInBackground.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();		
	}
	
	@Override
	protected void onPostExecute(Void result) {		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
		super.onProgressUpdate(values);
	}
	
	// Keeps the part between the first '-' and the last ':'
	public String validStr(String str){
		if(str==null || str.trim().equals("")){
			return "";
		}else{
			// For example, "ab-cd:ef:gh" has '-' at index 2 and its last ':' at index 8, so
			// substring(3, 8) returns "cd:ef".
			return str.substring(str.indexOf("-")+1,str.lastIndexOf(":"));
		}
	}
}
