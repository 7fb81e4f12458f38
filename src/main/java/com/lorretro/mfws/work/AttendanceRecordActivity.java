/*
 * Shows a month of attendance, five counters and a detail list, for the signed-in user or for a
 * staff member picked in TrackFrameworkActivity. onCreate wires the views and asks
 * GetCheckOnInfoRequest for the current month. The month picker and the staff picker both call
 * getInfoAndRefresh, which adds the staff id and starts the request. The handler fills the
 * counters and rebuilds the list adapter from the reply. flag, selectId, tempY and tempM carry the
 * chosen person and month between these calls, and a 600 reply signs the user out.
 */
package com.lorretro.mfws.work;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.work.left.ImgHead;
import com.lorretro.mfws.work.left.fragmenttest.SlidingMenu;
import com.lorretro.mfws.work.left.roundhead.CircularImage;
import com.lorretro.mfws.work.request.GetCheckOnInfoRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**   
 * 考勤记录页面   
 */
public class AttendanceRecordActivity extends BaseActivity {
	private ListView mListView;
	public SlidingMenu menu;
	private Calendar calendar;

	private DatePickerDialog dialog;
	private ImageView iv_spinner;
	private ImageView iv_back_attendance_record;
	public ImageView iv_all_people_listview_adapter;

	private ImageView iv_all_attendance_record;
	public ListView list_all_people;
	public Context mContext;
	public LayoutInflater inflater;
	/**
	 * Used as both the request code and the expected result code of the staff picker; FLUSH,
	 * matched the same way, reloads the month last requested.
	 */
	public static final int STAFF = 1;
	public static final int FLUSH = 10;
	/**
	 * True while showing the signed-in user; set false once another staff member is chosen, after
	 * which requests use selectId.
	 */
	public boolean flag =true;

	private TextView tv_exception;
	private TextView tv_askforleave;
	private TextView tv_unclock;
	private TextView tv_late;
	private TextView tv_early;
	private TextView tv_date;
	
	public CircularImage iv_face;
	public TextView tv_face_name;
	public EditText edt_fragment_search;
	public Button btn_fragment_search;
	public TextView tv_person;
	public LinearLayout all_first, all_sec, all_third, all_four;
	public String str_edt;
	public String selectId;
	private TrackFrameworkStaff eSelect;
	private List<List> detialInfo;
	public String rsysTime;
	/**
	 * Year and month strings of the latest request, kept so a FLUSH result can repeat it.
	 */
	private String attendanceYear, attendanceMonth;
	ArrayList<HashMap<String, Object>> list = null;
	private WorkDeialAdapter adapter;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					tv_exception.setText(msg.getData().getString("wrong_place_count"));
					tv_askforleave.setText(msg.getData().getString("leave_count"));
					tv_unclock.setText(msg.getData().getString("none_count"));
					tv_late.setText(msg.getData().getString("late_count"));
					tv_early.setText(msg.getData().getString("early_count"));
					// sys_time is kept so updateListView can pass it into each new adapter.
					rsysTime = msg.getData().getString("sys_time");
					
