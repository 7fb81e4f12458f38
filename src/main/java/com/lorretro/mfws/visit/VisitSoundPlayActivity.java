/*
 * Plays the audio file named by the "path" extra, with one button that toggles play and pause and
 * a round progress bar with hour, minute and second text. On first play startPlay creates and
 * prepares a MediaPlayer, and on later plays it resumes that player. It then starts a thread that
 * reads the position once a second and posts it to the main-thread handler, which formats it with
 * getTime. pausePlay, the completion listener and onDestroy set threadStop to end that loop.
 * Completion and onDestroy also release the player under the activity's lock, which the thread
 * holds while reading the position. playing decides what a tap does.
 */
package com.lorretro.mfws.visit;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;

import java.io.File;
import java.io.IOException;

/**
 * 录音播放
 */
public class VisitSoundPlayActivity extends BaseActivity{
	/**
	 * Message code for a progress update carrying the elapsed seconds in arg1.
	 */
	private final static int START_PLAY = 1;

	/**录音进度条，进度条中间布局控件**/
	private TextView tvHour,tvMinute,tvSecond;
	/**圆形的自定义的进度条控件**/
	private RoundProgressBar bar;
	/**录音进度**/
	private int progress = 0;
	/**录音总时间**/
	private int time = 0;
	/**是否停止异步线程**/
	private volatile boolean threadStop = false;
	/**播放按钮**/
	private ImageView ivPlay;
	/**播放状态**/
	private boolean playing = false;
	/**上下文环境**/
	private Context context;
	/**录音文件地址**/
	private String path;
	/**播放器控件**/
	private MediaPlayer mPlayer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_sound_play);
		path = getIntent().getStringExtra("path");
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		activityManager.popOneActivity( this );
	}

	@Override
	protected void onDestroy() {
		// Releasing the player and setting threadStop ends the progress thread's loop. The lock
		// keeps the release from falling between the thread's check and its call.
		synchronized (this) {
			if (mPlayer != null){
				mPlayer.release();
				mPlayer = null;
				threadStop = true;
			}
		}
		super.onDestroy();
	}

	/**
	 * 查找绑定布局控件
	 */
	private void findView(){
		context = this;
		bar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
		tvHour = (TextView) findViewById(R.id.hour);
		tvMinute = (TextView) findViewById(R.id.minute);
		tvSecond = (TextView) findViewById(R.id.second);
		ivPlay = (ImageView) findViewById(R.id.visit_iv_start);
		ivPlay.setOnClickListener(listener);
	}
	
	/**
	 * 播放
	 */
	private void startPlay(){
		try {
			File file = new File(path);
			// A missing file shows a toast and leaves playing and the button as they were.
			if(file == null || !file.exists()){
				Toast.makeText(context, "音频文件不存在", Toast.LENGTH_LONG).show();
				return;
			}else{
				playing = true;
				ivPlay.setImageResource(R.drawable.visit_iv_stop);
			}
			if(mPlayer == null){
				mPlayer = new MediaPlayer();
				mPlayer.setOnCompletionListener(playerListener);
				mPlayer.setDataSource(path);
				mPlayer.prepare();
				mPlayer.start();
				// Duration in ms cut to whole seconds, e.g. 65,400 ms gives 65 as the bar maximum.
				time = mPlayer.getDuration() / 1000;
				bar.setMax(time);
				// Cleared before the thread below starts, so its loop can run.
				threadStop = false;
			}else {
				// Resumes from the paused position; time and progress keep their earlier values.
				mPlayer.start();
				threadStop = false;
			}
		} catch (IOException e) {
			Log.e("vic", "播放失败");
			// The player that could not be prepared is dropped, and the button offers play again.
			playing = false;
			ivPlay.setImageResource(R.drawable.visit_iv_start);
			mPlayer.release();
			mPlayer = null;
			return;
		}
		bar.reset();
		// The loop stops once progress reaches time or threadStop is set, and posts one update per
		// pass.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(progress < time && !threadStop){
					Message msg = new Message();
					msg.what = START_PLAY;
					// Completion or onDestroy can release the player while this thread runs; they
					// do so under the same lock.
					synchronized (VisitSoundPlayActivity.this) {
						if(mPlayer != null){
							progress = mPlayer.getCurrentPosition() / 1000;
						}
					}
					msg.arg1 = progress;
					// Views are updated through the handler on the main thread, not from this
					// thread.
					handler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * 暂停播放
	 */
	private void pausePlay(){
		if(mPlayer != null && mPlayer.isPlaying()){
			// Pausing keeps the player and its position; threadStop ends the current update loop.
			mPlayer.pause();
			playing = false;
			threadStop = true;
			ivPlay.setImageResource(R.drawable.visit_iv_start);
		}
	}
	
	/**
	 * 把秒数转为几时几分几秒
	 * @param s 秒数
	 * @return
	 */
	private String[] getTime(int s){
		String[] time = new String[3];
		// 3725 s gives hour 1, minute 2, second 5, shown as "01", "02", "05"; hours of 100 or more
		// show three digits.
		int hour = s / 3600;
		int minute = (s - hour * 3600) / 60;
		int second = s - hour * 3600 - minute * 60;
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
	 * 播放播放控件监听
	 */
	private MediaPlayer.OnCompletionListener playerListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Zeroed so the next play starts over with a new player and a new duration.
			time = 0;
			progress = 0;
			synchronized (VisitSoundPlayActivity.this) {
				if (mPlayer != null){
					mPlayer.release();
					mPlayer = null;
					threadStop = true;
					playing = false;
				}
			}
			ivPlay.setImageResource(R.drawable.visit_iv_start);
		}
	};
	
	/**
	 * 按钮调用事件
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// playing is set by startPlay and cleared by pausePlay and by completion.
			if(!playing){
				startPlay();
			}else{
				pausePlay();
			}
		}
	};

	/**
	 * 异步UI更新
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_PLAY:
				String[] time1 = getTime(msg.arg1);
				tvHour.setText(time1[0]);
				tvMinute.setText(time1[1]);
				tvSecond.setText(time1[2]);
				// Bar progress is in seconds, the same unit as the maximum set from the duration.
				bar.setProgress(msg.arg1);
				break;
			default:
				break;
			}
		}
	};

}
