/*
 * Fetches one page of remarks for a customer record in the background while a non-cancelable
 * spinner dialog shows on the UI thread. doInBackground builds a JSON request from the bundle's
 * info_id and start values, posts it, and turns each returned row into a string map. Each map also
 * gets an avatar path looked up in the local database by the row's creator id. Results go to the
 * handler as a Message: what 0 with the list as obj, 10000 when offline, 10001 for an empty data
 * array, 600 for status 600, or 1 with a "msg" string for other failures.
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
import com.lorretro.mfws.util.db.CommonDao;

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
 * 备注列表
 */
public class CustomerRemarkListRequest extends AsyncTask<String, Integer, Void> implements Serializable{
	
	private static final String TAG = "CustomerRemarkListRequest";
	private Context context;
	private ProgressDialog progressDialog;
	private Handler handler;
	
	private String url;	
	private Bundle bundle;
	/**
	 * Created only when the response has at least one row, and handed to the handler as msg.obj.
	 */
	private List<Map<String, String>> list;
	
	public CustomerRemarkListRequest(Context context, Handler handler, Bundle bundle) {
		super();
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		// Endpoint is the host string resource followed by the remark-list path resource.
		url = context.getString(R.string.mfws_host) + context.getString(R.string.remark_list_request);
	}

	@Override
	protected Void doInBackground(String... arg0) {
		// Offline: no request is built, but onPostExecute still runs afterwards and closes the
		// dialog.
		if (!HttpRequestUtil.isConnected(context)) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
			return null;		
		}
		
		// One Message is filled in by whichever branch or catch below ends up reporting.
		Message msg = new Message();
		try {
			JSONObject json = HttpRequestUtil.getJson(context, "list");
			json.put("info_id", bundle.getString("info_id"));
			// Page size is fixed at 10 rows; the start offset is the bundle's string, passed
			// through unchanged.
			json.put("draw", "2");
			json.put("start",bundle.getString("start"));
			json.put("limit", "10");
			
			// The filter array holds a single equality condition on info_id, repeating the
			// top-level info_id.
			JSONArray filter = new JSONArray();
			JSONObject object = new JSONObject();
			object.put("key", "info_id");
			object.put("mode", "=");
			object.put("value", bundle.getString("info_id"));
			
			filter.put(object);			
			json.put("filter", filter);			
			
			Log.i(TAG, "上传数据：" + HttpRequestUtil.withoutPassword(json));
			String info = HttpRequestUtil.send(url,json);
			Log.d(TAG, "获取数据：" + info);
			if (StringUtil.notEmpty(info)) {
				JSONTokener jsonParser = new JSONTokener(info);
				// The cast expects the body's top-level value to be a JSON object; any other value
				// throws ClassCastException, which reaches the final catch.
				JSONObject js = (JSONObject) jsonParser.nextValue();
				
				// A missing status_code throws JSONException, which the final catch reports as the
				// unknown-error message.
				String statusCode = js.getString("status_code");
				if ("200".equals(statusCode)) {
					JSONArray array = js.getJSONArray("data");
					
					if (array != null && array.length() > 0) {
						list = new ArrayList<Map<String, String>>();
						for (int i=0; i<array.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject object2 = array.getJSONObject(i);
							map.put("id", HttpRequestUtil.parJsstr(object2, "id"));
							map.put("info_id", HttpRequestUtil.parJsstr(object2, "info_id"));
							// The server's create_user field is stored as user_id and drives the
							// avatar lookup below.
							map.put("user_id", HttpRequestUtil.parJsstr(object2, "create_user"));//添加信息的用户id	
							map.put("remark", HttpRequestUtil.parJsstr(object2, "remark"));
							map.put("date", HttpRequestUtil.parJsstr(object2, "create_date"));
							map.put("name", HttpRequestUtil.parJsstr(object2, "real_name"));
							// One local database query per row, run on this background thread.
							String path = getHeadIconPaht(map.get("user_id"));
							map.put("path", path);
							list.add(map);
						}
						
						// Early return keeps the success path from falling through to the shared
						// return.
						msg.what = 0;
						msg.obj = list;
						handler.sendMessage(msg);
						return null;
					} else {
						msg.what = 10001;
						handler.sendMessage(msg);
					}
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

	/**
	 * Returns the avatarPath column of the first FW_USERINFO row whose user_id matches, or null
	 * when userId is empty or no row matches.
	 */
	private String getHeadIconPaht(String userId) {
		String path = null;
		List<Map<String, Object>> followList = null;
		if (StringUtil.notEmpty(userId)) {
			String sql = "select * from FW_USERINFO where user_id = ?";
			CommonDao dao = new CommonDao(context);
			followList = dao.getObjectList(sql, new String[] { userId });
			if (followList != null && followList.size() > 0) {
				path =(String) followList.get(0).get("avatarPath");
			} 
			Log.d("vic", "跟进人头像查询结果： " + String.valueOf(followList));
			Log.d("vic", "跟进人头像路径： " + path);
		} 
		return path;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground; setCancelable(false) stops the user from
		// dismissing the dialog while the request runs.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在获取备注，请稍候... ...");
		progressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Closes the dialog once doInBackground returns, whichever message was sent.
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
}
