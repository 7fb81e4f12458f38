/*
 * Sends an approval decision for one leave record. The id, user_id, user_name, type and context
 * values are taken from the caller's Bundle, posted as JSON to the audit endpoint, and the reply's
 * status_code is turned into a Message for the caller's Handler. The what codes match the
 * application request: 10000 offline, 0 success, 600 for status 600, 1 for other failures, with
 * the text under "msg". doInBackground returns null on every path, so onPostExecute receives null
 * and only closes the spinner that onPreExecute opened.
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
import com.lorretro.mfws.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LeaveAuditRequest extends AsyncTask<String,String, Integer>{
	
	private static String TAG = "LeaveAuditRequest";
	private ProgressDialog progressDialog;
	private String resultData = "";
	private String huifu = "";
	private Handler handler;
	private String url;
	private List<Map<String,String>> bandList = new ArrayList<Map<String,String>>();
	private Context context;
	private Bundle bundle;
	
	public LeaveAuditRequest(Handler handler,Context context,Bundle bundle){
		super();
		this.handler = handler;
		this.context = context;
		this.bundle = bundle;
		// The endpoint comes from the host resource followed by the audit-path resource and is
		// fixed for the life of the task.
		this.url = context.getString(R.string.mfws_host)+context.getString(R.string.mfws_leaveAuditRequest);
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		
		// When offline no body is built, and the handler gets what=10000 without a "msg" text.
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
				// Absent Bundle keys come back as null from getString and are put into the body as
				// such.
				JSONObject data = HttpRequestUtil.getJson(context,"leaveAudit");
				data.put("id",bundle.getString("id"));
				data.put("user_id",bundle.getString("user_id"));
				data.put("user_name",bundle.getString("user_name"));
				data.put("type",bundle.getString("type"));
				data.put("context",bundle.getString("context"));
				
				// The full request body is logged before sending and the raw reply after it, so
				// both sides of the exchange appear in the log.
				Log.i(TAG,"上传数据："+data.toString());
				String result = HttpRequestUtil.send(url,data);
				Log.d(TAG,"获取数据："+result);
				
				if(StringUtil.notEmpty(result))
				{
					// A non-object reply fails the cast, and a missing status_code or error_msg
					// makes getString throw. Both end in the generic catch below.
					JSONObject responeJson = (JSONObject)new JSONTokener(result).nextValue();
					String status = responeJson.getString("status_code");
					String error = responeJson.getString("error_msg");
					
					if("200".equals(status))
					{
						msg.what = 0;
						msg.getData().putString("msg", "请求成功");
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
							// Status 505 is the only case that forwards the server's error_msg as
							// the user text.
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
				// This and the next two catches handle IOException subtypes, so they must come
				// before the IOException catch to compile.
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
				// Anything not caught above, including JSON errors and failed casts, is reported
				// as an unknown error.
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
		progressDialog.setMessage("审批中，请稍候...");
		// Because the dialog cannot be canceled, it stays up until onPostExecute closes it after
		// the background step ends.
		progressDialog.setCancelable(false);//按其他地方不能取消
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Integer result) {
		
		// Closing the spinner is the only work done once the request finishes; the outcome has
		// already gone to the handler.
		if (progressDialog != null)
		{
			progressDialog.cancel();
		}
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

}
