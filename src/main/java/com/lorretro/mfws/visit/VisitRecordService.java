/*
 * Started service that watches battery level and free external storage, and raises an alarm once
 * when either runs low. onCreate posts mTask on a main-thread Handler; the task checks free space
 * and reposts itself every 15 seconds. onStart registers batteryChangedReceiver for battery
 * broadcasts. Both checks call startWarning, which plays notice.mp3 from assets, wakes the screen
 * if it is off, and sets warn so that neither check alarms again. onDestroy unregisters the
 * receiver, removes the pending task and releases the player.
 */
package com.lorretro.mfws.visit;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * 拜访定时器
 * 主要是用做电量监控和存储空间监控的
 */
public class VisitRecordService extends Service{
	
	/**是否报警**/
	private boolean warn = false;
	/**播放器**/
	private MediaPlayer mPlayer = null;
	/**用于执行定时任务的handler**/
	private Handler handler = new Handler();
	/**屏幕电源管理类**/
	private PowerManager pm = null;
	private PowerManager.WakeLock mWakelock = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service works only when started.
		return null;
	}
	
	@Override
	public void onCreate() {
		pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The first storage check runs at once, and later checks are scheduled by the task itself.
		handler.post(mTask);
		Log.i("vic", "录音服务开始");
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Unregisters the receiver that onStart registered.
		unregisterReceiver(batteryChangedReceiver);
		handler.removeCallbacks(mTask);
		// A playing player is stopped before release; otherwise it is only released.
		if (mPlayer != null){
			if (mPlayer.isPlaying()){
				mPlayer.stop();
				mPlayer.release();
			}else{
				mPlayer.release();
			}
		}
		Log.i("vic", "录音服务结束");
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// 设置接收广播：电量监控
		IntentFilter batteryChangedReceiverFilter = new IntentFilter();
		batteryChangedReceiverFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryChangedReceiver, batteryChangedReceiverFilter );
		
		// 充电监听（未注册）
		new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				int status = intent.getIntExtra("status", 0);
				Log.i("victorwang", "level and scale is " + level + " " + scale);
				if(status == BatteryManager.BATTERY_STATUS_CHARGING){
					Log.i("victorwang", "正在充电");
				}else{
					Log.i("victorwang", "level and scale is " + level + " " + scale);
				}
			}
		};
	}
	
	/**
	 * 电量改变监听
	 */
	private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The check compares level to 10 directly, not level divided by scale; with the
			// default scale of 100 that means under 10 percent.
			int level = intent.getIntExtra("level", 0);
			int scale = intent.getIntExtra("scale", 100);
			int status = intent.getIntExtra("status", 0);
			Log.i("victorwang", "level and scale is " + level + " " + scale);
			// warn is shared with the storage check, so only the first low condition plays the
			// alarm.
			if(level < 10 && !warn){
				startWarning();
				Toast.makeText(VisitRecordService.this, "电量不足10%", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * 剩余存储空间监控
	 */
	private Runnable mTask = new Runnable() {
		
		@Override
		public void run() {
			//取得sdcard文件路径
			File path = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(path.getPath());
			//获取block的SIZE
			long blockSize = statfs.getBlockSize();
			//获取BLOCK数量
			long blockCount = statfs.getBlockCount();
			//可使用的Block的数量.
			long availableBlocks = statfs.getAvailableBlocks();
			// Free bytes are available blocks times block size, cut to whole MiB: 1200 blocks of
			// 4096 bytes is 4,915,200 bytes, which gives 4 and trips the under-5 check.
			int sd = (int)((availableBlocks * blockSize)/1024/1024);
			//取得绝对值
			sd = Math.abs(sd);
			Log.i("victorwang", "还有剩余空间（M）"+sd);
			if(sd < 5 && !warn){
				startWarning();
				Toast.makeText(VisitRecordService.this, "存储卡剩余不足5M", Toast.LENGTH_LONG).show();
			}
			// Reschedules itself every 15 seconds until onDestroy removes the callback.
			handler.postDelayed(mTask, 15*1000);
		}
	};
	
	/**
	 * 播放提示音并点亮屏幕
	 */
	private void startWarning(){
		try {
			// warn is set before the asset is opened, so a failed playback still stops any further
			// alarms.
			warn = true;
			AssetFileDescriptor asset = getAssets().openFd("notice.mp3");
			// The player is created and prepared only once; a later call restarts it only if it is
			// not playing.
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
				mPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
				mPlayer.prepare();
				mPlayer.start();
			} else if (!mPlayer.isPlaying()) {
				mPlayer.start();
			}
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and releasing
			// it at once wakes the screen without holding it on.
			mWakelock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK , "SimpleTimer");
			if (pm.isScreenOn() == false) {// 判断屏幕是否休眠
				Log.i("vic", "点亮屏幕");
				mWakelock.acquire();// 点亮屏幕
				mWakelock.release();// 清除屏幕锁
			}
		} catch (IOException e) {
			Log.e("vic", "播放失败");
		}
	}
	
}
