/*
 * Collects one customer visit record and uploads it through a fixed chain of requests. The record
 * holds a customer, a summary, up to four photos, one audio recording, and the current coordinates
 * with their address. Photos are plain files in one storage folder; on resume and after each
 * camera return, the folder is re-read into parallel bitmap and path lists and the four photo
 * slots are redrawn, so the folder decides what is shown. A location client delivers fixes every
 * second, and each fix is reverse geocoded into the position text. Submitting sends the record
 * info first, then each photo by index using the record id from the first success message, then
 * the recording, with two handlers choosing each next step or offering a retry.
 */
package com.lorretro.mfws.visit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.visit.request.VisitAddRecordFileRequest;
import com.lorretro.mfws.visit.request.VisitAddRecordInfoRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 拜访添加Activity
 *
 */
public class VisitAddRecordActivity extends BaseActivity {
	
	private static final String TAG = "VisitAddRecordActivity";
	private Context context;
	
	private TextView tvSummary, tvPhoto, tvRecordDate, tvRecordTime;
	private TextView tvCustomerName, tvCustomerInfo, tvPositionName, tvPositionInfo;
	
	private LinearLayout llRecord, llSummit;
	private RelativeLayout rlSummary, rlCustomer, rlPosition, rlRecord;
	private ImageView ivTitleLeft, ivPhoto1, ivPhoto2, ivPhoto3, ivPhoto4, ivPosition;
	
	private LocationClient mLocClient;
	/**
	 * Registered with the location client in findView; each fix it receives overwrites longitude
	 * and latitude.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	// 照片框标记：无、添加、已有照片
	private final String NONE = "0";
	private final String ADD = "1";
	private final String PIC = "2";
	
	private String summary;
	/**
	 * customerLongitude and customerLatitude come from the customer picker and are only used to
	 * compute the distance sent with the record; longitude and latitude are the device's latest
	 * fix.
	 */
	private String customer, customer_id, longitude, latitude, customerLongitude, customerLatitude;
	/**
	 * path is the recording file, curPicPath the file the camera is writing, time and size the
	 * recording's duration and size text, and id the record id that photo and recording uploads
	 * are attached to.
	 */
	private String path, curPicPath, time, size, id;
	
	/**
	 * Set only by the confirm button of the back-key dialog.
	 */
	private boolean back = false;
	
	private GeoCoder mSearch = null; // 搜索模块

