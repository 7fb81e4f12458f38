/*
 * Builds the JSON request envelope the app sends to its server, and performs the HTTP calls that
 * carry it. getJson assembles device, version and, when logged in, account fields. send posts that
 * JSON as a single form field and returns the body. getPic posts it and streams the reply into a
 * file, while sendFile and sendFileWork upload a local file as the raw body with its metadata in
 * headers. Every call builds its own DefaultHttpClient, so no connection state is shared between
 * calls.
 */
package com.lorretro.mfws.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.MfwsFile;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.work.request.MfwsFileWork;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestUtil {

	/**
	 * 组装基本参数
	 * 
	 */
	public static JSONObject getJson(Context context, String interfaceName)
			throws Exception {
		// These keys form the common envelope; callers add their own fields to the returned object
		// before passing it to send or getPic.
		JSONObject js = new JSONObject();
		js.put("device_type", "ANDROID");
		js.put("interface_name", interfaceName);

		String device_model = Build.MODEL;
		js.put("device_model", device_model);

		PackageInfo pi = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);
		String version = pi.versionName;
		js.put("version", version);

		// getDeviceId needs the phone-state permission; without it the platform throws
		// SecurityException, which leaves this method through its throws clause.
		TelephonyManager mTm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = mTm.getDeviceId();
		js.put("device_id", device_id);

		String login = MfwsApplication.getCustomApplication().getLogin();
		// Account fields, including the stored password, are added only when the login flag is
		// exactly "YES"; otherwise the envelope carries device data only and no action_level.
		if ("YES".equals(login)) {
			String user_id = MfwsApplication.getCustomApplication().getUserId_2();
			String user_name = MfwsApplication.getCustomApplication().getUserName();
			String password = MfwsApplication.getCustomApplication().getPassword();
			String company = MfwsApplication.getCustomApplication().getCompany_name();

			js.put("user_id", user_id);
			js.put("user_name", user_name);
			js.put("password", password);
			js.put("company_name", company);
			js.put("action_level", "4");
		}
		return js;

	}

	/**
	 * 日志中不输出密码：请求去掉密码后的文本
	 */
	public static String withoutPassword(JSONObject js) throws JSONException {
		// Copying through toString keeps the remove from touching the caller's object, so the same
		// envelope can still be sent with its password afterwards.
		JSONObject logJson = new JSONObject(js.toString());
		logJson.remove("password");
		return logJson.toString();
	}

	public static String send(String url, JSONObject js) throws Exception {

		HttpPost request = new HttpPost(url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The whole envelope travels as one URL-encoded form field named params, encoded as UTF-8.
		params.add(new BasicNameValuePair("params", js.toString()));
		request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		// 实例化HTTP方法
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		// The body is returned whatever the status code; network failures and timeouts propagate
		// as exceptions, and only a 10 s connect timeout is set.
		HttpResponse response = client.execute(request);

		return EntityUtils.toString(response.getEntity());
	}
	
	public static boolean getPic(String url, JSONObject js,File file) throws Exception {

		HttpPost request = new HttpPost(url);
		System.out.println(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String device_id = MfwsApplication.getCustomApplication().getDeviceId_2();
		// This overwrites the device_id that getJson put in, and does so on the caller's object,
		// so the change is still visible after the call.
		js.put("device_id", device_id);
		params.add(new BasicNameValuePair("params", js.toString()));
		request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

		// 实例化HTTP方法
		HttpClient client = new DefaultHttpClient();
		// The connect timeout here is 5 s, half of the one in send.
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		// Any failure inside, connection errors included, yields false rather than an exception;
		// the file is not deleted on that path.
		try {
			HttpResponse response = client.execute(request);

			// Only a 200 reply is written to the file; any other status deletes the target file
			// and returns false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				InputStream is = response.getEntity().getContent();
				BufferedInputStream bis = new BufferedInputStream(is);
				BufferedOutputStream fos = new BufferedOutputStream(
						new FileOutputStream(file));
				byte[] buf = new byte[8192];
				int len = 0;
				// Copies in 8 KB chunks until read returns -1 at the end of the body.
				while ((len = bis.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
				fos.flush();
				fos.close();
				bis.close();
				// A 200 reply with an empty body counts as failure: the zero-length file is
				// removed so callers are not left with an empty picture file.
				if (0 == file.length()) {
					Log.i("vic", "没有获取到照片");
					file.delete();
					return false;
				}
			}else {
				file.delete();
				return false;
			}
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean sendFile(String url,MfwsFile mfwsfile) throws Exception{

		// Both a 15 s connect timeout and a 25 s read timeout apply here, whereas send and getPic
		// set only a connect timeout.
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, 25000);
		HttpClient client = new DefaultHttpClient(httpParameters);
		File file = new File(mfwsfile.getPath());
		StringBuffer sb = new StringBuffer(file.getName());

		// The filename is sent twice: URL-encoded as UTF-8 in Content-Disposition, and in the
		// filename header through the one-argument URLEncoder.encode, which uses the platform
		// default charset.
		String contentDisposition = "attachment;filename="
				+ URLEncoder.encode(sb.toString(),"UTF-8");
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type", "text/html;charset=UTF-8");
		httpPost.addHeader("filename",URLEncoder.encode(file.getName()));
		httpPost.addHeader("mediaid", mfwsfile.getId());
		httpPost.addHeader("Content-Disposition",contentDisposition);
		String device_id = MfwsApplication.getCustomApplication().getDeviceId_2();
		httpPost.addHeader("device_id", device_id);
		httpPost.addHeader("user_id",mfwsfile.getUserId());
		httpPost.addHeader("id",mfwsfile.getId());
		httpPost.addHeader("type",mfwsfile.getType());
		
		// Entries of type "1" also carry size and audio_time headers; other types send only the
		// common headers.
		if ("1".equals(mfwsfile.getType())) {
			httpPost.addHeader("size",mfwsfile.getSize());
			httpPost.addHeader("audio_time",mfwsfile.getAudioTime());
		}
		
		// The file's bytes form the whole request body; all metadata rides in the headers above.
		FileEntity reqEntity = new FileEntity(file,"binary/octet-stream");

		httpPost.setEntity(reqEntity);
		HttpResponse resp = client.execute(httpPost);
		int code = resp.getStatusLine().getStatusCode();
		// The response content is opened and closed without being read so the entity is released;
		// only the status code decides the result, with 200 giving true.
		InputStream in = resp.getEntity().getContent();
		in.close();
		if (code == HttpStatus.SC_OK) {
			Log.d("file upload ","SUCCESS ");
			return true;
		} else {
			Log.d("file upload ","FAIL    ");
			return false;
		}
		
	
	}
	
	/**
	 * Performs the same upload as sendFile for an MfwsFileWork, but without the user_id header and
	 * without the type-specific size and audio_time headers.
	 */
	public static boolean sendFileWork(String url,MfwsFileWork mfwsfile) throws Exception{

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, 25000);
		HttpClient client = new DefaultHttpClient(httpParameters);
		File file = new File(mfwsfile.getPath());
		StringBuffer sb = new StringBuffer(file.getName());
		
		String contentDisposition = "attachment;filename="
				+ URLEncoder.encode(sb.toString(),"UTF-8");
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type", "text/html;charset=UTF-8");
		httpPost.addHeader("filename",URLEncoder.encode(file.getName()));
		httpPost.addHeader("mediaid", mfwsfile.getId());
		httpPost.addHeader("Content-Disposition",contentDisposition);
		String device_id = MfwsApplication.getCustomApplication().getDeviceId_2();
		httpPost.addHeader("device_id", device_id);
		httpPost.addHeader("id",mfwsfile.getId());
		httpPost.addHeader("type",mfwsfile.getType());
		

		FileEntity reqEntity = new FileEntity(file,"binary/octet-stream");
		
		httpPost.setEntity(reqEntity);
		HttpResponse resp = client.execute(httpPost);
		int code = resp.getStatusLine().getStatusCode();
		InputStream in = resp.getEntity().getContent();
		in.close();
		if (code == HttpStatus.SC_OK) {
			Log.d("file upload ","SUCCESS ");
			return true;
		} else {
			Log.d("file upload ","FAIL    ");
			return false;
		}
		
		
	}

	/**
	 * 判断网络是否打开
	 * 
	 * @param act
	 * @return true/false
	 */
	public static boolean isConnected(Context act) {

		ConnectivityManager cm = (ConnectivityManager) act
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// A network that is still connecting counts as available, so true does not guarantee a
			// request can succeed yet.
			if (ni != null && ni.isConnectedOrConnecting()) {
				return true;
			}
		}
		return false;
	}
	
	public static String parJsstr(JSONObject js, String str) {
		// The fallback is a single space, returned when getString throws, for instance because the
		// key is absent; values that are found pass through StringUtil.doEmpty.
		String reStr = " ";
		try {
			reStr = StringUtil.doEmpty(js.getString(str));
		} catch (JSONException e) {
			// 取值失败时返回默认值
		}
		return reStr;
	}

}
