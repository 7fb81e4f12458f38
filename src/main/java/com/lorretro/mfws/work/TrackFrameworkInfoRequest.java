/*
 * Fetches the organisation nodes for the user's company on a background thread and flattens each
 * node into a string map. It then groups the nodes by parent id into a left map and a right map,
 * which go to the caller's Handler. A spinner dialog is shown from onPreExecute until
 * onPostExecute cancels it. Results go out only as Handler messages: what 0 with the two maps in
 * obj and the user's parent id in the data under "pidForAct"; 10000 when offline; 600 when the
 * account is logged in elsewhere; and 1 with a "msg" text for other failures. The list fields
 * build up over a run, so each instance is meant to execute once.
 */
package com.lorretro.mfws.work;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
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

public class TrackFrameworkInfoRequest extends AsyncTask<String,Integer,Void> implements Serializable {

	private static final long serialVersionUID = 4866629201152908022L;
	private static final String TAG ="TrackFrameworkInfoRequest";
	
	private Context context;    //上下文
	private String url;			//地址
	
	private ProgressDialog progressDialog;//等待动画页面
	
	private Handler handler;	//异步返回，传递对像

	/**
	 * One map per node with keys id, pid, name, isParent and position, plus path for leaf nodes;
	 * filled by doInBackground and read by getPidList and chooseData.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Distinct parent ids in the order they first appear in list.
	 */
	private List<String> pidList = new ArrayList<String>();
	private String pidForAct;	//当前用户的pid
	private int resultArg;
	/**
	 * For each parent id, leftMap holds only the children whose isParent is "true", while rightMap
	 * holds all children.
	 */
	private Map<String,TrackFrameworkResource> leftMap = new HashMap<String,TrackFrameworkResource>();
	private Map<String,TrackFrameworkResource> rightMap = new HashMap<String,TrackFrameworkResource>();

	/**
	 * Receives leftMap and then rightMap, so the receiver finds the left map at index 0 and the
	 * right map at index 1.
	 */
	private List<Map<String,TrackFrameworkResource>> dataList = new ArrayList<Map<String,TrackFrameworkResource>>();
	private Bundle bundle;	//从上一页面跳转所带过来的参数

