/*
 * Fetches one page of customer visit records from the server in the background and hands them to a
 * Handler as a list of string maps. onPreExecute shows a non-cancelable spinner on the UI thread,
 * doInBackground checks connectivity, builds a JSON request from the Bundle's "start" and
 * "user_id", posts it, and parses the "data" array, and onPostExecute dismisses the spinner. Every
 * outcome is reported only through one Message whose what field the receiver switches on: 10000
 * offline, 0 with the list in obj, 10001 for an empty array, 600 for status "600", and 1 with a
 * "msg" string for other failures.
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
 * @功能描述 : 获取访问的客户列表信息
 */
public class VisitCustomerRequest extends AsyncTask<String, Integer, Void> implements Serializable {

	private static final String TAG = "VisitCustomerRequest";
	private Context context;
	private Handler handler;
	private String url;
	private ProgressDialog progressDialog;
	private Bundle bundle;
	/**
	 * Rebuilt on every "200" response and passed to the Handler as msg.obj, so the receiver holds
	 * the same list instance this task created.
	 */
	private List<Map<String, String>> list;

	/**
	 * The Bundle must carry "start" and "user_id" strings; the URL is the host string resource
	 * followed by the path resource, resolved once here.
	 */
	public VisitCustomerRequest(Context context, Handler handler, Bundle bundle) {
		super();
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		this.url = context.getString(R.string.mfws_host) + context.getString(R.string.visit_customer_request);
	}
	
	@Override
	protected Void doInBackground(String... param) {
		if (!HttpRequestUtil.isConnected(context)) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		} else {
			// Created before the try so that whichever branch or catch block runs fills in this
			// one Message and sends it.
			Message msg = new Message();
			try {
				// 参数
				JSONObject obj = HttpRequestUtil.getJson(context, "more");
				// "draw" and "limit" are fixed strings, and only "start" and "user_id" change
				// between calls.
				obj.put("draw", "2");
				obj.put("start", bundle.getString("start"));
				obj.put("limit", "10");
				obj.put("user_id", bundle.getString("user_id"));
				
				Log.i(TAG, "上传数据：" + obj.toString());

				// 发送请求获取数据
				String respone = HttpRequestUtil.send(url, obj);
				Log.i(TAG, "获取数据：" + respone);
				// A null or empty response falls through to the else branch and is reported as
				// what 1 with a data-error message.
				if (StringUtil.notEmpty(respone)) {
					// The cast assumes the top-level value is an object; any other JSON value
					// throws ClassCastException, which lands in the final catch as an unknown
					// error.
					JSONObject responeJson = (JSONObject) new JSONTokener(respone).nextValue();
					String status = responeJson.getString("status_code");
					if ("200".equals(status)) {
						// A missing or non-array "data" field throws JSONException, also handled
						// by the final catch.
						JSONArray array = responeJson.getJSONArray("data");
						list = new ArrayList<Map<String, String>>();
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								// Each record gets its own map; "lon", "lat" and "place" are
								// stored under visit_-prefixed keys, while all other fields keep
								// their server names.
								Map<String, String> map = new HashMap<String, String>();
								JSONObject json = array.getJSONObject(i);
								map.put("id", HttpRequestUtil.parJsstr(json, "id"));
								map.put("info_id", HttpRequestUtil.parJsstr(json, "info_id"));
								map.put("user_id", HttpRequestUtil.parJsstr(json, "user_id"));
								map.put("customer_name", HttpRequestUtil.parJsstr(json, "customer_name"));
								map.put("real_name", HttpRequestUtil.parJsstr(json, "real_name"));
								map.put("count", HttpRequestUtil.parJsstr(json, "count"));
								
								map.put("create_date", HttpRequestUtil.parJsstr(json, "create_date"));
								map.put("report", HttpRequestUtil.parJsstr(json, "report"));
								map.put("visit_lon", HttpRequestUtil.parJsstr(json, "lon"));
								map.put("visit_lat", HttpRequestUtil.parJsstr(json, "lat"));
								map.put("customer_lon", HttpRequestUtil.parJsstr(json, "customer_lon"));
								map.put("customer_lat", HttpRequestUtil.parJsstr(json, "customer_lat"));
								map.put("visit_place", HttpRequestUtil.parJsstr(json, "place"));
								map.put("customer_place", HttpRequestUtil.parJsstr(json, "customer_place"));
								map.put("distance", HttpRequestUtil.parJsstr(json, "distance"));
								map.put("p_ids", HttpRequestUtil.parJsstr(json, "p_ids"));
								map.put("a_ids", HttpRequestUtil.parJsstr(json, "a_ids"));
								map.put("audio_time", HttpRequestUtil.parJsstr(json, "audio_time"));
								map.put("size", HttpRequestUtil.parJsstr(json, "size"));
								list.add(map);
							}
							// what 0 carries the list only when at least one record was parsed.
							msg.what = 0;
							msg.obj = list;
							handler.sendMessage(msg);
						} else {
							// An empty array is reported as 10001 with no obj, distinct from an
							// error.
							msg.what = 10001;
							handler.sendMessage(msg);
						}
					} else if ("404".equals(status)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					} else if ("505".equals(status)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "用户不存在");
							handler.sendMessage(msg);
						}
					} else if ("600".equals(status)) {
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
		}
		// The result is always null; callers get data only through the Handler.
		return null;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
		// request and, being non-cancelable, blocks input until onPostExecute.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在获取客户拜访信息，请稍候... ...");
		progressDialog.show();
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs after doInBackground returns, whichever message was sent.
		progressDialog.cancel();
	}

}
