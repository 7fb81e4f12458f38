/*
 * Downloads a visit picture into a local file without any progress dialog and reports to a
 * Handler, identifying the result by attachment id. Unlike the general file request, it also sends
 * an "isOriginal" flag, and it puts the Bundle's "id" in msg.obj instead of setting arg1. The
 * Bundle must supply "type", "id", "isOriginal" and "path". The outcome codes match the file
 * request: 10000 offline, 0 success, 10001 reported failure, and 1 with a "msg" string on
 * exceptions.
 */
package com.lorretro.mfws.visit.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;

import java.io.File;
import java.io.IOException;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/**
 * @功能描述 : 获取拜访细节的文件，包括语音和图片
 * 				该类，处理只获取图片
 */
public class VisitDetailGetPicRequest extends AsyncTask<String, Integer, Void> {

	private static final String TAG = "VisitDetailGetPicRequest";
	private Context context;
	private Handler handler;
	private String url;
	/**
	 * Read only inside doInBackground, so its values must already be set when execute is called.
	 */
	private Bundle bundle;

	public VisitDetailGetPicRequest(Context context, Handler handler, Bundle bundle) {
		super();
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		this.url = context.getString(R.string.mfws_host) + context.getString(R.string.visit_pic_request);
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
			Message msg = new Message();
			try {
				// 参数
				JSONObject obj = HttpRequestUtil.getJson(context, "getFile");
				obj.put("type", bundle.getString("type"));
				obj.put("id", bundle.getString("id"));
				// Passed through as the string from the Bundle; a missing key puts null into the
				// request object.
				obj.put("isOriginal", bundle.getString("isOriginal"));
				
				Log.i(TAG, "上传数据：" + obj.toString());

				// getPic writes the downloaded bytes to this path; a missing "path" key makes File
				// throw NullPointerException, which the final catch handles.
				File file = new File(bundle.getString("path"));
				// 发送请求获取数据
				boolean isSuccess = HttpRequestUtil.getPic(url, obj, file);
				Log.i(TAG, "获取数据：" + isSuccess);
				if (isSuccess) {
					msg.what = 0;
					// The id goes into obj on both success and failure so the receiver can tell
					// which picture finished; the exception paths do not set it.
					msg.obj = bundle.getString("id");
					handler.sendMessage(msg);
				}  else {
					msg.what = 10001;
					msg.obj = bundle.getString("id");
					handler.sendMessage(msg);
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
		// Always returns null; with no onPostExecute override, the Handler message is the only
		// signal that the task is done.
		return null;
	}
}
