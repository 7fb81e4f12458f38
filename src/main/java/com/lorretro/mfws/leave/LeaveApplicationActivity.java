/*
 * Collects a leave application (type, start and end time, description and one approver) and
 * submits it through LeaveAppRequest. The type, the approver and the description are picked in
 * other activities started for result. onActivityResult copies what they return into fields and
 * views, while the two dates are written straight into their TextViews by DateTimePickDialogUtil.
 * Submit packs everything into a Bundle and checks it with validLeaveData. The request then
 * reports back through handler, which closes the screen on success, shows a toast on failure, or
 * forces a new login on code 600.
 */
package com.lorretro.mfws.leave;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.leave.request.LeaveAppRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.DateTimePickDialogUtil;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.ViewHolder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class LeaveApplicationActivity extends BaseActivity {
	// Used only to format the picker's starting value; compare_date parses with its own
	// "yyyy-MM-dd HH:mm" pattern, so changing one does not change the other.
	SimpleDateFormat myFmt = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	// Created once with the activity, so each picker opens at the time the screen was created, not
	// the time of the tap.
	Date date = new Date();
	
	// Filled from the map returned with resultCode 2 and null until then; resetLeaveInfo clears
	// the visible type text but not these fields.
	String type_id;
	String type_name;
	// Id and name of the single chosen approver; null or empty means none, which validLeaveData
	// rejects first.
	String checking_id;
	String checking_name;
	
	Map<String, String> personMap;
	Map<String, String> typeMap;
	
	private Context mContext;
	
	private LinearLayout dateStart;
	private LinearLayout dateEnd;
	private LinearLayout leaveType;
	private LinearLayout leaveDes;
	private TextView tvType;
	private TextView tvDateStart;
	private TextView tvDateEnd;
	private TextView tvleaveDes;
	private TextView contentDes;
	private TextView desType;
	private TextView desDateStart;
	private TextView desDateEnd;
	private TextView tvSubmit;
	private TextView tvReset;
	private ImageView imgBtnBack;
	private ListView leaderListView;
	
	private LayoutInflater mInflater = null;
	// Rows of the approver list; it holds at most one map because every new pick clears it before
	// adding.
	private List<Map<String, String>> listRequest = new ArrayList<Map<String,String>>();

	private BaseAdapter baseAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// Recycled rows keep old content, so resetItem has to set every view on each call,
			// including the photo fallback.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.leader_item, null);
			}
			resetItem(position, convertView);
			return convertView;
		}

		@Override
		public int getCount() {
			return listRequest == null ? 0 : listRequest.size();
		}

		@Override
		public Object getItem(int position) {
			return listRequest.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_leave_application);
		
        RelativeLayout addPerson = (RelativeLayout) this.findViewById(R.id.addPerson);
        
        mContext = this;
        
    	mInflater = LayoutInflater.from(this);
        
        addPerson.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mContext, LeaveAddPersonActivity.class);
				startActivityForResult(intent, 1);
			}
		});
        
        dateStart = (LinearLayout) findViewById(R.id.leave_dateStart);
        dateEnd = (LinearLayout) findViewById(R.id.leave_dateEnd);
        leaveType = (LinearLayout) findViewById(R.id.leave_Type);
        leaveDes = (LinearLayout) findViewById(R.id.leave_des);
        tvType = (TextView) leaveType.findViewById(R.id.content);
        tvDateStart = (TextView) dateStart.findViewById(R.id.content);
        tvDateEnd = (TextView) dateEnd.findViewById(R.id.content);
        desType = (TextView) leaveType.findViewById(R.id.textDes);
        desDateStart = (TextView) dateStart.findViewById(R.id.textDes);
        desDateEnd = (TextView) dateEnd.findViewById(R.id.textDes);
        tvleaveDes = (TextView) leaveDes.findViewById(R.id.textDes);
        contentDes = (TextView) leaveDes.findViewById(R.id.content);
        tvSubmit = (TextView) findViewById(R.id.tvSubmit);
        tvReset = (TextView) findViewById(R.id.reset);
        
		tvleaveDes.setText("说明");
				
        tvType.setText("");
        tvDateStart.setText("");
        tvDateEnd.setText("");
        
        desType.setText("请假类型");
        desDateStart.setText("开始时间");
        desDateEnd.setText("结束时间");
        leaderListView = (ListView) findViewById(R.id.leader_list);
        leaderListView.setAdapter(baseAdapter);
        // A tap on the approver row (shown with a close icon) removes the approver by clearing
        // both the id and the list.
        leaderListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				checking_id = "";
				checking_name = "";
				listRequest.clear();
				baseAdapter.notifyDataSetChanged();
			}
		});
        
        dateStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each tap builds a new picker seeded with the creation-time date; the chosen
				// value lands directly in tvDateStart.
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
						LeaveApplicationActivity.this, myFmt.format(date));
				dateTimePicKDialog.dateTimePicKDialog(tvDateStart);
			}
		});
        
        dateEnd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
						LeaveApplicationActivity.this, myFmt.format(date));
				dateTimePicKDialog.dateTimePicKDialog(tvDateEnd);
			}
		});
        
        leaveType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mContext, LeaveTypeSelectActivity.class);
				startActivityForResult(intent, 2);
			}
		});

        leaveDes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("title", "请假说明");
				intent.putExtra("content", contentDes.getText().toString());
				intent.setClass(mContext, LeaveDesActivity.class);
				startActivityForResult(intent, 0);
			}
		});
        
		imgBtnBack = (ImageView) this.findViewById(R.id.titlebar_left);
		imgBtnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_OK);
				activityManager.popOneActivity(LeaveApplicationActivity.this);
			}
		});
		
        tvSubmit.setOnClickListener(new OnClickListener() {
        	public void onClick(View arg0) {
        		String user_id = MfwsApplication.getCustomApplication().getUserId_2();
        		String user_name = MfwsApplication.getCustomApplication().getRealName();
        		// The Bundle is built before validation, but validLeaveData reads the views and
        		// checking_id itself, not this Bundle.
        		Bundle bundle = new Bundle();
        		bundle.putString("type_id", type_id);
        		bundle.putString("type_name", type_name);
        		bundle.putString("user_id", user_id);
        		bundle.putString("user_name", user_name);
        		bundle.putString("start_time", tvDateStart.getText().toString());
        		bundle.putString("end_time", tvDateEnd.getText().toString());
        		bundle.putString("description", contentDes.getText().toString());
        		bundle.putString("checking_id", checking_id);
        		bundle.putString("checking_name", checking_name);
        		
        		if(validLeaveData()){
        			// The request's outcome arrives on handler as what 0 (done), 1 (failed, text
        			// under "msg") or 600.
        			new LeaveAppRequest(handler, mContext, bundle).execute();
        		}
        	}
        });
        
		tvReset.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				resetLeaveInfo();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are routed by resultCode, not requestCode. LeaveDesActivity returns RESULT_OK
		// with the edited "content".
		if(RESULT_OK == resultCode){
			
			// Copies the edited description returned by LeaveDesActivity; cancelling returns
			// RESULT_CANCELED, which matches none of these branches.
			contentDes.setText(data.getStringExtra("content"));

		}		
		if(resultCode == 1)
        {
			// Clearing first replaces any earlier approver, so the list never holds more than one.
			listRequest.clear();
			// The returned "map" must contain "id" and "real_name"; the whole map is also kept as
			// the row data for resetItem.
			personMap = (Map<String, String>) data.getSerializableExtra("map");
			checking_id = personMap.get("id");
			checking_name = personMap.get("real_name");
			listRequest.add(personMap);
			baseAdapter.notifyDataSetChanged();
        }	
		if(resultCode == 2)
        {
			// Only "id" and "type_name" are read; the name is shown and later checked as the
			// required type.
			typeMap = (Map<String, String>) data.getSerializableExtra("map");
			type_id = typeMap.get("id");
			type_name = typeMap.get("type_name");
			tvType.setText(type_name);
        }
	}
	
	
	private void resetItem(int position, View view){
		if(position != listRequest.size()){
			// Row data comes from the approver map: "real_name", "role_name" and an optional local
			// image "path".
			final Map<String,String> leave = listRequest.get(position);
			TextView name = ViewHolder.get(view,R.id.name);
			TextView role = ViewHolder.get(view,R.id.position);
			ImageView iv_select = ViewHolder.get(view,R.id.iv_select);
			ImageView photo = ViewHolder.get(view,R.id.photo);
			
			name.setText(leave.get("real_name"));
			role.setText(leave.get("role_name"));
			
			iv_select.setImageResource(R.drawable.leave_close);
			
			// A missing or unreadable photo falls back to the launcher icon, which also overwrites
			// any photo left in a recycled row.
			Bitmap bitmap = getBitmapByPath(leave.get("path"));
			if(bitmap != null){
				photo.setImageBitmap(bitmap);
			}else {
				photo.setImageResource(R.drawable.ic_launcher);
			}
		}
	}
	
	// Clears everything the user typed or picked and refreshes the list so the approver row
	// disappears.
	private void resetLeaveInfo(){
		tvType.setText("");
		tvDateStart.setText("");
		tvDateEnd.setText("");
		contentDes.setText("");
		listRequest.clear();
		checking_id = "";
		checking_name = "";
		baseAdapter.notifyDataSetChanged();
	}
			
	private Boolean validLeaveData(){		
			// Checks run in a fixed order and stop at the first failure, so only one toast is
			// shown: approver, type, start, end, description, then time order.
			if(checking_id == null || checking_id.equals("")){
				Toast.makeText(mContext, "请选择审批人", Toast.LENGTH_LONG).show();
				return false;
			}else if(tvType.getText().toString() == null || tvType.getText().toString().equals("")){
				Toast.makeText(mContext, "请填写请假类型", Toast.LENGTH_LONG).show();
				return false;
			}else if(tvDateStart.getText().toString() == null || tvDateStart.getText().toString().equals("")){
				Toast.makeText(mContext, "请填写开始时间", Toast.LENGTH_LONG).show();
				return false;				
			}else if(tvDateEnd.getText().toString() == null || tvDateEnd.getText().toString().equals("")){
				Toast.makeText(mContext, "请填写结束时间", Toast.LENGTH_LONG).show();
				return false;
			}else if(contentDes.getText().toString() == null || contentDes.getText().toString().equals("")){
				Toast.makeText(mContext, "请填写请假说明", Toast.LENGTH_LONG).show();
				return  false;
			}else if(compare_date(tvDateStart.getText().toString(), tvDateEnd.getText().toString()) == -1){
				return true;
			}else {
				Toast.makeText(mContext, "结束时间应该大于开始时间", Toast.LENGTH_LONG).show();
				return  false;
			}
			
		}

	// Returns 1 when DATE1 is later than DATE2, -1 when it is earlier, and 0 when the two are
	// equal. Both strings are parsed with the same pattern and compared by epoch milliseconds.
	public int compare_date(String DATE1, String DATE2) {
    	      
    	        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");       
    	        try {     
	            Date dt1 = df.parse(DATE1);     
	            Date dt2 = df.parse(DATE2);     
	            if (dt1.getTime() > dt2.getTime()) {     
	                System.out.println("dt1 在dt2前"); 
	                return 1;
	            } else if (dt1.getTime() < dt2.getTime()) {     
	                System.out.println("dt1在dt2后");
	                return -1;
	            } else {     
	                return 0;     
	            }     
    	        } catch (Exception exception) {     
    		exception.printStackTrace();     
    	        }     
    	        // A parse failure also ends here with 0, so text in any other format is treated
    	        // like equal times and validLeaveData rejects it.
    	        return 0;     
    	    }		
	// Created during field initialisation on the main thread, so messages from LeaveAppRequest are
	// handled where views and toasts may be touched.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msgStr = msg.getData().getString("msg");
			switch (msg.what) {
				case 0:
					activityManager.popOneActivity(LeaveApplicationActivity.this);
					break;
				case 1:
					Toast.makeText(mContext, "提交失败：" + msgStr, Toast.LENGTH_LONG).show();				
					break;
				case 600:
					// Code 600 stops location tracking and clears stored preferences before any
					// dialog is shown, so both happen even when isPopWin is false.
					stopService(new Intent(mContext, LocationService.class));
					MfwsApplication.getCustomApplication().clearPrefs(true);
					
					// isPopWin is set false before showing and true again only after confirming,
					// so repeated 600 messages show one dialog.
					if(isPopWin){
						Log.e("WorkTrackActivity", "-------------LineRequest600--------------");
						isPopWin = false;
						AlertDialog alertDialog = new AlertDialog.Builder(mContext)
								.setMessage("已在其他设备登录，请重新登录！")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(mContext, Login.class);
										startActivity(intent);
										// Finishing every activity after starting Login keeps the
										// user from returning to screens of the old session.
										activityManager.finishAllActivity();
										isPopWin = true;
									}
								}).create();

						// Cancelling is disabled both on outside touch and on back, so the only
						// way out is the button that goes to Login.
						alertDialog.setCanceledOnTouchOutside(false);//点击屏幕不影响窗口的消失
						alertDialog.setCancelable(false);
						alertDialog.show();
					}
				default:
					break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets RESULT_OK before popping. Every key returns false, so none is reported as
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			activityManager.popOneActivity(LeaveApplicationActivity.this);
		}
		return false;
	}
	
	// Returns null for an empty path or a file that does not exist; otherwise the decode result is
	// passed through unchanged.
	private Bitmap getBitmapByPath(String path){
		if(!StringUtil.empty(path)){
			File file = new File(path);
			if(file.exists()){
				BitmapFactory.Options opts  = new BitmapFactory.Options ();
				// A sample size of 2 halves width and height, so a 400x400 image decodes to
				// 200x200, a quarter of the pixels.
				opts.inSampleSize = 2;
				return BitmapFactory.decodeFile(path, opts);
	        }else{
	        	return null;
	        }
		}else{
			return null;
		}
	}
	
}
