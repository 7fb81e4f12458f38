package com.lorretro.mfws.setting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.StringUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 版本检查：取服务器最新版本与本机版本比较。handler 收到 20000 已是最新，20001 可选更新，20002 强制更新
 * （带 size、path），1 失败（带 msg），600 异地登录，10000 无网络
 */
public class VersionRequest extends AsyncTask<String, String, Integer> {

	private static final String TAG = "VersionRequest";
	private Context mContext;
	private Handler handler;
	private String url;
	private String type;
	private Bundle data = new Bundle();

	/**
	 * @param bundle 附加参数，可为null
	 * @param type 调用来源："main" 或 "setting"
	 */
	public VersionRequest(Handler handler, Context context, Bundle bundle, String type) {
		this.handler = handler;
		this.mContext = context;
		this.type = type;
		if (bundle != null) {
			data.putAll(bundle);
		}
		url = context.getString(R.string.mfws_host) + context.getString(R.string.mfws_getLatest);
	}

	@Override
	protected Integer doInBackground(String... params) {
		if (!HttpRequestUtil.isConnected(mContext)) {
			return 10000;
		}
		try {
			JSONObject jsonObject = HttpRequestUtil.getJson(mContext, "getLatest");
			jsonObject.put("type", type);
			String result = HttpRequestUtil.send(url, jsonObject);
			Log.e(TAG, result);
			if (StringUtil.empty(result)) {
				data.putString("msg", "获取数据异常！");
				return 1;
			}
			JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
			String status = json.getString("status_code");
			if ("600".equals(status)) {
				return 600;
			} else if (!"200".equals(status)) {
				data.putString("msg", "505".equals(status) ? json.getString("error_msg") : "获取数据异常");
				return 1;
			}
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			data.putString("size", HttpRequestUtil.parJsstr(json, "size"));
			data.putString("path", HttpRequestUtil.parJsstr(json, "path"));
			if (json.getInt("version_code") <= pi.versionCode) {
				return 20000;
			}
			return "1".equals(HttpRequestUtil.parJsstr(json, "is_force")) ? 20002 : 20001;
		} catch (Exception e) {
			e.printStackTrace();
			data.putString("msg", "网络不给力！");
			return 1;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		Message msg = new Message();
		msg.what = result;
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
