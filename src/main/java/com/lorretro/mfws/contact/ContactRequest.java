/*
 * Syncs the contact directory from the server in the background: it posts a JSON request carrying
 * a date to the configured user-info endpoint, and on status "200" writes each returned user into
 * the FW_USERINFO table through CommonDao. onPreExecute shows a blocking spinner only for the
 * "Contact" type. doInBackground does the network and database work and returns a numeric result
 * code. onPostExecute closes the spinner and forwards that code to the caller's Handler as
 * Message.what, while check_date picks the later of two timestamps for each row.
 */
package com.lorretro.mfws.contact;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.contact.pinyin.PingYinUtil;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.db.CommonDao;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

//异步请求类
public class ContactRequest extends AsyncTask<String, String, Integer> {

	/**
	 * Created only in onPreExecute when type is "Contact", so it stays null for other types and
	 * onPostExecute must null-check it.
	 */
	private ProgressDialog progressDialog;
	private Handler handler;
	private String url;
	private Context mContext;
	private String date;

	/**
	 * Local folder for avatar images, set at the start of doInBackground from external storage
	 * plus two string resources and ending in a separator, so file names can be appended directly.
	 */
	private String avatar_path = null;

	private String imgNameSuffix;
	private String avatar_path_server;
	private String type;
	/**
	 * Counts rows written in the current run and is only printed.
	 */
	int updatecount = 0;

	public ContactRequest(Handler handler, Context mContext, String date,
			String type) {
		this.handler = handler;
		this.mContext = mContext;
		this.date = date;
		this.type = type;
		// The endpoint is the host resource followed directly by the path resource.
		url = mContext.getString(R.string.mfws_host)
				+ mContext.getString(R.string.mfws_getNewUserInfo);
	}

	

