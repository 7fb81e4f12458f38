/*
 * Loads one page of leave records for the current user and adds them to a list shared with the
 * caller. The background step posts a paging request, with the offset taken from the Bundle and a
 * page size of 10. Each JSON row becomes a string map with reformatted time fields, and then the
 * Handler is signalled. validStr, getSubsString and getSubsString2 reshape "yyyy-MM-dd HH:mm:ss"
 * timestamps into display strings. An offset of "0" clears the list first, so a first page
 * replaces earlier rows while other offsets append. The codes are: 10000 offline, 0 rows added,
 * 10001 an empty page, 600 for status 600 and 1 for other failures.
 */
package com.lorretro.mfws.leave.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LeaveListRequest extends AsyncTask<String, Integer, Void> implements Serializable{
	
	private static final String TAG = "LeaveListRequest";
	private Context context;
	private Handler handler;
	private Bundle bundle;
	private ProgressDialog progressDialog;
	/**
	 * The constructor replaces this empty list with the caller's list, so the rows added here show
	 * up through the caller's own reference.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private String url;
	public LeaveListRequest(Context context,Handler handler,Bundle bundle,List<Map<String,String>> list){
		super();
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		this.url = context.getString(R.string.mfws_host)+context.getString(R.string.mfws_leaveListRequest);
		this.list = list;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		
		if(!HttpRequestUtil.isConnected(context))
		{	
			if(handler!=null)
			{	
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		}
		else
		{	
			Message msg = new Message();
			try
			{
				JSONObject data = HttpRequestUtil.getJson(context,"leaveList");
				// The queried user comes from the application object, not from the Bundle; the
				// Bundle supplies only the offset.
				String user_id = MfwsApplication.getCustomApplication().getUserId_2();
				// If the Bundle has no "start" key, start is null and the start.equals call below
				// throws, which lands in the generic catch.
				String start = bundle.getString("start");
				
				// draw is fixed at "1" and limit at "10", so only the offset changes between
				// calls.
				data.put("draw","1");
				data.put("start",bundle.getString("start"));
				data.put("limit","10");
				data.put("query_user_id",user_id);
				
				Log.i(TAG,"上传数据："+data.toString());
				String result = HttpRequestUtil.send(url,data);
				Log.d(TAG,"获取数据："+result);
				
				if(StringUtil.notEmpty(result))
				{
					JSONObject responeJson = (JSONObject)new JSONTokener(result).nextValue();
					String status = responeJson.getString("status_code");
					String error = responeJson.getString("error_msg");
					
					// The total is read but not kept. A missing or non-numeric recordsTotal still
					// throws here, before status is checked.
					responeJson.getInt("recordsTotal");//数据总条数
					if("200".equals(status))
					{
						// The list is cleared only after a successful reply, so a failed
						// first-page request leaves the earlier rows in place.
						if(start.equals("0")){//如果下标是0，清空List.
							list.clear();
						}
						
						JSONArray array=responeJson.getJSONArray("data");
						// Each row is stored as a map of strings, with check_state renamed to
						// "state".
						for (int i = 0; i < array.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject json=array.getJSONObject(i);
							
							map.put("id",HttpRequestUtil.parJsstr(json,"id"));
							map.put("checking_id",HttpRequestUtil.parJsstr(json,"checking_id"));
							map.put("checking_name",HttpRequestUtil.parJsstr(json,"checking_name"));
							map.put("user_name",HttpRequestUtil.parJsstr(json,"user_name"));
							
							// Each time is stored twice: validStr gives month and day for the main
							// field, and getSubsString gives the timestamp without seconds for the
							// _detail field.
							String start_time = HttpRequestUtil.parJsstr(json,"start_time");
							map.put("start_time",validStr(start_time));
							map.put("start_time_detail",getSubsString(start_time));
							
							String end_time = HttpRequestUtil.parJsstr(json,"end_time");
							map.put("end_time",validStr(end_time));
							map.put("end_time_detail",getSubsString(end_time));
							map.put("type_name",HttpRequestUtil.parJsstr(json,"type_name"));
							map.put("state",HttpRequestUtil.parJsstr(json,"check_state"));
							
							String create_date = HttpRequestUtil.parJsstr(json,"create_date");
							map.put("create_date",getSubsString2(create_date));
							map.put("description",HttpRequestUtil.parJsstr(json,"description"));
							String check_time = HttpRequestUtil.parJsstr(json,"check_time");
							map.put("check_time",getSubsString2(check_time));
							map.put("check_desc",HttpRequestUtil.parJsstr(json,"check_desc"));
							list.add(map);
						}
						
						// 10001 means the request worked but the page held no rows, which lets the
						// caller tell the end of the data from an error. A start of "0" has still
						// cleared the list in that case.
						if(array.length() == 0)
						{
							msg.what = 10001;
						}
						else
						{	
							msg.what = 0;
						}
						msg.getData().putString("msg", "请求成功");
						// The message is sent only after the whole page is in the list, so the
						// handler can read the list when it arrives.
						handler.sendMessage(msg);
					}
					else if("404".equals(status))
					{
						if(handler!=null)
						{	
							msg.what = 1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					}
					else if("505".equals(status))
					{
						if(handler!=null)
						{	
							msg.what = 1;
							msg.getData().putString("msg", error);
							handler.sendMessage(msg);
						}
					}
					else if("600".equals(status))
					{
						if(handler!=null)
						{	
							msg.what = 600;
							msg.getData().putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
						}
					}
					else
					{	
						if(handler!=null)
						{	
							msg.what = 1;
							msg.getData().putString("msg", "获取数据异常");
							handler.sendMessage(msg);
						}
					}
				}
				else
				{	
					if(handler!=null)
					{	
						msg.what = 1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);
					}
				}
			}
			catch(ConnectTimeoutException e)
			{
				e.printStackTrace();
				if(handler!=null)
				{	
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			}
			catch(HttpHostConnectException e)
			{
				e.printStackTrace();
				if(handler!=null)
				{	
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			}
			catch(ClientProtocolException e)
			{
				e.printStackTrace();
				if(handler!=null)
				{	
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				if(handler!=null)
				{	
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			}
			catch(ParseException e)
			{
				// This catch is java.text.ParseException, thrown by validStr when a time doesn't
				// match the pattern. It stops the rest of the page, but rows already added stay in
				// the list.
				e.printStackTrace();
				if(handler!=null)
				{	
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				// The broad catch also covers JSON errors, a null start and a time with no colon
				// in getSubsString.
				e.printStackTrace();
				if(handler!=null)
				{	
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
		progressDialog.setCancelable(false);//按其他地方不能取消
		progressDialog.setMessage("请稍候... ...");
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// By this point the handler message has been sent, so the spinner closes after the outcome
		// is known.
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" string into month and day in the "MM月dd日" pattern. Null or
	 * blank input gives "", and text that doesn't parse with the first pattern throws
	 * ParseException to the caller. Both formatters are created fresh on every call.
	 */
	public String validStr(String str) throws ParseException {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sd = new SimpleDateFormat("MM月dd日");
		String string = "";
		if (str == null || str.trim().equals("")) {
			string = "";
		} else {
			Date date = sdf.parse(str);
			string = sd.format(date);
		}
		return string;
	}
	
	/**
	 * Cuts the string at its last colon, which drops the seconds from a full timestamp: a value
	 * ending in "08:30:00" ends in "08:30" afterwards. Null or blank input gives "". A non-blank
	 * string with no colon makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	public String getSubsString(String str){
		String string = "";
		if (str == null || str.trim().equals("")) {
			string = "";
		} else {
			string = str.substring(0,str.lastIndexOf(":"));
		}
		return string;
	}
	
	/**
	 * Keeps the text between the first hyphen and the last colon, so a "yyyy-MM-dd HH:mm:ss" value
	 * becomes "MM-dd HH:mm", without year or seconds. With no hyphen, indexOf gives -1, so the
	 * slice starts at 0 and keeps the year. With no colon, the end index is -1 and substring
	 * throws.
	 */
	public String getSubsString2(String str){
		String string = "";
		if (str == null || str.trim().equals("")) {
			string = "";
		} else {
			string = str.substring(str.indexOf("-")+1,str.lastIndexOf(":"));
		}
		return string;
	}
}
