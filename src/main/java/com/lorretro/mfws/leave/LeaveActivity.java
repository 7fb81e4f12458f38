/*
 * Shows the leave-request list with pull-to-refresh and load-more paging. Each gesture launches a
 * LeaveListRequest with a start offset, the shared list and one of two handlers. The handler then
 * reacts to the result code in msg.what by updating the list view's refresh or load-more state.
 * The adapter wraps that same list, so notifyDataSetChanged shows whatever the request left in it.
 * Tapping a row opens the detail screen and the add button opens the application form; the result
 * of either decides whether the list is refreshed.
 */
package com.lorretro.mfws.leave;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.leave.request.LeaveListRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * Description 请假处理列表
 */
public class LeaveActivity extends BaseActivity {
	/**
	 * Gates the automatic refresh in onResume; once a child screen returns RESULT_OK it becomes
	 * false, and nothing shown sets it back to true.
	 */
	private boolean isRefreshStart = true;
	/**
	 * Owned by this activity but handed to the adapter and to every LeaveListRequest; all of them
	 * must share this one instance for notifyDataSetChanged to show new rows.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private LayoutInflater mInflater = null;
	private Context mContext;
	private ImageView imgBtnBack;
	private LeaveListItemAdapter leaveListItemAdapter;
	private ZrcListView mListView;
	
	/**
	 * Paging offset for load-more: reset to 0 after a successful refresh and raised by 10 before
	 * each load-more request.
	 */
	int start = 0;


