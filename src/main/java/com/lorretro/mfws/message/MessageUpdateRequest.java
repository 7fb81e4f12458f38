/*
 * Asks the server to update one message, named by the "id" string in the supplied Bundle, on an
 * AsyncTask background thread and reports the result to the caller's Handler. The request object
 * comes from the same base builder and key as the list request, with id added. It is posted to the
 * update URL formed in the constructor. Response handling follows the same status_code branches as
 * the list request, but success writes nothing locally and is reported as what=0.
 */
package com.lorretro.mfws.message;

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
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageUpdateRequest extends AsyncTask<String, Integer, Void> implements Serializable{
	
	private static final String TAG = "MessageUpdateRequest";
	private Context context;
	private Handler handler;
	private Bundle bundle;
	private String url;
	private ProgressDialog progressDialog;
	private List<Map<String, String>> list=new ArrayList<Map<String,String>>();
	
	public MessageUpdateRequest(Context context, Handler handler, Bundle bundle,List<Map<String, String>> list){
		this.context=context;
		this.handler=handler;
		this.bundle=bundle;
		// The host and update-path resources are joined by plain concatenation, so the host value
		// must supply any separator the path lacks.
		this.url=context.getString(R.string.mfws_host)+context.getString(R.string.mfws_msgUpdateRequest);
		this.list=list;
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
				// bundle must be non-null here. A null bundle throws a NullPointerException, which
				// the generic catch reports with the unknown-error text.
				pa.put("id",bundle.getString("id"));
				Log.i(TAG, "上传数据："+pa.toString());
				String result = HttpRequestUtil.send(url,pa);
				Log.d(TAG, "获取数据："+result);
				if(StringUtil.notEmpty(result)){
					JSONTokener jsonParser = new JSONTokener(result);
					// The cast expects a JSON object at the top level. An array, or a missing
					// status_code or error_msg key, throws and lands in the generic catch.
					JSONObject json = (JSONObject) jsonParser.nextValue();
					String status_code=json.getString("status_code");
					String error_msg=json.getString("error_msg");
					// Only a status_code of exactly "200" counts as success. Any code not matched
					// below gets the generic data-error text.
					if("200".equals(status_code)){//成功
						msg.what = 0;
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
	 * These hooks only call through to AsyncTask, and all reporting happens inside doInBackground
	 * through the handler.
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
			// For example, "ab-cd:ef:gh" gives start index 3 and end index 8, so the result is
			// "cd:ef".
			return str.substring(str.indexOf("-")+1,str.lastIndexOf(":"));
		}
	}
}
