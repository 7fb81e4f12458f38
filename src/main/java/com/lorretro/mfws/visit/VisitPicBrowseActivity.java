/*
 * Shows pictures whose file paths arrive in the "path" extra as swipeable pages, and lets the user
 * delete the picture on screen. onCreate reads the paths, the starting index and the screen size,
 * and findView builds every page up front through initView, each with a bitmap scaled down to the
 * screen. pos follows the visible page through pageListener and also picks which path and page a
 * delete removes. The back key, the title-left button, and a delete that leaves no pages each set
 * result 138 with the isDelete flag and pop the activity.
 */
package com.lorretro.mfws.visit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 拜访照片预览
 */
public class VisitPicBrowseActivity extends BaseActivity{
	private final static String TAG = "VisitPicBrowseActivity";
	/**照片路径list**/
	private List<String> pathList;
	/**
	 * One inflated page per path, in the same order as pathList; a delete removes index pos from
	 * both lists, which keeps them aligned.
	 */
	private List<View> adapterList = new ArrayList<View>();
	/**上下文**/
	private Context context;
	/**viewpager**/
	private ViewPager mViewPager;
	/**当前页位置**/
	private int item;
	/**
	 * Index of the page on screen, used for the title counter and by deletePic; onCreate sets it
	 * from item before any other use.
	 */
	private int pos = -1;
	/**是否删除照片**/
	private boolean isDelete = false;
	/**屏幕高度**/
	private int window_height;
	/**屏幕宽度**/
	private int window_width;
	
