/*
 * Downloads a file for a record in the background: doInBackground checks connectivity, builds a
 * "getFile" JSON request from the bundle's "id", "type" and "isOriginal" strings, and passes it to
 * HttpRequestUtil.getPic along with a File made from the bundle's "path" and a URL joined from two
 * string resources. The caller learns the outcome only through Handler messages: what 10000 for no
 * network, 0 or 10001 with the id as obj for a true or false result, and 1 with a "msg" text for
 * each caught exception. The pre, post and progress hooks only call the superclass.
 */
package com.lorretro.mfws.work.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

public class AttendanceGetFileRequest extends AsyncTask<String, Integer, Void> implements Serializable{

	private static final String TAG = "AttendanceGetFileRequest";
	
	private Context context;
	
	private Handler handler;
	
	private String url;
	
	private Bundle bundle;
	
	
	public AttendanceGetFileRequest(Context context,Handler handler,Bundle bundle){
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		url = context.getString(R.string.mfws_host)+context.getString(R.string.visit_pic_request);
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
		// One Message is created before the try, so whichever branch runs fills and sends this
		// same instance, and each path sends it at most once.
		Message msg = new Message();
		try {
			JSONObject json = HttpRequestUtil.getJson(context,"getFile");
			// A missing bundle entry gives null, and org.json's put with a null value removes the
			// key, so the request then lacks that field.
			json.put("id", bundle.getString("id"));
			json.put("type", bundle.getString("type"));
			json.put("isOriginal", bundle.getString("isOriginal"));
			
			
			Log.e(TAG, "-------------------------上传数据："+json.toString());
			File file = new File(bundle.getString("path")); 
			boolean result = HttpRequestUtil.getPic(url, json,file);
			Log.e(TAG, "-------------------------获取数据："+result);
			if(result){
				msg.what=0;
				msg.obj = bundle.getString("id");
				handler.sendMessage(msg);
			}else{
				msg.what=10001;
				msg.obj = bundle.getString("id");
				handler.sendMessage(msg);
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
}
