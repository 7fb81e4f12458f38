/*
 * Sends the password change to the server off the main thread and turns the outcome into an
 * integer code for the caller's Handler. The constructor builds the URL from two string resources,
 * and onPreExecute shows a spinner that cannot be cancelled. doInBackground posts the JSON and
 * maps status_code; onProgressUpdate puts error text on the spinner. onPostExecute closes the
 * spinner and sends the code as msg.what: 0 for success, 600, 1 for other failures, and 10000 when
 * there is no connection.
 */
package com.lorretro.mfws.work.left;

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

import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChangePassWordRequest extends AsyncTask<String, String, Integer>
{
	private ProgressDialog progressDialog;
	private Handler handler;
	private Context mContext;
	private String url;
	private Bundle bundle;

	public ChangePassWordRequest(Handler handler, Context mContext, Bundle bd)
	{
		this.handler = handler;
		this.mContext = mContext;
		this.bundle = bd;
		// The host resource and the update path resource are joined with no separator in between.
		url = new StringBuilder(mContext.getString(R.string.mfws_host)).append(mContext.getString(R.string.mfws_updateUserPwd)).toString();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("密码修改中，请稍候......");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Integer doInBackground(String... params)
	{
		/**
		 * 此方法放后台执行,里面能调用publishProgress方法, publishProgress会更新到onProgressUpdate
		 * 1.检测网络,2.执行修改密码请求 post
		 * 
		 * 返回值会到onPostExecute方法
		 */
		int intResult = 1;
		// With no network, nothing is sent and the code is 10000, skipping the one-second pause.
		if (HttpRequestUtil.isConnected(mContext))
		{
			try
			{
				// getJson supplies the base request object for the updateUserPwd action; the five
				// Bundle values are added under the same key names.
				JSONObject objJson = HttpRequestUtil.getJson(mContext, "updateUserPwd");
				String user_name = bundle.getString("user_name");
				String old_password = bundle.getString("old_password");
				String new_password = bundle.getString("new_password");
				String update_user = bundle.getString("update_user");
				String company_id = bundle.getString("company_id");
				objJson.put("user_name", user_name);
				objJson.put("old_password", old_password);
				objJson.put("new_password", new_password);
				objJson.put("update_user", update_user);
				objJson.put("company_id", company_id);
				/** 返回数据 **/
				String result = HttpRequestUtil.send(url, objJson);
				Log.e("修改密码返回值", result);
				// An empty response leaves the code at 1 and only changes the spinner text.
				if (StringUtil.notEmpty(result))
				{
					JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
					// status_code is compared as a string. 200 maps to 0 and 600 to 600. 404 and
					// 505 map to 1 with a message, where 505 shows the server's error_msg.
					// Anything else maps to 1 with no message.
					String status_code = json.getString("status_code");
					System.out.println("================="+status_code+"==========================");
					if ("200".equals(status_code))
					{
						intResult = 0;
					} else if ("404".equals(status_code))
					{
						intResult = 1;
						publishProgress("系统维护中......");
					} else if ("505".equals(status_code))
					{
						String error = HttpRequestUtil.parJsstr(json, "error_msg");
						intResult = 1;
						publishProgress(error);
					} else if ("600".equals(status_code))
					{
						intResult = 600;
					} else
					{
						intResult = 1;
					}
				} else
				{
					publishProgress("服务器异常，请稍候尝试！");
				}
			} catch (ConnectTimeoutException e)
			{
				e.printStackTrace();
				publishProgress("网络不给力，请稍候尝试！");
				intResult = 1;
			} catch (HttpHostConnectException e)
			{
				e.printStackTrace();
				publishProgress("网络不给力，请稍候尝试！");
				intResult = 1;
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
				publishProgress("网络不给力，请稍候尝试！");
				intResult = 1;
			} catch (Exception e)
			{
				// Any other failure, such as a JSON parse error or a missing status_code, is
				// reported as a server error with code 1.
				e.printStackTrace();
				publishProgress("服务器异常，请稍候尝试！");
				intResult = 1;
			} finally
			{
				try
				{
					// Runs after every attempt, so a message published above stays on the spinner
					// for about a second before onPostExecute closes it.
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}else{
			intResult = 10000;
		}

		return intResult;
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		/**
		 * 更新界面
		 */
		super.onProgressUpdate(values);
		// Blank messages are skipped, so the spinner keeps its previous text.
		if (values != null && values.length > 0 && !StringUtil.empty(values[0]))
		{
			progressDialog.setMessage(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		/**
		 * 执行结束后
		 */
		if (progressDialog != null)
		{
			progressDialog.cancel();
		}
		Message msg = new Message();
		// Every value doInBackground can return (0, 1, 600, 10000) is forwarded with the same
		// number as msg.what and an empty "msg" string in its data.
		if (result == 0)
		{
			msg.getData().putString("msg", "");
			msg.what = 0;
			handler.sendMessage(msg);
		} else if (1 == result)
		{
			msg.getData().putString("msg", "");
			msg.what = 1;
			handler.sendMessage(msg);
		}else if(10000 == result){
			msg.getData().putString("msg", "");
			msg.what = 10000;
			handler.sendMessage(msg);
		}else if(600 == result){
			msg.getData().putString("msg", "");
			msg.what = 600;
			handler.sendMessage(msg);
		}
	}
}
