/*
 * Sends a new customer to the server on a background thread and reports the outcome to a Handler.
 * The constructor captures a Bundle of form values. doInBackground copies those values into the
 * request JSON, turns the selected area, industry and follow-up entries into id (and name) arrays,
 * posts the JSON, and maps status_code to a message what code. A non-cancelable spinner is shown
 * before the work and closed after it.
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
import com.lorretro.mfws.customer.CustomerAddSubOptionSelected;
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

public class CustomerAddRequest extends AsyncTask<String, Integer, Void>
		implements Serializable {
	private static final String TAG = "CustomerAddRequest";
	private String url;
	private ProgressDialog progressDialog;
	private Context context;
	private Handler handler;
	private Bundle bundle;

	public CustomerAddRequest(Context context, Handler handler, Bundle bundle) {
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		// The endpoint is the host string resource joined to the add-customer path resource.
		url = this.context.getString(R.string.mfws_host)
				+ this.context.getString(R.string.customer_add_request);
	}

	@Override
	protected Void doInBackground(String... params) {
		// Without a connection nothing is sent, and the handler gets what 10000 with no text.
		if (!HttpRequestUtil.isConnected(context)) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			try {
				JSONObject json = HttpRequestUtil.getJson(context,
						"saveCustomer");
				// A missing Bundle key gives null from getString, and JSONObject.put with a null
				// value removes that name, so absent fields are left out of the body.
				json.put("customer_name", bundle.getString("name"));
				json.put("customer_phone", bundle.getString("phone"));
				json.put("customer_place", bundle.getString("address"));
				json.put("customer_detail_place",
						bundle.getString("detail_address"));
				json.put("customer_lat", bundle.getString("latitude"));
				json.put("customer_lon", bundle.getString("longitude"));

				json.put("rating", bundle.getString("grade_id"));
				json.put("rating_name", bundle.getString("grade_name"));
				json.put("status", bundle.getString("state_id"));
				json.put("status_name", bundle.getString("state_name"));
				json.put("source", bundle.getString("source_id"));
				json.put("source_name", bundle.getString("source_name"));

				// Selected areas are sent as two parallel arrays in the same order: ids under area
				// and names under area_name. With no area in the Bundle, both keys are left out.
				CustomerAddSubOptionSelected area = (CustomerAddSubOptionSelected) bundle
						.getSerializable("area");
				if (area != null) {
					List<Map<String, String>> areaData = area.get();
					JSONArray jsonArray_ID = new JSONArray();
					JSONArray jsonArray_Name = new JSONArray();
					for (int i = 0; i < areaData.size(); i++) {
						jsonArray_ID.put(areaData.get(i).get("id"));
						jsonArray_Name.put(areaData.get(i).get("para_name"));
					}
					json.put("area", jsonArray_ID);
					json.put("area_name", jsonArray_Name);
				}
				// Industry selections follow the same pattern, under business and business_name.
				CustomerAddSubOptionSelected type = (CustomerAddSubOptionSelected) bundle
						.getSerializable("type");
				if (type != null) {
					List<Map<String, String>> typeData = type.get();
					JSONArray jsonArray_ID = new JSONArray();
					JSONArray jsonArray_Name = new JSONArray();
					for (int i = 0; i < typeData.size(); i++) {
						jsonArray_ID.put(typeData.get(i).get("id"));
						jsonArray_Name.put(typeData.get(i).get("para_name"));
					}
					json.put("business", jsonArray_ID);
					json.put("business_name", jsonArray_Name);
				}
				// Follow-up employees contribute only their ids, sent as data_ids.
				CustomerFollowEmployee follow = (CustomerFollowEmployee)bundle.getSerializable("follow");
				if (follow != null) {
					List<Map<String, String>> followData = follow.getEmployeeInfo();
					JSONArray jsonArray_ID = new JSONArray();
					for (int i = 0; i < followData.size(); i++) {
						jsonArray_ID.put(followData.get(i).get("id"));
					}
					json.put("data_ids", jsonArray_ID);
				}
				Log.i(TAG, "上传数据：" + json.toString());
				String result = HttpRequestUtil.send(url, json);
				Log.d(TAG, "获取数据：" + result);
				if (StringUtil.notEmpty(result)) {
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject responeJson = (JSONObject) jsonParser
							.nextValue();
					String status = responeJson.getString("status_code");
					// Success carries no payload: what 0 with an empty data Bundle.
					if ("200".equals(status)) {
						msg.what = 0;
						handler.sendMessage(msg);
					} else if ("404".equals(status)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					} else if ("505".equals(status)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "用户不存在");
							handler.sendMessage(msg);
						}
					} else if ("600".equals(status)) {
						if (handler != null) {
							// Status 600 gets its own what code; the other failures use what 1
							// with the text under "msg".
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
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在添加客户信息，请稍候... ...");
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Closes the dialog created in onPreExecute once doInBackground returns.
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
