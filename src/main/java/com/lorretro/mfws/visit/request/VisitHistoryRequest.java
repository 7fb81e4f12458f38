/*
 * Fetches one page of visit history for a customer on a background thread and reports the outcome
 * to a Handler as a single Message. onPreExecute shows a modal spinner on the UI thread.
 * doInBackground builds a JSON request from the Bundle's "start" and "info_id" values, posts it to
 * the URL assembled in the constructor, and maps the reply's status_code onto Message.what.
 * onPostExecute then dismisses the spinner. The handler sees 10000 when offline, 0 with a list of
 * row maps, 10001 for an empty page, 600 for that status, and 1 with a "msg" text for the other
 * failures.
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

public class VisitHistoryRequest extends AsyncTask<String, Integer, Void> implements Serializable{
	private static final String TAG="VisitHistoryRequest";
	private Handler handler;
	private Context context;
	private Bundle bundle;
	private ProgressDialog progressDialog;
	private String url;

	/**
	 * Rows of the latest successful reply, rebuilt for each request; the same list object is
	 * handed to the handler as msg.obj, so the receiver shares it with this task.
	 */
	private List<Map<String, String>> list;

	
	public VisitHistoryRequest(Context context, Handler handler,Bundle bundle) {
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		// The endpoint is the host resource followed by the visit request path, joined once here;
		// changing the server means changing those string resources.
		url = new StringBuilder(context.getString(R.string.mfws_host)).append(context.getString(R.string.visit_customer_request)).toString();
	}
	@Override
	protected Void doInBackground(String... params) {
		// The connectivity check comes first, so when offline no JSON is built, only a 10000
		// message is sent, and the spinner still closes in onPostExecute.
		if (!HttpRequestUtil.isConnected(context)) {
			if (handler!=null) {
				Message msg = new Message();
				msg.what=10000;
				handler.sendMessage(msg);
			}
		}else{
			// One Message serves every branch below, and each path sends it at most once, since a
			// Message already sent cannot be sent again.
			Message msg = new Message();
			try {
				JSONObject json = HttpRequestUtil.getJson(context,"list");
				// draw, limit and type are constants; only start and info_id vary per call, so
				// paging is fixed at ten rows from the caller's offset.
				json.put("draw","2");
				json.put("start",bundle.getString("start"));
				json.put("limit","10");
				json.put("type","0");
				json.put("info_id",bundle.getString("info_id"));
				Log.i(TAG, "上传数据："+json.toString());
				String datastr = HttpRequestUtil.send(url,json);
				Log.i(TAG, "获取数据："+datastr);

				if (StringUtil.notEmpty(datastr)) {
					JSONTokener jsonTokener = new JSONTokener(datastr);
					// nextValue returns whatever JSON value the text starts with; a top-level
					// array or string makes this cast throw ClassCastException, which reaches the
					// final catch as an unknown error.
					JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();

					String status_code = jsonObject.getString("status_code");
					if ("200".equals(status_code)) {

						JSONArray data = jsonObject.getJSONArray("data");

						// A fresh list per reply, so rows from an earlier call are never appended
						// to.
						list = new ArrayList<Map<String,String>>();
						if(data!=null && data.length()>0){

							for (int i = 0; i < data.length(); i++) {
								Map<String, String> map = new HashMap<String, String>();
								JSONObject object = data.getJSONObject(i);

								// Each row keeps only these four fields, all read as strings
								// through parJsstr.
								map.put("customer_name", HttpRequestUtil.parJsstr(object, "customer_name"));
								map.put("real_name", HttpRequestUtil.parJsstr(object, "real_name"));
								map.put("create_date", HttpRequestUtil.parJsstr(object, "create_date"));
								map.put("report", HttpRequestUtil.parJsstr(object, "report"));
		
								list.add(map);
							}

							msg.what=0;
							msg.obj=list;
							handler.sendMessage(msg);
							
						}else {
							// A 200 reply with no rows is reported as 10001 rather than 0, so the
							// receiver can tell an empty page from data.
							msg.what=10001;
							handler.sendMessage(msg);
						}
					}else if ("404".equals(status_code)) {
						if (handler!=null) {
							msg.what=1;
							msg.getData().putString("msg","系统维护中......");
							handler.sendMessage(msg);
						}
					}else if ("505".equals(status_code)) {
						if (handler!=null) {
							msg.what=1;
							msg.getData().putString("msg","用户不存在");
							handler.sendMessage(msg);
						}
					}else if ("600".equals(status_code)) {
						if (handler!=null) {
							msg.what=600;
							msg.getData().putString("msg","已在其他设备登录");
							handler.sendMessage(msg);
						}
					}else {
						if (handler!=null) {
							msg.what=1;
							msg.getData().putString("msg","获取数据异常");
							handler.sendMessage(msg);
						}
					}
				}else {
					if (handler!=null) {
						msg.what=1;
						msg.getData().putString("msg","获取数据异常");
						handler.sendMessage(msg);
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				if (handler!=null) {
					msg.what=1;
					msg.getData().putString("msg","网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
				if (handler!=null) {
					msg.what=1;
					msg.getData().putString("msg","网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				if (handler!=null) {
					msg.what=1;
					msg.getData().putString("msg","网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (handler!=null) {
					msg.what=1;
					msg.getData().putString("msg","获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				if (handler!=null) {
					msg.what=1;
					msg.getData().putString("msg","获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (handler!=null) {
					msg.what=1;
					msg.getData().putString("msg","未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		// 第一次执行方法
		progressDialog = new ProgressDialog(context);
		// Not cancelable, so the user waits until onPostExecute runs on the UI thread after
		// doInBackground returns, whatever message was sent.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在获取拜访历史信息，请稍候... ...");
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
