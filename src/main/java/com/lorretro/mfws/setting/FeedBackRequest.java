/*
 * Sends one user feedback entry to the server's "add" endpoint on a background thread and reports
 * the outcome to the caller's Handler. The constructor builds the URL from two string resources.
 * onPreExecute shows a spinner that cannot be cancelled. doInBackground copies eight Bundle fields
 * into the JSON envelope from HttpRequestUtil.getJson and posts it. onPostExecute closes the
 * spinner and forwards the returned code as Message.what, but failures found in the background
 * send their own Message and return null, so nothing more is sent for them.
 */
package com.lorretro.mfws.setting;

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

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FeedBackRequest extends AsyncTask<String, String, Integer> {

	/**
	 * 全局变量
	 */
	private ProgressDialog progressDialog;
	private Context mContext;
	private Handler handler;
	private String url;
	private Bundle bundle;

	/**
	 * 构造函数
	 * 
	 * @param handler
	 * @param context
	 * @param bundle
	 */
	public FeedBackRequest(Handler handler, Context context, Bundle bundle) {
		super();
		this.handler = handler;
		this.mContext = context;
		this.bundle = bundle;
		url = mContext.getString(R.string.mfws_host)
				+ mContext.getString(R.string.mfws_add);
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Two Message objects are created because a Message can be sent only once: message serves
		// the offline case, msg the exception reports.
		Message message = new Message();
		if (!HttpRequestUtil.isConnected(mContext)) {
			if (handler != null) {
				// Offline is reported here with code 10000 and null is returned, so onPostExecute
				// does not send the same code a second time.
				message.what = 10000;
				handler.sendMessage(message);
			}
			return null;
		}
		Message msg = new Message();
		try {
			JSONObject jsonObject = HttpRequestUtil.getJson(mContext, "add");
			jsonObject.put("user_id", bundle.get("user_id"));// user_id
			jsonObject.put("user_name", bundle.get("user_name"));// user_name
			jsonObject.put("phone", bundle.get("phone"));// phone
			jsonObject.put("opinion", bundle.get("opinion"));// opinion
			jsonObject.put("device_type", bundle.get("device_type"));// device_type
			jsonObject.put("device_model", bundle.get("device_model"));// device_model
			jsonObject.put("version", bundle.get("version"));// version
			jsonObject.put("title", bundle.get("title"));// title
			Log.e("意见反馈请求值", jsonObject.toString());
			String result = HttpRequestUtil.send(url, jsonObject);
			Log.e("意见反馈请求值", result);
			// Server status_code maps to what as "200" to 0, "600" to 600 and anything else to 1.
			// An empty or null body returns 10000, the same code as being offline. A missing
			// status_code or a non-object body throws and ends in the generic Exception branch.
			if (StringUtil.notEmpty(result)) {
				JSONObject json = (JSONObject) new JSONTokener(result)
						.nextValue();
				String status_code = json.getString("status_code");
				if ("200".equals(status_code)) {
					return 0;
				} else if ("600".equals(status_code)) {
					return 600;
				} else {
					return 1;
				}
			} else {
				return 10000;
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			if (handler != null) {
				msg.what = 1;
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);
			}
		} catch (org.apache.http.conn.HttpHostConnectException e) {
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
	// 任务开始时
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("意见发送中......");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	// 后台任务结束后调用
	protected void onPostExecute(Integer result) {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		// 将请求结果通知界面
		if (result != null && handler != null) {
			Message msg = new Message();
			msg.what = result.intValue();
			handler.sendMessage(msg);
		}
	}
}
