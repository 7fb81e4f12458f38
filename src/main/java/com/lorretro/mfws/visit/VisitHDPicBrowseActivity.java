/*
 * Shows full-resolution visit photos in a swipeable pager, one page per id passed in the launching
 * intent. Each id's local file path is the given directory followed directly by the id.
 * isPicLoadMap tracks each id as "0" (may be fetched) or "1" (on screen or being fetched). A page
 * is drawn from the local file if it exists, or otherwise shows a progress bar while
 * VisitDetailGetPicRequest downloads it. The request reports back through handler, which rebuilds
 * the adapter on success so the pages are drawn again from the new file.
 */
package com.lorretro.mfws.visit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.visit.request.VisitDetailGetPicRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisitHDPicBrowseActivity extends BaseActivity {
	
	private static final String TAG = "VisitHDPicBrowseActivity";
	
	private Context mContext;
	private String path;
	private String picType, userId;
	private ViewPagerAdapter adapter;
	private ViewPager mViewPager;
	private TextView tvTitle;
	private int item;
	/**
	 * Keyed by photo id. getPic sets "1" before the request starts, so selecting the same page
	 * again while the download runs does not start a second one. A failure message sets the id
	 * back to "0" so the next selection retries.
	 */
	private Map<String, String> isPicLoadMap = new HashMap<String, String>();
	private String[] ids;
	/**
	 * Holds one path per id in ids order, so index i here, ids[i] and the pager position all refer
	 * to the same photo.
	 */
	private List<String> pathList = new ArrayList<String>();
	
	private int window_width, window_height;// 屏幕宽度、高度
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_left:
				activityManager.popOneActivity(VisitHDPicBrowseActivity.this);
				break;
			}
		}
	};
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			item = position;
			// The integer addition happens before the string concatenation: with item 2 and five
			// ids the title reads "3/5".
			tvTitle.setText(item + 1 + "/" + ids.length);
			// Pages whose file was found when they were drawn are already "1", so only photos
			// still missing locally are requested here.
			if("0".equals(isPicLoadMap.get(ids[item]))){
				getPic(ids[item], pathList.get(item));
			}
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		@Override
		public void onPageScrollStateChanged(int arg0) {}
	};
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// msg.obj is the photo id that the request was sent for.
				isPicLoadMap.put((String)msg.obj, "1");
				// The default getItemPosition never reports a page as changed, so
				// notifyDataSetChanged would keep the stale progress-bar pages. A new adapter
				// forces every page to be inflated again and read from disk. The current position
				// is then restored.
				adapter = new ViewPagerAdapter(pathList);
				mViewPager.setAdapter(adapter);
				mViewPager.setCurrentItem(item);
				break;
			case 1:
				isPicLoadMap.put((String)msg.obj, "0");
				Log.i(TAG, "照片下载失败，照片id为："+msg.obj+"； 失败原因："+msg.getData().getString("msg"));
				break;
			case 10000:
				Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_LONG).show();
				break;
			case 10001:
				isPicLoadMap.put((String)msg.obj, "0");
				Log.i(TAG, "照片下载失败，照片id为："+msg.obj);
				break;
			// Stops location tracking and clears the saved preferences. isPopWin makes sure only
			// one blocking dialog is shown. Confirming it opens Login, finishes every activity and
			// re-arms the flag.
			case 600:  // 账号在其他设备登录
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if(isPopWin){
					Log.e(TAG,"-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(mContext)
					.setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(mContext, Login.class);
							startActivity(intent);
							activityManager.finishAllActivity();
							isPopWin = true;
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_hd_pic_browse);
		
		path = getIntent().getStringExtra("path");
		picType = getIntent().getStringExtra("picType");
		userId = getIntent().getStringExtra("userId");
		item = getIntent().getIntExtra("item", 0);
		// ids must be non-null and item must be a valid index into it, because findView reads
		// ids.length and pathList.get(item) straight away.
		ids = getIntent().getStringArrayExtra("ids");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		window_width = dm.widthPixels;// 获取屏幕宽度
		window_height = dm.heightPixels;// 获取屏幕高度
		
		findView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void findView() {
		mContext = this;
		tvTitle = (TextView) findViewById(R.id.tv_title);
		// initView must run before the adapter is created and before the first file check, because
		// both read pathList.
		tvTitle.setText(item+1 + "/" + ids.length);
		
		initView();
		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new ViewPagerAdapter(pathList);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(item);
		mViewPager.setOnClickListener(listener);
		mViewPager.setOnPageChangeListener(pageListener);
		
		//如果图片不存在，则去服务端下载
		if(getBitmapByPath(pathList.get(item)) == null){
			getPic(ids[item], pathList.get(item));
		}
		
	}

	/*
	 * 初始化pathList
	 */
	private void initView() {
		// For ids {"7","9"} and path "/x/", pathList becomes "/x/7" and "/x/9" and both are marked
		// "0".
		for(int i=0;i<ids.length;i++){
			isPicLoadMap.put(ids[i], "0");  //给isPicLoadMap赋初始值，"0"：未下载，"1"：下载完成并加载
			pathList.add(getPicPath()+ids[i]);
		}
	}
	
	/**
	 * Creates the directory when it is missing, so a downloaded file has somewhere to be written.
	 * It returns the path unchanged.
	 */
	private String getPicPath() {
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		return path;
	}
	
	/**
	 * 根据照片路径获取照片
	 * @param path   图片路径
	 * @return  图片bitmap
	 */
	private Bitmap getBitmapByPath(String path){
		// Returns null for an empty path or a missing file. It also returns null when decoding
		// fails, and callers treat that as "not downloaded yet".
		Bitmap bitmap = null;
		// 设置参数对图片进行一个缩放处理
		if (!StringUtil.empty(path)
				&& new File(path).exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;  // 照片原比例显示
			// 根据图片的filepath获取到一个bitmap
			bitmap = BitmapFactory.decodeFile(path, opts);
		}
		return bitmap;
	}
	
	/**
	 * 获取原图
	 * @param id    图片id
	 * @param path  图片保存路径
	 */
	private void getPic(String id, String path) {
		// The mark is set before the request is executed, so it is already in place when the pager
		// or findView checks it again.
		isPicLoadMap.put(id, "1");
		Bundle bundle = new Bundle();
		bundle.putString("path", path);
		bundle.putString("id", id);
		bundle.putString("type", picType);
		bundle.putString("isOriginal", "1");
		new VisitDetailGetPicRequest(mContext, handler, bundle).execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After popping the activity, the key event still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			activityManager.popOneActivity(this);
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Holds a reference to pathList itself rather than a copy. Every page is built from whatever
	 * file exists at the moment it is instantiated.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		private LayoutInflater inflater; // 视图容器
		private List<String> list;
		public ViewPagerAdapter(List<String> list) {
			this.list = list;
			inflater = LayoutInflater.from(mContext);
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the inflated page view itself as the key, so identity
			// comparison is enough here.
			return arg0 == arg1;
		}
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			ViewHolder holder = new ViewHolder();
			View p = inflater.inflate(R.layout.viewpager_item_pic_hd, null);

			holder.ivPic = (DragImageView) p.findViewById(R.id.iv_pic);
			holder.proBar = (ProgressBar) p.findViewById(R.id.proBar);
			
			// When the file exists, the id is marked "1" and the drag view gets this activity and
			// the screen size, and the progress bar is hidden. Otherwise only the progress bar is
			// shown until handler rebuilds the pages.
			Bitmap bitmap = getBitmapByPath(list.get(position));
			if(bitmap != null){
				isPicLoadMap.put(ids[position], "1");
				holder.ivPic.setImageBitmap(bitmap);
				holder.ivPic.setmActivity(VisitHDPicBrowseActivity.this);
				holder.ivPic.setScreen_H(window_height);
				holder.ivPic.setScreen_W(window_width);
				holder.proBar.setVisibility(View.GONE);
			}
			else{
				holder.proBar.setVisibility(View.VISIBLE);
			}
			
			p.setTag(holder);
			view.addView(p);
			return p;
		}
		@Override
		public void destroyItem(ViewGroup view, int arg1, Object object) {
			// The object is the view returned by instantiateItem, so it can be removed from the
			// container directly.
			view.removeView((View) object);
		}
		public class ViewHolder {
			public DragImageView ivPic;
			public ProgressBar proBar;
		}
	}

}
