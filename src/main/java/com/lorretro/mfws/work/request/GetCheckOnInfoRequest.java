/*
 * Fetches one user's attendance records for a month in the background, groups them by day and
 * reports them to a Handler. The constructor reads id, year and month from the Bundle and builds
 * the URL from two string resources. onPreExecute shows a spinner the user cannot dismiss, with a
 * waiting text. doInBackground sends id, year and month as plain fields, and onPostExecute closes
 * the spinner. On status 200 the Message carries what=0, the summary counts and server time in its
 * data Bundle, and the grouped records in obj; failures use what 10000 for no network, 600 for a
 * login elsewhere, and 1 with a "msg" text.
 */
package com.lorretro.mfws.work.request;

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

/**
 * 获取考勤信息
 *
 */
public class GetCheckOnInfoRequest extends AsyncTask<String, Integer, Void> implements Serializable {
	private static final String TAG = "GetCheckOnInfoRequest";


	private ProgressDialog progressDialog;
	private Context context;
	private String url;
	private List<Map<String,String>> list;
	private List<Map<String,String>> list_range;
	private Handler handler;
	private Bundle bundle;
	/**
	 * Read from the Bundle in the constructor; sent as the id, year and month request fields, and
	 * id is also stored as user_id in every record map.
	 */
	private String id,year,month;
	public GetCheckOnInfoRequest(Context context, Handler handler, Bundle bundle) {
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		this.id = bundle.getString("id");
		this.year = bundle.getString("year");
		this.month = bundle.getString("month");



		// Same two resources as GetCheckOnDetialInfoRequest, so both tasks post to one URL and
		// differ in the string passed to getJson and in the fields sent.
		this.url = new StringBuilder(context.getString(R.string.mfws_host))
				.append(context.getString(R.string.get_check_on_info)).toString();
	}

