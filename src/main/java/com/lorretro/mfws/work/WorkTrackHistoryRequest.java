/*
 * Fetches one window of daily track summaries on a background thread, writes the rows into the
 * caller's list and reports the outcome to the caller's Handler by message code. The codes are 0
 * for rows added, 1 for an error with text under "msg", 600 for logged in elsewhere, 10000 for no
 * connection and 10001 for no rows. A spinner dialog shows before the work and is cancelled in
 * onPostExecute. Type "0" replaces the list's contents, and any other type appends.
 */
package com.lorretro.mfws.work;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.DateUtil;
import com.lorretro.mfws.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Description:获取历史轨迹
 */
public class WorkTrackHistoryRequest extends AsyncTask<String, Integer, Void> {
	
	private Context context;
	private Handler handler;
	private ProgressDialog progressDialog;

	private String url;

	private String userId;
	/**
	 * End date of the window, in yyyy-MM-dd form.
	 */
	private String currDate;
	private String size;		// 每页大小
	private String type;

	private List<Map<String,String>> dataList;

	public WorkTrackHistoryRequest(Context context, Handler handler,
			String userId, String currDate, String size, String type,
			List<Map<String,String>> dataList) {
		
		this.context = context;
		this.handler = handler;

		this.userId = userId;
		this.currDate = currDate;
		this.size = size;
		this.type = type;
		this.dataList = dataList;

		// The endpoint is the host string followed by the action string, both read from resources.
		url = new StringBuilder()
				.append(context.getString(R.string.mfws_host))
				.append(context.getString(R.string.getHistoryAction))
				.toString();
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The user can't dismiss the spinner; it stays until onPostExecute.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在获取历史轨迹信息，请稍候... ...");
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(String... params) {
		
		// With no connection, only code 10000 is sent and no HTTP request is made.
		if (!HttpRequestUtil.isConnected(context)) {
			// 网络不给力
			if (handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		} else {

			// One Message is filled by whichever branch runs, so each run sends at most one
			// message.
			Message msg = new Message();

			try {
				JSONObject json = HttpRequestUtil.getJson(context, "getHistoryList");
				json.put("choose_user", userId);
				// The start is currDate shifted by minus size days through DateUtil.getNextDay,
				// and currDate is the end; with size "20" the window reaches back 20 days.
				json.put("loc_time_start", DateUtil.getNextDay(
						currDate, "yyyy-MM-dd", 0 - Integer.parseInt(size)));
				json.put("loc_time_end", currDate);

				Log.e("------------------WorkTrackHistoryRequest---------------------", json.toString());

				String result = HttpRequestUtil.send(url, json);

				Log.e("------------------WorkTrackHistoryRequest---------------------", result);

				if (StringUtil.notEmpty(result)) {
					JSONObject responeJson = (JSONObject) new JSONTokener(result).nextValue();
					String status = responeJson.getString("status_code");
					// getString throws JSONException when error_msg is missing, which drops to the
					// last catch and reports the unknown-error text even for status 200.
					String error = responeJson.getString("error_msg");

					// Status is compared as a string. A code other than 200, 404, 505 or 600 sends
					// no message.
					if ("200".equals(status)) {
						JSONArray array = responeJson.getJSONArray("data_list");
						List<Map<String, String>> list = getList(array);
						if (list.size() == 0) {
							// 无更多数据
							msg.what = 10001;
							handler.sendMessage(msg);
						}else{
							if ("0".equals(type)) {
								// dataList is changed here on the background thread, before the
								// handler is told to refresh the adapter.
								dataList.clear();
							}
							dataList.addAll(list);
							msg.what = 0;
							handler.sendMessage(msg);
						}
					} else if("404".equals(status)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					}else if ("505".equals(status)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", error);
							handler.sendMessage(msg);
						}
					} else if ("600".equals(status)) {
						if (handler != null) {
							msg.what = 600;
							msg.getData().putString("msg", "已在其他设备登录");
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
				// These three exception types extend IOException, so Java requires them to be
				// caught before it; all three give the weak-network text.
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
				// org.apache.http.ParseException is unchecked and not an IOException, so it needs
				// its own catch.
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Catches everything else, including JSONException from a malformed or incomplete
				// response.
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
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the main thread after doInBackground returns, when the result message is already
		// queued.
		progressDialog.cancel();
	}

	public List<Map<String, String>> getList(JSONArray arr)
			throws JSONException {

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		// A null or empty array gives an empty list, which doInBackground reports as 10001.
		if (arr != null && arr.length() > 0) {
			for (int i = 0; i < arr.length(); i++) {
				Map<String, String> m = new HashMap<String, String>();
				JSONObject item = arr.getJSONObject(i);
				m.put("loc_date", parJsstr(item, "loc_date"));
				m.put("distance_sum", parJsstr(item, "distance_sum"));
				m.put("is_located", parJsstr(item, "is_located"));
				m.put("normal_sum", parJsstr(item, "normal_sum"));
				m.put("break_sum", parJsstr(item, "break_sum"));
				list.add(m);
			}
		}
		return list;
	}

	public String parJsstr(JSONObject js, String key) {
		// A missing key comes back as an empty string, so each map always has all five keys.
		String reStr = "";
		try {
			reStr = js.getString(key);
		} catch (JSONException e) {
		}
		return reStr;
	}
}
