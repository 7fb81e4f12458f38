/*
 * Fetches the leave types from the server on a background thread, asking only for entries whose
 * is_vaild equals 1, and appends an id and type_name map per entry to the caller's list.
 * onPreExecute builds a non-cancelable spinner. doInBackground builds the request and adds the
 * filter. It then posts the request, reads the status_code envelope and reports through the
 * handler's Message.what: 10000 for no connection, 0 for success, 600 for login elsewhere, 1
 * otherwise. onPostExecute cancels the dialog. validStr is a separate string helper.
 */
package com.lorretro.mfws.leave.request;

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
 * 获取请假类型
 * 
 */
public class LeaveTypeRequest extends AsyncTask<String, Integer, Void> implements
		Serializable {
	private static final String TAG = "LeaveTypeRequest";
	private Context context;
	private ProgressDialog progressDialog;
	private Handler handler;
	private Bundle bundle;
	private String url;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	/**
	 * 获取请假类型，结果填入传入的list
	 */
	public LeaveTypeRequest(Context context, Handler handler, Bundle bundle,List<Map<String, String>> list) {
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		this.url = context.getString(R.string.mfws_host)
				+ context.getString(R.string.mfws_leaveTypeRequest);
		// Only the reference is stored, so the caller reads the results from its own list.
		this.list = list;
	}

	@Override
	protected Void doInBackground(String... arg0) {
		// With no connection, only what 10000 is sent and nothing is requested.
		if (!HttpRequestUtil.isConnected(context)) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			try {
				// 上传数据
				JSONObject contentJson = HttpRequestUtil.getJson(context,
						"leaveType");
				// 只查询有效的请假类型
				JSONArray filterJsonArray = new JSONArray();
				JSONObject filterJson = new JSONObject();
				filterJson.put("key", "is_vaild");
				filterJson.put("mode", "=");
				filterJson.put("value", 1);
				filterJsonArray.put(filterJson);
				// The filter array goes under "filter" next to the fields that getJson supplied
				// for "leaveType".
				contentJson.put("filter", filterJsonArray);

				String json = contentJson.toString();
				Log.i(TAG, "上传数据：" + json);

				String result = HttpRequestUtil.send(url, contentJson);
				Log.d(TAG, "获取数据：" + result);
				if (StringUtil.notEmpty(result)) {

					// 解析取得数据
					JSONTokener jsonTokener = new JSONTokener(result);
					// A non-object reply, or a missing status_code or error_msg, throws and lands
					// in the final catch.
					JSONObject jsonObject = (JSONObject) jsonTokener
							.nextValue();

					String statusCode = jsonObject.getString("status_code");
					String errorMsg = jsonObject.getString("error_msg");
					// Only 505 shows the server's own error_msg; every other code besides 200 and
					// 600 reports a fixed text with what 1.
					if ("200".equals(statusCode)) {// 请求成功
						JSONArray array = jsonObject.getJSONArray("data");
						// The list is not cleared first, so running the task twice with the same
						// list appends a second copy of the types.
						for (int i = 0; i < array.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject jsonData = array.getJSONObject(i);
							String id = HttpRequestUtil.parJsstr(jsonData,"id");
							map.put("id", id);
							map.put("type_name", HttpRequestUtil.parJsstr(jsonData,"type_name"));
							list.add(map);
						}

						// This is sent after the loop, so the handler sees every row already
						// added.
						msg.what = 0;
						msg.getData().putString("msg", "请求成功");
						handler.sendMessage(msg);
					} else if ("404"
							.equals(statusCode)) {// 系统维护中
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					} else if ("505".equals(statusCode)) {// 返回服务端错误信息

						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", errorMsg);
							handler.sendMessage(msg);
						}

					} else if ("600".equals(statusCode)) {// 已在其他设备登录

						if (handler != null) {
							msg.what = 600;
							msg.getData().putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
						}

					} else {// failed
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
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is created on the UI thread so that onPostExecute can cancel it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// This runs after doInBackground finishes, whatever message was sent.
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	// 截取第一个"-"与最后一个":"之间的内容，空串返回""
	public String validStr(String s) {
		String result = "";
		if (s != null && !"".equals(s.trim())) {
			result = s.substring(s.indexOf("-") + 1, s.lastIndexOf(":"));
		}
		return result;
	}
	
}