					// obj holds the detail rows as a list of lists. A reply of exactly one empty
					// inner list counts as "no data" and clears the screen. A null list leaves the
					// old rows showing, because updateListView skips null.
					detialInfo = (List<List>) msg.obj;
					boolean emFlag = true;
					if (detialInfo != null && detialInfo.size() == 1
							&& detialInfo.get(0) != null && detialInfo.get(0).size() == 0) {
						Toast.makeText(mContext, "没有查询到所选时间的数据^_^", Toast.LENGTH_SHORT).show();
						emptyDisplay();
						emFlag = false;
					} 
					if (emFlag) { //有数据则更新listview
						updateListView();
					}
					break;
				case 1:
					Toast.makeText(mContext, msg.getData().getString("msg"),Toast.LENGTH_SHORT).show();
					// The failure text is shown and counters and list are reset, so figures from
					// another month or person do not stay on screen.
					emptyDisplay();
					break;
				case 600:
					//停止定位服务
					stopService(new Intent(mContext, LocationService.class));
					MfwsApplication.getCustomApplication().clearPrefs(true);
					// isPopWin stops repeated 600 replies from stacking dialogs; it is set back to
					// true only when OK is pressed.
					if(isPopWin){
						Log.e("WorkTrackActivity", "-------------PointRequest600--------------");
						isPopWin=false;
						AlertDialog alertDialog = new AlertDialog.Builder(mContext).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(mContext, Login.class);
								startActivity(intent);
								// Login is started first, then every activity tracked by
								// activityManager is closed.
								activityManager.finishAllActivity();
								isPopWin=true;
							}
						}).create();
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.setCancelable(false);
						alertDialog.show();						
					}
					break;
				case 10000://网络错误
					Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_SHORT).show();
					break;	
				// Other codes are ignored, leaving the screen as it was.
				default:
					break;
			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance_record);
		mContext = this;
		inflater = LayoutInflater.from(mContext);

		initView();
		setOn();
		
		//默认以当前日期数据进行加载
		Bundle bundle = new Bundle();
		Calendar c = Calendar.getInstance();
		bundle.putString("year", c.get(Calendar.YEAR) + "");
		bundle.putString("month", (c.get(Calendar.MONTH) + 1) + "");
		getInfoAndRefresh(bundle);
	}

	void getInfoAndRefresh(Bundle bundle){
		// flag decides whose data is loaded; onActivityResult sets it false before calling here
		// with a new staff member.
		if (!flag) {
			bundle.putString("id", selectId);
		} else {
			bundle.putString("id", MfwsApplication.getCustomApplication().getUserId_2());
		}
		
		attendanceYear = bundle.getString("year");
		attendanceMonth = bundle.getString("month");
		
		// A new task on each call, since an AsyncTask instance runs only once; the reply arrives
		// through handler.
		new GetCheckOnInfoRequest(mContext, handler, bundle).execute();
	}
	
	private void emptyDisplay() {
		tv_exception.setText("0");
		tv_askforleave.setText("0");
		tv_unclock.setText("0");
		tv_late.setText("0");
		tv_early.setText("0");
		
		// An empty list rather than null, so updateListView still rebuilds the adapter and the old
		// rows disappear.
		detialInfo = new ArrayList<List>();
		updateListView();
	}

	private void initView() {

		iv_face = (CircularImage) findViewById(R.id.iv_face);
		tv_face_name = (TextView) findViewById(R.id.tv_face_name);

		iv_back_attendance_record = (ImageView) findViewById(R.id.iv_back_attendance_record);
		iv_all_attendance_record = (ImageView) findViewById(R.id.iv_all_attendance_record);
		tv_date=(TextView) findViewById(R.id.tv_date);
		iv_spinner = (ImageView) findViewById(R.id.iv_spinner);

		new ImgHead(mContext, iv_face,MfwsApplication.getCustomApplication().getUserId_2(),"ATTEN");
		tv_face_name.setText(MfwsApplication.getCustomApplication().getRealName());

		tv_exception = (TextView) findViewById(R.id.tv_exception);
		tv_askforleave = (TextView) findViewById(R.id.tv_askforleave);
		tv_unclock = (TextView) findViewById(R.id.tv_unclock);
		tv_late = (TextView) findViewById(R.id.tv_late);
		tv_early = (TextView) findViewById(R.id.tv_early);
		
		mListView = (ListView) findViewById(R.id.list_attendance_record);
	}

	private void updateListView() {
		if (detialInfo != null) {
			// A new adapter each time carries the latest sys_time along with the rows.
			adapter = new WorkDeialAdapter(mContext, detialInfo, rsysTime);
			mListView.setAdapter(adapter);
		}
	}
	private void setOn() {
		iv_back_attendance_record.setOnClickListener(baseBackListener);
		iv_all_attendance_record.setOnClickListener(iv_allOnClick);
		iv_spinner.setOnClickListener(spinnerOnClick);

		// This label format matches the one built in onDateSet: the year, then the month without a
		// leading zero.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月");
		String date = sdf.format(new Date());
		tv_date.setText(date);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	View.OnClickListener iv_allOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			// eSelect is null until a staff member has been returned once; after that the picker
			// receives the last choice.
			bundle.putSerializable("select", eSelect);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(mContext, TrackFrameworkActivity.class);
			startActivityForResult(intent, STAFF);
		}

	};

	/**
	 * Last picked year and 1-based month; -1 means nothing has been picked yet, so the current
	 * month is used instead.
	 */
	int tempY = -1;
	int tempM = -1;
	View.OnClickListener spinnerOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			calendar = Calendar.getInstance();

			// Reopening shows the last pick: tempM is 1-based, so a stored 3 is passed as index 2.
			// The day is always today's day of the month.
			dialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					
					// The picker's month is 0-based and never negative, so this always adds one;
					// for example, index 0 becomes 1.
					if (monthOfYear >=0 ) {
						monthOfYear+=1;
					}
					
					String dateStr = new StringBuilder()
							.append(year).append("年")
							.append(monthOfYear).append("月").toString();
					
					tempY = year;
					tempM = monthOfYear;
					
					tv_date.setText(dateStr);
					Bundle bundle = new Bundle();
					bundle.putString("year", year+"");
					bundle.putString("month", monthOfYear+"");
					getInfoAndRefresh(bundle);
				}
			} , -1 == tempY ? calendar.get(Calendar.YEAR) : tempY, -1 == tempM ? calendar.get(Calendar.MONTH) : tempM - 1, calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();

			// 隐藏日期选择器中的“日”列
			DatePicker dp = findDatePicker((ViewGroup) dialog.getWindow().getDecorView());
            // The search runs after show() so the dialog's views exist. The nested path hides the
            // third child of the picker's inner layout as the day column, and so depends on how
            // the platform lays out DatePicker.
            if (dp != null) {
            	((ViewGroup)((ViewGroup)dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
            }

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result that carries STAFF as both request and result code is read as a staff
		// choice.
		if (requestCode == AttendanceRecordActivity.STAFF
				&& resultCode == AttendanceRecordActivity.STAFF) {
			// The usercode extra carries a TrackFrameworkStaff; only the name and id of its first
			// staff entry are used.
			eSelect = (TrackFrameworkStaff) data.getExtras().get("usercode");
			Log.i("`1", eSelect.getStaffInfo().get(0).get("name"));
			System.out.println(eSelect.getStaffInfo().get(0).get("name") + "jajfja ");
			String strName = eSelect.getStaffInfo().get(0).get("name");
			// An empty name or the person already shown triggers no reload; the check compares
			// names only.
			if ((strName == null || "".equals(strName)) || strName.equals(tv_face_name.getText().toString().trim())) {
				
			} else {
				tv_face_name.setText(eSelect.getStaffInfo().get(0).get("name"));
				selectId = eSelect.getStaffInfo().get(0).get("id");
				new ImgHead(mContext, iv_face, eSelect.getStaffInfo().get(0).get("id"),"ATTEN_ONRESULT");
				
				Bundle bundle = new Bundle();
				calendar = Calendar.getInstance();
				
				// Keeps the month already on screen: the last picked month, or the current month
				// if none was picked.
				bundle.putString("year", -1 == tempY ? calendar.get(Calendar.YEAR)+"" : tempY+"");
				bundle.putString("month",-1 == tempM ? (calendar.get(Calendar.MONTH)+1)+"" : tempM+"");
				
				// Counters and list are cleared first, so the previous person's figures do not
				// remain while the request runs.
				emptyDisplay();
				// flag must be false before getInfoAndRefresh, so the bundle gets selectId rather
				// than the signed-in user's id.
				flag = false;
				getInfoAndRefresh(bundle);
			}

		}else if (requestCode == AttendanceRecordActivity.FLUSH && resultCode == AttendanceRecordActivity.FLUSH) 
		{
			Bundle bundle = new Bundle();
			bundle.putString("year", attendanceYear);
			bundle.putString("month", attendanceMonth);
			
			// Repeats the last request with the stored year and month and the person currently
			// selected by flag.
			getInfoAndRefresh(bundle);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Depth-first search of the view tree; returns the first DatePicker found, or null when the
	 * group is null or holds none.
	 */
	private DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null) {
						return result;
					}
				}
			}
		}
		return null;
	}

}
