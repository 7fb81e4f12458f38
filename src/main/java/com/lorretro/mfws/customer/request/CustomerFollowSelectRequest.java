/*
 * Fetches the same staff list as the follow-up lookup and keeps only the employees whose ids
 * appear in the comma-separated "follow_id" of the caller's Bundle. The ids are split once in the
 * constructor, and each parsed row is checked against them with getSelect. Matching rows go into
 * one CustomerFollowEmployee, which is sent to the Handler as obj with code 0; an empty data_list
 * gives code 10001. No progress dialog is shown, and failures use the same 10000, 1 and 600 codes
 * as the other request tasks.
 */
package com.lorretro.mfws.customer.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.customer.CustomerFollowEmployee;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.db.CommonDao;

import java.io.IOException;
import java.io.Serializable;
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
 * 
 * <b>功能说明：</b>已经选择的跟进人
 * 
 */
public class CustomerFollowSelectRequest extends AsyncTask<String, Integer, Void>implements Serializable {

	private static final String TAG = "CustomerFollowSelectRequest";
	private Context context;
	private Handler handler;
	private String url;
	private Bundle bundle;
	/**
	 * The ids already chosen; filled once from the Bundle and only read afterwards.
	 */
	private String[] ids;
	/**
	 * Created only when data_list has at least one row; it then holds the matching rows in
	 * response order.
	 */
	private CustomerFollowEmployee eSelect;
	
	
	
	
	/***
	 * 构造方法，初始化Handler
	 * @param con
	 * @param han
	 * @param bundle
	 */
	public CustomerFollowSelectRequest(Context con, Handler han,Bundle bundle) {
		this.context = con;
		this.handler = han;
		this.bundle = bundle;
		// "follow_id" must be present in the Bundle when the task is built; "12,15" gives
		// ["12","15"], and an empty string gives [""].
		this.ids = bundle.getString("follow_id").split(",");
		this.url = this.context.getString(R.string.mfws_host)+this.context.getString(R.string.customer_follow_request); 
	}
	
	/***
	 * 联网获取数据
	 */
	@Override
	protected Void doInBackground(String... params) {
		
		if (!HttpRequestUtil.isConnected(this.context)) {
			// 当前网络连接不可用
			if (this.handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				this.handler.sendMessage(msg);
			}
		}else {
			Message msg = new Message();
			try {
				JSONObject json = HttpRequestUtil.getJson(context,
						"getCustormerUserByCondList");
				json.put("isCustomer","0");
				json.put("user_id",MfwsApplication.getCustomApplication().getUserId_2());
				Log.d(TAG, "上传数据："+json.toString());
				String result = HttpRequestUtil.send(this.url,json);
				Log.d(TAG, "获取数据："+result);
				if (StringUtil.notEmpty(result)) {
					// 获取json 数据
					JSONObject responeJson = (JSONObject) new JSONTokener(result).nextValue();
					// 返回状态码
					String status = responeJson.getString("status_code");
					if("200".equals(status)){
						
						JSONArray jsonArray = responeJson.getJSONArray("data_list");
						// A non-empty list always yields code 0, even when no row matches, so the
						// handler may receive an employee object with no entries.
						if (jsonArray != null && jsonArray.length()>0) {
							eSelect = new CustomerFollowEmployee();
							for (int i = 0; i < jsonArray.length(); i++) {
								Map<String,String>map = new HashMap<String,String>();
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								map.put("id",HttpRequestUtil.parJsstr(jsonObject,"id"));
								map.put("pid",HttpRequestUtil.parJsstr(jsonObject,"pId"));
								map.put("name",HttpRequestUtil.parJsstr(jsonObject,"name"));
								String isparent = HttpRequestUtil.parJsstr(jsonObject,"isParent");
								if (StringUtil.notEmpty(isparent)) {
									map.put("isParent", isparent);
								}else {
									map.put("isParent","false");//类别下的员工就是false
									// Only employee rows, those without isParent, get an avatar
									// path looked up; category rows keep no "path" key.
									String path = getHeadIconPaht(map.get("id"));
									map.put("path", path);
								}
								map.put("position",HttpRequestUtil.parJsstr(jsonObject,"position"));
								// Rows of every kind are tested, so a category row whose id
								// appears in follow_id is also added.
								if (this.getSelect(map.get("id"))) {
									Log.i("vic", "select id is "+map.get("id"));
									eSelect.addEmployeeInfo(map);
								}
							}
							msg.what = 0;
							msg.obj = eSelect;
							this.handler.sendMessage(msg);
						}else {
							// An empty data_list is reported as 10001 with no payload, separate
							// from the error codes.
							msg.what = 10001;
							this.handler.sendMessage(msg);
						}
						
						
					}else if ("400".equals(status)) {

						// 获取参数异常
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "获取参数异常");
							handler.sendMessage(msg);
						}
					
					} else if ("404".equals(status)) {

						// 系统维护中......
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}

					}  else if ("505".equals(status)) {

						// 用户不存在
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "用户不存在");
							handler.sendMessage(msg);
						}

					} else if ("600".equals(status)) {

						// 在其他设备登录
						if (handler != null) {
							msg.what = 600;
							msg.getData().putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
						}

					} else {

						// 获取数据异常
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "获取数据异常");
							handler.sendMessage(msg);
						}
					}
					
				}else {
					// 获取数据异常
					if (handler != null) {
						msg.what = 1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);
					}
				}

			} catch (ConnectTimeoutException e) {

				e.printStackTrace();
				// 网络不给力
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}

			} catch (HttpHostConnectException e) {

				e.printStackTrace();
				// 网络不给力
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}

			} catch (ClientProtocolException e) {

				e.printStackTrace();
				// 网络不给力
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}

			} catch (IOException e) {

				e.printStackTrace();
				// 获取数据异常
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}

			} catch (ParseException e) {

				e.printStackTrace();
				// 获取数据异常
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}

			} catch (Exception e) {

				e.printStackTrace();
				// 未知错误
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}

		}
		return null;
	}
	
	/***
	 * 根据id，判断是否已选中
	 * @param id
	 * @return
	 */
	private boolean getSelect(String id){
		
		boolean is = false;
		// The loop runs only if StringUtil.notEmpty accepts the array; otherwise nothing counts as
		// selected.
		if (StringUtil.notEmpty(ids)) {
			for (int i = 0; i < ids.length; i++) {
				// The match is exact and case-sensitive, so "12, 15" splits into "12" and " 15",
				// and id "15" does not match the second.
				if (ids[i].equals(id)) {
					is = true;
					break;
				}
			}
		}
		return is;
	}
	
	/***
	 * 根据跟进人id查询跟进人头像
	 * @param id
	 * @return
	 */
	private String getHeadIconPaht(String id){
		
		String path = null;
		// 没有id时查询不到结果
		if (id != null) {
			String sql = "select * from FW_USERINFO where user_id = ?";
			List<Map<String,Object>> ee = new CommonDao(context).getObjectList(sql,new String[]{id});
			if (ee != null && ee.size() > 0) {
				// The first matching row's avatarPath is used; with no row the path stays null and
				// is stored as null under "path".
				path = (String) ee.get(0).get("avatarPath");
				
			}
		}
		return path;
		
	}

}