	/**
	 * pathList and list are filled together, so index i in both refers to the same photo file;
	 * they are rebuilt from the folder by initPicInfo.
	 */
	private List<String> pathList = new ArrayList<String>();
	private List<Bitmap> list = new ArrayList<Bitmap>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_add_record);
		findView();
		// Clears any photo files left in the shared folder, so a new record starts at 0 of 4
		// photos.
		deletePics();
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the slots from the folder each time the screen returns, which also picks up
		// deletions made in the photo browser.
		updatePic();
	}
	

	@Override
	protected void onDestroy() {
		// Stops the fix stream and releases the geocoder, then empties the photo folder so the
		// photos do not carry over to the next record.
		if(mLocClient.isStarted())
			mLocClient.stop();
		mSearch.destroy();
		deletePics();
		super.onDestroy();
	}

	private void findView() {
		context = this;
		
		tvSummary = (TextView) findViewById(R.id.visit_tv_summary);
		tvPhoto = (TextView) findViewById(R.id.visit_tv_photo);
		llRecord = (LinearLayout) findViewById(R.id.visit_ll_record);
		llSummit = (LinearLayout) findViewById(R.id.visit_ll_summit);
		llSummit.setOnClickListener(listener);
		rlSummary = (RelativeLayout) findViewById(R.id.visit_rl_summary);
		rlSummary.setOnClickListener(listener);
		llRecord.setOnClickListener(listener);
		rlSummary.setOnClickListener(listener);
		rlRecord = (RelativeLayout) findViewById(R.id.rl_record);
		tvRecordDate = (TextView) findViewById(R.id.tv_date);
		tvRecordTime = (TextView) findViewById(R.id.tv_time);
		rlRecord.setOnClickListener(listener);
		
		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		
		ivPhoto1 = (ImageView) findViewById(R.id.visit_iv_photo1);
		ivPhoto2 = (ImageView) findViewById(R.id.visit_iv_photo2);
		ivPhoto3 = (ImageView) findViewById(R.id.visit_iv_photo3);
		ivPhoto4 = (ImageView) findViewById(R.id.visit_iv_photo4);
		
		ivTitleLeft.setOnClickListener(baseBackListener);
		
		
		ivPhoto1.setOnClickListener(listener);
		ivPhoto1.setTag(ADD);
		
		ivPhoto2.setOnClickListener(listener);
		ivPhoto2.setTag(NONE);
		
		ivPhoto3.setOnClickListener(listener);
		ivPhoto3.setTag(NONE);
		
		ivPhoto4.setOnClickListener(listener);
		ivPhoto4.setTag(NONE);
		
		rlCustomer = (RelativeLayout) findViewById(R.id.view_customer);
		rlPosition = (RelativeLayout) findViewById(R.id.view_position);
		
		tvCustomerName = (TextView) rlCustomer.findViewById(R.id.tv_info_name);
		tvCustomerInfo = (TextView) rlCustomer.findViewById(R.id.tv_info);
		tvPositionName = (TextView) rlPosition.findViewById(R.id.tv_info_name);
		tvPositionInfo = (TextView) rlPosition.findViewById(R.id.tv_info);
		ivPosition = (ImageView) rlPosition.findViewById(R.id.iv_icon);
		
		rlCustomer.setOnClickListener(listener);
		
		tvCustomerName.setText("客户");
		tvPositionName.setText("位置");
		// This icon is the refresh button; its click is handled by the iv_icon case of the shared
		// listener.
		ivPosition.setImageResource(R.drawable.customer_position_refresh);
		ivPosition.setOnClickListener(listener);
		
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A 1000 ms span makes the client report a fix about once a second until the listener
		// stops it.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				Log.i(TAG, "定位地址：" + result.getAddress());
				// Writing the address here is what later lets the listener stop the client and
				// lets submitInfo accept the position.
				tvPositionInfo.setText(result.getAddress());
				
			}
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
			}
		});

	}
	
	/**
	 * 根据需要拍摄的图片，跳转到对应相机拍摄
	 * @param i  requestCode标识
	 * @param date  当前拍摄的照片名
	 * @throws IOException
	 */
	private void startCamera(int i, long date) throws IOException {
		// getPicPath returns null when external storage is not mounted.
		String PATH = getPicPath();
		// PATH already ends with a separator, so curPicPath names the same file as out;
		// onActivityResult compresses this exact path once the camera returns.
		curPicPath = PATH + String.valueOf(date);
		File out = new File(PATH, String.valueOf(date));
		Uri uri = Uri.fromFile(out);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// The request code, 119 to 122, tells onActivityResult that the result comes from a photo
		// slot.
		startActivityForResult(intent, i);
	}
	
	/**
	 * 获取图像存储路径
	 * @return  拜访图片存储路径
	 */
	private String getPicPath() {
		String path = null;
		// The folder is built and created only while external storage is mounted; otherwise null
		// is returned and callers treat it as having no photos.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String photoPath = getString(R.string.dir) + getString(R.string.img)+getString(R.string.visit)+ getString(R.string.add)
					+ File.separator;
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + photoPath;
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		return path;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		//返回键时提示是否退出
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			// The dialog is asynchronous, so when the check below runs the user has not answered
			// yet; the key is consumed and the activity closes only through the confirm handler.
			new AlertDialog.Builder(context)
				.setTitle("提醒")
				.setMessage("您还没有提交拜访记录，是否退出？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						back = true;
			         	activityManager.popOneActivity(VisitAddRecordActivity.this );
					}
				}).setNegativeButton("取消", null).show();
			
			if(back == false)
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Camera results are handled without checking resultCode; if nothing was written,
		// compressPic finds no file and the redraw shows the unchanged folder.
		if (requestCode == 119 || requestCode == 120 || requestCode == 121
				|| requestCode == 122) {
			
			// Compression overwrites the photo in place before the folder is re-read, so the slots
			// and later uploads use the smaller file.
			compressPic(curPicPath);
			
			updatePic();
		}
		else if(requestCode == 123 && resultCode == 123){
			customer = data.getStringExtra("customer");
			customer_id = data.getStringExtra("customer_id");
			
			customerLongitude = data.getStringExtra("longitude");
			customerLatitude = data.getStringExtra("latitude");
			tvCustomerInfo.setText(customer);
		}
		else if(requestCode == 124 && resultCode == 124){
			summary = data.getStringExtra("summary");
			if(summary != null)
				tvSummary.setText(summary);
		}
		else if(requestCode == 125 && resultCode == 125){
			path = data.getStringExtra("path");
			updateRecord(path);
		}else if (requestCode == 138 && resultCode == 138) {
			boolean isDelete = data.getBooleanExtra("isDelete", false);
			if(isDelete)
				updatePic();
		}
	}
	
	/**
	 * 压缩照片至500KB以内并覆盖原文件
	 * @param path  照片路径
	 */
	private void compressPic(String path){
		Bitmap bitmap = getBitmapByPicPath(path);
		if(bitmap != null){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The first pass at quality 100 gives the size the loop compares against.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			int options = 100;
			try{
				// Opening the stream truncates the photo file, which works here because the bitmap
				// has already been decoded into memory.
				FileOutputStream fos = new FileOutputStream(path);
				// Each pass lowers JPEG quality by 10 and re-encodes: for example, 900 KB at 100
				// might drop to 620 KB at 90 and 470 KB at 80, and the loop stops there, writing
				// the quality-80 bytes.
				while (baos.toByteArray().length / 1024 > 500) {
					Log.i("vic", "bitmap size is " + baos.toByteArray().length / 1024);
					baos.reset();
					options -= 10;
					bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
					Log.d("vic", "bitmap size is " + baos.toByteArray().length / 1024);
				}
				Log.e("vic", "bitmap size is " + baos.toByteArray().length / 1024);
				baos.writeTo(fos);
				baos.close();
				fos.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
		
	
	/**
	 * 录音文件更新
	 * @param path   录音路径
	 */
	private void updateRecord(String path){
		if(path == null)
			return;
		// The date shown is the time the recording was received here, not the file's own date.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
        String date = formatter.format(Calendar.getInstance().getTime());
        
    	final File file = new File(path);
    	if(file != null && file.exists()){
        	MediaPlayer mPlayer = new MediaPlayer();
        	try {
        		mPlayer.setDataSource(path);
        		mPlayer.prepare();
        		rlRecord.setVisibility(View.VISIBLE);
        		tvRecordDate.setText(date);
        		// Preparing the player gives the duration in milliseconds, which is turned into
        		// whole seconds and split into two-digit hours, minutes and seconds.
        		String[] time = getTime(mPlayer.getDuration()/1000);
        		tvRecordTime.setText(time[0] + ":" + time[1] + ":" + time[2]);
    			this.time = time[0] + ":" + time[1] + ":" + time[2];
    			try {
    				// A failure while sizing leaves size at its previous value; the duration and
    				// display are still kept.
    				size = getRecordSize(file);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        	} catch (IOException e) {
        		// A recording that cannot be read is not kept for the upload.
        		this.path = null;
        		Toast.makeText(context, "录音文件无法读取", Toast.LENGTH_SHORT).show();
        	}
        	// The player is only used to read the duration, so it is released on both paths.
        	mPlayer.release();
    	}
	}
	
	/**
	 * 获取录音大小
	 * @param file  录音文件
	 * @return  带单位的文件大小
	 * @throws Exception
	 */
	private String getRecordSize(File file) throws Exception{
		FileInputStream fis = null;
		String fileSize = "0B";
		
		fis = new FileInputStream(file);
		// available() on a freshly opened file stream is taken as the file size in bytes.
		int size = fis.available();
		
		// With the pattern #.00, 2048 bytes gives 2.00KB and 1536000 bytes gives 1.46MB; a value
		// under one unit, such as 0 bytes, prints without a leading zero as .00B.
		DecimalFormat df = new DecimalFormat("#.00");
		if(size < 1024){ // byte
			fileSize = df.format((double) size) + "B";
		}else if(size < 1024 * 1024){ // kb
			fileSize = df.format((double) size / 1024) + "KB";
		}else if(size < 1024 * 1024 * 1024){ // MB
			fileSize = df.format((double) size / 1024 / 1024) + "MB";
		}else{ // GB
			fileSize = df.format((double) size / 1024 / 1024 / 1024) + "GB";
		}
		fis.close();
		Log.i("vic", "record size is " + fileSize);
		return fileSize;
	}
	
	/**
	 * 时间格式转换
	 * @param s  秒数
	 * @return  时、分、秒
	 */
	private String[] getTime(int s){
		Log.i("victorwang", "time is " + s);
		
		String[] time = new String[3];
		
		// For 3725 seconds, hour is 1, minute is (3725 - 3600) / 60 = 2, and second is 5, giving
		// 01, 02 and 05.
		int hour = s / 3600;
		int minute = (s - hour * 3600) / 60;
		int second = (s - hour * 3600 - minute * 60);
		
		if(hour < 10)
			time[0] = "0" + String.valueOf(hour);
		else
			time[0] = String.valueOf(hour);

		if(minute < 10)
			time[1] = "0" + String.valueOf(minute);
		else
			time[1] = String.valueOf(minute);
		
		if(second < 10)
			time[2] = "0" + String.valueOf(second);
		else
			time[2] = String.valueOf(second);
		
		return time;
		
	}
	
	/**
	 * 删除缓存所有照片
	 */
	private void deletePics(){
		Log.i(TAG, "删除拜访照片");
		// Every plain file in the photo folder is removed, whatever its name.
		String filepath = getPicPath();
		// Without a mounted storage card there is no folder, and so no photos.
		File file = filepath == null ? null : new File(filepath);
		String[] filelist = file == null ? null : file.list();
		// The lists are cleared as well, so they never point at deleted files.
		list.clear();
		pathList.clear();
		if (filelist != null) {
			for (int i = 0; i < filelist.length; i++) {
				File readfile = new File(filepath + filelist[i]);
				if (!readfile.isDirectory()) {
					readfile.delete();
				}
			}
		}
	}
	
	/**
	 * 初始化照片配置信息
	 */
	private void initPicInfo(){
		// Directory order from File.list decides which photo lands in which slot and the order of
		// upload.
		String filepath = getPicPath();
		// Without a mounted storage card there is no folder, and so no photos.
		File file = filepath == null ? null : new File(filepath);
		String[] filelist = file == null ? null : file.list();
		list.clear();
		pathList.clear();
		if (filelist != null) {
			for (int i = 0; i < filelist.length; i++) {
				File readfile = new File(filepath + filelist[i]);
				if (!readfile.isDirectory()) {
					// A file that fails to decode adds a null bitmap, so the two lists stay the
					// same length.
					Bitmap bm = getBitmapByPicPath(readfile.getAbsolutePath());
					list.add(bm);
					pathList.add(readfile.getAbsolutePath());
				}
			}
		}
		
	}
	
	/**
	 * 每次显示图片之前更新照片，负责界面显示
	 */
	private void updatePic(){
		initPicInfo();
		
		// Exactly one slot after the photos becomes ADD, and the slots beyond it become NONE, so
		// photos can only be added in order; with more than four files none of the branches runs
		// and the views stay as they were.
		if(list != null && list.size() > 0){
			Log.i("vic", "list size is " + list.size());
			if(1 == list.size()){
				tvPhoto.setText("照片(1/4)");
				ivPhoto1.setTag(PIC);
				ivPhoto1.setImageBitmap(list.get(0));
				
				ivPhoto2.setTag(ADD);
				ivPhoto2.setImageResource(R.drawable.visit_iv_photo_background);
				ivPhoto3.setTag(NONE);
				ivPhoto3.setImageBitmap(null);
				ivPhoto4.setTag(NONE);
				ivPhoto4.setImageBitmap(null);
				
			}else if(2 == list.size()){
				tvPhoto.setText("照片(2/4)");
				ivPhoto1.setTag(PIC);
				ivPhoto1.setImageBitmap(list.get(0));
				ivPhoto2.setTag(PIC);
				ivPhoto2.setImageBitmap(list.get(1));
				ivPhoto3.setTag(ADD);
				ivPhoto3.setImageResource(R.drawable.visit_iv_photo_background);
				ivPhoto4.setTag(NONE);
				ivPhoto4.setImageBitmap(null);
				
			}else if(3 == list.size()){
				tvPhoto.setText("照片(3/4)");
				ivPhoto1.setTag(PIC);
				ivPhoto1.setImageBitmap(list.get(0));
				ivPhoto2.setTag(PIC);
				ivPhoto2.setImageBitmap(list.get(1));
				ivPhoto3.setTag(PIC);
				ivPhoto3.setImageBitmap(list.get(2));
				ivPhoto4.setTag(ADD);
				ivPhoto4.setImageResource(R.drawable.visit_iv_photo_background);
				
			}else if(4 == list.size()){
				tvPhoto.setText("照片(4/4)");
				ivPhoto1.setTag(PIC);
				ivPhoto1.setImageBitmap(list.get(0));
				ivPhoto2.setTag(PIC);
				ivPhoto2.setImageBitmap(list.get(1));
				ivPhoto3.setTag(PIC);
				ivPhoto3.setImageBitmap(list.get(2));
				ivPhoto4.setTag(PIC);
				ivPhoto4.setImageBitmap(list.get(3));
			}
			
		}else{
			// With no photos only the first slot accepts a new one.
			tvPhoto.setText("照片(0/4)");
			ivPhoto1.setTag(ADD);
			ivPhoto1.setImageResource(R.drawable.visit_iv_photo_background);
			ivPhoto2.setTag(NONE);
			ivPhoto2.setImageBitmap(null);
			ivPhoto3.setTag(NONE);
			ivPhoto3.setImageBitmap(null);
			ivPhoto4.setTag(NONE);
			ivPhoto4.setImageBitmap(null);
		}
	}
	
	public Bitmap getBitmapByPicPath(String path) {
		Bitmap bitmap = null;
		if (StringUtil.empty(path)
				|| !new File(path).exists()) {
			bitmap = null;
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options(); 
			// A sample size of 2 decodes at half width and half height, a quarter of the pixels,
			// which keeps four slot bitmaps and the compression pass small.
			opts.inSampleSize = 2;
			bitmap = BitmapFactory.decodeFile(path, opts);
			
		}
		return bitmap;
	}
	
	/**
	 * 提交收集的信息
	 */
	private void submitInfo(){
		// A customer must be picked first; customer_id is set only by a successful customer-picker
		// result.
		if(customer_id == null){
			Toast.makeText(context, "请选择客户后，再提交", Toast.LENGTH_LONG).show();
		}else{
			Log.i("vic", "经纬度：" + longitude + "; " + latitude);
			// The address text must be non-empty as well as the coordinates, so a position cleared
			// by refresh blocks submission until geocoding refills it.
			if(longitude == null || latitude == null || StringUtil.empty(tvPositionInfo.getText().toString())){
				Toast.makeText(context, "请刷新位置后，再提交", Toast.LENGTH_LONG).show();
			}else{
				Bundle b = new Bundle();
				b.putString("info_id", customer_id);
				b.putString("user_id", MfwsApplication.getCustomApplication().getUserId_2());
				b.putString("lon", longitude);
				b.putString("lat", latitude);
				b.putString("report", tvSummary.getText().toString());
				b.putString("place", tvPositionInfo.getText().toString());
				
				// The distance stays 0 when the chosen customer has no stored coordinates;
				// otherwise the library's distance is truncated to an int.
				int distance = 0;
				if(StringUtil.notEmpty(customerLatitude) && StringUtil.notEmpty(customerLongitude)){
					LatLng customerLat = new LatLng(Double.valueOf(customerLatitude), Double.valueOf(customerLongitude));
					LatLng visitLat = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
					distance = (int) DistanceUtil.getDistance(customerLat, visitLat);
				}
				b.putString("distance", String.valueOf(distance));
				
				// arg1 0 marks the info step; the handler's success case takes the new record id
				// from msg.obj only when msg.arg1 is 0.
				b.putInt("arg1", 0);
				new VisitAddRecordInfoRequest(context, handler, b).execute();
			}
			
		}
	}
	
	/**
	 * 分张上传照片
	 */
	private void submitPic(int count){
		
		// count is the 0-based index of the photo to upload next; once it reaches the list size,
		// or when there are no photos, the chain moves on to the recording.
		if(pathList != null && pathList.size() > 0){
			if(count < pathList.size()){
				Bundle b = new Bundle();
				b.putString("user_id", MfwsApplication.getCustomApplication().getUserId_2());
				b.putString("path", pathList.get(count));
				// arg1 is the 1-based photo number: the handler continues with submitPic(arg1) for
				// 1 to 3, moves to the recording at 4, and retries photo arg1 - 1 on failure.
				b.putInt("arg1", count + 1);
				b.putString("type", "0");
				b.putString("id", id);
				new VisitAddRecordFileRequest(context, handler, b).execute();
			}else{
				submitRecord();
			}
		}else{
			submitRecord();
		}
	}
	
	/**
	 * 提交录音
	 */
	private void submitRecord(){
		// The photo files are removed before the recording step, so they are gone even if the
		// recording upload later fails.
		deletePics();
		if(path != null){
			Bundle b = new Bundle();
			b.putString("user_id", MfwsApplication.getCustomApplication().getUserId_2());
			b.putString("type", "1");
			b.putString("id", id);
			b.putString("path", path);
			b.putString("audio_time", time);
			b.putString("size", size);
			// This request reports to recordHandler, not to handler, so its success closes the
			// screen instead of continuing the photo chain.
			b.putInt("arg1", 5);
			new VisitAddRecordFileRequest(context, recordHandler, b).execute();
		}
		else{
			Toast.makeText(context, "上传拜访记录成功！！", Toast.LENGTH_LONG).show();
			setResult(144);
			activityManager.popOneActivity(VisitAddRecordActivity.this );
		}
		
	}
	
	/**
	 * 从新提交图片
	 * @param count  失败照片的序号加一
	 */
	private void resubmitPic(final int count){
		String msg = "照片提交失败，是否重新提交？";
		
		new AlertDialog.Builder(context)
        .setTitle("提示")
        .setMessage(msg)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// count is the failed photo's 1-based number, so count - 1 retries that same photo
            	// and the chain resumes from there.
            	submitPic(count - 1);
            }
        })
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining skips the remaining photos and asks about the recording instead.
                resubmitRecord(0);
            }
        })
        .show();
	}
	
	/**
	 * 重新提交录音
	 * @param type  0：录音未提交；其他：录音提交失败
	 */
	private void resubmitRecord(int type){
		// Type 0 asks whether to send a recording not yet sent; any other value asks whether to
		// resend one that failed.
		String msg = "";
		if(type == 0)
			msg = "拜访录音还未提交，是否提交？";
		else
			msg = "录音提交失败，是否重新提交？";
		
		new AlertDialog.Builder(context)
        .setTitle("提示")
        .setMessage(msg)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	submitRecord();
            }
        })
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Declining still ends with result 144, the same code sent when the upload fully
            	// succeeds.
            	setResult(144);
    			activityManager.popOneActivity(VisitAddRecordActivity.this );
            }
        })
        .show();
	}
	
	
