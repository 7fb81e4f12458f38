/*
 * Shows a pull-to-refresh list of past daily track summaries for the user named in the intent, and
 * hands the tapped day's loc_date back to the caller as result HISTORY. Refresh and load more each
 * start a WorkTrackHistoryRequest. The request writes rows straight into the shared dataList, then
 * reports through refreshHandler or loadMoreHandler, which update the adapter and the list's
 * header or footer state. A refresh asks for the window ending today; a load more asks for the
 * window ending the day before the oldest loaded row. Status 600 from either request logs the user
 * out and leads to Login.
 */
package com.lorretro.mfws.work;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.DateUtil;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**  
 * Description: 工作轨迹 -> 历史
 *   
 */
public class WorkTrackHistoryActivity extends BaseActivity {

	private static final String TAG = "WorkTrackHistoryActivity";

	/**
	 * Passed as the request type. The request clears dataList before adding rows only for "0", so
	 * a refresh replaces the list and a load more appends to it.
	 */
	public static final String REFRESH = "0";
	public static final String LOADMORE = "1";
	/**
	 * Page size sent to the request, which turns it into how many days the date window reaches
	 * back. refreshHandler compares against the literal 20, not this string.
	 */
	public static final String SIZE = "20";

	/**
	 * Result code set just before this screen closes after a row is tapped.
	 */
	public static final int HISTORY = 2;

	private Context mContext;

	private String userId;

	private ImageView titlebarBack;

