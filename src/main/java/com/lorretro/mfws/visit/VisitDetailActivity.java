/*
 * Shows one customer visit from the extras of the launching intent: text fields, up to four photos
 * and an optional audio recording. Photos are read from a per-visit folder on external storage.
 * Any photo not yet on disk is fetched by VisitDetailGetPicRequest, which is handed the shared
 * handler; a message with what 0 carrying the id then makes updatePic redraw that slot. Taps on
 * photos, the position rows, the recording row and the history title open other activities or
 * start the recording download. The handler also turns code 600 into a forced logout.
 */
package com.lorretro.mfws.visit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.visit.request.VisitDetailGetFileRequest;
import com.lorretro.mfws.visit.request.VisitDetailGetPicRequest;

import java.io.File;

public class VisitDetailActivity extends BaseActivity {
	private TextView tvName;
	private TextView tvTime;
	private TextView tvPosition;
	private TextView tvRecordDate;
	private TextView tvRecordTime;
	private TextView tvVisitHistory;

	private ImageView ivTitleLeft;
	private ImageView ivPhoto1;
	private ImageView ivPhoto2;
	private ImageView ivPhoto3;
	private ImageView ivPhoto4;
	private RelativeLayout rlRecordTitle;
	private RelativeLayout rlCompany;
	private RelativeLayout rlPosition;
	private RelativeLayout rlOffset;
	private RelativeLayout rlRecord;
	private RelativeLayout rlPics;

	private TextView tvCompanyName;
	private TextView tvCompanyInfo;
	private TextView tvPositionName;
	private TextView tvPositionInfo;
	private TextView tvOffsetName;
	private TextView tvOffsetInfo;
	private ImageView ivPosition;
	private ImageView ivOffset;
	
