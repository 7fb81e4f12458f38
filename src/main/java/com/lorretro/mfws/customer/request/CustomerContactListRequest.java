/*
 * Fetches one page of contacts for a customer record and hands them to a Handler as a list of
 * string maps. The constructor fixes the endpoint, onPreExecute shows a blocking spinner,
 * doInBackground posts the paging and filter request and converts each returned row, and
 * onPostExecute closes the spinner. Receivers read msg.what: 0 with the list in msg.obj, 10001
 * when the data array is empty, 10000 with no connection, 600 for that status, and 1 for other
 * failures with a "msg" text.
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
 * 获取联系人列表线程
 */
public class CustomerContactListRequest extends AsyncTask<String, Integer, Void> implements Serializable {

	private static final String TAG = "CustomerContactListRequest";
	private Handler handler;
	private String url;
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Rebuilt on each successful reply and sent by reference in msg.obj, so the Handler gets the
	 * same list object this field holds.
	 */
	private List<Map<String, String>> list;
	private Bundle bundle;

	public CustomerContactListRequest(Context context, Handler handler,
			Bundle bundle) {
		super();
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		this.url = new StringBuilder().append(
				context.getString(R.string.mfws_host)).append(
				context.getString(R.string.contact_list_request)).toString();
		
	}

	@Override
	protected Void doInBackground(String... params) {
		// With no connection nothing is requested and only code 10000 is sent.
		if (!HttpRequestUtil.isConnected(context)) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			try {
				//初始化url参数
				JSONObject obj = HttpRequestUtil.getJson(context,"list");
				obj.put("info_id", bundle.getString("info_id"));
				// draw and limit are fixed strings, "2" and "10"; only start and info_id come from
				// the caller's Bundle, and start is passed through unchanged as a string.
				obj.put("draw", "2");
				obj.put("start", bundle.getString("start"));
				obj.put("limit", "10");
				
				// The filter is an array holding one condition object; for info_id "42" it becomes
				// [{"key":"info_id","mode":"=","value":"42"}], repeating the id already sent at
				// the top level.
				JSONArray arr = new JSONArray();
				JSONObject json = new JSONObject();
				json.put("key", "info_id");
				json.put("mode", "=");
				json.put("value", bundle.getString("info_id"));
				arr.put(json);
				obj.put("filter", arr);
				Log.d(TAG, "上传数据："+obj.toString());
				//发送请求
				String result = HttpRequestUtil.send(url, obj);
				Log.d(TAG, "获取数据："+result);
				if (StringUtil.notEmpty(result)) {
					JSONObject json_value = (JSONObject) new JSONTokener(result)
							.nextValue();
					// getString throws a JSONException when status_code is absent, which ends in
					// the final catch as an unknown error.
					String code = json_value.getString("status_code");
					if ("200".equals(code)) {
						// getJSONArray throws when "data" is missing or not an array, so that case
						// is reported as an unknown error; only a present, zero-length array
						// yields code 10001.
						JSONArray dataArray = json_value.getJSONArray("data");
						if (dataArray != null && dataArray.length() > 0) {
							list = new ArrayList<Map<String, String>>();
							for (int t = 0; t < dataArray.length(); t++) {
								// Each row is copied into a fresh map under the app's own keys, so
								// contact_mobile becomes "phone" and contact_phone becomes
								// "telphone", the Bundle keys the add and modify requests read;
								// the WeChat value is stored as "wechat" while those requests read
								// "weChat".
								Map<String, String> map = new HashMap<String, String>();
								JSONObject json_param = dataArray.getJSONObject(t);
								map.put("id",
										HttpRequestUtil.parJsstr(json_param,
												"id"));
								map.put("info_id",
										HttpRequestUtil.parJsstr(json_param,
												"info_id"));
								map.put("name",
										HttpRequestUtil.parJsstr(json_param,
												"contact_name"));
								map.put("position",
										HttpRequestUtil.parJsstr(json_param,
												"contact_position"));
								map.put("phone",
										HttpRequestUtil.parJsstr(json_param,
												"contact_mobile"));
								map.put("telphone",
										HttpRequestUtil.parJsstr(json_param,
												"contact_phone"));
								map.put("qq",
										HttpRequestUtil.parJsstr(json_param,
												"contact_qq"));
								map.put("mail",
										HttpRequestUtil.parJsstr(json_param,
												"contact_mail"));
								map.put("wechat", HttpRequestUtil.parJsstr(json_param,
										"contact_wechat"));

								list.add(map);//循环获取数据并添加
							}
							msg.what = 0;
							// The whole page goes out in one message only after every row has
							// converted; a failure partway through discards the page and sends an
							// error instead.
							msg.obj = list;
							handler.sendMessage(msg);
						} else {
							msg.what = 10001;
							handler.sendMessage(msg);
						}
					} else if("404".equals(code)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					}else if("505".equals(code)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "用户不存在");
							handler.sendMessage(msg);
						}
					}else if("600".equals(code)) {
						if (handler != null) {
							msg.what = 600;
							msg.getData().putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
						}
					}else {//其他错误
						// Other statuses send code 1 with the same text as an empty reply.
						msg.what = 1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);
					}
				}else{
					if (handler != null) {
						msg.what = 1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);
					}
				}
			}catch(ConnectTimeoutException e){//连接超时
				e.printStackTrace();
				if (handler != null){
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			}catch(HttpHostConnectException e){//没网
				e.printStackTrace();
				if (handler != null){
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			}catch (ClientProtocolException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			}catch (IOException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			}catch (ParseException e) {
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
		// The dialog is not cancelable, so only onPostExecute closes it, after the result has been
		// sent.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在获取联系人，请稍候... ...");
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// publishProgress is never called in doInBackground, so this only defers to AsyncTask.
		super.onProgressUpdate(progress);

	}
}