	private ImageView ivTitleLeft;
	private Button btnTitleRight;
	private TextView tvTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_pic_browse);
		pathList = getIntent().getStringArrayListExtra("path");
		// Without an "item" extra the pager opens on the first picture.
		item = getIntent().getIntExtra("item", 0);
		pos = item;
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        window_width = dm.widthPixels;
        window_height = dm.heightPixels;
		findView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 绑定布局控件
	 */
	private void findView(){
		context = this;
		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		ivTitleLeft.setOnClickListener( listener );

		tvTitle = (TextView) findViewById(R.id.tv_title);
		// Title is the 1-based page over the total, e.g. pos 0 with 3 paths shows "1/3".
		tvTitle.setText((pos+1)+"/"+pathList.size());
		btnTitleRight = (Button)  findViewById(R.id.titlebar_right);
		btnTitleRight.setOnClickListener( listener );
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// initView has to fill adapterList before the adapter below is built over it.
		initView();
		ViewPagerAdapter adapter = new ViewPagerAdapter(adapterList);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(item);
		mViewPager.setOnClickListener(listener);
		mViewPager.setOnPageChangeListener(pageListener);
	}
	
	/**
	 * 初始化布局
	 */
	private void initView(){
		LayoutInflater inflater = LayoutInflater.from(context);
		for(int i = 0 ; i < pathList.size() ; i++){
			View view = inflater.inflate(R.layout.viewpager_item, null);
			DragImageView ivPic = (DragImageView) view.findViewById(R.id.iv_pic);
			// getBitmapByPath returns null for an empty or missing path, and that page then shows
			// no image.
			ivPic.setImageBitmap(getBitmapByPath(pathList.get(i)));
			ivPic.setmActivity(this);
			ivPic.setScreen_H(window_height);
			ivPic.setScreen_W(window_width);
			adapterList.add(view);
		}
	}
	
	/**
	 * Returns null for an empty path or a missing file. The image is decoded to fit within the
	 * screen, whichever side is the longer, as every page is built up front.
	 */
	private Bitmap getBitmapByPath(String path){
		Bitmap bitmap = null;
		if(!StringUtil.empty(path) && new File(path).exists()){
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// This bounds-only pass fills outWidth and outHeight without decoding any pixels.
			BitmapFactory.decodeFile(path, opts);
			// Uses the larger of the two ratios, rounded up. A 4000x3000 image on a 1080x1920
			// screen gives 3.70 and 1.56, so 4, which decodes at about 1000x750. An image smaller
			// than the screen gets 1.
			opts.inSampleSize = Math.max(1, (int) Math.ceil(Math.max((float) opts.outWidth / window_width, (float) opts.outHeight / window_height)));
			opts.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, opts);
		}
		return bitmap;
	}
	
	/**
	 * 更新viewpager
	 */
	private void updateViewPager(){
		// Runs after deletePic, so pathList is already one shorter while adapterList still holds
		// the deleted page.
		if(adapterList.size() > 1){
			List<View> list = new ArrayList<View>();
			list.addAll(adapterList);
			list.remove(pos);		
    		// A new adapter over the shortened copy makes the pager rebuild its pages from
    		// scratch.
    		ViewPagerAdapter adapter = new ViewPagerAdapter(list);   
    		mViewPager.setAdapter(adapter);   
    		// The next picture slides into index pos, so pos stays the same. If the last page was
    		// deleted, pos equals the new size and moves back one: deleting pos 2 of 3 pages
    		// leaves pos 1 and the title "2/2".
    		if(pos < list.size()){
    			mViewPager.setCurrentItem(pos);  
    		}else if(pos == list.size()){
				pos -- ;
				mViewPager.setCurrentItem(pos);  
			}
    		tvTitle.setText((pos+1)+"/"+pathList.size());
    		adapterList = list;
		}else{
			// Only one page was left, so the activity closes with its result instead of showing an
			// empty pager.
			Intent intent = new Intent();
			intent.putExtra("isDelete", isDelete);
			setResult(138, intent);
			activityManager.popOneActivity( this );
		}
	}
	
	/**
	 * 删除照片
	 */
	private void deletePic(){
		Log.i(TAG,"pos is " + pos);
		Log.i(TAG,"pathList size is " + pathList.size());
		// The path entry leaves pathList with its page, whether or not the file was still there.
		File file = new File(pathList.get(pos));
		if(file.exists()){
			Log.i(TAG,"删除照片");
			file.delete();
			// Once set, isDelete stays true for the rest of this activity, so later pages that are
			// removed do not clear it.
			isDelete = true;
		}
		pathList.remove(pos);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns result 138 with isDelete and pops this activity; other keys keep it open.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		Intent intent = new Intent();
		intent.putExtra("isDelete", isDelete);
		setResult(138, intent);
		activityManager.popOneActivity( this );
		return true;
	}

	/**
	 * viewpager适配器 
	 */
	public class ViewPagerAdapter extends PagerAdapter {  
		/**
		 * The list is held as given, not copied; findView passes adapterList itself.
		 */
		private List<View> list;
		public ViewPagerAdapter(List<View> list){
			this.list = list;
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
		public boolean isViewFromObject(View view, Object object) {  
		    // Each page's key object is its own view, as returned by instantiateItem.
		    return view == object;  
		}  
		@Override  
		public Object instantiateItem(ViewGroup container, int position) {  
		    // Attaches the page view for this position to the pager and returns that view as the
		    // key.
		    container.addView(list.get(position));  
		    return list.get(position);  
		}  
		@Override  
		public void destroyItem(ViewGroup container, int position, Object object) {  
		    // Looks the view up by position in this adapter's list and detaches it.
		    container.removeView(list.get(position));  
		}  
	}  
	
	/**
	 * 点击事件监听
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The pager's own click registration has no case here and falls to default.
			switch (v.getId()) {
			case R.id.titlebar_left:
				Intent intent = new Intent();
				intent.putExtra("isDelete", isDelete);
				setResult(138, intent);
				activityManager.popOneActivity( VisitPicBrowseActivity.this );
				break;
			case R.id.titlebar_right:
				deletePic();
				updateViewPager();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * viewpager页面切换监听
	 */
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps pos matched to the page on screen so that deletes act on that page.
			pos = position;
			tvTitle.setText((pos+1)+"/"+pathList.size());
		}
		
	};
	
}
