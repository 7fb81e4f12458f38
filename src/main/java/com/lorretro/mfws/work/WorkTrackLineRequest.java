/*
 * Fetches one user's movement trail for a chosen date in the background and reports the outcome to
 * the caller through a Handler. The constructor builds the endpoint URL from two string resources.
 * onPreExecute shows a blocking spinner, doInBackground posts the request and sorts the reply, and
 * onPostExecute closes the spinner. On success the caller's own dataList is emptied and refilled
 * with one lat/lon/type map per point before a what=0 message is sent, so the caller should read
 * the list only after that message. Failures arrive as what=1 with text under "msg", what=600 when
 * the login is in use on another device, or what=10000 with no text when there is no network.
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

public class WorkTrackLineRequest extends AsyncTask<String, Integer, Void> {
	private Context context;
	private Handler handler;
	private String chooseUser;
	private String chooseDate;
	/**
	 * Caller-owned list that this task clears and refills in place; the caller keeps the same
	 * reference, so doInBackground returns nothing.
	 */
	private List<Map<String, String>> dataList;
	private ProgressDialog progressDialog;
	private String url;

	public WorkTrackLineRequest(Context context, Handler handler,
			String chooseUser, String chooseDate,
			List<Map<String, String>> dataList) {
		this.context = context;
		this.handler = handler;
		this.chooseUser = chooseUser;
		this.chooseDate = chooseDate;
		this.dataList = dataList;
		// The endpoint is the host resource followed by the trail action resource, joined with no
		// separator added.
		url = new StringBuilder().append(
				context.getString(R.string.mfws_host)).append(
				context.getString(R.string.loadTrailAction)).toString();
	}

	@Override
	protected Void doInBackground(String... params) {

		// With no connectivity the task stops before building a request; what=10000 carries no
		// bundle text, so the receiver can tell it apart only by its code.
		if (!HttpRequestUtil.isConnected(context)) {
			if (null != handler) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
			return null;
		}
		// This one Message is used by whichever branch below reports, and each branch sends it at
		// most once.
		Message msg = new Message();
		try {
			JSONObject json = HttpRequestUtil
					.getJson(context, "loadTrail");
			json.put("choose_user", chooseUser);
			json.put("loc_date", chooseDate);
			// The selected user, the date and a fixed del_state of "0" are added to the object
			// that getJson returns for the "loadTrail" action.
			json.put("del_state", "0");
			Log.e("------------------WorkTrackLineRequest---------------------",
					json.toString());
			String result = HttpRequestUtil.send(url, json);
			Log.e("------------------WorkTrackLineRequest---------------------",
					result);

			if (StringUtil.notEmpty(result)) {
				// The cast assumes the body is a JSON object; an array or a bare value throws
				// ClassCastException and ends in the last catch as an unknown error.
				JSONObject responeJson = (JSONObject) new JSONTokener(result)
						.nextValue();
				String status = responeJson
						.getString("status_code");
				// error_msg is read before the status is checked, so a reply without it throws
				// JSONException and is reported as an unknown error even when the status is 200.
				String error = responeJson.getString("error_msg");
				if ("200".equals(status)) {

					JSONArray array = responeJson
							.getJSONArray("data_list");
					List<Map<String, String>> list = getList(array);
					// The shared list is replaced only after the whole array has parsed, so a
					// parse failure leaves the caller's earlier points in place.
					dataList.clear();
					dataList.addAll(list);
					msg.what = 0;
					msg.getData().putString("msg", "成功");
					handler.sendMessage(msg);

				} else if ("404".equals(status)) {
					// 服务器维护中......
					if (null != handler) {
						// 404 sends a fixed maintenance text; a status other than 200, 404, 505 or
						// 600 sends no message at all.
						msg.what = 1;
						msg.getData().putString("msg",
								"系统维护中......");
						handler.sendMessage(msg);
						return null;
					}
				} else if ("505".equals(status)) {
					if (null != handler) {
						msg.what = 1;
						msg.getData().putString("msg", error);
						handler.sendMessage(msg);
						return null;
					}
				} else if ("600".equals(status)) {
					if (null != handler) {
						// 600 gets its own code so the receiver can tell a login taken over on
						// another device apart from ordinary errors.
						msg.what = 600;
						msg.getData()
								.putString("msg", "已在其他设备登录");
						handler.sendMessage(msg);
						return null;
					}
				}
			} else {
				if (null != handler) {
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常");
					handler.sendMessage(msg);
					return null;
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			// 网络不给力！
			if (null != handler) {
				// Timeout, refused host and protocol errors all give the same poor-network text;
				// these catches must stay ahead of IOException, which all three extend, or the
				// code will not compile.
				msg.what = 1;
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);
				return null;
			}
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			// 网络不给力！
			if (null != handler) {
				msg.what = 1;
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);
				return null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// 网络不给力！
			if (null != handler) {
				msg.what = 1;
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (null != handler) {
				msg.what = 1;
				msg.getData().putString("msg", "获取数据异常！");
				handler.sendMessage(msg);
				return null;
			}
		} catch (ParseException e) {
			e.printStackTrace();
			if (null != handler) {
				msg.what = 1;
				msg.getData().putString("msg", "获取数据异常！");
				handler.sendMessage(msg);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (null != handler) {
				msg.what = 1;
				msg.getData().putString("msg", "未知错误，请联系管理员！");
				handler.sendMessage(msg);
				return null;
			}
		}
		// The result type is Void, so the outcome reaches the caller only through the Handler.
		return null;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner can't be dismissed by the user; because doInBackground catches Exception, a
		// failed request still reaches onPostExecute, which closes it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在获取轨迹信息，请稍候... ...");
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

	public List<Map<String, String>> getList(JSONArray arr)
			throws JSONException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		// A null or empty array gives an empty list, which still clears the caller's data on
		// success.
		if (null != arr && arr.length() > 0) {
			for (int i = 0; i < arr.length(); i++) {
				Map<String, String> m = new HashMap<String, String>();

				JSONObject item = arr.getJSONObject(i);
				m.put("lat", parJsstr(item, "lat"));
				m.put("lon", parJsstr(item, "lon"));
				// Each point keeps lat, lon and type as strings, and a missing field becomes ""
				// through parJsstr.
				m.put("type", parJsstr(item, "type"));

				list.add(m);
			}

			return list;
		}
		return list;
	}

	public String parJsstr(JSONObject js, String key) {
		String reStr = "";
		try {
			// getString throws when the key is absent, and the empty default is returned instead.
			reStr = js.getString(key);
		} catch (JSONException e) {
		}

		return reStr;
	}
}
