/*
 * Lists the visit history for the record whose info_id comes in the launching intent, with
 * pull-to-refresh and load-more paging in steps of 10. Every onResume requests the first page
 * through handler. A non-empty result then sets up the list header, footer, listeners and adapter,
 * and starts a load-more. Refreshes go through refreshHandler and append pages through
 * loadMoreHandler. Both of these change the same list object that the adapter holds. Each of the
 * three handlers also reacts to code 600 by logging the user out behind a single dialog.
 */
package com.lorretro.mfws.visit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.visit.request.VisitHistoryRequest;

import java.util.List;
import java.util.Map;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class VisitHistoryActivity extends BaseActivity {
	
	private static final String TAG = "VisitHistoryActivity";
	
	private Context context;
	private ImageView ivTitleLeft;
	private VisitHistoryAdapter adapter;
	private ZrcListView mListView;
	private List<Map<String, String>> list;
	private String info_id;
	private SimpleFooter footer;
	/**
	 * Offset sent as "start" for the next load-more. It is reset to 10 after the first page or a
	 * refresh, and each appended page adds 10: after two successful load-mores the next request
	 * sends start "30".
	 */
	private int loadCount = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_history);
		
		Intent intent = getIntent();
		info_id = intent.getStringExtra("info_id");
		
		findView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Bundle bundle = new Bundle();
		bundle.putString("start", "0"); //请求第一页历史拜访
		bundle.putString("info_id", info_id);
		new VisitHistoryRequest(context, handler, bundle).execute();
		
		// The reset is done here as well as in refreshHandler, so reopening the screen pages again
		// from the second page.
		loadCount = 10;
	}
	
	@Override
	public void onBackPressed() {
		// Only pops this activity; the default back handling is not called.
		activityManager.popOneActivity(this);
	}
	
	/**
	 * 初始化控件
	 */
	private void findView() {
		context = this;
		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		ivTitleLeft.setOnClickListener(baseBackListener);
		mListView = (ZrcListView) findViewById(R.id.visit_lv_history);
	}
	
	/**
	 * 刷新listView数据
	 */
	private void updateListView(){
		// When the first page is empty, no adapter or listeners are attached. refreshHandler and
		// loadMoreHandler can therefore only run once list is non-null and adapter exists.
		if(list!=null && list.size()>0){
			SimpleHeader header = new SimpleHeader(context);
			header.setTextColor(0xFF0066aa);
			header.setCircleColor(0xFF33bbee);
			mListView.setHeadable(header);
			
			footer = new SimpleFooter(context);
			footer.setCircleColor(getResources().getColor(R.color.mfws_F5F5F5));  //listView上拉小圆圈背景色
			mListView.setFootable(footer);
			
			// 设置列表项出现动画（顶部列表项出现的动画）
			mListView.setItemAnimForTopIn(R.anim.topitem_in);
			// 设置列表项出现动画（底部列表项出现的动画）
			mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);
			
			/**
			 * 下拉刷新
			 */
			mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
				@Override
				public void onStart() {
					Bundle bundle = new Bundle();
					bundle.putString("start", "0");
					bundle.putString("info_id", info_id);
					// A refresh always asks for offset 0 and is answered by refreshHandler, not
					// handler.
					new VisitHistoryRequest(context, refreshHandler, bundle).execute();
				}
			});
			
			/**
			 * 加载更多
			 */
			mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
				@Override
				public void onStart() {
					Bundle bundle = new Bundle();
					// Uses the running offset, so each load-more asks for the page after the rows
					// already shown.
					bundle.putString("start", String.valueOf(loadCount));
					bundle.putString("info_id", info_id);
					new VisitHistoryRequest(context, loadMoreHandler, bundle).execute();
				}
			});
			
			adapter = new VisitHistoryAdapter(context, list);
			mListView.setAdapter(adapter);
			// Starts loading the next page as soon as the first page is shown.
			mListView.startLoadMore();
		}
	}
	
	/** Handler定义 **/
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				loadCount = 10;
				List<Map<String, String>> mList = (List<Map<String, String>>) msg.obj;
				// Replaces the contents in place instead of assigning a new list, because the
				// adapter holds this same list object.
				list.clear();
				list.addAll(mList);
				adapter.notifyDataSetChanged();
				mListView.setRefreshSuccess("刷新成功");
				// After a refresh, loading starts again from offset 10, following the reset above.
				mListView.startLoadMore();
				break;
			case 1:
				mListView.setRefreshFail("刷新失败");
				Toast.makeText(context, "刷新拜访信息失败："+msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
				break;
			case 10000:
				mListView.setRefreshFail("网络不给力");
				break;
			case 10001:
				mListView.setRefreshFail("没有获取到拜访信息");
				break;
			case 600:  // 账号在其他设备登录
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if(isPopWin){
					Log.e(TAG,"-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(context)
					.setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(context, Login.class);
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
	private Handler loadMoreHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				List<Map<String, String>> mList = (List<Map<String, String>>) msg.obj;
				list.addAll(mList);
				// The offset moves on only after a successful page, so a failed load-more retries
				// from the same offset.
				loadCount += 10;
				adapter.notifyDataSetChanged();
				mListView.setLoadMoreSuccess();
				break;
			case 1:
				mListView.stopLoadMore();
				Toast.makeText(context, "加载拜访记录失败："+msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
				break;
			case 10000:
				mListView.stopLoadMore();
				break;
			case 10001:
				mListView.stopLoadMore();
				// Code 10001 ends paging. The "all loaded" toast appears only when more than the
				// first 10 rows are already in the list.
				if(list!=null && list.size()>10){
					Toast.makeText(context, "已加载全部拜访记录",	Toast.LENGTH_LONG).show();
				}
				break;
			case 600:  // 账号在其他设备登录
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if(isPopWin){
					Log.e(TAG,"-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(context)
					.setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(context, Login.class);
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
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Each visit to the screen replaces the list field and rebuilds the adapter and
				// listeners in updateListView.
				list = (List<Map<String, String>>) msg.obj;
				updateListView();
				break;
			case 1:
				Toast.makeText(context, "获取数据失败",	Toast.LENGTH_LONG).show();
				break;
			case 10000:
				Toast.makeText(context, "网络没有连接",	Toast.LENGTH_LONG).show();
				break;
			case 10001:
				Toast.makeText(context, "无更多数据",	Toast.LENGTH_LONG).show();
				break;
			// Does the same as code 600 in the other two handlers: stops location tracking, clears
			// preferences and shows one blocking re-login dialog.
			case 600:  // 账号在其他设备登录
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if(isPopWin){
					Log.e(TAG,"-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(context)
					.setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(context, Login.class);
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

}