	@Override
	protected Integer doInBackground(String... params) {
		avatar_path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ mContext.getString(R.string.dir)
				+ mContext.getString(R.string.dir_img) + File.separator;

		imgNameSuffix = mContext.getString(R.string.dir_imgNameSuffix);

		// Without a network connection this returns 10000 before any request, so the one-second
		// wait in the finally block is skipped on this path.
		if (!HttpRequestUtil.isConnected(mContext)) {
			return 10000;
		} else {
			try {
				JSONObject json = HttpRequestUtil.getJson(mContext,
						"getNewUserInfo");
				json.put("date", date);

				Log.e("请求通讯录数据请求值", json.toString());

				String jsonString = HttpRequestUtil.send(url, json);

				Log.e("请求通讯录数据返回值", jsonString);

				JSONTokener jsonParser = new JSONTokener(jsonString);
				// Assumes the top-level response is an object; any other value makes this cast
				// throw, which the generic catch turns into result 1.
				JSONObject responeJson = (JSONObject) jsonParser.nextValue();

				String status_code = responeJson.getString("status_code");

				// Result codes: 0 once every row is stored, 600 passed through from the server, 1
				// for any other status or any exception.
				if ("200".equals(status_code)) {
					String data_list_str = HttpRequestUtil.parJsstr(
							responeJson, "data_list");
					JSONArray data_list = new JSONArray(data_list_str);

					// 插入数据到数据库
					for (int i = 0; i < data_list.length(); i++) {

						JSONObject data = (JSONObject) data_list.get(i);

						ContentValues values = new ContentValues();

						// Both id and user_id receive the server's user_id.
						values.put("id",
								HttpRequestUtil.parJsstr(data, "user_id"));
						values.put("user_id",
								HttpRequestUtil.parJsstr(data, "user_id"));
						values.put("real_name",
								HttpRequestUtil.parJsstr(data, "real_name"));
						values.put(
								"pin_yin",
								PingYinUtil.getPingYin(HttpRequestUtil
										.parJsstr(data, "real_name")));
						String department_name = HttpRequestUtil.parJsstr(
								data, "department_name");
						String position = HttpRequestUtil.parJsstr(data,
								"position");
						// Department and position are joined without a separator, so "Sales" and
						// "Manager" are stored as "SalesManager".
						position = department_name + position;
						values.put("position", position);
						values.put("office_phone",
								HttpRequestUtil.parJsstr(data, "office_phone"));
						values.put("mobile",
								HttpRequestUtil.parJsstr(data, "mobile"));
						values.put(
								"company_name",
								HttpRequestUtil.parJsstr(data, "company_name"));

						// 取update_date和s_update_date进行比对 将时间较新的存入到数据库里
						String update_date = HttpRequestUtil.parJsstr(data,
								"update_date");
						String s_update_date = HttpRequestUtil.parJsstr(data,
								"s_update_date");
						// check_date throws ParseException on an unparsable update_date, which
						// ends the loop through the generic catch; rows already written stay in
						// the table and the task returns 1.
						values.put("update_date",
								check_date(update_date, s_update_date));
						values.put("del_state",
								HttpRequestUtil.parJsstr(data, "del_state"));

						String avatarPath = HttpRequestUtil.parJsstr(data,
								"avatar_path");
						if (StringUtil.notEmpty(avatarPath)) {
							// Keeps only the text after the last '/', so "img/u/abc" gives "abc"
							// and the stored path becomes avatar_path + "abc" + imgNameSuffix.
							// Only the path is recorded here; no image is fetched.
							avatar_path_server = avatarPath.substring(
									avatarPath.lastIndexOf("/") + 1,
									avatarPath.length());

							String filePath = avatar_path + avatar_path_server
									+ imgNameSuffix;

							values.put("AVATAR_PATH", filePath);

							CommonDao dao = new CommonDao(mContext);
							dao.insertOrUpdateObject(values, "FW_USERINFO");

						} else {
							// Without a server avatar the column is set to an empty string, so
							// every row written carries an AVATAR_PATH value.
							values.put("AVATAR_PATH", "");
							CommonDao dao = new CommonDao(mContext);
							dao.insertOrUpdateObject(values, "FW_USERINFO");
						}

						updatecount++;
					}
					System.out.println("--------更新行数--" + updatecount
							+ "-------------");
					
					return 0;
				} else if ("600".equals(status_code)) {
					return 600;
				} else {
					// Any other status is a failed sync.
					return 1;
				}

			} catch (ConnectTimeoutException e) {
				// Connection-level failures publish one message, while other I/O and parse
				// failures publish another; all of them return 1.
				e.printStackTrace();
				publishProgress("网络不给力，请稍候尝试！");
				return 1;
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
				publishProgress("网络不给力，请稍候尝试！");
				return 1;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				publishProgress("网络不给力，请稍候尝试！");
				return 1;
			} catch (IOException e) {
				e.printStackTrace();
				publishProgress("服务器异常，请稍候尝试！");
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress("服务器异常，请稍候尝试！");
				return 1;
			} finally {
				try {
					// Every attempted request waits one extra second before returning, whatever
					// the outcome, which also delays closing the dialog.
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if ("Contact".equals(type)) {
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("正在获取通讯录信息，请稍候... ...");
			progressDialog.show();
		}

	}

	@Override
	protected void onPostExecute(Integer result) {
		if (progressDialog != null)
			progressDialog.cancel();

		// Each known code is sent as msg.what with an empty "msg" string; any other value sends no
		// message at all.
		Message msg = new Message();
		if (result == 0) {

			msg.getData().putString("msg", "");
			msg.what = 0;
			handler.sendMessage(msg);
		} else if (1 == result) {
			msg.getData().putString("msg", "");
			msg.what = 1;
			handler.sendMessage(msg);
		} else if (10000 == result) {
			msg.getData().putString("msg", "");
			msg.what = 10000;
			handler.sendMessage(msg);
		} else if (600 == result) {
			msg.getData().putString("msg", "");
			msg.what = 600;
			handler.sendMessage(msg);
		}

	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

		public String check_date(String updateDate, String sUpdateDate)
				throws ParseException {

			// Both timestamps must match this pattern; a blank sUpdateDate is not parsed, and
			// updateDate is returned.
			SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			Date d1 = sim.parse(updateDate);

			if (!StringUtil.empty(sUpdateDate)) {
				Date d2 = sim.parse(sUpdateDate);
				long time1 = d1.getTime();
				long time2 = d2.getTime();
				// The later timestamp wins, and on a tie updateDate is kept.
				if (time1 < time2) {
					return sUpdateDate;
				} else {
					return updateDate;
				}
			} else {
				return updateDate;
			}
		}
}
