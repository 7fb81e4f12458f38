/*
 * Records a visit's audio to a fixed-name MP3 on external storage and returns the file's path to
 * the calling screen. One button both starts and ends recording. Starting sets the recorder's
 * output file, starts VisitRecordService and starts a background thread that posts one message a
 * second to the handler, which shows the elapsed seconds as hour, minute and second text. Ending,
 * from the button or the back key, goes through a confirm dialog that stops the service, sets
 * result 125 with a "path" extra, stops the timer and recorder and closes the screen; onDestroy
 * repeats this shutdown if the recorder is still held.
 */
package com.lorretro.mfws.visit;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;

import java.io.File;
import java.io.IOException;

public class VisitSoundRecordActivity extends BaseActivity {
	
	private static final String TAG = "VisitSoundRecordActivity";
	
	/**
	 * Message code for each one-second tick; arg1 carries the elapsed seconds to show.
	 */
	private static final int START_RECORD = 1;  // 更新计时
	
	private Context context;
	private TextView tvHour;
	private TextView tvMinute;
	private TextView tvSecond;
	private Button btnSave;
	
	private File soundFile = null;
	private String path = null;
	/**
	 * Set to null once recording stops, so the null checks in onDestroy and the dialog run the
	 * shutdown only once.
	 */
	private Mp3Recorder mRecorder = new Mp3Recorder();
	
	/**
	 * timerStop ends the tick loop; recordingStart decides whether the button and the back key
	 * start a recording or ask to end it.
	 */
	private boolean timerStop = false;
	private boolean recordingStart = false;
	
	/**
	 * Seconds counter, read and incremented only by the timer thread.
	 */
	private int recordTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_sound_record);
		
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	public void onDestroy() {
		// Covers the screen being destroyed without a confirmed stop; after a confirmed stop
		// mRecorder is already null, so this block is skipped.
		if (mRecorder != null) {
			timerStop = true;
			try {
				mRecorder.stopRecording();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mRecorder = null;
			stopService(new Intent(context, VisitRecordService.class));
		}
		super.onDestroy();
	}
	

	/*************************************** 创建 ***************************************/

	private void findView() {
		// context must be set before any click, because getRecordPath, the service intents and the
		// dialog all use it.
		context = this;
		
		tvHour = (TextView) findViewById(R.id.hour);
		tvMinute = (TextView) findViewById(R.id.minute);
		tvSecond = (TextView) findViewById(R.id.second);
		
		btnSave = (Button) findViewById(R.id.visit_btn_save);
		btnSave.setOnClickListener(listener);
	}
	
	
	/*************************************** 点击事件 ***************************************/
	
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.visit_btn_save: // 开始/结束
				if(!recordingStart){ // 开始录音
					startRecord();
				}else{ // 结束录音
					stopRecord();
				}
				break;

			default:
				break;
			}
		}
	};
	

	/*************************************** 录音 ***************************************/
	
	private void startRecord(){
		// getRecordPath returns null when external storage isn't mounted, which leads to the
		// toast; each call builds the same directory and creates it if it is missing.
		if(getRecordPath()!=null){
			soundFile = new File(getRecordPath() + "sound.mp3");
			// 录音路径
			try {
				String fileName = getRecordPath() + "sound.mp3";
				mRecorder.setOutputFile(fileName);
				// The button, the flag, the service and the timer change only when the recorder
				// reports a successful start; an exception clears soundFile, so the result falls
				// back to the path field.
				if(mRecorder.startRecording()){
					btnSave.setText("结束录音");
					ColorStateList csl = getResources().getColorStateList(R.drawable.text_grey_selector);
			        if(csl != null){
			        	btnSave.setTextColor(csl);
			        }
			        btnSave.setBackgroundResource(R.drawable.btn_grey_edge_selector);
			        
					recordingStart = true;
					startService(new Intent(context, VisitRecordService.class));
					
					timerStop = false;
					// Each tick sends the count before incrementing it, so the first message, one
					// second in, carries 0; the loop exits at the first check after timerStop is
					// set, so one more tick can still be posted.
					new Thread(new Runnable() {
						@Override
						public void run() {
							while (!timerStop) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Message msg = new Message();
								msg.what = START_RECORD;
								msg.arg1 = recordTime;
								recordTime++;
								handler.sendMessage(msg);
							}
						}
					}).start();
					
					Toast.makeText(this, "开始录音", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				soundFile = null;
				e.printStackTrace();
			}
		}else{
			Toast.makeText(context, "SD卡不存在，不能录音！", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Created on the main thread when the field is initialized, so handleMessage runs there and
	 * can update the TextViews for the timer thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// 设置时间
			case START_RECORD:
				int s = msg.arg1;
				String[] time = getTime(s);
				tvHour.setText(time[0]);
				tvMinute.setText(time[1]);
				tvSecond.setText(time[2]);
				break;

			default:
				break;
			}
		}
	};
	
	private void stopRecord(){
		// Ending needs confirmation; Cancel has a null listener, so the dialog just closes and
		// recording goes on.
		new AlertDialog.Builder(context).setTitle("提示")
		.setMessage("拜访录音不能中断，是否结束录音？")
		.setNegativeButton("取消", null)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// A second confirmation does nothing once the recorder has been released.
				if (mRecorder != null) {
					stopService(new Intent(context, VisitRecordService.class));
					Intent intent = new Intent();
					if(soundFile!=null){
						intent.putExtra("path", soundFile.getAbsolutePath());
					}else{
						intent.putExtra("path", path);
					}
					// The result is set before the screen is popped, so the caller gets code 125
					// with the file's absolute path.
					setResult(125, intent);
					timerStop = true;
					try {
						mRecorder.stopRecording();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mRecorder = null;
					activityManager.popOneActivity(VisitSoundRecordActivity.this);
				}
			}
		}).show();
	}

	/**
	 * Splits seconds into zero-padded hour, minute and second strings; e.g. 3725 gives hour 1,
	 * minute (3725-3600)/60 = 2, second 3725-3600-120 = 5, so "01", "02", "05"; hours of 100 or
	 * more print three digits.
	 */
	private String[] getTime(int s) {
		String[] time = new String[3];
		int hour = s / 3600;
		int minute = (s - (hour * 3600)) / 60;
		int second = s - (hour * 3600) - (minute * 60);
		if(hour < 10){
			time[0] = "0" + String.valueOf(hour);
		}else{
			time[0] = String.valueOf(hour);
		}
		if(minute < 10){
			time[1] = "0" + String.valueOf(minute);
		}else{
			time[1] = String.valueOf(minute);
		}
		if(second < 10){
			time[2] = "0" + String.valueOf(second);
		}else{
			time[2] = String.valueOf(second);
		}
		return time;
	}
	
	/**
	 * Joins the external-storage root, the dir and record_upload resources and a trailing
	 * separator, so a file name can be appended directly; null when storage is not mounted.
	 */
	private String getRecordPath() {
		String path = null;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String photoPath = context.getString(R.string.dir)
					+ context.getString(R.string.record_upload) + File.separator;
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + photoPath;
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		return path;
	}
	
	/**
	 * True only when RECORD_AUDIO is granted to this package.
	 */
	private boolean hasRecordPermission() {
		PackageManager pm = getPackageManager();
		return pm.checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}
	
	
	/*************************************** 其它 ***************************************/
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While recording, back opens the end-recording confirmation and returns true, so the
		// default back handling does not close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(recordingStart){ // 录音中
				stopRecord();
				return true;
			}else{ // 非录音
				activityManager.popOneActivity(VisitSoundRecordActivity.this);
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