	private Bundle infoBundle;
	private Context context;
	/**
	 * Slot i shows the photo whose id is pids[i], so both arrays are indexed the same way.
	 */
	private ImageView[] pics = new ImageView[4];
	private String[] pids;
	/**
	 * Tag put on photo views that own an id; the click listener opens the browser only for views
	 * carrying it.
	 */
	private final String PIC = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_detail);
		
		// Every later step reads this bundle, so it must be set before findView runs.
		infoBundle = getIntent().getExtras();
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		activityManager.popOneActivity(this);
	}
	
	private void findView(){
		// Assigned first because getPicPath, getRecordPath and the requests all read context.
		context = this;
		tvName = (TextView) findViewById(R.id.visit_tv_name);
		tvTime = (TextView) findViewById(R.id.visit_tv_time);
		tvPosition = (TextView) findViewById(R.id.visit_tv_position);
		tvRecordDate = (TextView) findViewById(R.id.tv_date);
		tvRecordTime = (TextView) findViewById(R.id.tv_time);
		tvVisitHistory = (TextView) findViewById(R.id.titlebar_right);
		tvVisitHistory.setOnClickListener(listener);
		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		ivTitleLeft.setOnClickListener(baseBackListener);
		
		ivPhoto1 = (ImageView) findViewById(R.id.visit_iv_photo1);
		ivPhoto2 = (ImageView) findViewById(R.id.visit_iv_photo2);
		ivPhoto3 = (ImageView) findViewById(R.id.visit_iv_photo3);
		ivPhoto4 = (ImageView) findViewById(R.id.visit_iv_photo4);
		ivPhoto1.setOnClickListener(listener);
		ivPhoto2.setOnClickListener(listener);
		ivPhoto3.setOnClickListener(listener);
		ivPhoto4.setOnClickListener(listener);
		pics[0] = ivPhoto1;
		pics[1] = ivPhoto2;
		pics[2] = ivPhoto3;
		pics[3] = ivPhoto4;
		
		rlCompany = (RelativeLayout) findViewById(R.id.view_company);
		rlPosition = (RelativeLayout) findViewById(R.id.view_position);
		rlOffset = (RelativeLayout) findViewById(R.id.view_offset);
		rlRecord = (RelativeLayout) findViewById(R.id.rl_record);
		rlRecordTitle = (RelativeLayout) findViewById(R.id.rl_record_title);
		rlPics = (RelativeLayout) findViewById(R.id.rl_pics);
		rlPosition.setOnClickListener(listener);
		rlOffset.setOnClickListener(listener);
		rlRecord.setOnClickListener(listener);
		
		// All three rows reuse the same child ids, so each child is looked up inside its own row
		// rather than from the activity.
		tvCompanyName = (TextView) rlCompany.findViewById(R.id.tv_info_name);
		tvCompanyInfo = (TextView) rlCompany.findViewById(R.id.tv_info);
		tvPositionName = (TextView) rlPosition.findViewById(R.id.tv_info_name);
		tvPositionInfo = (TextView) rlPosition.findViewById(R.id.tv_info);
		tvOffsetName = (TextView) rlOffset.findViewById(R.id.tv_info_name);
		tvOffsetInfo = (TextView) rlOffset.findViewById(R.id.tv_info);
		ivPosition = (ImageView) rlPosition.findViewById(R.id.iv_icon);
		ivOffset = (ImageView) rlOffset.findViewById(R.id.iv_icon);
		
		tvCompanyName.setText(infoBundle.getString("customer_name"));
		tvCompanyInfo.setText("客户资料");
		tvPositionName.setText("拜访位置");
		tvPositionInfo.setText(infoBundle.getString("visit_place"));
		tvOffsetName.setText("位置偏差");
		tvOffsetInfo.setText(infoBundle.getString("distance")+"米");
		ivPosition.setImageResource(R.drawable.visit_position);
		ivOffset.setImageResource(R.drawable.visit_offset);
		
		tvName.setText(infoBundle.getString("real_name")+ "-"+infoBundle.getString("create_date"));
		tvTime.setText("第"+infoBundle.getString("count")+"次拜访");
		tvPosition.setText(infoBundle.getString("customer_place"));
		tvRecordDate.setText(infoBundle.getString("create_date"));
		// The recording rows keep their layout visibility unless "size" is non-empty; the same
		// value is shown in the download prompt of getRecord.
		if(StringUtil.notEmpty(infoBundle.getString("size"))){
			tvRecordTime.setText(infoBundle.getString("audio_time"));
			rlRecord.setVisibility(View.VISIBLE);
			rlRecordTitle.setVisibility(View.VISIBLE);
		}
		
		// For p_ids "a1,b2", pids becomes {"a1","b2"}, slots 0 and 1 get a background and the PIC
		// tag, and each id is decoded from the visit folder or downloaded to that same path when
		// no file exists yet.
		String p_ids = infoBundle.getString("p_ids");
		if(StringUtil.notEmpty(p_ids)){
			pids = p_ids.split(",");
			setPicsBackground(pids.length);
			for (int i = 0; i < pids.length; i++) {
				Bitmap bitmap = getBitmapByPicPath(getPicPath()+pids[i]);
				if(bitmap != null){
					pics[i].setImageBitmap(bitmap);
				}else{
					getPic(pids[i], getPicPath()+pids[i]);
				}
			}
		}
		// pids stays null when p_ids is empty, so the photo section is hidden in that case as well
		// as for an empty split.
		if(pids == null || pids.length == 0){
			rlPics.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only the first size slots are tagged, so taps on the remaining views do nothing.
	 */
	private void setPicsBackground(int size){
		for (int i = 0; i < size; i++) {
			pics[i].setBackgroundColor(getResources().getColor(R.color.mfws_F5F5F5));
			pics[i].setTag(PIC);
		}
	}
	
	/**
	 * Passes every id plus the tapped index; full-size images live in an HDPics subfolder of the
	 * same per-visit folder. picType "0" is the same value getPic sends as "type".
	 */
	private void showPics(int item) {
		Intent picIntent = new Intent(context,
				VisitHDPicBrowseActivity.class);
		picIntent.putExtra("ids", pids);
		picIntent.putExtra("item", item);
		picIntent.putExtra("path", getPicPath()
				+ "HDPics" + File.separator);
		picIntent.putExtra("picType", "0");
		startActivity(picIntent);
	}

	/**
	 * The downloaded file goes to path, which is the exact path updatePic later decodes for this
	 * id.
	 */
	private void getPic(String id, String path) {
		Bundle bundle = new Bundle();
		bundle.putString("path", path);
		bundle.putString("id", id);
		bundle.putString("type", "0");
		new VisitDetailGetPicRequest(context, handler, bundle).execute();
	}
	
	/**
	 * Downloads only after the user confirms the size shown. arg1 5 is how the handler tells
	 * recording messages apart from photo messages. The file is saved as sound.mp3 in
	 * getRecordPath, the same file the rl_record click checks for before playing.
	 */
	private void getRecord(){
		new AlertDialog.Builder(context).setTitle("提示")
		.setMessage("文件大小"+infoBundle.getString("size")+"，是否确定下载？").setNegativeButton("取消", null)
		.setPositiveButton("确定", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Bundle bundle = new Bundle();
				bundle.putString("path", getRecordPath()+"sound.mp3");
				bundle.putString("id", infoBundle.getString("a_ids"));
				bundle.putInt("arg1", 5);
				bundle.putString("type", "1");
				new VisitDetailGetFileRequest(context, handler, bundle).execute();
			}})
			.show();
	}

	/**
	 * Redecodes from disk every slot whose id matches, so a duplicated id fills each of its slots.
	 * If the file cannot be decoded, the view keeps its background.
	 */
	private void updatePic(String id) {
	
		for (int i = 0; i < pids.length; i++) {
			if (id.equals(pids[i])) {
				Bitmap bm = getBitmapByPicPath(getPicPath() + pids[i]);
				if (bm != null){
					pics[i].setImageBitmap(bm);
				}
			}

		}
	}

	
	/**
	 * Builds the external storage root, then four resource strings, then the visit id, ending with
	 * a separator so callers can append a photo id. The folders are created on first use, and null
	 * is returned when storage is not mounted.
	 */
	private String getPicPath(){
		String EXTERN_PATH = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String photoPath = context
					.getString(R.string.dir)
					+ context.getString(R.string.img)
					+ context.getString(R.string.visit)
					+ context.getString(R.string.pic_download)
					+ File.separator + infoBundle.getString("id") + File.separator;
			EXTERN_PATH = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + photoPath;
			File f = new File(EXTERN_PATH);
			if (!f.exists())
				f.mkdirs();
		}
		return EXTERN_PATH;
	}
	
	/**
	 * Same scheme as getPicPath but under the recording folder; the result ends with a separator
	 * so the file name can be appended.
	 */
	private String getRecordPath(){
		String path = null; 
        if  (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
        	String photoPath = context.getString(R.string.dir) + context.getString(R.string.record_download)+ File.separator+infoBundle.getString("id")+File.separator;
        	path = Environment.getExternalStorageDirectory().getAbsolutePath() + photoPath;
        	File f = new File(path);
        	if(!f.exists())
        		f.mkdirs();
        }
        return path;
	}
	
	/**
	 * inSampleSize 1 decodes at full resolution. Returns null for an empty path or a missing file,
	 * which callers treat as "download it".
	 */
	public Bitmap getBitmapByPicPath(String path) {
		Bitmap bitmap = null;
		if (!StringUtil.empty(path) && new File(path).exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			bitmap = BitmapFactory.decodeFile(path, opts);
		}
		return bitmap;
	}

	/**
	 * Shared by the history title, the position and offset rows, the four photos and the recording
	 * row; dispatch is by view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.titlebar_right:
				intent = new Intent(context, VisitHistoryActivity.class);
				intent.putExtra("info_id", infoBundle.getString("info_id"));
				startActivity(intent);
				break;
			case R.id.view_offset:
			case R.id.view_position:
				intent = new Intent(context, VisitPositionActivity.class);
				intent.putExtras(infoBundle);
				startActivity(intent);
				break;
			// Each photo case passes its own index, matching the order the views were put into
			// pics.
			case R.id.visit_iv_photo1:
				if(PIC.equals(v.getTag())){
					showPics(0);
				}
				break;
			case R.id.visit_iv_photo2:
				if(PIC.equals(v.getTag())){
					showPics(1);
				}
				break;
			case R.id.visit_iv_photo3:
				if(PIC.equals(v.getTag())){
					showPics(2);
				}
				break;
			case R.id.visit_iv_photo4:
				if(PIC.equals(v.getTag())){
					showPics(3);
				}
				break;
			// Plays the recording if it is already on disk; otherwise getRecord asks before
			// downloading.
			case R.id.rl_record:
				File file = new File(getRecordPath() + "sound.mp3");
				if(file !=null && file.exists()){
					intent = new Intent(context, VisitSoundPlayActivity.class);
					intent.putExtra("path", file.getAbsolutePath());
					startActivity(intent);
				}else{
					getRecord();
				}
				break;
			default:
				break;
			}
			
		}
	};
	
	// arg1 == 5 marks messages belonging to the audio recording download
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 0 is success and 1 is a failure whose text is under "msg" in the data bundle.
			// 10000 means no network and 10001 is a recording failure. Photo failures give no
			// toast.
			switch (msg.what) {
			case 0:
				// Photo messages carry the downloaded id in obj; recording messages only confirm
				// the download.
				if (msg.arg1 != 5)
					updatePic((String) msg.obj);
				else
					Toast.makeText(context, "拜访录音已下载完成，请点击播放", Toast.LENGTH_LONG).show();
				break;
			case 1:
				if (msg.arg1 == 5)
					Toast.makeText(context, "获取拜访录音失败：" + msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
				break;
			case 10000:
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_LONG).show();
				break;
			case 10001:
				if (msg.arg1 == 5)
					Toast.makeText(context, "获取拜访录音失败", Toast.LENGTH_LONG).show();
				break;
			case 600:
				// logged in on another device: stop location tracking, clear prefs and ask to log in again
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// isPopWin stops repeated 600 messages from stacking dialogs; it is set true again
				// only after the user confirms and the login screen is opened.
				if (isPopWin) {
					Log.e("VisitDetailActivity", "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(context)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(context, Login.class);
									startActivity(intent);
									// All open activities are finished after Login starts, so back
									// cannot return to screens of the logged-out session.
									activityManager.finishAllActivity();
									isPopWin = true;
								}
							}).create();
					// The dialog cannot be dismissed by tapping outside it or by the back key, so
					// the only way out is the confirm button that leads to login.
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				break;
			default:
				break;
			}
		};
	};
}
