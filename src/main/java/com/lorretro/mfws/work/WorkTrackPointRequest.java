/*
 * Fetches a user's current position in the background and reports the result to the caller through
 * a Handler. The flow is a connectivity check, then a request built from getJson for
 * "getCurrentPosition" with only choose_user added, a send through HttpRequestUtil, and a dispatch
 * on the reply's status, with a blocking spinner shown before and closed after. On success the
 * caller's dataList is cleared and refilled with exactly one map of lat, lon, type, place and
 * loc_time read from the top level of the reply. The codes are 0 for success, 1 for an error with
 * text under "msg", 600 for a login in use elsewhere and 10000 for no network.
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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WorkTrackPointRequest extends AsyncTask<String, Integer, Void>{
	
	private Context context;
	private Handler handler;
	private String chooseUser;
	/**
	 * Caller-owned list that is cleared and refilled in place, so the caller reads the result
	 * through its own reference.
	 */
	private List<Map<String, String>> dataList;
	private String url;
	private ProgressDialog progressDialog;

	public WorkTrackPointRequest(Context context,Handler handler,String chooseUser,List<Map<String, String>> dataList){
		this.context=context;
		this.handler=handler;
		this.chooseUser=chooseUser;
		this.dataList=dataList;
		url = new StringBuilder().append(
				context.getString(R.string.mfws_host)).append(
						context.getString(R.string.getCurrentPositionAction)).toString();
	}
	
	@Override
	protected Void doInBackground(String... params) {
		// No network ends the task at once with what=10000 and no text.
		if (!HttpRequestUtil.isConnected(context)) {
			if (null != handler) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
			return null;
		}
		
		Message msg = new Message();
		try {
			
			JSONObject json = HttpRequestUtil
					.getJson(context, "getCurrentPosition");

			json.put("choose_user", chooseUser);

			Log.e("------------------WorkTrackPointRequest---------------------",
					json.toString());
			String result = HttpRequestUtil.send(url, json);
			Log.e("------------------WorkTrackPointRequest---------------------",
					result);

			if (StringUtil.notEmpty(result)) {
				JSONObject responeJson = (JSONObject) new JSONTokener(result)
						.nextValue();
				String status = responeJson
						.getString("status_code");
				// error_msg is required even on success; if it is absent, getString throws and the
				// generic catch reports an unknown error.
				String error = responeJson
						.getString("error_msg");
				if ("200".equals(status)) {
					
					// The position fields sit beside status_code in the reply itself, so the whole
					// response object is passed here, not a nested array.
					List<Map<String, String>> list=getList(responeJson);
					// The list is cleared only after getList returns, so a JSON failure leaves the
					// previous position untouched.
					dataList.clear();
					dataList.addAll(list);
					
					msg.what = 0;
					msg.getData().putString("msg", "成功");
					handler.sendMessage(msg);

				} else if ("404".equals(status)) {
					// 服务器维护中......
					if (null != handler) {
						// Statuses 404 and 505 both use what=1: 404 with a fixed maintenance text,
						// 505 with the server's own error_msg.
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
				} else if("600".equals(status)){
					if (null != handler) {
						msg.what = 600;
						msg.getData().putString("msg",
								"已在其他设备登录");
						handler.sendMessage(msg);
						return null;
					}
				}
			}else {
				if (null != handler) {
					// A body that StringUtil.notEmpty rejects is reported as a data error.
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常");
					handler.sendMessage(msg);
					return null;
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			//网络不给力！
			if (null != handler) {
				// The network-type catches come before IOException because each one is a subclass
				// of it.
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
			//网络不给力！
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
			// JSONException, a failed cast of a non-object body and any other runtime failure all
			// end here.
			if (null != handler) {
				msg.what = 1;
				msg.getData().putString("msg", "未知错误，请联系管理员！");
				handler.sendMessage(msg);
				return null;
			}
		}
		return null;
	}
	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner can't be dismissed by the user and stays until onPostExecute closes it after
		// the request has finished.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在获取定位信息，请稍候... ...");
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
	
	public List<Map<String, String>> getList(JSONObject json)
			throws JSONException {
		// Always returns a list of exactly one map, even when the reply has none of the position
		// keys, in which case every value is "".
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

			Map<String, String> m = new HashMap<String, String>();
			m.put("lat", parJsstr(json, "lat"));
			m.put("lon", parJsstr(json, "lon"));
			m.put("type", parJsstr(json, "type"));
			// place and loc_time are extra fields that the trail points do not carry.
			m.put("place", parJsstr(json, "place"));
			m.put("loc_time", parJsstr(json, "loc_time"));

			list.add(m);

		return list;
	}
	public String parJsstr(JSONObject js, String key) {
		String reStr = "";
		try {
			// An absent key makes getString throw, and the empty default is returned.
			reStr = js.getString(key);
		} catch (JSONException e) {
		}

		return reStr;
	}
}
