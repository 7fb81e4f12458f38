/*
 * Edits or deletes a contact in the background, chosen by the int "type" in the Bundle, and
 * reports the outcome to a Handler. The constructor uses type to choose the endpoint, onPreExecute
 * to choose the spinner text, doInBackground to decide whether contact fields go into the body,
 * and a success message carries type in arg1. Other codes match the sibling requests: 10000
 * offline, 1 failure with a "msg" text, 600 for that status.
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

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 上传修改联系人数据线程及删除联系人数据
 */
public class CustomerContactModifyOrDeleteRequest extends AsyncTask<String, Integer, Void> implements Serializable {

	private static final String TAG = "CustomerContactModifyOrDeleteRequest";
	private Handler handler;
	private String url;
	private Context context;
	private Bundle bundle;
	private ProgressDialog progressDialog;
	/**
	 * 1 selects edit and 0 delete; read once in the constructor and consulted by every later step.
	 */
	private int type;

	public CustomerContactModifyOrDeleteRequest(Context context, Handler handler,
			Bundle bundle) {
		super();
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		// Bundle.getInt returns 0 when the key is absent, so a Bundle without "type" is handled as
		// a delete. Only 1 and 0 choose an endpoint; any other value leaves url unassigned.
		type = bundle.getInt("type");
		if (1==type) {
			this.url = new StringBuilder().append(
					context.getString(R.string.mfws_host)).append(
					context.getString(R.string.contact_edit_request)).toString();
		}else if (0==type) {
			this.url = new StringBuilder().append(
					context.getString(R.string.mfws_host)).append(
					context.getString(R.string.contact_del_request)).toString();
		}
		
	}

	@Override
	protected Void doInBackground(String... params) {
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
				JSONObject obj = HttpRequestUtil.getJson(context,"getCustomers");
				obj.put("info_id", bundle.getString("info_id"));
				obj.put("id", bundle.getString("id"));
				// For edits the Bundle-to-JSON mapping matches the add request: "phone" fills
				// contact_mobile, "telphone" fills contact_phone, "weChat" fills contact_wechat.
				if (1==type) {
					obj.put("contact_name", bundle.getString("name"));
					obj.put("contact_position", bundle.getString("position"));
					obj.put("contact_mobile", bundle.getString("phone"));
					obj.put("contact_phone", bundle.getString("telphone"));
					obj.put("contact_qq", bundle.getString("qq"));
					obj.put("contact_mail", bundle.getString("mail"));
					obj.put("contact_wechat", bundle.getString("weChat"));
				}
				 Log.i(TAG, "上传数据："+obj.toString());
				//发送请求
				String result = HttpRequestUtil.send(url, obj);
				Log.d(TAG, "获取数据："+result);
				if (StringUtil.notEmpty(result)) {
					JSONObject json = (JSONObject) new JSONTokener(result)
							.nextValue();
					String code = json.getString("status_code");
					if ("200".equals(code)) {
						msg.what = 0;
						// arg1 echoes type, so a success with arg1 1 confirms an edit and 0 a
						// delete.
						msg.arg1 = type;
						handler.sendMessage(msg);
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
					}else {
						// Unlisted statuses send code 1 with the same text as an empty reply.
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "获取数据异常");
							handler.sendMessage(msg);
						}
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
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		// Spinner text is set only for types 1 and 0; any other type shows the spinner with no
		// message.
		if (1==type) {
			progressDialog.setMessage("正在修改联系人，请稍候... ...");
		}else if (0==type) {
			progressDialog.setMessage("正在删除联系人，请稍候... ...");
		}
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// doInBackground never calls publishProgress, so this only defers to AsyncTask.
		super.onProgressUpdate(progress);

	}
}