	private TextView nodataText;
	private ZrcListView lvHistory;
	private SimpleFooter footer;
	private WorkTrackHistoryAdapter adapter;
	/**
	 * Owned here and shared by reference with the adapter and every request, so rows a request
	 * adds appear once a handler calls notifyDataSetChanged.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_track_history);

		mContext = this;

		// Sent to the server as choose_user on every refresh and load more.
		userId = getIntent().getStringExtra("userId");

		findView();
	}

	private void findView() {

		nodataText = (TextView) findViewById(R.id.nodate_text);

		titlebarBack = (ImageView) findViewById(R.id.titlebar_back);
		titlebarBack.setOnClickListener(baseBackListener);

		lvHistory = (ZrcListView) findViewById(R.id.track_lv_history);
		lvHistory.setDividerHeight(0);

		// 下拉样式（下拉、下拉到头、下拉刷新中、下拉刷新成功、下拉刷新失败）
		SimpleHeader header = new SimpleHeader(mContext);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		lvHistory.setHeadable(header);
		// 上拉样式
		footer = new SimpleFooter(mContext);
		footer.setCircleColor(getResources().getColor(R.color.mfws_F5F5F5));
		lvHistory.setFootable(footer);

		// 设置List项出现动画
		lvHistory.setItemAnimForTopIn(R.anim.topitem_in);
		lvHistory.setItemAnimForBottomIn(R.anim.bottomitem_in);

		// 设置下拉刷新的listener
		lvHistory.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				nodataText.setVisibility(View.GONE);
				// Today ends the first window, and REFRESH makes the request empty the list before
				// adding the rows it gets back.
				String currDate = DateUtil.getSysDateStr("yyyy-MM-dd");
				new WorkTrackHistoryRequest(mContext, refreshHandler, 
						userId, currDate, SIZE, REFRESH, dataList).execute();
			}
		});

		// 设置加载更多的listener
		lvHistory.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				// The next window ends the day before the last row's loc_date, so this needs at
				// least one loaded row. It is started automatically only after a refresh returned a
				// full page.
				String startDate = DateUtil.getPreDay(
						dataList.get(dataList.size() - 1).get("loc_date"), "yyyy-MM-dd");
				new WorkTrackHistoryRequest(mContext, loadMoreHandler, 
						userId, startDate, SIZE, LOADMORE, dataList).execute();
			}
		});

		adapter = new WorkTrackHistoryAdapter(mContext, dataList);
		lvHistory.setAdapter(adapter);

		lvHistory.setOnItemClickListener(new ZrcListView.OnItemClickListener() {

			@Override
			public void onItemClick(ZrcListView parent, View view, int position,
					long id) {
				// position indexes dataList directly, so the adapter must show rows in list order.
				String loc_date = dataList.get(position).get("loc_date");
				Intent intent = new Intent();
				intent.putExtra("loc_date", loc_date);
				setResult(HISTORY, intent);
				activityManager.popOneActivity(WorkTrackHistoryActivity.this);
			}
		});

		// 获取历史数据
		String offline = MfwsApplication.getCustomApplication().getOffline();
		// In offline mode nothing is fetched at start, and the list stays empty until the user
		// pulls down.
		if (!"YES".equals(offline)) {
			lvHistory.refresh();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 刷新（下拉刷新）
	 */
	private Handler refreshHandler = new Handler() {

		// Runs on the main thread, because the Handler was created there, even though the request
		// sends its messages from a background thread.
		public void handleMessage(Message msg) {
			msg.getData().getString("msg");
			switch (msg.what) {
			case 0:
				// A full page suggests older days remain, so a load more starts at once; a refresh
				// returning 12 rows leaves the footer idle.
				if (dataList.size() == 20) {
					footer.setCircleColor(0xFF33bbee);
					lvHistory.startLoadMore();
				}
				adapter.notifyDataSetChanged();
				lvHistory.setRefreshSuccess("刷新成功");
				break;
			case 1:
				lvHistory.setRefreshFail("刷新失败");
				break;
			// The session is held elsewhere: location tracking stops and stored preferences are
			// cleared before the user is prompted.
			case 600:
				lvHistory.setRefreshFail("刷新失败");
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// isPopWin stops a second 600 from opening another dialog. It becomes true again
				// only when the user confirms.
				if (isPopWin) {
					Log.e(TAG, "-------------RefreshRequest600--------------");
					isPopWin = false;
					AlertDialog alert = new AlertDialog.Builder(mContext)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(mContext, Login.class);
											startActivity(intent);
											activityManager.finishAllActivity();
											isPopWin = true;
										}
							}).create();
					alert.setCanceledOnTouchOutside(false);
					// The dialog closes only through its button, so every path out of it goes to
					// Login and closes all activities.
					alert.setCancelable(false);
					alert.show();
				}
				break;
			case 10000:
				// 网络不给力
				lvHistory.setRefreshFail("网络不给力");
				break;
			case 10001:
				// 暂无数据
				nodataText.setVisibility(View.VISIBLE);
				lvHistory.setRefreshFail("暂无数据");
				break;
			}
		}
	};

	/**
	 * 加载更多（上拉加载更多）
	 */
	private Handler loadMoreHandler = new Handler() {

		public void handleMessage(Message msg) {
			String error = msg.getData().getString("msg");
			switch (msg.what) {
			case 0:
				adapter.notifyDataSetChanged();
				lvHistory.setLoadMoreSuccess();
				break;
			case 1:
				lvHistory.stopLoadMore();
				// For code 1 the request puts the text under "msg" in the message bundle, and it
				// is shown here as a toast.
				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
				break;
			case 600:
				lvHistory.stopLoadMore();
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if (isPopWin) {
					Log.e(TAG, "-------------LoadMoreRequest600--------------");
					isPopWin = false;
					AlertDialog alert = new AlertDialog.Builder(mContext)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(mContext, Login.class);
											startActivity(intent);
											activityManager.finishAllActivity();
											isPopWin = true;
										}
							}).create();
					alert.setCanceledOnTouchOutside(false);
					alert.setCancelable(false);
					alert.show();
				}
				break;
			case 10000:
				// 网络不给力
				lvHistory.stopLoadMore();
				Toast.makeText(mContext, "网络不给力", Toast.LENGTH_LONG).show();
				break;
			case 10001:
				// 无更多数据
				lvHistory.stopLoadMore();
				// Code 10001 here means the older window came back with no rows, so the list stays
				// as it was.
				Toast.makeText(mContext, "无更多数据", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	// 监听返回按钮
	@Override
	public void onBackPressed() {
		// Closes through the activity manager without setting a result, so the caller gets no
		// loc_date.
		activityManager.popOneActivity(this);
	}
}
