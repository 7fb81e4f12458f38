/*
 * Uploads one file attached to a visit record in the background and reports the outcome to the
 * caller's Handler. The constructor builds the endpoint from two string resources. onPreExecute
 * shows a non-cancelable spinner, doInBackground fills an MfwsFile from the Bundle and sends it,
 * and onPostExecute closes the spinner. The handler gets what 10000 when there is no network, 0 on
 * success, and 1 with a "msg" text on failure; both 0 and 1 carry the Bundle's "arg1" ordinal, so
 * the caller can tell which file finished.
 */
package com.lorretro.mfws.visit.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.MfwsFile;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class VisitAddRecordFileRequest extends AsyncTask<String, Integer, Void> implements Serializable{

	private static final String TAG = "VisitAddRecordFileRequest";
	
	private String url;                 // 接口
	private Context context;
	private Handler handler;
	private Bundle bundle;
	private ProgressDialog progressDialog;
	
	/**
	 * The Bundle must hold id, path, type and user_id; type "1" also needs audio_time and size,
	 * and the int arg1 gives the file's place in the upload order.
	 */
	public VisitAddRecordFileRequest(Context context, Handler handler, Bundle bundle) {
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		url = context.getString(R.string.mfws_host)
				+ context.getString(R.string.visit_add_file_request);
	}

	@Override
	protected Void doInBackground(String... params) {
		
		if(!HttpRequestUtil.isConnected(context)){ // 网络不可用
			if(handler!=null){
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		}else{
			// One Message is built up front, and each branch below sends it at most once.
			Message msg = new Message();
			try {
				MfwsFile file = new MfwsFile();
				file.setId(bundle.getString("id"));     // 拜访记录id
				file.setPath(bundle.getString("path")); // 文件路径
				file.setType(bundle.getString("type")); // 文件类型
				file.setUserId(bundle.getString("user_id"));
				// 录音上传时间及文件大小
				if("1".equals(bundle.getString("type"))){
					file.setAudioTime(bundle.getString("audio_time"));
					file.setSize(bundle.getString("size"));
				}
				boolean result = HttpRequestUtil.sendFile(url, file);
				if(result){ // 上传成功
					msg.what = 0;
					msg.arg1 = bundle.getInt("arg1"); // 顺位
					handler.sendMessage(msg);
				}else{
					Log.e(TAG, "上传失败 " + bundle.getInt("arg1"));
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1"); // 顺位
					msg.getData().putString("msg", "上传失败，请重新上传");
					handler.sendMessage(msg);
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1"); // 顺位
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1"); // 顺位
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1"); // 顺位
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1"); // 顺位
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1"); // 顺位
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(handler!=null){
					msg.what = 1;
					msg.arg1 = bundle.getInt("arg1"); // 顺位
					msg.getData().putString("msg", "未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}
		}
		return null;
	}

	@Override
	protected void onPreExecute() { // 设置进度框
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		String s = null;
		// Type "0" shows the image ordinal from arg1 and type "1" shows a recording message; any
		// other type leaves the message null.
		if("0".equals(bundle.getString("type"))){
			s = "正在提交第" + bundle.getInt("arg1") + "张图片，请稍候... ...";
		}else if("1".equals(bundle.getString("type"))){
			s = "正在提交录音";
		}
		progressDialog.setMessage(s);
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// Runs on the UI thread after doInBackground returns, so the spinner closes after
		// whichever message was sent.
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