	/**
	 * Handles pull-to-refresh results. Codes 10000 and 1 end the refresh as failed, 10001 ends it
	 * with an empty-list notice, 0 is success, and 600 signals a login from another device.
	 */
	private Handler leaveListRefreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String msgText = b.getString("msg");
			switch (msg.what) {
			case 10000:
				mListView.setRefreshFail("网络不给力");
				break;
			case 10001:
				leaveListItemAdapter.notifyDataSetChanged();
				mListView.setRefreshSuccess("暂无请假信息");
				break;
			case 0:
				// After a successful refresh the offset goes back to 0 and a load-more starts at
				// once, so the next page is fetched with start 10.
				start =0;
				leaveListItemAdapter.notifyDataSetChanged();
				mListView.setRefreshSuccess("刷新成功");
				mListView.startLoadMore();
				break;
			case 1:
				mListView.setRefreshFail(msgText);
				break;
			case 600:	/**重复登录*/
				// Stops location tracking and clears stored preferences before asking the user to
				// log in again.
				stopService(new Intent(mContext,LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// isPopWin ensures only one relogin dialog is shown even if both handlers receive
				// 600; it is set back to true only when the user confirms.
				if (isPopWin) {
					Log.e("WorkTrackActivity", "-------------LineRequest600--------------");
					isPopWin = false;
					AlertDialog dialog = new AlertDialog.Builder(mContext)
					.setMessage("已在其他设备登录，请重新登录！")
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(mContext, Login.class);
									startActivity(intent);
									activityManager.finishAllActivity();
									isPopWin = true;
								}
							}).create();
					// The dialog can be dismissed only through its button, so the user always goes
					// on to Login.
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
				}
				break;
			}
		}
	};
	/**
	 * Handles load-more results with the same codes as the refresh handler, plus 10002.
	 */
	private Handler leaveListLoadMoreHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String msgText = b.getString("msg");
			switch (msg.what) {
			case 10000:
				Toast.makeText(mContext, "网络不给力", Toast.LENGTH_SHORT).show();
				mListView.stopLoadMore();
				break;
			case 10001:
				mListView.stopLoadMore();
				// The all-loaded toast appears only when the list holds more than 10 entries, so a
				// short first page ends silently.
				if (null != list && list.size() > 10) {
					Toast.makeText(mContext, "已加载全部请假信息！", Toast.LENGTH_LONG).show();
				}
				break;
			case 10002:
				// Code 10002 starts another load-more and then falls through into the case 0
				// handling, which refreshes the adapter and marks this load finished.
				mListView.startLoadMore();
			case 0:
				leaveListItemAdapter.notifyDataSetChanged();
				mListView.setLoadMoreSuccess();
				break;
			case 1:
				Toast.makeText(mContext, msgText, Toast.LENGTH_SHORT).show();
				mListView.stopLoadMore();
				break;
			case 600:	/**重复登录*/
				stopService(new Intent(mContext,LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if (isPopWin) {
					Log.e("WorkTrackActivity", "-------------LineRequest600--------------");
					isPopWin = false;
					AlertDialog dialog = new AlertDialog.Builder(mContext)
					.setMessage("已在其他设备登录，请重新登录！")
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(mContext, Login.class);
									startActivity(intent);
									activityManager.finishAllActivity();
									isPopWin = true;
								}
							}).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
				}
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_leave);
		mContext = this;
		RelativeLayout addPersonTextView = (RelativeLayout) this.findViewById(R.id.addleave);
		addPersonTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, LeaveApplicationActivity.class);
				// Request code 1 here and 0 for the detail screen are not told apart in
				// onActivityResult; only the result code matters.
				startActivityForResult(intent, 1);
			}
		});

		/** 返回键 */
		imgBtnBack = (ImageView) findViewById(R.id.titlebar_left);
		imgBtnBack.setOnClickListener(baseBackListener);
		mInflater = LayoutInflater.from(this);

		/**********************listview 刷新列表*******************/
		/**列表与数据绑定*/
		mListView = (ZrcListView)findViewById(R.id.message_list);

		// header
		SimpleHeader header = new SimpleHeader(mContext);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		mListView.setHeadable(header);
		// footer
		SimpleFooter footer = new SimpleFooter(mContext);
		footer.setCircleColor(0xff33bbee);
		mListView.setFootable(footer);

		// 设置初始动画效果方向
		mListView.setItemAnimForTopIn(R.anim.topitem_in);
		mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

		// 创建适配器并连接 listview
		leaveListItemAdapter = new LeaveListItemAdapter(mContext, mInflater, list);

		mListView.setAdapter(leaveListItemAdapter);

		/**刷新监听*/
		// 设置下拉刷新的监听
		mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				Bundle b = new Bundle();
				b.putString("start", "0");
				Log.e("--------------------", "refresh-------------------------");
				// The refresh always asks for offset 0; the start field itself is reset only when
				// the handler reports success.
				new LeaveListRequest(mContext, leaveListRefreshHandler,b,list).execute();
			}
		});

		/**底部向上滑动监听*/
		// 上拉加载的监听
		mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				Bundle b = new Bundle();
				// The offset is raised before the request is sent, so the first load-more after a
				// refresh asks for start 10 and the next for 20.
				start = start+10;
				b.putString("start", start+"");
				new LeaveListRequest(mContext, leaveListLoadMoreHandler, b, list).execute();
			}
		});

		/** 点击事件监听 */
		mListView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
			@Override
			public void onItemClick(ZrcListView parent, View view, int position, long id) {
				// position indexes straight into list, so the list contents must match what the
				// adapter displays.
				Map<String, String> item = list.get(position);
				Intent intent = new Intent();
				intent.putExtra("id", item.get("id"));
				intent.putExtra("checking_id", item.get("checking_id"));		//审批人id
				// The detail screen receives the start and end times from the *_detail fields,
				// under shorter keys.
				intent.putExtra("start_time", item.get("start_time_detail"));
				intent.putExtra("end_time", item.get("end_time_detail"));
				intent.putExtra("create_date", item.get("create_date"));
				intent.putExtra("description", item.get("description"));
				
				intent.putExtra("user_name",item.get("user_name"));				//申请人
				intent.putExtra("checking_name", item.get("checking_name"));	//审批人
				intent.putExtra("type_name", item.get("type_name"));
				intent.putExtra("state", item.get("state"));
				intent.putExtra("check_time", item.get("check_time"));		// 审批时间
				intent.putExtra("check_desc", item.get("check_desc"));		// 审批意见
				intent.setClass(mContext, LeaveDetailActivity.class);
				startActivityForResult(intent, 0);

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so a RESULT_OK from a child screen has already
		// switched this off and the list is not reloaded on return.
		if(isRefreshStart){
			mListView.refresh();
		}

	}
	/** 刷新数据 */
	public void refreshView() {
		Log.d("LeaveActivity_refreshView","------------------------excute");
		// Scrolls to the top first only when there are rows, then triggers the header refresh,
		// which fires the refresh listener.
		if(list.size()>0){
			mListView.setSelection(0);
		}
		mListView.refresh(); // 主动下拉刷新
	}

	/** 根据返回结果决定是否刷新 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK disables further automatic refreshes; any other result refreshes at once, and
		// onResume may then refresh again while isRefreshStart is still true.
		if (RESULT_OK == resultCode) {
			isRefreshStart = false;
		} else {
			refreshView();
		}
	}

}
