/*
 * Downloads the latest application package from the server into a File given by the caller, on a
 * background thread, and reports the result to a Handler. doInBackground returns 10000 when
 * offline, 0 when HttpRequestUtil.getPic reports success, and 1 on failure or any exception.
 * onPostExecute sends that code as Message.what with an empty "msg" string.
 */
package com.lorretro.mfws.setting;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SettingApkRequest extends AsyncTask<String, String, Integer> {
	private Context mContext;
	private Handler handler;
	private String url;
	String imgNameSuffix = null;
	File file;

	/**
	 * 构造函数
	 * 
	 * @param handler
	 * @param context
	 * @param file
	 */
	public SettingApkRequest(Handler handler, Context context,File file) {
		super();
		this.handler = handler;
		this.mContext = context;
		this.file = file;
		url = context.getString(R.string.mfws_host)
				+ context.getString(R.string.mfws_downloadLatest);
	}

	@Override
	protected Integer doInBackground(String... params) {
		// When offline the try block is skipped, so the three-second pause in finally does not
		// apply.
		if (!HttpRequestUtil.isConnected(mContext)) {
			return 10000;
		} else {
			try {
				JSONObject jsonObject = HttpRequestUtil.getJson(mContext, "downloadLatest");
				// An empty file is created first when it is missing. The parent directory must
				// already exist, or createNewFile throws IOException and the task returns 1.
				if(file.exists() == false){
					file.createNewFile();
				}
				boolean result = HttpRequestUtil.getPic(url, jsonObject, file);
				if(result){
					System.out.println("应用更新成功");
	    			return 0;
				}else{
					System.out.println("应用更新失败");
					return 1;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				publishProgress("程序异常，请稍候再试！");
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e + "程序异常，请稍候再试！");
				return 1;
			} finally {
				try {
					TimeUnit.SECONDS.sleep(3);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	@Override
	// 任务开始时
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	// 后台任务结束后调用
	protected void onPostExecute(Integer result) {
		Message msg = new Message();
		// result is auto-unboxed. doInBackground returns a non-null value on every path, so
		// unboxing cannot throw, and any code other than 0, 1 or 10000 sends nothing.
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
		}
	}


	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}
}
