/*
 * Uploads a user's avatar image as a background task and reports the outcome to a Handler.
 * onPreExecute shows a blocking spinner, then doInBackground checks connectivity and calls
 * uploadSignData, which posts the raw file through uploadPic and wraps the HTTP status into a JSON
 * envelope. On success the image path is saved to the FW_USERINFO table. onPostExecute then closes
 * the dialog and sends message code 0, 1 or 10000. A second route, uploadPicNew with send, posts
 * the image as a Base64 PNG inside gzipped JSON.
 */
package com.lorretro.mfws.work.left;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.db.CommonDao;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * The Integer result is a status code: 0 success, 1 failure, 10000 no network; onPostExecute
 * forwards it to the handler as Message.what.
 */
public class LeftFragmentHeadPortraitRequest extends AsyncTask<String, String, Integer> {
	private String imgPath;
	private String url;
	private Handler handler;
	private Context mContext;
	private String user_id;
	private String imgName;
	private ProgressDialog progressDialog;

	public LeftFragmentHeadPortraitRequest() {
	}

	/**
	 * Reads the Bundle keys "imgPath", "id" and "imgName". imgPath is a directory prefix that is
	 * joined directly to imgName, so it needs its trailing separator. The upload URL is the host
	 * resource followed by the upload-path resource.
	 */
	public LeftFragmentHeadPortraitRequest(Handler handler,
			Context mContext, Bundle data) {
		this.handler = handler;
		this.mContext = mContext;
		this.imgPath=data.getString("imgPath");
		this.user_id=data.getString("id");
		this.imgName=data.getString("imgName");
		url = mContext.getString(R.string.mfws_host)
				+  mContext.getString(R.string.mfws_fileUploadPic);
	}

	List<String> contactFirstSQL = null;
	int updatecount = 0;

