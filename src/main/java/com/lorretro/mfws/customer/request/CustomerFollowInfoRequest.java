/*
 * Downloads the tree of departments and staff that can be chosen as a customer's follow-up person,
 * groups its rows by parent id, and hands the grouped result to the caller's Handler.
 * doInBackground parses each row of data_list into a string map in list, then getPidList collects
 * the distinct parent ids and chooseData builds one left and one right CustomerAddOption per
 * parent. Those steps run in that order and share the instance lists and maps. The result is sent
 * as code 0 with obj holding [leftMap, rightMap]; errors use the same codes as the other request
 * tasks, and a spinner dialog covers the whole call.
 */
package com.lorretro.mfws.customer.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.customer.CustomerAddOption;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.db.CommonDao;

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
 * 
 * <b>功能说明：</b>获取客户跟进人
 * 
 */
public class CustomerFollowInfoRequest  extends AsyncTask<String, Integer, Void> implements Serializable{
	
	private static final String TAG = "CustomerFollowInfoRequest";
	private Context context;
	private Handler handler;
	private ProgressDialog progressDialog ;
	private String url;
	private Bundle bundle;
	/**
	 * arg1 is never assigned in this class, so the success message always carries arg1 = 0.
	 */
	private int arg1;
	
	/**
	 * One map per response row with keys id, pid, name, isParent and position; employee rows also
	 * get a "path" entry.
	 */
	private List<Map<String,String>>list = new ArrayList<Map<String,String>>();
	/**
	 * Distinct parent ids in the order they first appear in list; filled only by getPidList.
	 */
	private List<String>pidList = new ArrayList<String>();
	/**
	 * Both maps are keyed by parent id; left holds only the category rows under that parent, right
	 * holds every row under it.
	 */
	private Map<String,CustomerAddOption>leftMap = new HashMap<String,CustomerAddOption>();
	private Map<String,CustomerAddOption>rightMap = new HashMap<String,CustomerAddOption>();
	/**
	 * After chooseData this holds exactly two entries: index 0 is leftMap, index 1 is rightMap.
	 */
	private List<Map<String,CustomerAddOption>>dataList = new ArrayList<Map<String,CustomerAddOption>>();
	
	
	/***
	 * 构造方法，初始化Handler
	 * @param con
	 * @param han
	 * @param bundle
	 */
	public CustomerFollowInfoRequest(Context con, Handler han,Bundle bundle) {
		this.context = con;
		this.handler = han;
		this.bundle = bundle;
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
				// The request asks for the list belonging to the logged-in user, whose id comes
				// from the application object; "isCustomer" is sent as "0".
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
						
						// A reply without data_list throws JSONException and is reported through
						// the catch-all as an unknown error.
						JSONArray jsonArray = responeJson.getJSONArray("data_list");
						
						for (int i = 0; i < jsonArray.length(); i++) {
							Map<String,String>map = new HashMap<String,String>();
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							map.put("id",HttpRequestUtil.parJsstr(jsonObject,"id"));
							map.put("pid",HttpRequestUtil.parJsstr(jsonObject,"pId"));
							map.put("name",HttpRequestUtil.parJsstr(jsonObject,"name"));
							// A row with no isParent value is taken to be an employee: it is
							// stored as "false" and its avatar path is looked up in the local
							// database.
							String isparent = HttpRequestUtil.parJsstr(jsonObject,"isParent");
							if (StringUtil.notEmpty(isparent)) {
								map.put("isParent", isparent);
							}else {
								map.put("isParent","false");//类别下的员工就是false
								String path = getHeadIconPaht(map.get("id"));
								map.put("path", path);
							}
							map.put("position",HttpRequestUtil.parJsstr(jsonObject,"position"));
							list.add(map);
						}
						
						// getPidList must run after list is filled and before chooseData, because
						// chooseData iterates pidList.
						getPidList();
						
						// Example: rows {id 1, pid 0, isParent true}, {id 2, pid 1, isParent
						// false} and {id 3, pid 0, isParent false} give pidList ["0","1"]; left
						// "0" holds row 1, right "0" holds rows 1 and 3, left "1" is empty and
						// right "1" holds row 2.
						chooseData(leftMap,rightMap,dataList);
						
						msg.what = 0;
						// The handler receives the shared dataList itself, not a copy, as msg.obj.
						msg.obj = dataList;
						msg.arg1 = arg1;
						this.handler.sendMessage(msg);
					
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
	 * 获取pid
	 */
	private void getPidList(){
		// Keeps the first occurrence of each pid; with hasPid scanning the whole list every time,
		// the cost grows with the square of the row count.
		for (int i = 0; i < list.size(); i++) {
			String pid = list.get(i).get("pid");
			if (!hasPid(pid)) {
				pidList.add(pid);
			}
		}
	}
	
	/***
	 * 判断pid是否存在
	 * @param pid
	 * @return
	 */
	private boolean hasPid(String pid){
		boolean is = false;
		for (int i = 0; i < pidList.size(); i++) {
			String ids = pidList.get(i);
			if (pid.equals(ids)) {
				is = true;
				break;
			}
		}
		return is;
	}
	
	/***
	 * 拼接数据
	 * @param lmap
	 * @param rmap
	 * @param dlist
	 */
	private void chooseData(Map<String,CustomerAddOption>lmap,Map<String,CustomerAddOption>rmap,List<Map<String,CustomerAddOption>>dlist){
		
		// For every distinct pid, each row of list is scanned once, so every row lands in exactly
		// one right-hand group.
		for (int i = 0; i < pidList.size(); i++) {
			String pid = pidList.get(i);
			CustomerAddOption capLeft = new CustomerAddOption();
			CustomerAddOption capRight = new CustomerAddOption();
			//右面的ListView装载所有的对应数据
			for (int j = 0; j < list.size(); j++) {
				String idss = list.get(j).get("pid");
				if (pid.equals(idss)) {
					capRight.add(list.get(j));
					//左面的ListView只装载类别
					if ("true".equals(list.get(j).get("isParent"))) {
						capLeft.add(list.get(j));
					}
					
				}
			}
			// Each pid is visited once, so put never overwrites an existing group.
			lmap.put(pid,capLeft);
			rmap.put(pid, capRight);
		}
		// Callers depend on this order: left first, then right.
		dlist.add(lmap);
		dlist.add(rmap);
	} 
	
	/***
	 * 根据跟进人id查询跟进人头像
	 * @param id
	 * @return
	 */
	private String getHeadIconPaht(String id){
		
		String path = null;
		
		if (StringUtil.notEmpty(id)) {
			String sql = "select * from FW_USERINFO where user_id = ?";
			// The id is bound as a query argument; when several rows match, the first row's
			// avatarPath is used, and with none the path stays null.
			List<Map<String,Object>> ee = new CommonDao(context).getObjectList(sql,new String[]{id});
			if (ee != null && ee.size() > 0) {
				path = (String) ee.get(0).get("avatarPath");
				
			}
			Log.d("vic", "跟进人头像查询结果： "+ee.toString());
			Log.d("vic", "跟进人头像路径： "+path);
		}
		
		return path;
	}
	
	/***
	 * 初始化进度框
	 */
	@Override
	protected void onPreExecute(){
		// Shown on the UI thread before the request starts and not cancelable by the user, so the
		// screen waits for the result.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在获取跟进人信息，请稍候... ...");
    	progressDialog.show();
	}
	
	/***
	 * 关闭进度框
	 */
	@Override
	protected void onPostExecute(Void result){
		super.onPostExecute(result);
		// Closes the dialog on the UI thread after doInBackground returns, whatever message was
		// sent.
		progressDialog.cancel();
	}
	
	/***
	 * 用不到的方法
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
