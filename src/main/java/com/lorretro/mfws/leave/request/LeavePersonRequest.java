/*
 * Fetches the list of leave approvers from the server on a background thread and fills the
 * caller's list with one map per approver, adding an avatar path read from the local FW_USERINFO
 * table. onPreExecute shows a non-cancelable spinner on the UI thread. doInBackground clears the
 * list, posts the request and reads the status_code envelope, then reports the outcome to the
 * handler through Message.what. onPostExecute dismisses the spinner. The list is shared by
 * reference, so the caller sees the filled entries once the handler receives what 0.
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
 * 获取请假审批人列表
 * 
 */
public class LeavePersonRequest extends AsyncTask<String, Integer, Void> implements
		Serializable {
	private static final String TAG = "LeavePersonRequest";
	private Context context;
	private ProgressDialog progressDialog;
	private Handler handler;
	private Bundle bundle;
	private String url;
	/**
	 * The empty default is replaced by the constructor's argument, so results land in the caller's
	 * own list.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	/**
	 * 获取请假审批人列表，结果填入传入的list
	 */
	public LeavePersonRequest(Context context, Handler handler, Bundle bundle,List<Map<String, String>> list) {
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		// The endpoint is the host resource followed by the path resource, joined with no
		// separator added.
		this.url = context.getString(R.string.mfws_host)
				+ context.getString(R.string.mfws_leavePersonRequest);
		this.list = list;
	}

	@Override
	protected Void doInBackground(String... arg0) {
		// With no connection, a bare message with what 10000 is sent, no request is made and the
		// list is left untouched.
		if (!HttpRequestUtil.isConnected(context)) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		} else {
			// One Message serves every outcome branch, and each path sends it at most once.
			Message msg = new Message();
			try {
				// The list is cleared before the request, so any failure leaves it empty rather
				// than holding earlier results.
				list.clear();
				// 上传数据
				JSONObject contentJson = HttpRequestUtil.getJson(context,
						"leaveLeaderList");
				String json = contentJson.toString();
				Log.i(TAG, "上传数据：" + json);

				String result = HttpRequestUtil.send(url, contentJson);
				Log.d(TAG, "获取数据：" + result);
				if (StringUtil.notEmpty(result)) {

					// 解析取得数据
					JSONTokener jsonTokener = new JSONTokener(result);
					// The cast expects a top-level JSON object; any other value, or a missing
					// status_code or error_msg key, throws and ends in the generic catch with
					// "未知错误".
					JSONObject jsonObject = (JSONObject) jsonTokener
							.nextValue();

					String statusCode = jsonObject.getString("status_code");
					String errorMsg = jsonObject.getString("error_msg");
					// 200 sends what 0, 600 sends what 600, and 404, 505 and every other code send
					// what 1 with a message; only 505 passes the server's error_msg through.
					if ("200".equals(statusCode)) {// 请求成功
						JSONArray array = jsonObject.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject jsonData = array.getJSONObject(i);
							// The server's user_id is stored under the key "id", and the avatar
							// lookup below uses that key.
							map.put("id", HttpRequestUtil.parJsstr(jsonData, "user_id"));
							map.put("role_name", HttpRequestUtil.parJsstr(jsonData, "role_name"));
							map.put("real_name", HttpRequestUtil.parJsstr(jsonData, "real_name"));
							// 获取数据库中跟进人头像信息，没有设置为空
							String headIconPath = this.getHeadIconPaht(map
									.get("id"));
							// A missing avatar becomes "", so readers of "path" never get null.
							headIconPath = (headIconPath == null) ? "" : headIconPath;
							map.put("path", headIconPath);
							list.add(map);
						}

						// This is sent only after every row has been added, so the handler sees
						// the complete list.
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
		// The dialog is built on the UI thread before the background work starts, and making it
		// non-cancelable keeps the user from dismissing it mid-request.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("请稍候... ...");
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// This runs after doInBackground returns, on every path, including the no-network one.
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}


	
	/**
	 * 根据用户ID查询跟进人头像信息
	 */
	private String getHeadIconPaht(String id) {
		// user_id is bound as a parameter rather than concatenated into the SQL.
		String str = "select * from FW_USERINFO where user_id = ?";
		CommonDao dao = new CommonDao(this.context);
		// String.valueOf turns a null id into the text "null".
		List<Map<String, Object>> list = dao.getObjectList(str, new String[] { String.valueOf(id) });
		String path = null;
		if (list != null && list.size() > 0) {
			// Only the first matching row is used; its avatarPath column is cast to String, and
			// the result stays null when no row matches.
			path = (String) list.get(0).get("avatarPath");
		}
		Log.d("vic", "跟进人头像查询结果： " +list.toString());
		Log.d("vic", "跟进人头像路径： " + path);
		return path;
	}
}
