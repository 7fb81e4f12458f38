/*
 * Sends an edit of one customer's follow-up staff to the server on a background thread and reports
 * the outcome to the caller's Handler as Message codes. The caller passes a Bundle with the
 * customer "id" and, optionally, a CustomerFollowEmployee under "follow", whose employee ids
 * become the request's data_ids array. onPreExecute shows a blocking spinner, doInBackground
 * builds and sends the JSON and maps the reply's status_code or any exception to a message, and
 * onPostExecute closes the spinner. Code 10000 means no network, 0 success, 600 logged in on
 * another device, and 1 any other failure with text under "msg" in the message data.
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
import com.lorretro.mfws.customer.CustomerFollowEmployee;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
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
 * 
 * <b>功能说明：</b> 修改客户的跟进人
 * 
 */
public class CustomerFollowEditRequest extends AsyncTask<String, Integer, Void> implements Serializable{

	private static final String TAG = "CustomerFollowEditRequest";
	private Context context;
	private Handler handler;
	private ProgressDialog progressDialog ;
	private String url;
	private Bundle bundle;
	
	
	/***
	 * 构造方法，初始化Handler
	 * @param con
	 * @param han
	 * @param bundle
	 */
	public CustomerFollowEditRequest(Context con, Handler han,Bundle bundle) {
		this.context = con;
		this.handler = han;
		this.bundle = bundle;
		// The endpoint is fixed at construction by joining the host string resource with the
		// edit-path resource, so a changed resource needs a new task.
		this.url = this.context.getString(R.string.mfws_host)+this.context.getString(R.string.follow_edit_request); 
	}
	
	/***
	 * 联网获取数据
	 */
	@Override
	protected Void doInBackground(String... params) {
		
		// With no connection no request is made; only code 10000 is sent, and nothing at all if
		// there is no handler.
		if (!HttpRequestUtil.isConnected(this.context)) {
			// 当前网络连接不可用
			if (this.handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				this.handler.sendMessage(msg);
			}
		}else {
			// One Message is created before the try so that whichever status branch or catch block
			// runs can fill in what and the "msg" text and send it.
			Message msg = new Message();
			try {
				// getJson supplies the base request object for action "editCustomer"; the customer
				// id from the Bundle is added to it.
				JSONObject json = HttpRequestUtil.getJson(context,
						"editCustomer");
				json.put("id", bundle.getString("id"));
				
				// "follow" is optional: when the Bundle has no such entry, data_ids is left out of
				// the request entirely.
				CustomerFollowEmployee cfe = (CustomerFollowEmployee)bundle.getSerializable("follow");
				
				//拼接推送的数据
				if (cfe != null) {
					List<Map<String, String>> idList = cfe.getEmployeeInfo();
					JSONArray jsonArray_did = new JSONArray();
					// Only each map's "id" is sent, in list order; employee info
					// [{id:"7"},{id:"9"}] gives data_ids ["7","9"], and an empty list sends [].
					for (int i = 0; i < idList.size(); i++) {
						jsonArray_did.put(idList.get(i).get("id"));
					}
					
					json.put("data_ids",jsonArray_did);
				}
				
				Log.i(TAG, "上传数据："+json.toString());
				String result = HttpRequestUtil.send(this.url,json);
				Log.i(TAG, "获取数据："+result);
				// A null or empty reply is reported as code 1, the same as an unknown status.
				if (StringUtil.notEmpty(result)) {
					// 获取json 数据
					JSONObject responeJson = (JSONObject) new JSONTokener(result).nextValue();
					// 返回状态码
					String status = responeJson.getString("status_code");
					// status_code is compared as a string; a reply without that key, or one that
					// is not a JSON object, throws and ends in the final catch as an unknown
					// error.
					if("200".equals(status)){
						// Success carries no payload; the handler only learns that the edit was
						// accepted.
						msg.what = 0;
						this.handler.sendMessage(msg);
					
					}else if ("400".equals(status)) {

						// 获取参数异常
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "获取参数异常");
							handler.sendMessage(msg);
						}
					
					} else if ("404".equals(status)) {

						// 系统维护中......
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}

					}  else if ("505".equals(status)) {

						// 用户不存在
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "用户不存在");
							handler.sendMessage(msg);
						}

					} else if ("600".equals(status)) {

						// 在其他设备登录
						if (handler != null) {
							// 600 gets its own what value, not 1, so the handler can tell a login
							// taken over elsewhere apart from ordinary errors.
							msg.what = 600;
							msg.getData().putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
						}

					} else {

						// 获取数据异常
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "获取数据异常");
							handler.sendMessage(msg);
						}
					}
					
				}else {
					// 获取数据异常
					if (handler != null) {
						msg.what = 1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);
					}
				}

			} catch (ConnectTimeoutException e) {

				// These three exceptions are subclasses of IOException, so Java requires them to
				// be caught before IOException; each gives the same network message.
				e.printStackTrace();
				// 网络不给力
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}

			} catch (HttpHostConnectException e) {

				e.printStackTrace();
				// 网络不给力
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}

			} catch (ClientProtocolException e) {

				e.printStackTrace();
				// 网络不给力
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}

			} catch (IOException e) {

				e.printStackTrace();
				// 获取数据异常
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}

			} catch (ParseException e) {

				// This ParseException is the Apache HTTP runtime exception, which is why it has
				// its own catch apart from IOException.
				e.printStackTrace();
				// 获取数据异常
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}

			} catch (Exception e) {

				// The catch-all also receives the checked JSONException from put or getString and
				// any ClassCastException from the reply cast.
				e.printStackTrace();
				// 未知错误
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}

		}
		return null;
	}
	
	/***
	 * 初始化进度框
	 */
	@Override
	protected void onPreExecute(){
		// AsyncTask runs this on the UI thread before doInBackground; setCancelable(false) keeps
		// the user from closing the dialog while the request is in flight.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在修改跟进人信息，请稍候... ...");
    	progressDialog.show();
	}
	
	/***
	 * 关闭进度框
	 */
	@Override
	protected void onPostExecute(Void result){
		super.onPostExecute(result);
		// Runs on the UI thread once doInBackground returns, whichever message was sent, so the
		// dialog closes on success and failure alike.
		progressDialog.cancel();
	}
	
	/***
	 * 用不到的方法
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}


	
}
