/*
 * Submits a leave application. On a background thread it copies the request fields from the
 * caller's Bundle into a JSON body, posts it to the leave-request endpoint and reports the outcome
 * to the caller's Handler as one Message. onPreExecute shows a spinner that cannot be dismissed on
 * the UI thread before the work starts, and onPostExecute closes it afterwards. The Message's what
 * field carries the outcome: 10000 when no connection is available, 0 on success, 600 for
 * status_code 600 and 1 for the other failures. Each what except 10000 comes with a user-facing
 * text under the "msg" key.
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

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LeaveAppRequest extends AsyncTask<String, Integer, Void>{
	
	private static String TAG = "LeaveAppRequest";
	private Handler handler;
	private String url;
	private Context context;
	private Bundle bundle;
	private ProgressDialog progressDialog;
	private String resultData = "";
	
	public LeaveAppRequest(Handler handler,Context context,Bundle bundle){
		super();
		this.handler = handler;
		this.context = context;
		this.bundle = bundle;
		// The endpoint is built once here from two string resources, host first, so the Context
		// must be able to resolve both.
		this.url = context.getString(R.string.mfws_host)+context.getString(R.string.mfws_leaveRequest);
	}
	
	
	@Override
	protected Void doInBackground(String... params) {
		
		// Without a connection no request is attempted, and the message carries only what=10000
		// with no "msg" text.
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
			// One Message serves every branch below, and each path sends it at most once.
			Message msg = new Message();
			try
			{
				// Any of these keys missing from the Bundle yields null from getString, and that
				// null is what gets put into the body.
				JSONObject data = HttpRequestUtil.getJson(context,"leaveApp");
				data.put("user_id",bundle.getString("user_id"));
				data.put("user_name",bundle.getString("user_name"));
				data.put("type_id",bundle.getString("type_id"));
				data.put("type_name",bundle.getString("type_name"));
				data.put("start_time",bundle.getString("start_time"));
				data.put("start_time_detail",bundle.getString("start_time_detail"));
				data.put("end_time",bundle.getString("end_time"));
				data.put("end_time_detail",bundle.getString("end_time_detail"));
				data.put("description",bundle.getString("description"));
				data.put("checking_id",bundle.getString("checking_id"));
				data.put("checking_name",bundle.getString("checking_name"));
				
				String result = HttpRequestUtil.send(url,data);
				Log.e(TAG,"result:"+result);
				
				if(StringUtil.notEmpty(result))
				{
					// The reply must be a JSON object that holds both status_code and error_msg. A
					// non-object body fails the cast and a missing key makes getString throw, and
					// either case lands in the generic catch at the end.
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
							// Only for status 505 is the server's own error_msg shown to the user
							// instead of a fixed text.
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
				else if(handler!=null)
				{
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常");
					handler.sendMessage(msg);
				}
			}
			catch(ConnectTimeoutException e)
			{
				// ConnectTimeoutException, HttpHostConnectException and ClientProtocolException
				// are all IOException subtypes. Their catches must stay ahead of the IOException
				// one, or Java rejects them as unreachable.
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
				// The broad catch also receives JSON errors and runtime failures such as a failed
				// cast, and reports them as an unknown error.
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
		progressDialog.setMessage("正在提交请假单，请稍候...");
		progressDialog.setCancelable(false);//按其他地方不能取消
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void result) {
		
		// The dialog is created in onPreExecute, which runs before doInBackground. Canceling it
		// here closes the spinner whatever outcome was sent to the handler.
		if (progressDialog != null)
		{
			progressDialog.cancel();
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
