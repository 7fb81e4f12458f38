/*
 * Screen for filing a supplementary record of an abnormal attendance punch. onCreate reads the
 * location, status code, time and punch label from the launching intent. It maps the label to
 * duty_type and the status to a reason text, and shows them with today's date. The remark row
 * opens ExceRecordRemarkActivity, whose result becomes the description. The four photo slots
 * launch the system camera one after another, and onActivityResult decodes each shot into a
 * thumbnail that updatePic places in order. Submitting hands the user id, description and
 * duty_type to CheckOnAppendRequest, whose outcome comes back through handler as a toast.
 */
package com.lorretro.mfws.work;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.R;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.work.request.CheckOnAppendRequest;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 考勤异常记录界面
 */
public class Attendance_record_exceptionActivity extends Activity implements View.OnClickListener{

	/**
	 * Each camera request code also names the photo file under getPicPath(), so onActivityResult
	 * can rebuild the path from the code alone; for example, slot 1 writes and reads back a file
	 * named 126.
	 */
	private static final int REQUEST_CODE_CAMERA_CLOCK = 126;
	private static final int REQUEST_CODE_CAMERA_ACCOMPANY = 127;
	private static final int REQUEST_CODE_CAMERA_CONTRACT = 128;
	private static final int REQUEST_CODE_CAMERA_CONTRACT2 = 129;

	private ImageView iv_back_attendance_record_exception;
	private ImageView iv_attendance_exception_remark;

