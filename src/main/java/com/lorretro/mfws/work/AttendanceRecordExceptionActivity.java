/*
 * Shows one attendance clock-in exception record and lets its owner submit a remark about it once.
 * onCreate reads the record from intent extras, maps the clock type to duty_type 1–4 and the
 * status code to a reason text, and loads up to four photos. Photos are read from a local folder
 * built from user_id, flag_day and duty_type; missing ones are downloaded and shown when
 * getPicHandler reports them. The remark is edited in ExceRecordRemarkActivity, and
 * onActivityResult writes it into description. On submit the remark is saved to SharedPreferences
 * and, after a confirmation dialog, sent by CheckOnAppendRequest, whose outcome handler shows.
 */
package com.lorretro.mfws.work;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.visit.VisitHDPicBrowseActivity;
import com.lorretro.mfws.work.request.AttendanceGetFileRequest;
import com.lorretro.mfws.work.request.CheckOnAppendRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AttendanceRecordExceptionActivity extends BaseActivity implements View.OnClickListener {
	
	public TextView tv1, tv2; 
	private  LinearLayout photoZone;
	public RelativeLayout rl_attend_exc;  //异常说明填写区域
	public Button btn_submit_exce_record; //提交按钮
	public Button btn_exce_record_dialog_cancel;
	public Button btn_exce_record_dialog_sure;
	public EditText edt_exce_record_dialog;
	public TextView tv_time_exce; //迟到早退时间
	private ImageView iv_back_attendance_record_exception;
	private ImageView iv_attendance_exception_remark;
	public  TextView tv_remark_exception;
	public String status;  //打卡结果状态
	public String exc_time_status_early;  //迟到早退
	public String exc_time_status_late;
	public String exc_location_status;    //位置
	public String description;
	public String record_id;
	public String strDate;
	public String strClock;  //打卡类型
	public String pos;
	public String time;
	public String str_date;
	/**
	 * Set in onCreate from strClock: 1 for a morning clock-in, 2 for morning clock-out, 3 for
	 * afternoon clock-in, 4 for anything else. It is part of the preference key and of the photo
	 * folder path.
	 */
	public int duty_type;
	public static int MODE=Context.MODE_PRIVATE;
	private final String PIC="1";
	private String[] pids;
	private String user_id,flag_day,login_id;
	/**
	 * Four photo slots. The id at index i of pids is shown in slot i.
	 */
	private ImageView[] pics=new ImageView[4];
	public ImageView visit_iv_photo1_excep_record,
		 visit_iv_photo2_excep_record,visit_iv_photo3_excep_record,visit_iv_photo4_excep_record;
	public SharedPreferences sharedpreferences;
	   public AlertDialog dialog;
		public LayoutInflater inflater;
		public FragmentPagerAdapter pagerAdapter;
		public String date;
	public TextView tv_date_attendance_exception,tv_attendance_exception_position,tv_attendance_exception_amoff,visit_tv_photo_dialog_clock; 	
	public TextView tv_attendance_exception_reason;
	/**
	 * Saved remarks for today and the current user, one per duty type 1–4. They are read with keys
	 * of the form date_userId_n in onCreate.
	 */
	public String storedPreference_1,storedPreference_2,storedPreference_3,storedPreference_4;
	/**
	* 错误
	* 用户处理网络联接错误
	*/
	private static final int ERROR = 10000;
	/**已在其他设备登录*/
	private static final int TOKEN_EXCEPTION=600;
	/**提交结果*/
	private static final int COMMIT_RESULT = 0;
	public String str_remark;	
	/**获取数据失败*/
	private static final int GETDATA_FAILED = 1;
	public Context mContext;
	/**
	 * Handles the results posted by CheckOnAppendRequest, which is given this handler on submit.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COMMIT_RESULT://提交结果
				// arg1 1 means failure and 0 means success. On success FLUSH is returned to the
				// caller and this screen is closed.
				if(1==msg.arg1){
					Toast.makeText(mContext, "操作失败,请稍候再试", Toast.LENGTH_LONG).show();
				}else if(msg.arg1==0){
					Toast.makeText(mContext, "提交成功!", Toast.LENGTH_LONG).show();
					AttendanceRecordExceptionActivity.this.setResult(AttendanceRecordActivity.FLUSH);
					activityManager.popOneActivity(AttendanceRecordExceptionActivity.this);	
				}				
			    break;
				case GETDATA_FAILED://获取数据失败
					Toast.makeText(mContext, "获取数据失败", Toast.LENGTH_SHORT).show();
					break;
				case ERROR://网络错误
					Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_SHORT).show();
					break;
				case TOKEN_EXCEPTION://已在其他设备登录
					stopService(new Intent(mContext, LocationService.class));
					MfwsApplication.getCustomApplication().clearPrefs(true);	
					// isPopWin lets only one re-login dialog show at a time. It is set back to
					// true only after OK is pressed.
					if(isPopWin){
						Log.e("WorkTrackActivity", "-------------PointRequest600--------------");
						isPopWin=false;
						AlertDialog alertDialog=new AlertDialog.Builder(mContext)
						.setMessage("已在其他设备登录，请重新登录！")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent=new Intent(mContext,Login.class);
								startActivity(intent);
								// Opens the login screen and closes every activity tracked by
								// activityManager. The dialog cannot be dismissed any other way.
								activityManager.finishAllActivity();
								isPopWin=true;
							}
						}).create();
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.setCancelable(false);
						alertDialog.show();

					}
					break;
			}	
			
		}
	};
	
	/**
	 * msg.obj carries the id of a picture that has finished downloading. updatePic then reloads it
	 * from disk.
	 */
	private Handler getPicHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 获取到图片
				String id = (String) msg.obj;
				updatePic(id);
				break;			
			}
		};
	};
	
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Today's date, set when the activity is constructed. onCreate replaces it with the "day"
	 * extra when one is present, and the submit request sends it.
	 */
	String day = sf.format(new Date());
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attendance_record_exception);
		mContext=this;
		//初始化控件
		initView();	
		/*获取当前的日期 */
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		date=dateformat.format(new Date(System.currentTimeMillis()));
		
		String userId = MfwsApplication.getCustomApplication().getUserId_2();
		
		/*读取本地保存的记录 */
		sharedpreferences = mContext.getSharedPreferences("saveInfo", MODE);
		// The key uses today's date, not the record's day. It matches the key the submit button
		// writes, so a remark saved today for the same duty type is read back here.
		storedPreference_1=sharedpreferences.getString(date+"_"+userId+"_"+"1", "");
		storedPreference_2=sharedpreferences.getString(date+"_"+userId+"_"+"2", "");
		storedPreference_3=sharedpreferences.getString(date+"_"+userId+"_"+"3", "");
		storedPreference_4=sharedpreferences.getString(date+"_"+userId+"_"+"4", "");
		//获取屏幕分辨率
		DisplayMetrics dm = new   DisplayMetrics();     
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);   
		//获取intent传来的数据
		Intent intent=getIntent();
		//上下班打卡地点
		pos=intent.getStringExtra("location");
		//迟到早退，地点异常
		status=intent.getStringExtra("status");
		
		time=intent.getStringExtra("time");
		
		user_id=intent.getStringExtra("user_id");
		login_id=MfwsApplication.getCustomApplication().getUserId_2();
		
		flag_day = intent.getStringExtra("flag_day");
		//上下班打卡状态
		strClock=intent.getStringExtra("clock");
		
		//考勤异常说明
		description=intent.getStringExtra("description");
		
		//设置迟到或者早退的时间
		tv_time_exce.setText(time);
		// strClock is set here again because it was still null when initView ran.
		tv_attendance_exception_amoff.setText(strClock);
		//获得年月日
		str_date=intent.getStringExtra("day") == null?day:intent.getStringExtra("day");
		
		// A record day such as 2020-03-05 is kept as is. With no "day" extra, the date stays
		// today's.
		day = intent.getStringExtra("day") == null?day:intent.getStringExtra("day");
		// Strings are matched by value through equals, and the == test only adds a reference
		// check. For example, "下午上班" gives 3, while null or any unlisted text falls to 4.
		if("上班打卡"==strClock||"上班打卡".equals(strClock)
				||"上午上班"==strClock||"上午上班".equals(strClock)){
			duty_type=1;
		}else if("上午下班"==strClock||"上午下班".equals(strClock)){
			duty_type=2;
		}else if("下午上班"==strClock||"下午上班".equals(strClock)){
			duty_type=3;
		}else{
			duty_type=4;
		}
		tv_attendance_exception_reason=(TextView) findViewById(R.id.tv_attendance_exception_reason);		
		// status is a three-character code: the first character marks late, the second early, and
		// the third a location problem. For "000" the time shows 未打卡 in red and tv1/tv2 are
		// hidden. An unlisted code leaves the reason text unchanged.
		if("100"==status||"100".equals(status)){
			tv_attendance_exception_reason.setText("迟到");
		}else if("010"==status||"010".equals(status)){
			tv_attendance_exception_reason.setText("早退");
		}else if("001"==status||"001".equals(status)){
			tv_attendance_exception_reason.setText("地点异常");
		}else if("101"==status||"101".equals(status)){
			tv_attendance_exception_reason.setText("迟到，地点异常");	
		}else if("011"==status||"011".equals(status)){
			tv_attendance_exception_reason.setText("早退，地点异常");
		}else if("000"==status||"000".equals(status)){
			tv_time_exce.setTextColor(getResources().getColor(R.color.red));
			tv_time_exce.setText("未打卡");
			tv1.setVisibility(View.GONE);
			tv2.setVisibility(View.GONE);
		}
		tv_remark_exception.setText(description);
		//设置监听器		
		setOn();
		tv_attendance_exception_position.setText(pos);
		// Requires str_date in yyyy-MM-dd form with at least two hyphens; it becomes yyyy年MM月dd日.
		// Without a "day" extra it is today. Fewer hyphens throw here.
		tv_date_attendance_exception.setText(str_date.substring(0,str_date.indexOf("-"))+"年"+str_date.substring(str_date.indexOf("-")+1, str_date.lastIndexOf("-"))+"月"+str_date.substring(str_date.lastIndexOf("-")+1, str_date.length())+"日");
		
		//加载图片
		String p_ids = intent.getStringExtra("pids");
		if(StringUtil.notEmpty(p_ids)){
			// Ids are comma-separated, for example "a,b" gives two slots. setPicsBackground tags
			// those slots so clicks on them open the browser.
			pids = p_ids.split(",");
			photoZone.setVisibility(View.VISIBLE);
			setPicsBackground(pids.length);
			//查找图片
			for(int i = 0;i< pids.length ;i++){
				// The file name in the local folder is the picture id. Files not found there are
				// fetched with getPic and filled in later by updatePic.
				Bitmap bitmap = getBitmapByPicPath(getPicPath() + pids[i]);
				if (bitmap != null) {
					pics[i].setImageBitmap(bitmap);
				} else {
					getPic(pids[i], getPicPath() + pids[i]);
				}
			}
		}
		// Also covers a missing "pids" extra, where pids stays null.
		if(pids==null||pids.length==0){
			photoZone.setVisibility(View.GONE);
		}
	}
	/**
	 * 提交按钮显示条件
	 */
	private boolean checkPic(){
		// Returns true in both branches. The else branch also enables the submit button, so the
		// confirmation dialog is shown whenever description is non-empty.
		if(storedPreference_1==null&&"".equals(storedPreference_1)
				&&storedPreference_2==null&&"".equals(storedPreference_2)
				&&storedPreference_3==null&&"".equals(storedPreference_3)
				&&storedPreference_4==null&&"".equals(storedPreference_4)){
			return true;
		}else{
			btn_submit_exce_record.setEnabled(true);
			return true;
		}
	}
	/*控件的初始化
	 * 
	 *上下班打卡地点
	 */
	private void initView() {
		tv1=(TextView)findViewById(R.id.tv1);
		tv2=(TextView)findViewById(R.id.tv2);
		photoZone = (LinearLayout)findViewById(R.id.photo_zone);
		rl_attend_exc=(RelativeLayout) findViewById(R.id.rl_attend_exc);		
		btn_submit_exce_record=(Button)findViewById(R.id.btn_submit_exce_record);
		tv_time_exce=(TextView)findViewById(R.id.tv_time_exce);
		iv_back_attendance_record_exception=(ImageView)findViewById(R.id.iv_back_attendance_record_exception);
		iv_attendance_exception_remark=(ImageView)findViewById(R.id.iv_attendance_exception_remark);
		tv_remark_exception=(TextView) findViewById(R.id.tv_remark_exception);
		
		visit_iv_photo1_excep_record=
			(ImageView)findViewById(R.id.visit_iv_photo1_excep_record);
		visit_iv_photo2_excep_record=
			(ImageView)findViewById(R.id.visit_iv_photo2_excep_record);
		visit_iv_photo3_excep_record=
			(ImageView)findViewById(R.id.visit_iv_photo3_excep_record);	
		visit_iv_photo4_excep_record=
			(ImageView)findViewById(R.id.visit_iv_photo4_excep_record);
		pics[0] = visit_iv_photo1_excep_record;
		pics[1] = visit_iv_photo2_excep_record;
		pics[2] = visit_iv_photo3_excep_record;
		pics[3] = visit_iv_photo4_excep_record;
		visit_tv_photo_dialog_clock=(TextView) findViewById(R.id.visit_tv_photo_dialog_clock);	
		tv_date_attendance_exception=(TextView) findViewById(R.id.tv_date_attendance_exception);
		tv_attendance_exception_position=(TextView) findViewById(R.id.tv_attendance_exception_position);
		tv_attendance_exception_amoff=(TextView) findViewById(R.id.tv_attendance_exception_amoff);
		// pos and strClock are not read yet when initView runs, so onCreate sets these views again
		// later.
		tv_attendance_exception_position.setText(pos);
		tv_attendance_exception_amoff.setText(strClock);
	}
	/*
	 * 监听器的设置
	 */
	private void setOn() {	
		// Takes the trimmed text already set from the "description" extra.
		description=tv_remark_exception.getText().toString().trim();
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		inflater = LayoutInflater.from(mContext);
		
		iv_attendance_exception_remark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		this.iv_back_attendance_record_exception.setOnClickListener(baseBackListener);
		
		// Requires the user_id extra. Only when the record belongs to the logged-in user and has
		// no remark yet are the remark area and submit button made active; otherwise the screen is
		// read-only.
		if(user_id.equals(login_id)){
			if(StringUtil.empty(description.trim())){
				rl_attend_exc.setOnClickListener(this);	
				btn_submit_exce_record.setVisibility(View.VISIBLE);
				btn_submit_exce_record.setOnClickListener(this);
			}
		}
		
		// Clicks on the photo slots open the browser only for slots tagged "1" by
		// setPicsBackground.
		visit_iv_photo1_excep_record.setOnClickListener(this);
		visit_iv_photo2_excep_record.setOnClickListener(this);
		visit_iv_photo3_excep_record.setOnClickListener(this);
		visit_iv_photo4_excep_record.setOnClickListener(this);
		
	}
	/**
	 * 输入考勤异常变化备注
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_attend_exc:
			// Opens the remark editor with the current text, using request code 10.
			// onActivityResult checks only the result code.
			Intent intent = new Intent(this,ExceRecordRemarkActivity.class);
			Bundle b=new Bundle();
			b.putString("description", tv_remark_exception.getText()+"");			
			intent.putExtras(b);			
			startActivityForResult(intent, 10);
			break;
		case R.id.visit_iv_photo1_excep_record:
			if("1".equals(v.getTag())){
				showPics(0);
			}
			break;
		case R.id.visit_iv_photo2_excep_record:
			if("1".equals(v.getTag())){
				showPics(1);
			}
			break;
		case R.id.visit_iv_photo3_excep_record:
			if("1".equals(v.getTag())){
				showPics(2);
			}
			break;
		case R.id.visit_iv_photo4_excep_record:
			if("1".equals(v.getTag())){
				showPics(3);
			}
			break;
		case R.id.btn_submit_exce_record:
			SharedPreferences settings = mContext.getSharedPreferences("saveInfo",
					MODE);
			SharedPreferences.Editor localEditor = settings.edit();
			// The description is saved under today's date, the user and the duty type, the key that
			// onCreate reads, before the confirmation dialog, so it is written even if the user
			// cancels.
			localEditor.putString(this.date+"_"+MfwsApplication.getCustomApplication().getUserId_2()+"_"+this.duty_type, this.description);
			// commit writes synchronously, so the key is stored before the dialog appears.
			localEditor.commit();
			// An empty description gives the "请填写说明" prompt and nothing is sent.
			if(description!=null&&!"".equals(description)){
				if(checkPic()) {
				new AlertDialog.Builder(mContext)
				.setTitle("提示")
				.setMessage("考勤异常说明只能提交一次，是否提交？")
				.setNegativeButton("取消",null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						Bundle bundle = new Bundle();
						// The request uses the logged-in user's id, not the user_id extra.
						// duty_type and day identify which clock record the remark is for.
						bundle.putString("id", MfwsApplication.getCustomApplication().getUserId_2());
						bundle.putString("description", description);
						bundle.putInt("duty_type", duty_type);
						bundle.putString("day", day);
						new CheckOnAppendRequest(mContext, handler,
								bundle).execute(new String[0]);
					}
					
				}).show();
				} else {
					Toast.makeText(mContext, "已经提交过了", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(mContext, "请填写说明", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		} 

	}

	private void showPics(int item){
		Intent picIntent = new Intent(mContext,VisitHDPicBrowseActivity.class);
		// The browser gets the HDPics subfolder of the record's picture folder, the index of the
		// tapped slot, and all ids.
		picIntent.putExtra("path", getPicPath()+"HDPics"+File.separator);
		picIntent.putExtra("picType", "3");
		picIntent.putExtra("item", item);
		picIntent.putExtra("ids", pids);
		startActivity(picIntent);
	}
	/**
	 * Builds external storage root + dir/img/clock resources + user_id/flag_day/duty_type/ and
	 * creates it if it is absent. For example, user "u1", flag_day "f" and duty_type 3 end in
	 * "/u1/f/3/". It returns null when external storage is not mounted.
	 */
	private String getPicPath(){
		String dir = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			dir = mContext.getString(R.string.dir)
				+ mContext.getString(R.string.img)
				+ mContext.getString(R.string.clock)
				+ File.separator
				+ user_id
				+ File.separator+flag_day+File.separator+duty_type+File.separator;
			dir = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ dir;
			File f = new File(dir);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		return dir;
	}
	/**
	 * Returns null when the path is empty or the file does not exist. inSampleSize 1 decodes the
	 * picture at full size.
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
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK changes the remark. A cancelled editor leaves the view and description as
		// they were.
		if(RESULT_OK==resultCode){		
			// data is expected to be non-null with RESULT_OK. An empty remark clears both the view
			// and description.
			str_remark=data.getStringExtra("str_remark");
			if(str_remark!=null&&!"".equals(str_remark)){
				tv_remark_exception.setText(str_remark);			
				description=str_remark;
			}else{
				tv_remark_exception.setText("");			
				description="";
			}	
		}		
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("12", "hello from onResume");
	}
	private void setPicsBackground(int size){
		// size is the number of ids. Each slot below it gets a light background and the tag "1"
		// that onClick checks.
		for(int i = 0 ; i < size ; i++){
			pics[i].setBackgroundColor(getResources().getColor(R.color.mfws_F5F5F5));
			pics[i].setTag("1");
		}
	}
	/**
	 * type "3" matches the picType sent to the browser in showPics. path is where the downloaded
	 * file is expected, so updatePic can read it from there.
	 */
	private void getPic(String id, String path) {
		Bundle bundle = new Bundle();
		bundle.putString("path", path);
		bundle.putString("id", id);
		bundle.putString("type", "3");
		new AttendanceGetFileRequest(mContext, getPicHandler,
				bundle).execute(new String[0]);
	}
	/**
	 * Every slot whose id matches is refreshed, including duplicate ids. If the file still cannot
	 * be decoded, the slot is left as it was.
	 */
	private void updatePic(String id) {
		for (int i = 0; i < pids.length; i++) {
			if (id.equals(pids[i])) {
				Bitmap bm = getBitmapByPicPath(getPicPath() + pids[i]);
				if (bm != null) {
					pics[i].setImageBitmap(bm);
				}
			}
		}
	}
}
