/*
 * Uploads one picture for an attendance record: the bundle's "record_id", "path", "type" and "id"
 * fill an MfwsFile, which HttpRequestUtil.sendFile posts to a URL built from two string resources.
 * A non-cancellable spinner showing the picture number from "arg1" stays up from onPreExecute
 * until onPostExecute. After the connectivity check, every handler message carries that "arg1" in
 * msg.arg1, so a caller sending several pictures can tell which one succeeded (what 0) or failed
 * (what 1 with a "msg" text). No network gives 10000 without arg1.
 */
package com.lorretro.mfws.work.request;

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

public class CheckOnPicRequest extends AsyncTask<String, Integer, Void> implements Serializable{
	
	private static final String TAG = "CheckOnPicRequest";
	
	private Context context;
	
	private Handler handler;
	
	private String url;
	
	private Bundle bundle;
	
	private String id;
	
	private ProgressDialog progressDialog;
	
	public CheckOnPicRequest(Context context,Handler handler,Bundle bundle){
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		this.id = bundle.getString("id");
		this.url = context.getString(R.string.mfws_host)+context.getString(R.string.visit_add_file_request);
	}

	@Override
	protected Void doInBackground(String... params) {
		if(!HttpRequestUtil.isConnected(context)){//判断网络是否可用
			if(handler != null){
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
			return null;
		}
		Message msg = new Message();
		try {
			// The bundle's "record_id" becomes the file's id, while the bundle's "id" becomes its
			// user id.
			MfwsFile mfwsFile = new MfwsFile();
			mfwsFile.setId(bundle.getString("record_id"));
			mfwsFile.setPath(bundle.getString("path"));
			mfwsFile.setType(bundle.getString("type"));
			mfwsFile.setUserId(bundle.getString("id"));
			boolean result = HttpRequestUtil.sendFile(url, mfwsFile);
			Log.d(TAG, "获取数据：dfafa考勤组"+result);
			if(result){
				msg.what=0;
				// getInt gives 0 when "arg1" is missing, so the picture number then reads as 0
				// both here and in the dialog.
				msg.arg1 = bundle.getInt("arg1");
				handler.sendMessage(msg);
			}else{
				msg.what = 1;
				msg.arg1 = bundle.getInt("arg1");
				// The failure text embeds the picture number. For example, arg1 set to 3 names
				// upload 3 as the one that failed.
				msg.getData().putString("msg","上传第"+bundle.getInt("arg1")+"失败，请重新上传");
				handler.sendMessage(msg);
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			if(handler != null){
				msg.what=1;
				msg.arg1 = bundle.getInt("arg1");
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);
			}
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			if(handler != null){
				msg.what=1;
				msg.arg1 = bundle.getInt("arg1");
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if(handler != null){
				msg.what=1;
				msg.arg1 = bundle.getInt("arg1");
				msg.getData().putString("msg", "网络不给力！");
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(handler != null){
				msg.what=1;
				msg.arg1 = bundle.getInt("arg1");
				msg.getData().putString("msg", "获取数据异常！");
				handler.sendMessage(msg);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			if(handler != null){
				msg.what=1;
				msg.arg1 = bundle.getInt("arg1");
				msg.getData().putString("msg", "获取数据异常！");
				handler.sendMessage(msg);
			}
		}  catch (Exception e) {
			e.printStackTrace();
			if(handler != null){
				msg.what=1;
				msg.arg1 = bundle.getInt("arg1");
				msg.getData().putString("msg", "未知错误，请联系管理员！");
				handler.sendMessage(msg);
			}
		}
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		// The message is set before show, so the dialog appears with the picture number already in
		// it. For example, "arg1" 2 names picture 2.
		String msg = "正在提交第"+bundle.getInt("arg1")+"张图片，请稍候... ...";
		progressDialog.setMessage(msg);
		progressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.cancel();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