	@Override
	protected Integer doInBackground(String... sql) {
		// Starts as failure, so any path that does not reach the success branch returns 1.
		int result = 1;
		if(!HttpRequestUtil.isConnected(mContext)) {
			result = 10000;
			return result;
		}
		try {
			JSONObject jsonResult = uploadSignData(imgPath, handler);
			JSONObject obj = jsonResult.getJSONObject("ResponseData");
		   
		    System.out.println(obj);
			// Reads the envelope built by uploadSignData: "200" means the server answered
			// HTTP 200, and anything else is a failure.
			JSONObject mapHead = obj.getJSONObject("Head");
			String mapHeadStatusCode = mapHead.getString("StatusCode");
			if ("200".equals(mapHeadStatusCode)) {
				publishProgress("头像上传成功");
				ContentValues values = new ContentValues();
				values.put("id",user_id);
				// Stores the same joined path that uploadPic read the file from, for example
				// "/sdcard/pic/" + "a.png".
				values.put("AVATAR_PATH",(imgPath+imgName));
				CommonDao dao = new CommonDao(mContext);
				dao.insertOrUpdateObject(values,"FW_USERINFO");
				
				result = 0;
			} else {
				publishProgress("头像上传失败");
				result = 1;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			publishProgress("程序异常，请稍候再试！");
			result = 1;
		} catch (Exception e) {
			e.printStackTrace();
			publishProgress("" + e + "程序异常，请稍候再试！");
			result = 1;
		} finally {
			try {
				// Runs after both success and failure, so onPostExecute and the dialog close come
				// at least three seconds after the upload ends. The no-network return skips this
				// pause because it leaves before the try.
				TimeUnit.SECONDS.sleep(3);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Because the dialog cannot be cancelled, it blocks the screen until onPostExecute cancels
		// it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("头像上传中，请稍候... ...");
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (progressDialog != null) {
			progressDialog.cancel();
		}

		// Only the codes 0, 1 and 10000 send a message, and doInBackground returns nothing else.
		// Each message carries an empty "msg" string.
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
		}

	}

	/**
	 * Only calls super, which does nothing by default, so the texts passed to publishProgress are
	 * never shown.
	 */
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	/**
	 * The envelope depends only on uploadPic's boolean: true gives Head.StatusCode "200", and
	 * false gives "201" with ErrorMessage "err". Network exceptions propagate to doInBackground's
	 * catch blocks.
	 */
	public JSONObject uploadSignData(String picPath, Handler handler)
			throws Exception {

		JSONObject o = new JSONObject();

		JSONObject r = new JSONObject();
		JSONObject s = new JSONObject();


		boolean returnData = uploadPic(picPath);
		if (returnData) {
			s.put("StatusCode", "200");
			s.put("ErrorMessage", "success");
		} else {
			s.put("StatusCode","201");
			s.put("ErrorMessage", "err");
		}
		r.put("Head", s);
		o.put("ResponseData", r);
		return o;
	}
	
	public boolean uploadPic(String PicPath) throws ClientProtocolException,
			IOException {

		HttpParams p = new BasicHttpParams();
		// Allows 15 s to connect and 25 s of socket inactivity before an exception is thrown.
		HttpConnectionParams.setConnectionTimeout(p, 15 * 1000);
		HttpConnectionParams.setSoTimeout(p, 25*1000);
		
		HttpClient httpClient = new DefaultHttpClient(p);
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("user_id", user_id);
		httpPost.addHeader("user_img_name", imgName);
		String device_id = MfwsApplication.getCustomApplication().getDeviceId_2();
		httpPost.addHeader("device_id", device_id);
		// Sends the file bytes unchanged as the body, while user, image name and device id travel
		// as request headers.
		File file = new File(PicPath + imgName);
		HttpEntity entity = new FileEntity(file, "binary/octet-stream");
		httpPost.setEntity(entity);
		HttpResponse resp = httpClient.execute(httpPost);
		int status = resp.getStatusLine().getStatusCode();
		// Closes the response stream without reading it, since only the status code decides the
		// result.
		resp.getEntity().getContent().close();
		if (status == HttpStatus.SC_OK) {
			Log.d("pic upload test", "SUCCESS    " + imgName + "   status  : ----" + status);
			return true;
		} else {
			Log.d("pic upload test", "FAIL     " + imgName + "     status  : ----" + status);
			return false;
		}
	}
	
	public String uploadPic(String paramJSON, Handler handler) throws Exception {
		return uploadPicNew(paramJSON);
		
	}
	
	/**
	 * Builds {"RequestData":{"user_id","PicName","file"}}, where file is the decoded bitmap
	 * re-encoded as Base64 PNG. Any exception is only printed, so failures return the initial
	 * empty string.
	 */
	public String uploadPicNew(String paramJSON) throws ClientProtocolException,
			IOException {

		JSONObject request = new JSONObject();
		JSONObject hb = new JSONObject();
		String result = "";
		try{
			hb.put("user_id", user_id);
			hb.put("PicName", imgName);
			
			Bitmap bitmap = BitmapFactory.decodeFile(imgPath+imgName);
			hb.put("file", bitmaptoString(bitmap));
		request.put("RequestData", hb);
		
		url = mContext.getString(R.string.mfws_host)
				+  mContext.getString(R.string.mfws_fileUploadPic);
		result = send(url, request.toString(), "text/html;charset=UTF-8");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT inserts line breaks
	 * into the output.
	 */
	public String bitmaptoString(Bitmap bitmap){
	    ByteArrayOutputStream bStream=new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.PNG,100,bStream);
	    byte[] bytes=bStream.toByteArray();
	    return Base64.encodeToString(bytes,Base64.DEFAULT);
	}

	/**
	 * Gzips the request body and assumes a gzipped response. If the reply is not gzip data,
	 * GZIPInputStream throws and the exception reaches the caller.
	 */
	public static String send(String strUrl, String content,
			String contentType) throws Exception {
		URL url = new URL(strUrl);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		if (contentType != null) {
			urlConn.setRequestProperty("content-type", contentType);
		} else {
			urlConn.setRequestProperty("content-type",
					CONTENT_TYPE_HTML_UTF_8);
		}
		// Allows 10 s to connect and up to 180 s between reads, to cover a large upload.
		urlConn.setConnectTimeout(10000);
		urlConn.setReadTimeout(180000);

		 urlConn.setRequestMethod("POST");

		urlConn.connect();
		if (content != null) {
				byte[] data = content.getBytes(ENCODING_UTF_8);
				GZIPOutputStream out = new GZIPOutputStream(
						urlConn.getOutputStream());
				out.write(data, 0, data.length);
				out.flush();
				// finish writes the gzip trailer; without it the server would receive a truncated
				// stream.
				out.finish();
				out.close();
		} else {
			urlConn.getOutputStream().close();
		}

		GZIPInputStream gin = new GZIPInputStream(urlConn.getInputStream());
		InputStreamReader in = new InputStreamReader(gin, ENCODING_UTF_8);
		BufferedReader bin = new BufferedReader(in);


		// Reads the reply in chunks of 8192 characters until end of stream.
		char[] b = new char[BUFFER_SIZE];
		StringBuffer s = new StringBuffer();
		int read;
		while ((read = bin.read(b)) != -1) {
			s.append(b, 0, read);
		}
		String returnStr = s.toString();

		bin.close();
		in.close();
		gin.close();

		urlConn.disconnect();
		return returnStr;
	}

	public static final String CONTENT_TYPE_HTML_UTF_8 = "text/html;charset=UTF-8";
	public static final String ENCODING_UTF_8 = "UTF-8";
	public static final int BUFFER_SIZE = 8192;
}
