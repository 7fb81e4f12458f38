/*
 * Prompt shown after an abnormal punch, asking whether to file the supplementary record now or
 * later. onCreate copies the location, punch label, status, time, coordinates and day from the
 * launching intent, trimming the time to hours and minutes. Either "now" view forwards these
 * values, plus the current user id, to the record screen and closes this prompt. Either "later"
 * view uses BaseActivity's baseBackListener.
 */
package com.lorretro.mfws.work;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.util.MfwsApplication;

/**提醒是否立即补录位置界面
 */
public class ExceptionActivity extends BaseActivity implements View.OnClickListener{

	public RelativeLayout rl_now_exception_dialog, rl_later_exception_dialog;
	public TextView tv_now_exception_dialog,tv_later_exception_dialog;
	public String strLocation,strClock;//接收位置
	public String status;
	public String time,strTime;//时间
	public String exc_location_status;      //根据位置得出的状态
	public String exc_time_status_early;      //根据早退时间得出的状态
	public String exc_time_status_late;            //根据迟到时间得出的状态
	public double currentLonStr,currentLatStr;
	public String strDate;
	
	@Override     
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exception_dialog);
		Intent intent=getIntent();
		strLocation=intent.getStringExtra("location");
		strClock=intent.getStringExtra("clock");
        status = intent.getStringExtra("status");
        strTime= intent.getStringExtra("time");
        // Keeps HH:mm from the clock text "E HH:mm:ss", whatever the length of the weekday, e.g.
        // "周三 09:00:00" → "09:00". A null time or one shorter than eight characters throws here.
        time = strTime.substring(strTime.length()-8, strTime.length()-3);
        System.out.println("dialog"+status);
        // Read with getDouble, so a coordinate missing from the extras comes through as 0.0.
        currentLonStr = intent.getExtras().getDouble("currentLonStr");
        currentLatStr = intent.getExtras().getDouble("currentLatStr");
         strDate=intent.getStringExtra("day");
        
		initView();
		setOn();
	}
    /**初始化各个button 
     */
	private void initView() {
		rl_now_exception_dialog=(RelativeLayout) findViewById(R.id.rl_now_exception_dialog);
		rl_later_exception_dialog=(RelativeLayout) findViewById(R.id.rl_later_exception_dialog);
		tv_now_exception_dialog=(TextView) findViewById(R.id.tv_now_exception_dialog);
		tv_later_exception_dialog=(TextView) findViewById(R.id.tv_later_exception_dialog);
	}
    /**添加事件
     */
	private void setOn() {
		rl_now_exception_dialog.setOnClickListener(this);    //立即补录
		tv_now_exception_dialog.setOnClickListener(this);    //立即补录
		rl_later_exception_dialog.setOnClickListener(baseBackListener); //稍后补录
		tv_later_exception_dialog.setOnClickListener(baseBackListener);  //稍后补录
	}

	@Override
	public void onClick(View v) {
		// The intent is built before the switch, so a click on any view creates it even when
		// nothing is started.
		Intent intent = new Intent(ExceptionActivity.this,AttendanceRecordExceptionActivity.class);
		switch (v.getId()) {
		// The row and its text view run the same steps, so a tap anywhere on the option behaves
		// the same; the time sent is the trimmed HH:mm, not the raw extra.
		case R.id.rl_now_exception_dialog:  //点击进入补录页面
			intent.putExtra("location", strLocation);
			intent.putExtra("status", status);
			intent.putExtra("currentLonStr", currentLonStr);
			intent.putExtra("currentLatStr", currentLatStr);
			intent.putExtra("clock", strClock);
			intent.putExtra("","");
			intent.putExtra("time",time);
			intent.putExtra("day", strDate);
			intent.putExtra("user_id", MfwsApplication.getCustomApplication().getUserId_2());
			startActivity(intent);
			// Finishing removes the prompt from the back stack, so going back from the record
			// screen does not return here.
			finish();
			break;
		case R.id.tv_now_exception_dialog:
			intent.putExtra("location", strLocation);
			intent.putExtra("status", status);
			intent.putExtra("currentLonStr", currentLonStr);
			intent.putExtra("currentLatStr", currentLatStr);
			intent.putExtra("clock", strClock);
			intent.putExtra("","");
			intent.putExtra("time",time);
			intent.putExtra("day", strDate);
			intent.putExtra("user_id", MfwsApplication.getCustomApplication().getUserId_2());
			// Same forwarding as the row above, kept in step with it: a change to the extras must
			// be made in both cases.
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		
	}
}
