/*
 * An AsyncTask that posts a message-detail request keyed by the Bundle's "unique_code" and parses
 * the JSON reply. It fills the caller's list in place with one string map per entry of "data". It
 * reports through the Handler by msg.what: 10000 for no network, 0 for rows, 10001 for an empty
 * reply, 600 for a login on another device, and 1 for errors, with text under "msg". A
 * non-cancelable spinner is shown in onPreExecute and cancelled in onPostExecute. The caller
 * should read its list only after the Handler message arrives.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageDetailRequest extends AsyncTask<String, Integer, Void> implements
		Serializable {

	private static final String TAG = "MessageDetailRequest";
	private ProgressDialog progressDialog;
	private Context context;
	private Handler handler;
	private Bundle bundle;
	private String url;
	/**
	 * After construction this is the caller's own list, so filling it here is how rows reach the
	 * caller; the task returns Void.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	
	public MessageDetailRequest(Context context, Handler handler,
			Bundle bundle, List<Map<String, String>> list) {
		super();
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		this.url = context.getString(R.string.mfws_host)
				+ context.getString(R.string.mfws_msgDetailRequest);
		this.list = list;
	}

	@Override
	protected Void doInBackground(String... params) {
		// Without a connection no request is made, and only code 10000 is sent; onPostExecute
		// still runs and closes the spinner.
		if (!HttpRequestUtil.isConnected(context)) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
			return null;
		}

		// One Message is created per run and filled by whichever branch below applies.
		Message msg = new Message();
		try {
			JSONObject paramJson = HttpRequestUtil
					.getJson(context, "msgDetail");
			// The Bundle must carry "unique_code", because it is the only request-specific field
			// added to the base parameters.
			paramJson.put("unique_code", bundle.getString("unique_code"));
			Log.i(TAG, "上传数据：" + paramJson.toString());
			String jsonData = HttpRequestUtil.send(url, paramJson);
			Log.d(TAG, "获取数据：" + jsonData);
			if (StringUtil.notEmpty(jsonData)) {
				JSONObject jsonResult = (JSONObject) new JSONTokener(jsonData)
						.nextValue();
				// status_code, error_msg and an integer recordsTotal must all be present, or
				// org.json throws and the final catch reports an unknown error.
				String s_status_code = jsonResult.getString("status_code");
				String s_error_msg = jsonResult.getString("error_msg");
				jsonResult.getInt("recordsTotal");

				if ("200".equals(s_status_code)) {
					// Cleared before refilling, so running the task again replaces the rows
					// instead of appending to them.
					list.clear();
					JSONArray jsonArray = jsonResult.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						Map<String, String> leave = new HashMap<String, String>();
						JSONObject item = jsonArray.getJSONObject(i);
						leave.put("id",
								HttpRequestUtil.parJsstr(item, "lr_id"));
						leave.put("checking_id",
								HttpRequestUtil.parJsstr(item, "lr_checking_id"));

						String tempStart = HttpRequestUtil.parJsstr(item, "lr_start_time");//'2015-12-31 18:18:18'
						// validStr turns "yyyy-MM-dd HH:mm:ss" into "MM月dd日" for the list, while
						// getSubsString keeps "yyyy-MM-dd HH:mm" for the detail screen.
						leave.put("start_time", validStr(tempStart));
						leave.put("start_time_detail", getSubsString(tempStart));

						String tempEnd = HttpRequestUtil.parJsstr(item, "lr_end_time");//'2015-12-31 18:18:18'
						leave.put("end_time", validStr(tempEnd));
						leave.put("end_time_detail", getSubsString(tempEnd));

						// getSubsString2 drops the year and the seconds, leaving "MM-dd HH:mm".
						leave.put(
								"create_date",
								getSubsString2(HttpRequestUtil.parJsstr(item,
										"lr_create_date")));
						leave.put("description",
								HttpRequestUtil.parJsstr(item, "lr_description"));
						leave.put("user_name",
								HttpRequestUtil.parJsstr(item, "lr_user_name"));
						leave.put("checking_name",
								HttpRequestUtil.parJsstr(item, "lr_checking_name"));
						leave.put("type_name",
								HttpRequestUtil.parJsstr(item, "lr_type_name"));
						leave.put("state",
								HttpRequestUtil.parJsstr(item, "lr_check_state"));
						leave.put("receiver_id",
								HttpRequestUtil.parJsstr(item, "receiver_id"));
						leave.put(
								"check_time",
								getSubsString2(HttpRequestUtil.parJsstr(item,
										"lc_check_time")));
						leave.put("check_desc",
								HttpRequestUtil.parJsstr(item, "lc_check_desc"));
						leave.put("msg_type",
								HttpRequestUtil.parJsstr(item, "msg_type"));
						list.add(leave);
					}
					// A 200 reply with an empty array is reported as 10001, so the caller can tell
					// "no messages" apart from loaded rows.
					if (jsonArray.length() == 0) {
						msg.what = 10001;
					} else {
						msg.what = 0;
					}
					msg.getData().putString("msg", "请求成功");
					handler.sendMessage(msg);
				} else if ("404".equals(s_status_code)) {
					if (handler != null) {
						msg.what = 1;
						msg.getData().putString("msg", "系统维护中......");
						handler.sendMessage(msg);
					}
				} else if ("505".equals(s_status_code)) {
					if (handler != null) {
						msg.what = 1;
						msg.getData().putString("msg", s_error_msg);
						handler.sendMessage(msg);
					}
				} else if ("600".equals(s_status_code)) {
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
		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			e.printStackTrace();
			if (handler != null) {
				//链接超时
				msg.what = 1;
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);
			}
		} catch (org.apache.http.conn.HttpHostConnectException e) {
			e.printStackTrace();
			if (handler != null) {
				//拒绝链接
				msg.what = 1;
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);
			}
		}catch (org.apache.http.client.ClientProtocolException e) {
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
		} catch (java.text.ParseException e) {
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
		// The dialog cannot be cancelled, so it blocks the screen until onPostExecute runs.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("页面加载中...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// doInBackground catches every Exception and returns normally, so this runs after each
		// request and the spinner is closed.
		progressDialog.cancel();

	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	//11月10日
	public String validStr(String oldDate) throws ParseException {
		String newDate = "";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
		Date data ;
		if (oldDate != null && !oldDate.trim().equals("")) {
			data = dateFormat.parse(oldDate);
			newDate = sdf.format(data);
		}
		return newDate;
	}

	/**
	 * Cuts at the last colon, so "HH:mm:ss" becomes "HH:mm"; text without a colon gives index -1,
	 * and substring throws.
	 */
	public String getSubsString(String date) {
		String temp = "";
		if (date != null && !date.trim().equals("")) {
			temp = date.substring(0, date.lastIndexOf(":"));
		}
		return temp;
	}

	/**
	 * Keeps the text from just after the first '-' up to the last ':', so "yyyy-MM-dd HH:mm:ss"
	 * yields "MM-dd HH:mm".
	 */
	public String getSubsString2(String date) {
		String temp = "";
		if (date != null && !date.trim().equals("")) {
			temp = date.substring(date.indexOf("-") + 1, date.lastIndexOf(":"));
		}
		return temp;
	}
}
