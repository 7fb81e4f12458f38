/*
 * Fetches one page of the customer list in the background and reports the outcome to a Handler as
 * a Message. The constructor builds the endpoint from two string resources. onPreExecute shows a
 * spinner, and doInBackground builds a JSON request from the Bundle's paging and filter values,
 * posts it through HttpRequestUtil, and turns each returned record into a map of client keys.
 * onPostExecute then closes the spinner. Callers get results only through the Handler: what 0
 * carries the list in obj, 10001 means an empty page, 10000 means no connection, and 1 or 600
 * carry a text under the msg key of the message data.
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
 * 获取客户列表
 * 
 */
public class CustomerManageRequest extends AsyncTask<String, Integer, Void>
		implements Serializable {

	private static final String TAG = "CustomerManageRequest";
	private Context context;
	private String url;
	private Handler handler;
	private Bundle bundle;
	private ProgressDialog progressDialog;
	/**
	 * Rebuilt on each 200 reply and passed as the message obj, so the receiver gets this same list
	 * instance.
	 */
	private List<Map<String, String>> list;

	/**
	 * The Bundle is read only later, in doInBackground, so it must already hold start and any
	 * filter keys when execute is called. The Context serves the URL resources here and the
	 * connectivity check and dialog later.
	 */
	public CustomerManageRequest(Context context, Handler handler, Bundle bundle) {
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		this.url = context.getString(R.string.mfws_host)
				+ context.getString(R.string.customer_list_request);
	}

	@Override
	protected Void doInBackground(String... param) {
		// Without a connection no request is built and only what 10000 is sent; with a null
		// handler the task ends without any signal.
		if (!HttpRequestUtil.isConnected(context)) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		} else {
			// One Message is created up front and shared by every branch and catch clause below,
			// each of which fills it and sends it as its last step.
			Message msg = new Message();
			try {
				// getJson supplies the base object for the getCustomers action, and paging and
				// filters are added to it. A null start leaves that key out, since JSONObject.put
				// with a null value removes the mapping. A missing limit falls back to 10 rows.
				JSONObject data = HttpRequestUtil.getJson(context,
						"getCustomers");
				data.put("draw", "2");
				data.put("start", bundle.getString("start"));
				if (bundle.getString("limit") != null) {
					data.put("limit", bundle.getString("limit"));
				} else {
					data.put("limit", "10");
				}

				// Search, grade, state and source go into this array as key/mode/value objects.
				// Follower, district and industry selections are sent instead as separate
				// comma-joined id fields.
				JSONArray filter = new JSONArray();

				// 搜索关键字
				String search = bundle.getString("search");
				// Only null skips the name filter; an empty string still adds one with mode %.
				if (search != null) {
					JSONObject searchJson = new JSONObject();
					searchJson.put("key", "customer_name");
					searchJson.put("mode", "%");
					searchJson.put("value", search);
					filter.put(searchJson);
				}

				// 跟进人
				List<Map<String, String>> followList = null;
				// All ids but the last get a trailing comma, then the last is appended alone. So
				// ids 3, 7, 9 give "3,7,9", and a single id 5 gives "5" because the loop runs zero
				// times. A null or empty list leaves followings out.
				CustomerFollowEmployee eSelect = (CustomerFollowEmployee) bundle
						.getSerializable("follow");
				if (eSelect != null) {
					followList = eSelect.getEmployeeInfo();
					if (followList != null && followList.size() > 0) {
						StringBuffer s = new StringBuffer();
						for (int i = 0, len = followList.size() - 1; i < len; i++) {
							s.append(followList.get(i).get("id"));
							s.append(",");
						}
						s.append(followList.get(followList.size() - 1)
								.get("id"));
						data.put("followings", s.toString());
					}
				}

				// 行政区域
				List<Map<String, String>> areaList = null;
				// Same join as for followers, sent as districts; a map without an id key
				// contributes the text null, since StringBuffer appends null that way.
				CustomerAddSubOptionSelected areaSelected = (CustomerAddSubOptionSelected) bundle
						.getSerializable("area");
				if (areaSelected != null) {
					areaList = areaSelected.get();
					if (areaList != null && areaList.size() > 0) {
						StringBuffer s = new StringBuffer();
						for (int i = 0, len = areaList.size() - 1; i < len; i++) {
							s.append(areaList.get(i).get("id"));
							s.append(",");
						}
						s.append(areaList.get(areaList.size() - 1).get("id"));
						data.put("districts", s.toString());
					}
				}

				// 行业类型
				List<Map<String, String>> typeList = null;
				// Same join again for industry types, sent under the key industrys.
				CustomerAddSubOptionSelected typeSelected = (CustomerAddSubOptionSelected) bundle
						.getSerializable("type");
				if (typeSelected != null) {
					typeList = typeSelected.get();
					if (typeList != null && typeList.size() > 0) {
						StringBuffer s = new StringBuffer();
						for (int i = 0, len = typeList.size() - 1; i < len; i++) {
							s.append(typeList.get(i).get("id"));
							s.append(",");
						}
						s.append(typeList.get(typeList.size() - 1).get("id"));
						data.put("industrys", s.toString());
					}
				}

				// 等级
				String gradeSelected = bundle.getString("grade");
				// Grade, state and source each add an exact-match filter (mode =), and only when
				// their Bundle value is non-null.
				if (gradeSelected != null) {
					JSONObject gradeJson = new JSONObject();
					gradeJson.put("key", "LEVEL");
					gradeJson.put("mode", "=");
					gradeJson.put("value", gradeSelected);
					filter.put(gradeJson);
				}

				// 状态
				String stateSelected = bundle.getString("state");
				if (stateSelected != null) {
					JSONObject stateJson = new JSONObject();
					stateJson.put("key", "STATE");
					stateJson.put("mode", "=");
					stateJson.put("value", stateSelected);
					filter.put(stateJson);
				}

				// 渠道来源
				String sourceSelected = bundle.getString("source");
				if (sourceSelected != null) {
					JSONObject sourceJson = new JSONObject();
					sourceJson.put("key", "ORGIN");
					sourceJson.put("mode", "=");
					sourceJson.put("value", sourceSelected);
					filter.put(sourceJson);
				}

				// The filter array is attached even when it is empty.
				data.put("filter", filter);
				Log.i(TAG, "上传数据：" + data.toString());
				// send blocks this background thread until the reply arrives; network failures
				// surface as the exceptions caught below.
				String result = HttpRequestUtil.send(url, data);

				Log.i(TAG, "获取数据：" + result);
				// A null or empty reply gets the same text as an unknown status. The reply must
				// parse to a JSON object: any other value makes the cast throw, which lands in the
				// generic catch.
				if (StringUtil.notEmpty(result)) {
					JSONTokener parse = new JSONTokener(result);
					JSONObject jsonObject = (JSONObject) parse.nextValue(); // 分析数据
					String status_code = jsonObject.getString("status_code");

					// Only 200 reads records; 404, 505 and 600 map to fixed texts, and 600 keeps
					// its own what code so the receiver can tell it apart from the what 1 errors.
					if ("200".equals(status_code)) {
						JSONArray dataJsonArray = jsonObject
								.getJSONArray("data");
						// A missing or non-array data field throws JSONException and ends in the
						// generic catch. An empty array yields what 10001 instead of an empty
						// list.
						list = new ArrayList<Map<String, String>>();
						if (dataJsonArray != null && dataJsonArray.length() > 0) {
							for (int i = 0; i < dataJsonArray.length(); i++) {
								Map<String, String> map = new HashMap<String, String>();
								JSONObject contectJson = dataJsonArray
										.getJSONObject(i);
								// Each server field is copied under a client key through parJsstr.
								// Code fields such as district go under *_id keys, and their
								// *_value partners go under the plain name, e.g. district_value
								// becomes area.
								map.put("customer_id",
										HttpRequestUtil.parJsstr(contectJson,
												"id"));
								map.put("customer",
										HttpRequestUtil.parJsstr(contectJson,
												"customer_name"));
								map.put("manager",
										HttpRequestUtil.parJsstr(contectJson,
												"manager"));
								map.put("manger_id",
										HttpRequestUtil.parJsstr(contectJson,
												"manger_id"));
								map.put("phone",
										HttpRequestUtil.parJsstr(contectJson,
												"customer_phone"));
								map.put("location",
										HttpRequestUtil.parJsstr(contectJson,
												"place_union"));
								map.put("longitude",
										HttpRequestUtil.parJsstr(contectJson,
												"customer_lon"));
								map.put("latitude",
										HttpRequestUtil.parJsstr(contectJson,
												"customer_lat"));
								map.put("area_id",
										HttpRequestUtil.parJsstr(contectJson,
												"district"));
								map.put("area",
										HttpRequestUtil.parJsstr(contectJson,
												"district_value"));
								map.put("type_id",
										HttpRequestUtil.parJsstr(contectJson,
												"industry"));
								map.put("type",
										HttpRequestUtil.parJsstr(contectJson,
												"industry_value"));
								map.put("grade_id",
										HttpRequestUtil.parJsstr(contectJson,
												"level"));
								map.put("grade",
										HttpRequestUtil.parJsstr(contectJson,
												"level_value"));
								map.put("state_id",
										HttpRequestUtil.parJsstr(contectJson,
												"state"));
								map.put("state",
										HttpRequestUtil.parJsstr(contectJson,
												"state_value"));
								map.put("source_id",
										HttpRequestUtil.parJsstr(contectJson,
												"orgin"));
								map.put("source",
										HttpRequestUtil.parJsstr(contectJson,
												"orgin_value"));
								map.put("follow_id",
										HttpRequestUtil.parJsstr(contectJson,
												"followings_id"));
								map.put("follow",
										HttpRequestUtil.parJsstr(contectJson,
												"followings"));
								map.put("number",
										HttpRequestUtil.parJsstr(contectJson,
												"count"));
								map.put("position",
										HttpRequestUtil.parJsstr(contectJson,
												"position"));
								list.add(map);
							}

							// Success: obj holds every record from this page, in server order.
							msg.what = 0;
							msg.obj = list;
							handler.sendMessage(msg);
						} else {
							msg.what = 10001;
							handler.sendMessage(msg);
						}
					} else if ("404".equals(status_code)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData()
									.putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					} else if ("505".equals(status_code)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData()
									.putString("msg", "用户不存在");
							handler.sendMessage(msg);
						}
					} else if ("600".equals(status_code)) {
						if (handler != null) {
							msg.what = 600;
							msg.getData()
									.putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
						}
					} else {
						if (handler != null) {
							msg.what = 1;
							msg.getData()
									.putString("msg", "获取数据异常");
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
			} catch (ConnectTimeoutException e) { // 连接超时
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData()
							.putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (HttpHostConnectException e) { // 连接失败
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData()
							.putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData()
							.putString("msg", "网络不给力！");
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
					msg.getData().putString("msg",
							"未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}
		}
		// The task result is always null; outcomes travel only through the Handler.
		return null;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so progressDialog exists by the time
		// onPostExecute cancels it. Cancelable is false, so the user cannot dismiss it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在获取客户列表，请稍候... ...");
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs after doInBackground returns from whichever branch it took, so the Handler message
		// has already been sent when the spinner closes.
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

}