	public String pos;//异常位置
	public String status;//异常状态
	public String strClock;         //考勤标题
	public String exc_location_status;      //根据位置得出的状态
	public String exc_time_status_early;      //根据早退时间得出的状态
	public String exc_time_status_late;            //根据迟到时间得出的状态
	public int duty_type;   //用来判断上班下班时间1.上班 2.上午下班 3.下午上班 4.下班
	public Button btn_submit_exce_record;//提交按钮
	public TextView tv_time_exce,tv_date_attendance_exception;//异常时间、日期
	public String time;//上下班时间
	public String str_date;  //用来获取系统时间
	public String description,record_id;   //补录说明   id
	public AlertDialog dialog;
	public Context mContext;
	public Button btn_exce_record_dialog_cancel,btn_exce_record_dialog_sure;
	public EditText edt_exce_record_dialog;
	public LayoutInflater inflater; 
	public ImageView visit_iv_photo1_excep_record,visit_iv_photo2_excep_record,visit_iv_photo3_excep_record,visit_iv_photo4_excep_record;//4张照片的对象
	public TextView visit_tv_photo_dialog_clock;//拍照对话框
	public TextView tv_attendance_exception_position,tv_attendance_exception_amoff,tv_attendance_exception_reason;  //异常位置、状态、原因
	private AlertDialog.Builder builder;
	public FragmentPagerAdapter f;
	private int nWidth;    				//屏幕的宽度
	private int nHeight;   				//屏幕的高度
	/**
	 * Tag values on the photo ImageViews: only a slot tagged ADD opens the camera, and updatePic
	 * moves the ADD tag to the next free slot after each shot.
	 */
	private final String NONE = "0";	//图片状态"无图片"
	private final String ADD = "1";		//图片状态"增加"
	private final String PIC = "2";		//图片状态"有图片"
	/**
	 * Decoded thumbnails and their file paths are kept in step by index: onActivityResult appends
	 * to both together, and updatePic shows list entry i in slot i+1.
	 */
	private List<Bitmap> list = new ArrayList<Bitmap>();		//存放Bitmap
	private List<String> pathList = new ArrayList<String>();	//存放图片路径
	public TextView tv_remark_exception; //备注
	public RelativeLayout rl_attend_exc;//跳转至修改备注
	public String str_remark;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attendance_record_exception);
		mContext = this;
		// initView runs before the extras are read, so the position and punch label it sets are
		// still null; both are set again below once known.
		initView();
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    nWidth = dm.widthPixels;
	    nHeight = dm.heightPixels;
		Intent intent = getIntent();
		pos = intent.getStringExtra("location");
		status = intent.getStringExtra("status");
		time = intent.getStringExtra("time");
		strClock=intent.getStringExtra("clock");
		tv_time_exce.setText(time);
		tv_attendance_exception_amoff.setText(strClock);
		// Any label other than the matched ones, including a missing one, falls through to
		// duty_type 4.
		if ("上班打卡".equals(strClock)||"上班打卡"==strClock ||"上午上班"==strClock||"上午上班".equals(strClock)) {
			duty_type=1;
		}else if ("上午下班"==strClock||"上午下班".equals(strClock)) {
			duty_type=2;
		}else if ("下午上班"==strClock||"下午上班".equals(strClock)) {
			duty_type=3;
		}else {
			duty_type=4;
		}
		
		// This view is found here rather than in initView and must exist before the status checks
		// below. Status is a three-character code: "100" is late, "010" early, "001" location, and
		// "101" late plus location. Any other value, such as "000" or null, leaves the layout's
		// text unchanged.
		tv_attendance_exception_reason = (TextView) findViewById(R.id.tv_attendance_exception_reason);
		if ("100"==status || "100".equals(status)) {
			tv_attendance_exception_reason.setText("迟到");
		}else if ("010"==status || "010".equals(status)) {
			tv_attendance_exception_reason.setText("早退");
		}else if ("001"==status || "001".equals(status)) {
			tv_attendance_exception_reason.setText("地点异常");
		}else if ("101"==status || "101".equals(status)) {
			tv_attendance_exception_reason.setText("迟到，地点异常");
		}else if ("011"==status || "011".equals(status)) {
			tv_attendance_exception_reason.setText("早退，地点异常");
		}
		
		Log.e("Wwwwwwwwwwwwwwww", "ffffffff111111-333333333----------------"+strClock);
        // setOn needs the views from initView, and it reads the remark text the layout starts with
        // as the initial description.
        setOn();
		
        System.out.println(status+"afafjajflafjafjafasffaas");
		tv_attendance_exception_position.setText(pos);
      //系统时间
        SimpleDateFormat dateformat2=new SimpleDateFormat("yyyy年M月dd日");
		// Today's date in the pattern above, with the month written without a leading zero.
		str_date = dateformat2.format(new Date(System.currentTimeMillis()));
		tv_date_attendance_exception.setText(str_date);
		System.out.println("shuoming"+description);

	
	}

   //初始化控件
	private void initView() {
		rl_attend_exc = (RelativeLayout) findViewById(R.id.rl_attend_exc);
		btn_submit_exce_record = (Button) findViewById(R.id.btn_submit_exce_record);
		tv_time_exce = (TextView) findViewById(R.id.tv_time_exce);
		iv_back_attendance_record_exception = (ImageView) findViewById(R.id.iv_back_attendance_record_exception);
		iv_attendance_exception_remark = (ImageView) findViewById(R.id.iv_attendance_exception_remark);
		tv_remark_exception = (TextView) findViewById(R.id.tv_remark_exception);
		visit_iv_photo1_excep_record = (ImageView) findViewById(R.id.visit_iv_photo1_excep_record);
		visit_iv_photo2_excep_record = (ImageView) findViewById(R.id.visit_iv_photo2_excep_record);
		visit_iv_photo3_excep_record = (ImageView) findViewById(R.id.visit_iv_photo3_excep_record);
		visit_iv_photo4_excep_record = (ImageView) findViewById(R.id.visit_iv_photo4_excep_record);
		visit_tv_photo_dialog_clock = (TextView) findViewById(R.id.visit_tv_photo_dialog_clock);
		tv_date_attendance_exception = (TextView) findViewById(R.id.tv_date_attendance_exception);
		tv_attendance_exception_position = (TextView) findViewById(R.id.tv_attendance_exception_position);
		tv_attendance_exception_amoff = (TextView) findViewById(R.id.tv_attendance_exception_amoff);
		tv_attendance_exception_position.setText(pos);
		Log.e("Wwwwwwwwwwwwwwww", "1111111111-333333333----------------"+strClock);
		tv_attendance_exception_amoff.setText(strClock);
	}
    
	/**
	 * 监听事件
	 */
	private void setOn() {
		// The description starts as whatever the remark view holds from the layout, and only a
		// remark result in onActivityResult replaces it.
		description = tv_remark_exception.getText().toString().trim();
		builder = new AlertDialog.Builder(mContext);
	    inflater   = LayoutInflater.from(mContext);
		iv_attendance_exception_remark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		iv_back_attendance_record_exception.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rl_attend_exc.setOnClickListener(this);
		btn_submit_exce_record.setOnClickListener(this);
		visit_iv_photo1_excep_record.setOnClickListener(this);
		// Only slot 1 starts as ADD, so photos are taken in order: slot 2 opens the camera only
		// after updatePic has filled slot 1.
		visit_iv_photo1_excep_record.setTag(ADD);//用来判断是否已有图片进行自定义拍照  1.增加图标  2.有图片
		visit_iv_photo2_excep_record.setOnClickListener(this);
		visit_iv_photo2_excep_record.setTag(NONE);//用来判断是否已有图片进行自定义拍照  1.增加图标  2.有图片
		visit_iv_photo3_excep_record.setOnClickListener(this);
		visit_iv_photo3_excep_record.setTag(NONE);
		visit_iv_photo4_excep_record.setOnClickListener(this);
		visit_iv_photo4_excep_record.setTag(NONE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_attend_exc:
			Intent intent = new Intent(Attendance_record_exceptionActivity.this,
					ExceRecordRemarkActivity.class);
			// Request code 10 matches no camera code, so its result takes the remark branch of
			// onActivityResult.
			startActivityForResult(intent, 10);
			break;
		// 点击拍照对话框中的第一张照片
		case R.id.visit_iv_photo1_excep_record:
			try {
				// Like slots 2–4, slot 1 opens the camera only while it shows the add image.
				if (ADD.equals(v.getTag()))
					startCamera(REQUEST_CODE_CAMERA_CLOCK, String.valueOf(REQUEST_CODE_CAMERA_CLOCK));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			break;

		// 点击拍照对话框中的第二张照片
		case R.id.visit_iv_photo2_excep_record:
			try {
				if (ADD.equals(v.getTag())) {	// 判断是否已有图片,如果为添加图片标志
					startCamera(REQUEST_CODE_CAMERA_ACCOMPANY, String.valueOf(REQUEST_CODE_CAMERA_ACCOMPANY));
				} else if (PIC.equals(v.getTag())) {	// 如果已有图片
					
					
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		// 点击拍照对话框中的第三张照片
		case R.id.visit_iv_photo3_excep_record:
			try {
				if (ADD.equals(v.getTag())) {	// 判断是否已有图片,如果为添加图片标志
					startCamera(REQUEST_CODE_CAMERA_CONTRACT, String.valueOf(REQUEST_CODE_CAMERA_CONTRACT));
				} else if (PIC.equals(v.getTag())) {	// 如果已有图片
					
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		// 点击拍照对话框中的第四张照片
		case R.id.visit_iv_photo4_excep_record:
			try {
				if (ADD.equals(v.getTag())) {	// 判断是否已有图片,如果为添加图片标志
					startCamera(REQUEST_CODE_CAMERA_CONTRACT2, String.valueOf(REQUEST_CODE_CAMERA_CONTRACT2));
				} else if (PIC.equals(v.getTag())) {	// 如果已有图片
					
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		// Only the user id, description and duty_type go into the request; its outcome is
		// delivered to handler below.
		case R.id.btn_submit_exce_record:
			Bundle bundle = new Bundle();
			bundle.putString("id", MfwsApplication.getCustomApplication().getUserId_2());
			bundle.putString("description", description);
			bundle.putInt("duty_type", duty_type);
			System.out.println("shibushishibushi"+description+duty_type);
			CheckOnAppendRequest atdc = new CheckOnAppendRequest(mContext, handler, bundle);
			atdc.execute();
			break;
		}
	}
	
	/**调用系统相机拍照
	 * @param requestCode
	 * @param type
	 * @throws IOException
	 */
	private void startCamera(int requestCode, String type) throws IOException{
		// getPicPath ends with a separator and creates the folder when needed; it gives null when
		// external storage isn't mounted.
		String path = getPicPath();	//获得图片路径
		File out = new File(path, type);
		// With EXTRA_OUTPUT, the camera writes the full-size shot to this file instead of
		// returning it in the result intent.
		Uri uri = Uri.fromFile(out);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, requestCode);
	}
	
	
	
	/**
	 * For what 0, arg1 0 toasts success, arg1 1 toasts failure, and any other arg1 shows nothing.
	 * record_id is read from the message data in every what-0 case, while what 1 and what 10000
	 * only toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String errorStr = "";
			switch (msg.what) {
			case 0:
				if (1 == msg.arg1) {
					errorStr = "操作失败,请稍候再试";
				} else if (0 == msg.arg1) {
					errorStr = "提交成功!";
				}
				if (errorStr.length() > 0) {
					Toast.makeText(mContext, errorStr, Toast.LENGTH_LONG).show();
				}
				record_id = msg.getData().getString("record_id");
				break;

			case 1:
				Toast.makeText(mContext, "获取数据失败", Toast.LENGTH_SHORT).show();
				break;

			case 10000:
				Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * 获取图片路径
	 * @return
	 */
	private String getPicPath(){
		String dir;
		String path = null;
		
		// Without mounted external storage, no folder is built and null is returned.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// The folder name is assembled from string resources, so changing it means editing
			// resources, not this method.
			dir = mContext.getString(R.string.dir) + mContext.getString(R.string.img) + mContext.getString(R.string.recordExc) +
					mContext.getString(R.string.recordExcAdd) + File.separator;
			
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + dir;	//得到存放图片的完整路径
			File picDir = new File(path);
			if (!picDir.exists()) {
				picDir.mkdirs();
			}
		}		
		return path;
	}
	
	/**
	 * 根据照片路径获得对应的小Bitmap  按照1/10进行压缩
	 * @param picPath
	 * @return
	 */
	 public Bitmap getBitmapByPicPath(String picPath) {
		Bitmap bm = null;
		// Returns null for an empty path or a file that does not exist.
		if (StringUtil.empty(picPath) || !(new File(picPath)).exists()) {
			return bm;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight, so the sample rate can be chosen
		// without loading pixels.
		opts.inJustDecodeBounds = true;	// 只去设置属性
		
		BitmapFactory.decodeFile(picPath, opts);
		Log.i("test", "@" + nWidth + "@");
		
		// rate is the longer side divided by one thirtieth of the screen width, then divided by
		// ten rounding up. For example, width 1080 gives 36, and a 4000×3000 photo gives 4000/36 =
		// 111, plus 10 is 121, and /10 is 12. A rate of 0 stays 0 through the rounding and is then
		// forced to 1.
		int rate = 1;
		if (opts.outWidth > opts.outHeight) {
			rate = opts.outWidth / (nWidth / 30);
		} else {
			rate = opts.outHeight / (nWidth / 30);
		}
		
		if (rate % 10 != 0) {
			rate += 10;
		}
		rate = rate / 10;
		if (rate <= 0) {
			rate = 1;
		}
		
		// The decoder keeps roughly one pixel in every rate along each side.
		opts.inSampleSize = rate;// 设置缩放比例,值为inSampleSize的平方分之一
		// 获得真实小图片
		opts.inJustDecodeBounds = false;
		bm = BitmapFactory.decodeFile(picPath, opts);
		// An empty or broken file decodes to nothing.
		if (bm == null) {
			return bm;
		}
		
		// 缩放比例,是1 ~ n 的作用是解决图片大小问题,n越大,图片越小,压缩的越厉害, 如果n是1则效果最好,但容易OOM
		// 获得缩略图
		int min = bm.getWidth();	//获取图片宽度和高度中的最小值
		// extractThumbnail crops the center square whose side is the shorter edge, so 333×250
		// becomes 250×250; the recycle option releases the larger bitmap.
		min = (bm.getWidth() > bm.getHeight()) ? bm.getHeight() : bm.getWidth();
		bm = ThumbnailUtils.extractThumbnail(bm, min, min, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bm;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// A photo is added only when the camera reports a shot, and the file at the rebuilt path
		// exists and decodes.
		if(requestCode == REQUEST_CODE_CAMERA_CLOCK || requestCode == REQUEST_CODE_CAMERA_ACCOMPANY || requestCode == REQUEST_CODE_CAMERA_CONTRACT || requestCode == REQUEST_CODE_CAMERA_CONTRACT2){
			Bitmap bm;
			// getPicPath ends with a separator, so appending the code rebuilds the file name
			// startCamera used, for example .../126.
			String path = getPicPath() + requestCode;
			bm = getBitmapByPicPath(path);
			// The file is decoded before resultCode is checked, so a cancelled shot whose old file
			// still exists is decoded but not added.
			if(null != bm && RESULT_OK == resultCode) {
				list.add(bm);
				pathList.add(path); //当前图片路径
				updatePic();	
			}
		}else if (RESULT_OK == resultCode) {
			 str_remark = data
					.getStringExtra("str_remark");
			if (str_remark != null && !"".equals(str_remark)) {
				tv_remark_exception.setText(str_remark);
				description=str_remark;
			}else{
				tv_remark_exception.setText("无");
				description="无";
			}
		}
	
	}
	
	
	/**
	 * 更新图片
	 */
	private void updatePic() {
		// Each branch rewrites the filled slots from list, shows the count out of four, and moves
		// ADD to the first empty slot. With four photos no slot is ADD, so no further shot can
		// start.
		if (list != null && list.size() > 0) {
			if (1 == list.size()) {
				visit_tv_photo_dialog_clock.setText("照片(1/4)");
				visit_iv_photo1_excep_record.setTag(PIC);		//设置为拍照标识
				visit_iv_photo1_excep_record.setImageBitmap(list.get(0));
				visit_iv_photo2_excep_record.setTag(ADD);
				visit_iv_photo2_excep_record.setImageResource(R.drawable.visit_iv_photo_background);
				visit_iv_photo3_excep_record.setTag(NONE);
				visit_iv_photo4_excep_record.setTag(NONE);
			} else if (2 == list.size()) {
				visit_tv_photo_dialog_clock.setText("照片(2/4)");
				visit_iv_photo1_excep_record.setTag(PIC);
				visit_iv_photo1_excep_record.setImageBitmap(list.get(0));
				visit_iv_photo2_excep_record.setTag(PIC);
				visit_iv_photo2_excep_record.setImageBitmap(list.get(1));
				visit_iv_photo3_excep_record.setTag(ADD);
				visit_iv_photo3_excep_record.setImageResource(R.drawable.visit_iv_photo_background);
				visit_iv_photo4_excep_record.setTag(NONE);
			}else if (3 == list.size()) {
				visit_tv_photo_dialog_clock.setText("照片(3/4)");
				visit_iv_photo1_excep_record.setTag(PIC);
				visit_iv_photo1_excep_record.setImageBitmap(list.get(0));
				visit_iv_photo2_excep_record.setTag(PIC);
				visit_iv_photo2_excep_record.setImageBitmap(list.get(1));
				visit_iv_photo3_excep_record.setTag(PIC);
				visit_iv_photo3_excep_record.setImageBitmap(list.get(2));
				visit_iv_photo4_excep_record.setTag(ADD);
				visit_iv_photo4_excep_record.setImageResource(R.drawable.visit_iv_photo_background);
			}else if (4 == list.size()) {
				visit_tv_photo_dialog_clock.setText("照片(4/4)");
				visit_iv_photo1_excep_record.setTag(PIC);
				visit_iv_photo1_excep_record.setImageBitmap(list.get(0));
				visit_iv_photo2_excep_record.setTag(PIC);
				visit_iv_photo2_excep_record.setImageBitmap(list.get(1));
				visit_iv_photo3_excep_record.setTag(PIC);
				visit_iv_photo3_excep_record.setImageBitmap(list.get(2));
				visit_iv_photo4_excep_record.setTag(PIC);
				visit_iv_photo4_excep_record.setImageBitmap(list.get(3));
			}		
		}
	}

}