	public TrackFrameworkInfoRequest( Context context, Handler handler,Bundle bundle){
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;	//跳转所带的参数		
		// The endpoint is the host string resource followed by the request-path string resource.
		url = context.getString(R.string.mfws_host) + context.getString(R.string.customer_follow_request);

	}
		
	
	@Override
	protected Void doInBackground(String... params) {
		// When there is no connection, only a what 10000 message is sent and no request is made.
		if(!HttpRequestUtil.isConnected(context)){
			if(null != handler){
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		} else {
			//网络可用
			Message msg = new Message();
			try{
				//上传数据及反馈数据解析		
				JSONObject data = HttpRequestUtil.getJson(context, "getCustormerUserByCondList");
				// The request body is the base JSON for the named method, plus the company id held
				// by the application object.
				data.put("company_id",MfwsApplication.getCustomApplication().getCompany_id());
				Log.d(TAG, "上传数据："+data.toString());
				String result = HttpRequestUtil.send(url, data);
				Log.d(TAG, "获取数据："+result);
				if(StringUtil.notEmpty(result)){
					// nextValue() is cast to JSONObject, so a response that is not an object
					// throws ClassCastException, which falls through to the last catch and becomes
					// the "unknown error" message.
					JSONObject responeJson = (JSONObject)new JSONTokener(result).nextValue();
					String status = responeJson.getString("status_code");
					// getString throws when error_msg is absent, even on a 200 status, so the
					// server must always send this key.
					String error = responeJson.getString("error_msg");
					if("200".equals(status)){
						//获取数据
						JSONArray array = responeJson.getJSONArray("data_list");
							for(int i = 0 ; i < array.length() ; i ++){
								Map<String,String> map = new HashMap<String,String>();
								JSONObject object = array.getJSONObject(i);
								//获取当前用户的pid
								if(HttpRequestUtil.parJsstr(object, "id").equals(MfwsApplication.getCustomApplication().getUserId_2())){
									pidForAct = HttpRequestUtil.parJsstr(object, "pId");
								}
							map.put("id", HttpRequestUtil.parJsstr(object, "id"));//部门或人员的id
							map.put("pid", HttpRequestUtil.parJsstr(object, "pId"));
							map.put("name", HttpRequestUtil.parJsstr(object, "name"));
							String isParent = HttpRequestUtil.parJsstr(object, "isParent");
							// An empty isParent counts as a leaf: it is stored as "false" and gets
							// an avatar path from the local database. A non-empty value is stored
							// as it came.
							if (StringUtil.notEmpty(isParent)) {
								map.put("isParent", isParent);
							} else {
								map.put("isParent", "false");
								String path = getHeadIconPaht(map.get("id"));//获取头像路径
								map.put("path", path);
							}
							map.put("position", HttpRequestUtil.parJsstr(object, "position"));//获取职位	
							list.add(map);
							}
							// getPidList must run before chooseData, because chooseData loops over
							// pidList.
							getPidList();//获取全部不相同的pid
							chooseData(leftMap,rightMap,dataList);
							msg.what = 0;
							msg.obj = dataList;
							msg.arg1 = resultArg;
							msg.getData().putString("pidForAct", pidForAct);
							handler.sendMessage(msg);
					}else{
						// Status 404 and 505 both become what 1, with a fixed text or the server's
						// error_msg. Status 600 becomes what 600, and any other status becomes a
						// generic what 1.
						if("404".equals(status)){
							if(null != handler){
								//从服务器获取数据发生异常
								msg.what = 1;
								msg.getData().putString("msg", "系统维护中......");
								handler.sendMessage(msg);
							}
						}else if("505".equals(status)){
							if(null != handler){
								//从服务器获取数据发生异常
								msg.what = 1;
								msg.getData().putString("msg", error);
								handler.sendMessage(msg);
							}
						}else if("600".equals(status)){
							if(null != handler){
								//您的账户已在其他设备登录
								msg.what = 600;
								msg.getData().putString("msg", "已在其他设备登录");
								handler.sendMessage(msg);
							}
						}else{
							msg.what = 1;
							msg.getData().putString("msg", "获取数据异常");
							handler.sendMessage(msg);
						}
					}
                	
				}else{
					if(null != handler){
						msg.what = 1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);
					}
				}
			}catch (ConnectTimeoutException e) {
				e.printStackTrace();
				if(null != handler){
					//网络错误导致
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			}catch (HttpHostConnectException e) {
				e.printStackTrace();
				if(null != handler){
					//服务器未开网络错误
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			}catch (ClientProtocolException e) {
				e.printStackTrace();
				if(null != handler){
					//网络错误导致
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(null != handler){
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				if(null != handler){
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(null != handler){
					msg.what = 1;
					msg.getData().putString("msg", "未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}

		}
		return null;
	}
	
	//获取不相同的pid，存入pidList
	private void getPidList(){
		//不相等的pid存入pidList
		for(int i =0; i< list.size(); i++){
			// Example: pids A, B, A, C give pidList [A, B, C]; each check is a linear scan through
			// hasPid.
			String pid = list.get(i).get("pid");
			if(!hasPid(pid)){
				pidList.add(pid);
			}
		}
	}
	//判断pid是否存在
	private boolean hasPid(String pid){
		boolean result=false;
		for(int i=0;i<pidList.size();i++){
			if(pid.equals(pidList.get(i))){
				result = true;
				break;
			}
		}
		return result;
	}
	
	//按pid将全部数据分组，分别存入左右两侧的数据
	private void chooseData(Map<String,TrackFrameworkResource> leftMap,Map<String,TrackFrameworkResource> rightMap,List<Map<String ,TrackFrameworkResource>> dataList){
		
		// For each distinct pid, every node is scanned. Example: parent P with child X (isParent
		// "true") and child Y ("false") gives rightMap[P] with X in menuList and Y in subMenuList,
		// and leftMap[P] with X alone in menuList.
		for(int i=0;i<pidList.size();i++) {
			String pid = pidList.get(i);
			TrackFrameworkResource leftOption = new TrackFrameworkResource();
			TrackFrameworkResource rightOption = new TrackFrameworkResource();
			for(int j=0;j<list.size();j++){
				String jPid=list.get(j).get("pid");
				if(pid.equals(jPid)){
					rightOption.add(list.get(j));
					if("true".equals(list.get(j).get("isParent"))){
						leftOption.add(list.get(j));
					}
				}
			}
			leftMap.put(pid, leftOption);
			rightMap.put(pid, rightOption);
		}
		
		dataList.add(leftMap);
		dataList.add(rightMap);
	}
    
    //根据id,获取头像path
    private String getHeadIconPaht(String id){
    	// sqlEscapeString wraps the id in quotes and doubles any inner quotes, so it is compared
    	// as a string literal.
    	String sql = "select * from FW_USERINFO where user_id = " + DatabaseUtils.sqlEscapeString(id);
        CommonDao dao = new CommonDao(context);
        List<Map<String, Object>> list = dao.getObjectList(sql, null);
        String path = null;
        // Without a matching row, the path stays null and the map stores null under "path".
        if (list != null && list.size() > 0) {
            path = (String) list.get(0).get("avatarPath");
        }
        Log.d("vic", "跟进人头像查询结果： " + list.toString());
        Log.d("vic", "跟进人头像路径： " + path);
        return path;
    }
    
	@Override
	protected void onPreExecute() {

		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog cannot be dismissed by the user; only onPostExecute closes it.
		progressDialog.setCancelable(false);				
		progressDialog.setMessage("正在获取考勤人员信息，请稍候... ...");	
		progressDialog.show();
	}
	
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread after doInBackground returns on any path, so the result message
		// has already been sent.
		progressDialog.cancel();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
