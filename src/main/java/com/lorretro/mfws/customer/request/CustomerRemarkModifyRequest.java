/*
 * Sends an edited remark to the server in the background while a non-cancelable spinner shows on
 * the UI thread. doInBackground copies id, info_id and remark from the bundle into the request
 * JSON and posts it. The outcome goes to the handler: what 0 on status 200, 10000 when offline,
 * 600 for status 600, otherwise 1 with a "msg" string. Unlike the list request, a success message
 * carries no data.
 */
package com.lorretro.mfws.customer.request;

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

/**
 * 修改备注
 */
public class CustomerRemarkModifyRequest extends AsyncTask<String, Integer, Void> implements Serializable{
	
	private static final String TAG = "CustomerRemarkModifyRequest";
	private Context context;
	private ProgressDialog progressDialog;
	private Handler handler;
	
	private String url;	
	private Bundle bundle;
	
	public CustomerRemarkModifyRequest(Context context, Handler handler, Bundle bundle) {
		super();
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		// Endpoint is the host string resource followed by the remark-edit path resource.
		url = context.getString(R.string.mfws_host) + context.getString(R.string.remark_edit_request);
	}

	@Override
	protected Void doInBackground(String... arg0) {
		if (!HttpRequestUtil.isConnected(context)) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
			return null;		
		}
		
		Message msg = new Message();
		try {
			// The base request is built with the same "list" argument the remark-list request
			// uses.
			JSONObject json = HttpRequestUtil.getJson(context, "list");
			json.put("id", bundle.getString("id"));
			json.put("info_id", bundle.getString("info_id"));
			// A missing bundle key gives null, and JSONObject.put with a null value leaves that
			// key out of the request.
			json.put("remark", bundle.getString("remark"));
			Log.i(TAG, "上传数据：" + HttpRequestUtil.withoutPassword(json));
			String info = HttpRequestUtil.send(url,json);
			Log.d(TAG, "获取数据：" + info);
			if (StringUtil.notEmpty(info)) {
				JSONTokener jsonParser = new JSONTokener(info);
				JSONObject js = (JSONObject) jsonParser.nextValue();
				
				String statusCode = js.getString("status_code");
				if ("200".equals(statusCode)) {					
					// what 0 alone signals a saved edit; neither obj nor message text is attached.
					msg.what = 0;
					handler.sendMessage(msg);
				} else if ("404".equals(statusCode)) {
					if (handler != null) {
						msg.what = 1;
						msg.getData().putString("msg", "系统维护中......");
						handler.sendMessage(msg);	
					}
				} else if ("505".equals(statusCode)) {
					if (handler != null) {
						msg.what = 1;
						msg.getData().putString("msg", "用户不存在");
						handler.sendMessage(msg);	
					}
				} else if ("600".equals(statusCode)) {
					if (handler != null) {
						msg.what = 600;
						msg.getData().putString("msg", "已在其他设备登录");
						handler.sendMessage(msg);	
					}
				} else {
					if (handler != null) {
						msg.what = 1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);	
					}
				}
				
					 
			} else {
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常");
					handler.sendMessage(msg);	
				}
			}
			
			
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			if (handler != null) {
				msg.what = 1;
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);	
			}
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			if (handler != null) {
				msg.what = 1;
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);	
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if (handler != null) {
				msg.what = 1;
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);	
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (handler != null) {
				msg.what = 1;
				msg.getData().putString("msg", "获取数据异常！");
				handler.sendMessage(msg);	
			}
		} catch (ParseException e) {
			e.printStackTrace();
			if (handler != null) {
				msg.what = 1;
				msg.getData().putString("msg", "获取数据异常！");
				handler.sendMessage(msg);	
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (handler != null) {
				msg.what = 1;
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
		// No message text is set here, unlike the list request's dialog.
		progressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Closes the dialog after the background work ends, whatever the outcome.
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
}