//	 **********************************Listener************************************
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent;
			Bundle bundle;
			// One listener serves every clickable view, and the view id selects the action.
			switch (view.getId()) {
			
			// 提交监听事件
			case R.id.visit_ll_summit:
				submitInfo();
				break;

			// 客户名称跳转事件
			case R.id.view_customer:
				intent = new Intent(context, VisitAddCustomerActivity.class);
				bundle = new Bundle();
				bundle.putString("customer", customer);
				intent.putExtras(bundle);
				startActivityForResult(intent, 123);
				break;

			// 拜访总结跳转事件
			case R.id.visit_rl_summary:
				intent = new Intent(context, VisitAddSummaryActivity.class);
				intent.putExtra("summary", summary);
				startActivityForResult(intent,124);
				break;
			
			// 刷新位置监听事件
			case R.id.iv_icon:
				// The address is cleared so a stale one cannot be submitted; the listener's next
				// fix geocodes it again.
				tvPositionInfo.setText("");
				if(HttpRequestUtil.isConnected(context)){
					Toast.makeText(context, "正在更新位置信息，请稍候", Toast.LENGTH_SHORT).show();
					// The client may still be running if no address arrived yet, so it is only
					// started when stopped.
					if(!mLocClient.isStarted())
						mLocClient.start();
				}else{
					Toast.makeText(context, "网络没有连接，请连网后再刷新位置", Toast.LENGTH_LONG).show();
				}
				
				break;

			// 添加图片监听事件 -- 1
			case R.id.visit_iv_photo1:
				try {
					// The tag is set by updatePic, so the slot's current state decides between
					// taking a photo and browsing.
					if(ADD.equals(view.getTag())){
						long date = new Date().getTime();
						startCamera(119, date);
					}else if(PIC.equals(view.getTag())){
						intent = new Intent(context, VisitPicBrowseActivity.class);
						// The cast holds because pathList is created as an ArrayList; the browser
						// opens at index 0 of the same ordered paths.
						intent.putStringArrayListExtra("path", (ArrayList<String>) pathList);
						intent.putExtra("item", 0);
						startActivityForResult(intent, 138);
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			// 添加图片监听事件 -- 2
			case R.id.visit_iv_photo2:
				try {
					if(ADD.equals(view.getTag())){
						long date = new Date().getTime();
						startCamera(120, date);
					}else if(PIC.equals(view.getTag())){
						intent = new Intent(context, VisitPicBrowseActivity.class);
						intent.putStringArrayListExtra("path", (ArrayList<String>) pathList);
						intent.putExtra("item", 1);
						startActivityForResult(intent, 138);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			// 添加图片监听事件 -- 3
			case R.id.visit_iv_photo3:
				try {
					if(ADD.equals(view.getTag())){
						long date = new Date().getTime();
						startCamera(121, date);
					}else if(PIC.equals(view.getTag())){
						intent = new Intent(context, VisitPicBrowseActivity.class);
						intent.putStringArrayListExtra("path", (ArrayList<String>) pathList);
						intent.putExtra("item", 2);
						startActivityForResult(intent, 138);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			// 添加图片监听事件 -- 4
			case R.id.visit_iv_photo4:
				try {
					if(ADD.equals(view.getTag())){
						long date = new Date().getTime();
						startCamera(122, date);
					}else if(PIC.equals(view.getTag())){
						intent = new Intent(context, VisitPicBrowseActivity.class);
						intent.putStringArrayListExtra("path", (ArrayList<String>) pathList);
						intent.putExtra("item", 3);
						startActivityForResult(intent, 138);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case R.id.rl_record:
				// The recording row only plays once a recording path has been received.
				if(path != null){
					intent = new Intent(context, VisitSoundPlayActivity.class);
					intent.putExtra("path", path);
					startActivity(intent);
				}
				break;
			case R.id.visit_ll_record:
				intent = new Intent(context, VisitSoundRecordActivity.class);
				startActivityForResult(intent, 125);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Drives the info and photo steps of the upload; case 0 is success, 1 failure with a server
	 * message, 10000 no network, and 600 a sign-in from another device.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 0://success
				
				// After the info step this stores the record id first, because every photo and
				// recording upload includes it.
				if(msg.arg1 == 0){
					id = (String) msg.obj;
					submitPic(msg.arg1);
				}else if(msg.arg1 > 0 && msg.arg1 < 4){
					submitPic(msg.arg1);
				}else if(4 == msg.arg1){
					submitRecord();
				}
				break;
			case 1://fail
				Toast.makeText(context, msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
				// A failed info step (arg1 0) only shows the message, and the user can press
				// submit again.
				if(msg.arg1 > 0)
					resubmitPic(msg.arg1);
				break;
			case 10000:
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_LONG).show();
				if(msg.arg1 > 0)
					resubmitPic(msg.arg1);
				break;

			// --------单点登录----------
			case 600:
				// The location service and the saved login are cleared before any dialog shows.
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// isPopWin keeps a second 600 reply from opening another dialog until the user
				// confirms and the flag is set back.
				if (isPopWin) {
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog aDialog = new AlertDialog.Builder(context)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent2 = new Intent(
													context, Login.class);
											startActivity(intent2);
											activityManager.finishAllActivity();
											isPopWin = true;
										}
									}).create();
					aDialog.setCanceledOnTouchOutside(false);
					aDialog.setCancelable(false);
					aDialog.show();
				}
				break;
			}
			
		}
		
	};
	
	/**
	 * Handles only the recording upload, the last step of the chain.
	 */
	private Handler recordHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://success
				Toast.makeText(context, "上传拜访记录成功！！", Toast.LENGTH_LONG).show();
				setResult(144);
				activityManager.popOneActivity(VisitAddRecordActivity.this );
				break;

			case 1://fail
				resubmitRecord(1);
				break;
			case 10000:
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_LONG).show();
				// A missing network is offered as a fresh send through the type 0 message.
				resubmitRecord(0);
				break;

			// --------单点登录----------
			case 600:
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if (isPopWin) {
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog aDialog = new AlertDialog.Builder(context)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent2 = new Intent(
													context, Login.class);
											startActivity(intent2);
											activityManager.finishAllActivity();
											isPopWin = true;
										}
									}).create();
					aDialog.setCanceledOnTouchOutside(false);
					aDialog.setCancelable(false);
					aDialog.show();
				}
				break;
			}
			
		}
		
	};
	
	
	// **********************************Monitor************************************

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Runs once per fix for as long as the client is started.
			if (location == null)
				return;
			
			longitude = String.valueOf(location.getLongitude());
			latitude = String.valueOf(location.getLatitude());
			
			Log.i("vic", "获取经纬度：" + longitude + "; " + latitude);
			
			if(longitude == null || latitude == null)
				return;
			
			if (HttpRequestUtil.isConnected(VisitAddRecordActivity.this)) {
				
				// Once an address is present the client stops, but this fix is still reverse
				// geocoded, so the address follows the newest coordinates.
				if(StringUtil.notEmpty(tvPositionInfo.getText().toString())){
					Log.i(TAG, "获取位置成功，停止定位服务");
					mLocClient.stop();
				}
				
				// LatLng takes latitude first, and the reverse geocode result arrives in the
				// listener set up in findView.
				LatLng ptCenter = new LatLng(location.getLatitude(), location.getLongitude());
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));

				
			}else{
				Toast.makeText(context, "网络没有连接，请连网后刷新位置", Toast.LENGTH_LONG).show();
			}
		}

	}
	
}
