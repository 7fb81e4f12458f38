/*
 * Performs the login call in the background and turns the server reply into an integer result for
 * the login screen's handler. onPreExecute shows a spinner that cannot be cancelled.
 * doInBackground adds the credentials to the object from HttpRequestUtil.getJson, posts it to the
 * login URL and, on status 200, copies the returned profile into MfwsApplication. Each outcome's
 * text goes through publishProgress to the dialog, and a one-second pause keeps it readable.
 * onPostExecute then closes the dialog and sends the code (0 success, 1 failure, 10000 offline) as
 * Message.what.
 */
package com.lorretro.mfws.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginRequest extends AsyncTask<String, String, Integer> {

	private Handler handler;
	private ProgressDialog progressDialog;
	private String userCode;
	private String pwd;
	private String url;
	private String company;
	private Context context;

	public LoginRequest(Handler handler, Context context, String userCode, String pwd, String company) {
		this.handler = handler;
		this.context = context;
		this.userCode = userCode;
		this.pwd = pwd;
		this.company = company;
		// The two string resources are joined with nothing between them, so any separator must be
		// inside the resources.
		url = new StringBuilder(context.getString(R.string.mfws_host)).append(context.getString(R.string.mfws_login)).toString();
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Starts at 1, so every path except a 200 status ends as failure, including 404, 505 and
		// an empty reply.
		int code = 1;
		boolean hasNet = HttpRequestUtil.isConnected(context);
		// Offline returns at once, with no dialog text and no one-second pause.
		if (hasNet == false) {
			// 不作任何请求操作
			code = 10000;
		} else {
			try {
				JSONObject jsonObject = HttpRequestUtil.getJson(context,"login");
				jsonObject.put("action_level", "4");
				jsonObject.put("user_name", userCode);
				jsonObject.put("password", pwd);
				jsonObject.put("company_name", company);
				// 日志中不输出密码
				Log.e("登录请求值为 : ", HttpRequestUtil.withoutPassword(jsonObject));
				String result = HttpRequestUtil.send(url, jsonObject);
				Log.e("登录后的返回值为 : ", result);
				if (StringUtil.notEmpty(result)) {
					JSONTokener jsonParser = new JSONTokener(result);
					// The cast expects a JSON object at the top level; any other value throws
					// ClassCastException, which the last catch turns into code 1.
					JSONObject responeJson = (JSONObject) jsonParser.nextValue();
					// A missing status_code throws JSONException, which also lands in the last
					// catch.
					String status = responeJson.getString("status_code");
					System.out.println("================="+status+"==========================");
					if ("200".equals(status)) {
						code = 0;
						// Shown while the profile below is stored; the code is already 0 unless a
						// later step throws.
						publishProgress("登录成功！");
						// 首层字段，解析 --> 基础信息
						String real_name = HttpRequestUtil.parJsstr(responeJson,"real_name");
						String position = HttpRequestUtil.parJsstr(responeJson,"position");
						String department_name = HttpRequestUtil.parJsstr(responeJson,"department_name");
						String office_phone = HttpRequestUtil.parJsstr(responeJson,"office_phone");
						String userName = HttpRequestUtil.parJsstr(responeJson,"user_name");
						String gender = HttpRequestUtil.parJsstr(responeJson,"gender");
						// ChangeGender maps "2" to 女 and anything else, null and empty included,
						// to 男.
						gender = ChangeGender(gender);
						String mobile = HttpRequestUtil.parJsstr(responeJson,"mobile");
						String company_name = HttpRequestUtil.parJsstr(responeJson,"company_name");
						String user_id = HttpRequestUtil.parJsstr(responeJson,"user_id");
						String version_id =  HttpRequestUtil.parJsstr(responeJson,"version_id");
						String company_id =HttpRequestUtil.parJsstr(responeJson,"company_id");
						String role_code =  HttpRequestUtil.parJsstr(responeJson,"role_code");
						String is_located = HttpRequestUtil.parJsstr(responeJson,"is_located");
						Log.e("登录后的返回值为（角色代码） : ", role_code);
						MfwsApplication.getCustomApplication().setRealName(real_name);
						// The stored password is the one typed, not a value from the response.
						MfwsApplication.getCustomApplication().setPassword(pwd);
						MfwsApplication.getCustomApplication().setPosition(position);// 职位
						MfwsApplication.getCustomApplication().setDepartment_name(department_name);
						MfwsApplication.getCustomApplication().setOffice_phone(office_phone);// 办公室电话
						MfwsApplication.getCustomApplication().setUserName(userName);
						MfwsApplication.getCustomApplication().setGender(gender);// 性别
						MfwsApplication.getCustomApplication().setMobile(mobile);// 移动电话号码
						MfwsApplication.getCustomApplication().setUserId(user_id);
						MfwsApplication.getCustomApplication().setCompany_name(company_name);
						MfwsApplication.getCustomApplication().setLogin("YES");
						MfwsApplication.getCustomApplication().setCompany_id(company_id);
						MfwsApplication.getCustomApplication().setRole_code(role_code);
						MfwsApplication.getCustomApplication().setIs_located(is_located);
						MfwsApplication.getCustomApplication().setOffline("NO");
						// Called after every setter, so whatever it saves includes all of the
						// values set above.
						MfwsApplication.getCustomApplication().savePrefs();
						System.out.println("-----------is_located-------"
										+ MfwsApplication.getCustomApplication().getIs_located());
					} else if ("404".equals(status)) {
						publishProgress("系统维护中......");
					}else if ("505".equals(status)) {
						// 505 shows the server's own error_msg; if that is empty, onProgressUpdate
						// keeps the previous dialog text.
						String error_msg = HttpRequestUtil.parJsstr(responeJson,"error_msg");
						publishProgress(error_msg);
					}else {
						String error_status_times = "test";
						int count = -2;
						try {
							count = Integer.valueOf(error_status_times);
						} catch (Exception e) {
						}
						if (count == -2) {
							publishProgress("账号密码错误请重试！");
						} else if (count == 5) {
							publishProgress("你的账号被锁定，请联系网站客服！");
						} else if (count == 0) {
							publishProgress("账户不存在！");
						} else if (count == 6) {
							publishProgress("当前账户不可用，请联系网站客服");
						} else {
							publishProgress("账号密码错误，还可以输入" + (5 - count) + "次！");
						}
					}
				} else {
					publishProgress("登录异常，请稍候尝试！");
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				// connect timed out
				code = 1;
				publishProgress("网络不给力！");
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
				// Connection refused
				code = 1;
				publishProgress("网络不给力！");
				// 客户端与服务器的 HTTP 协议问题的强制性差异的信号
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				code = 1;
				publishProgress("网络不给力！");
				// 获取数据异常
			} catch (IOException e) {
				e.printStackTrace();
				code = 1;
				publishProgress("获取数据异常！");
			} catch (ParseException e) {
				e.printStackTrace();
				code = 1;
				publishProgress("获取数据异常！");
			} catch (Exception e) {
				e.printStackTrace();
				code = 1;
				publishProgress("未知错误，请联系管理员！");
			} finally {
				// 延时1秒后返回结果
				try {
					// Inside finally, so every online outcome, success included, leaves its last
					// message on screen for one second before onPostExecute closes the dialog.
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return code;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground starts, so the dialog exists before any
		// progress text arrives.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("登录中......");
		progressDialog.setCancelable(false);
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		// sendMessage sets handler as the target, so handleMessage runs on the thread that created
		// the handler.
		Message message = new Message();
		// Only 0, 1 and 10000 are sent; these are the only values doInBackground returns.
		if (result == 0) {// 登录成功
			message.getData().putString("msg", "");
			message.what = 0;
			handler.sendMessage(message);
		} else if (1 == result) {
			message.getData().putString("msg", "");
			message.what = 1;
			handler.sendMessage(message);
		} else if (10000 == result) {
			message.getData().putString("msg", "");
			message.what = 10000;
			handler.sendMessage(message);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if (values != null && values.length > 0) {
			String message = values[0];
			// Empty texts are skipped, so the dialog keeps showing the previous message.
			if (!StringUtil.empty(message)) {
				progressDialog.setMessage(message);
			}
		}
	}
	public String ChangeGender(String gender){
		if(!"2".equals(gender)){
			return "男";
		}else if("2".equals(gender)){
			return "女";
		}else {
			return gender;
		}

	}

	/**
	 * Returns true only when the company passed to the constructor equals companyName; a null
	 * company given to the constructor would throw NullPointerException here.
	 */
	public boolean testCompany_name(String companyName){
		boolean custom = false;
		if(company.equals(companyName)){
			custom = true;
		}
		return custom;
	}

}
