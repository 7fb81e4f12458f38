/*
 * Downloads one user's avatar to a file on a background thread and reports the outcome to a
 * Handler. The caller's Bundle supplies "user_id" and "path". doInBackground checks connectivity,
 * sends a downloadUserPic JSON request through HttpRequestUtil.getPic, and turns the result into a
 * code. 10000 means no connection, 1 means failure or a file of 1024 bytes or less, 999 means the
 * avatar belongs to the signed-in user, and 0 means any other successful download. onPostExecute
 * runs on the UI thread and sends the code as msg.what; for 999 it also reloads the left panel
 * photo.
 */
package com.lorretro.mfws.contact;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.work.left.ImgHead;
import com.lorretro.mfws.work.left.LeftFragment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ContactHeadPortraitRequest extends AsyncTask<String, String, Integer>{
	private String TAG = "ContactHeadPortraitRequest";
	private Handler handler;
	private Context mContext; 
	// 请求地址
	private String url;
	private String user_id;
	/**
	 * This empty default is always replaced by the constructor's argument.
	 */
	private Bundle bundle = new Bundle();
	public ContactHeadPortraitRequest(Handler handler, Context context,Bundle bundle) {
		this.handler=handler;
		this.mContext=context;
		this.bundle=bundle;
		// The endpoint is the host resource followed by the download path resource.
		this.url=new StringBuilder().append(
				mContext.getString(R.string.mfws_host)).append(
				mContext.getString(R.string.mfws_downloadUserPic)).toString();
	}
	@Override
	protected Integer doInBackground(String... params) {
		// Read when the task runs, so the 999 check compares against the user signed in at that
		// moment.
		user_id = MfwsApplication.getCustomApplication().getUserId_2();
		int rs;
		// 数据请求并判断是否联网
		if (!HttpRequestUtil.isConnected(mContext)) {
			rs = 10000;
		} else {
			try { 
				// json对象
				JSONObject jsonObject = HttpRequestUtil.getJson(mContext, "downloadUserPic");
				jsonObject.put("choose_user", bundle.get("user_id"));
				//照片存放的位置
				File resultFile = new File (bundle.getString("path"));
				System.out.println(resultFile.toString());
				//执行下载，判断是否成功
				boolean result = HttpRequestUtil.getPic(url, jsonObject, resultFile);
				System.out.println("-------------头像下载请求返回值----------"+result);
				if(result){
					//确保目录存在并检查文件大小
					String filesPath = bundle.getString("path").substring(0, bundle.getString("path").lastIndexOf("/"));
					File fs = new File (filesPath);
					if (!fs.exists()) {
						fs.mkdirs();
					}
					File f = new File (bundle.getString("path"));
					System.out.println("-------------下载文件长度  *****B-----------"+f.length());
					System.out.println("-------------位置-----------"+bundle.getString("path"));
					// A file of 1024 bytes or less counts as failed and is deleted. For example,
					// 800 bytes gives code 1, and 2048 bytes is kept.
					if(f.length()<=1024){
						f.delete();
						rs = 1;
						System.out.println("-------------"+bundle.get("user_id")+"-----------下载头像失败-----------"+"太小");
					}else {
						System.out.println("-------------"+bundle.get("user_id")+"----------------------------下载头像成功");
					// If the bundle has no "user_id" this throws and ends as code 1. A null
					// signed-in id just compares unequal and gives code 0.
					if(bundle.get("user_id").equals(user_id)){
						Log.e(TAG, "-----------------111111111111---------------------1111111111-----------本人头像下载成功");						
						rs = 999;
					} else{						
						rs = 0;
					}
					}
				}else {
					System.out.println("-------------"+bundle.get("user_id")+"---------------下载头像失败---------返回值不是true");
					rs = 1;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				// Progress text goes to onProgressUpdate, which only calls super, so these
				// messages are not displayed.
				publishProgress("程序异常，请稍候再试！");	
				rs = 1;
			} catch(Exception e){
				e.printStackTrace();
				publishProgress(e+"程序异常，请稍候再试！");	
				rs = 1;
			}finally {
				try {
					TimeUnit.SECONDS.sleep(0L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return rs;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	@Override
	protected void onPostExecute(Integer result) {
		// Each code doInBackground can return has a branch, and every branch sends an empty "msg"
		// string.
		Message msg = new Message();
		if (result == 0) {
			msg.getData().putString("msg", "");
			msg.what = 0;
			handler.sendMessage(msg);
		} else if (1 == result) {
			msg.getData().putString("msg", "");
			msg.what = 1;
			handler.sendMessage(msg);
		} 
		else if (10000 == result) {
			msg.getData().putString("msg", "");
			msg.what = 10000;
			handler.sendMessage(msg);
		}else if (999 == result) {//本人头像下载成功之后的标志。
			// The left panel photo is a view, so it is refreshed here on the UI thread.
			new ImgHead(mContext, LeftFragment.Scroll_myPhoto , user_id, TAG);
			msg.getData().putString("msg", "");
			msg.what = 999;
			handler.sendMessage(msg);
		} 
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

}