	@Override
	protected void onPreExecute() {
		// Built on the UI thread in onPreExecute; because it is not cancelable it stays until
		// onPostExecute cancels it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在获取考勤记录，请稍候......");
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(String... arg0) {

		/**
		 * 检测网络是否连接
		 */
		if (!HttpRequestUtil.isConnected(context)) {
			if(handler!=null){
				Message msg = new Message();
				msg.what=10000;
				handler.sendMessage(msg);

			}
		} else {
			// One Message is shared by every branch below, and each path fills and sends it at
			// most once.
			Message msg = new Message();
			try {
				JSONObject data = HttpRequestUtil.getJson(context,"getuserAttendanceList");
				data.put("id",id);
				data.put("year",year);
				data.put("month",month);
				Log.i(TAG, "上传数据："+data.toString());
				String result = HttpRequestUtil.send(url, data);
				Log.d(TAG,"获取数据：adaaafa"+result);
				if(StringUtil.notEmpty(result)){
					// A top-level value that is not an object fails the cast, and a missing
					// status_code fails getString; both end in the last catch.
					JSONObject responeJson = (JSONObject) new JSONTokener(result).nextValue();
					String status = responeJson.getString("status_code");
					if("200".equals(status)){
						JSONArray array = responeJson.getJSONArray("data");
						// 按 flag_day 把记录分组
						List<List<Map<String,String>>> detialInfo = new ArrayList<List<Map<String,String>>>();
						// Seeded from the first record so that record does not close an empty
						// group; getString here throws if that record lacks flag_day. With an
						// empty array it stays "" and the loop never runs.
						String flag_day="";
						if(array.length()!=0){
							JSONObject o = array.getJSONObject(0);
							 flag_day = o.getString("flag_day");
						}
					List<Map<String,String>> subList = new ArrayList<Map<String,String>>();
						// Only consecutive records are merged. For flag_day A, A, B the third
						// record flushes [r0, r1] and starts a new group, and the flush after the
						// loop adds [r2]. For A, B, A the result is three groups.
						for(int i=0;i<array.length();i++){
							JSONObject o = array.getJSONObject(i);
							String tfd = HttpRequestUtil.parJsstr(o,"flag_day");
                       Map	<String,String> m =new HashMap<String, String>();
							if(!tfd.equals(flag_day)){
								// A copy is added because subList is cleared and reused; adding
								// subList itself would leave that group empty.
								List<Map<String,String>> temp =new ArrayList<Map<String, String>>(subList);
								detialInfo.add(temp);
								subList.clear();
								flag_day=tfd;
							}

							m.put("id",HttpRequestUtil.parJsstr(o,"id"));//id
							m.put("record_time",HttpRequestUtil.parJsstr(o,"record_time"));//打卡时间
							m.put("place",HttpRequestUtil.parJsstr(o,"place"));//打卡地点
							m.put("duty_type",HttpRequestUtil.parJsstr(o,"duty_type"));//打卡类型
							m.put("description",HttpRequestUtil.parJsstr(o,"description"));//异常说明
							m.put("ids",HttpRequestUtil.parJsstr(o,"ids"));
							m.put("pic_infos",HttpRequestUtil.parJsstr(o,"pic_infos"));
							m.put("is_late",HttpRequestUtil.parJsstr(o,"is_late"));//迟到
							m.put("is_early",HttpRequestUtil.parJsstr(o,"is_early"));//早退
							m.put("is_wrong_place",HttpRequestUtil.parJsstr(o,"is_wrong_place"));//外勤打卡
							m.put("is_checked",HttpRequestUtil.parJsstr(o,"is_checked"));//核查状态
							m.put("flag_day",HttpRequestUtil.parJsstr(o,"flag_day"));//标记日
							// Taken from the request id, not from the record.
							m.put("user_id",id);
							subList.add(m);

						}
						// The loop only flushes when the day changes, so the last group is added
						// here. An empty array yields one empty group.
						detialInfo.add(subList);



						msg.what=0;
						// The summary counts come from the top level of the response, not from the
						// data records, and nowTime is passed on under the key sys_time.
						msg.getData().putString("wrong_place_count", HttpRequestUtil.parJsstr(responeJson,"wrong_place_count"));
						msg.getData().putString("leave_count", HttpRequestUtil.parJsstr(responeJson,"leave_count"));
						msg.getData().putString("none_count", HttpRequestUtil.parJsstr(responeJson,"none_count"));
						msg.getData().putString("real_name", HttpRequestUtil.parJsstr(responeJson,"real_name"));
						msg.getData().putString("early_count", HttpRequestUtil.parJsstr(responeJson,"early_count"));
						msg.getData().putString("duty_count", HttpRequestUtil.parJsstr(responeJson,"duty_count"));
						msg.getData().putString("late_count", HttpRequestUtil.parJsstr(responeJson,"late_count"));
						msg.getData().putString("sys_time", HttpRequestUtil.parJsstr(responeJson,"nowTime"));
						// The receiver gets a List of per-day Lists of string maps in obj.
						msg.obj = detialInfo;
						handler.sendMessage(msg);
						return null;
					}  else if("404".equals(status)){
						if(handler!=null){
							msg.what=1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					} else if("505".equals(status)){
						if(handler!=null){
							msg.what=1;
							msg.getData().putString("msg", "用户不存在");
							handler.sendMessage(msg);
						}
					} else if("600".equals(status)){
						if(handler!=null){
							msg.what=600;
							msg.getData().putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
						}
					} else {
						if(handler!=null){
							msg.what=1;
							msg.getData().putString("msg", "获取数据异常");
							handler.sendMessage(msg);
						}
					}
				}else {
					if(handler!=null){
						msg.what=1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);
					}
				}

			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			}catch (HttpHostConnectException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what=1;
					msg.getData().putString("msg", "未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}
		}
		// The task result is always null; the outcome reaches the caller only through the Handler.
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread after doInBackground returns, on success and failure alike.
		progressDialog.cancel();
	}

}
