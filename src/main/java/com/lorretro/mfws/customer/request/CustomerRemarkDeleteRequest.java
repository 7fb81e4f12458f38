/*
 * Deletes one customer remark in the background and reports the outcome to a Handler. onPreExecute
 * shows a spinner that the user cannot dismiss. doInBackground sends id and info_id from the
 * Bundle under the del action and maps the reply's status_code to a Message, and onPostExecute
 * closes the spinner. Success sends what 0 with no payload. Failures send what 1 or 600 with a
 * text under msg, and a missing connection sends what 10000.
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
 * 删除客户备注
 * 
 */
public class CustomerRemarkDeleteRequest extends
		AsyncTask<String, Integer, Void> implements Serializable {

	private static final String TAG = "CustomerRemarkDeleteRequest";
	private Context context;
	private String url;
	private Handler handler;
	private Bundle bundle;
	private ProgressDialog progressDialog;

	/**
	 * The Bundle must hold id and info_id before execute, as doInBackground reads them only then;
	 * the endpoint is two string resources joined.
	 */
	public CustomerRemarkDeleteRequest(Context context, Handler handler,
			Bundle bundle) {
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		this.url = context.getString(R.string.mfws_host)
				+ context.getString(R.string.remark_del_request);
	}

	@Override
	protected Void doInBackground(String... param) {
		// Without a connection no request is made; only what 10000 goes to the handler.
		if (!HttpRequestUtil.isConnected(context)) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			try {
				// A null id or info_id is left out of the request, since JSONObject.put with null
				// removes the key.
				JSONObject data = HttpRequestUtil.getJson(context, "del");
				data.put("id", bundle.getString("id"));
				data.put("info_id", bundle.getString("info_id"));

				Log.i(TAG, "上传数据：" + HttpRequestUtil.withoutPassword(data));

				String result = HttpRequestUtil.send(url, data);

				Log.d(TAG, "获取数据：" + result);

				if (StringUtil.notEmpty(result)) {
					JSONTokener parse = new JSONTokener(result);
					JSONObject jsonObject = (JSONObject) parse.nextValue(); // 分析数据
					// A non-object reply or a missing status_code throws and ends in the generic
					// catch with what 1.
					String status_code = jsonObject.getString("status_code");
					if ("200".equals(status_code)) {
						// The receiver learns only that the delete succeeded; nothing about the
						// removed remark is sent back.
						msg.what = 0;
						handler.sendMessage(msg);
					} else if ("404".equals(status_code)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData()
									.putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					} else if ("505".equals(status_code)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData()
									.putString("msg", "用户不存在");
							handler.sendMessage(msg);
						}
					} else if ("600".equals(status_code)) {
						if (handler != null) {
							// 600 keeps its own what code, while 404, 505 and unknown codes share
							// what 1 with different texts.
							msg.what = 600;
							msg.getData()
									.putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
						}
					} else {
						if (handler != null) {
							msg.what = 1;
							msg.getData()
									.putString("msg", "获取数据异常");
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
			} catch (ConnectTimeoutException e) { // 连接超时
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData()
							.putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (HttpHostConnectException e) { // 连接失败
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData()
							.putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData()
							.putString("msg", "网络不给力！");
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
					msg.getData().putString("msg",
							"未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		// Shown on the UI thread before doInBackground, so it always exists when onPostExecute
		// cancels it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在删除备注，请稍候... ...");
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The handler has already received its message by the time the spinner closes.
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

}
