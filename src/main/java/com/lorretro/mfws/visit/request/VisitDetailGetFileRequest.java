/*
 * Downloads a single visit attachment, either a picture or a recording, into a local file and
 * reports the result to a Handler. The Bundle supplies "id" and "type" for the request, "path" for
 * the target file, and "arg1", which is copied into the Message so the receiver can tell which
 * item finished. onPreExecute shows a non-cancelable spinner whose text depends on the type, and
 * onPostExecute dismisses it. Outcome codes are 10000 offline, 0 on success, 10001 when the
 * download reports failure, and 1 with a "msg" string on exceptions.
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

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/**
 * @功能描述 : 获取拜访细节的文件，包括语音和图片
 */
public class VisitDetailGetFileRequest extends AsyncTask<String, Integer, Void> implements Serializable {

	private static final String TAG = "VisitDetailGetFileRequest";
	private Context context;
	private Handler handler;
	private String url;
	private ProgressDialog progressDialog;
	private Bundle bundle;

	public VisitDetailGetFileRequest(Context context, Handler handler, Bundle bundle) {
		super();
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		// Uses the same endpoint resource as the picture-only request task.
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
				obj.put("id", bundle.getString("id"));
				obj.put("type", bundle.getString("type"));
				
				Log.i(TAG, "上传数据：" + obj.toString());

				// A missing "path" key gives new File(null), which throws NullPointerException and
				// is reported by the final catch.
				File file = new File(bundle.getString("path"));
				// 发送请求获取数据
				boolean isSuccess = HttpRequestUtil.getPic(url, obj, file);
				Log.i(TAG, "获取数据：" + isSuccess);
				if (isSuccess) {
					msg.what = 0;
					// arg1 is copied into every outcome except the offline one, so the receiver
					// can match the result to the item's index.
					msg.arg1 = bundle.getInt("arg1");
					handler.sendMessage(msg);
				}  else {
					msg.what = 10001;
					msg.arg1 = bundle.getInt("arg1");
					handler.sendMessage(msg);
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1");
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1");
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1");
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1");
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1");
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1");
					msg.getData().putString("msg", "未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		// Type "0" means picture and "1" means recording; any other type leaves the message null.
		String msg = null;
		if ("0".equals(bundle.getString("type"))) {
			// arg1 is zero-based, so it is shown plus one; arg1 0 is displayed as the first
			// picture.
			msg = "正在获取第" + (bundle.getInt("arg1") + 1) + "张图片，请稍候... ...";
		} else if ("1".equals(bundle.getString("type"))) {
			msg = "正在获取录音";
		} 
		progressDialog.setMessage(msg);
		progressDialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Dismisses the spinner after the download finishes, whatever the outcome.
		progressDialog.cancel();
	}
}
