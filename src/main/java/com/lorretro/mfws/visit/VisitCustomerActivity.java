/*
 * Shows the current user's visit records in a pull-to-refresh list and pages more rows in as the
 * user scrolls. Every fetch goes through getData, and the Handler passed to it decides what
 * happens to the result. handler builds the list and adapter from scratch, refreshHandler replaces
 * the rows in place, and loadMoreHandler appends rows. loadCount holds the start offset for the
 * next page and is shared by all three paths. In every handler, code 600 stops LocationService,
 * clears the stored prefs and shows one blocking dialog that leads back to Login.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.visit.request.VisitCustomerRequest;

import java.util.List;
import java.util.Map;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 拜访记录主页
 */
public class VisitCustomerActivity extends BaseActivity {
	private static final String TAG = "VisitCustomerActivity";
	private VisitCustomerAdapter adapter;

	// 拜访记录
	private List<Map<String, String>> list;
	private Context context;

	private ZrcListView mListView;
	private SimpleFooter footer;

	private ImageView ivTitleLeft;
	private TextView tvAddVisit;

	/**
	 * Start offset sent with the next load-more request. It is reset to 10 after a first load or
	 * refresh and grows by 10 after each appended page, so the requests go 0, then 10, then 20,
	 * and so on.
	 */
	private int loadCount = 10;

	// 首次加载开关
	private boolean firstLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_customer);
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches only on the first resume, so returning from another screen keeps the loaded
		// rows. A reload after adding a record comes through onActivityResult instead.
		if (firstLoad) {
			getData(handler, "0");
			loadCount = 10;
			firstLoad = false;
		}

	}

	@Override
	public void onBackPressed() {
		// Does not call super, so leaving the screen is handled by activityManager rather than the
		// default finish.
		activityManager.popOneActivity(this);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.titlebar_right:// 添加拜访记录
				intent = new Intent(context, VisitAddRecordActivity.class);
				// Request code 144 is the one onActivityResult checks before reloading.
				startActivityForResult(intent, 144);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * The handler argument chooses which of the three handlers gets the result, and start is the
	 * row offset sent with user_id to the request.
	 */
	private void getData(Handler handler, String start) {
		Bundle b = new Bundle();
		b.putString("start", start);
		b.putString("user_id", MfwsApplication.getCustomApplication()
				.getUserId_2());
		new VisitCustomerRequest(context, handler, b).execute();
	}

	private void findView() {
		// context is set here, in onCreate, before onResume's first getData and before any click
		// listener can fire, since both use it.
		context = VisitCustomerActivity.this;

		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		ivTitleLeft.setOnClickListener(baseBackListener);

		tvAddVisit = (TextView) findViewById(R.id.titlebar_right);
		tvAddVisit.setOnClickListener(listener);
		mListView = (ZrcListView) findViewById(R.id.visit_lv_summary);

	}

	/**
	 * Runs only from handler. A non-empty list gets a new header, footer, listeners and adapter on
	 * each call. An empty or null list only clears the adapter, so no refresh or load-more
	 * listener is attached to it.
	 */
	private void updateListView() {
		if (list != null && list.size() > 0) {
			SimpleHeader header = new SimpleHeader(context);
			header.setTextColor(0xff0066aa);
			header.setCircleColor(0xff33bbee);
			mListView.setHeadable(header);

			// 设置加载更多的样式（可选）
			footer = new SimpleFooter(context);
			footer.setCircleColor(getResources().getColor(R.color.mfws_F5F5F5));
			mListView.setFootable(footer);

			// 设置列表项出现动画（可选）
			mListView.setItemAnimForTopIn(R.anim.topitem_in);
			mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

			// 下拉刷新事件回调（可选）
			mListView
					.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
						@Override
						public void onStart() {
							getData(refreshHandler, "0");
						}
					});

			// 加载更多事件回调（可选）
			mListView
					.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
						@Override
						public void onStart() {
							// Reads loadCount when the load starts, so the offset is whatever the
							// last success or reset left.
							getData(loadMoreHandler,
									String.valueOf(loadCount));
						}
					});
			// The adapter holds this same list object, which is why refreshHandler and
			// loadMoreHandler change it in place and then call notifyDataSetChanged.
			adapter = new VisitCustomerAdapter(this, list);
			mListView.setAdapter(adapter);
			mListView.startLoadMore();
		} else {
			mListView.setAdapter(null);
		}
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 拜访记录
				// Replaces the list reference with the new result; updateListView then builds a
				// new adapter for it.
				list = (List<Map<String, String>>) msg.obj;

				updateListView();
				break;
			case 1: // 提示信息
				Toast.makeText(context, msg.getData().getString("msg"),
						Toast.LENGTH_LONG).show();
				break;
			case 10000: // 网络问题
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_LONG).show();
				break;
			case 10001: // 没有获取到拜访记录
				Toast.makeText(context, "没有获取到拜访记录", Toast.LENGTH_LONG)
						.show();
				break;
			case 600: // 退出或者账号在其他手机登录
				// 停止服务
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// isPopWin keeps several requests that return 600 from stacking dialogs. It is set
				// back to true only when the user presses the button.
				if (isPopWin) {
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(context)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													context, Login.class);
											startActivity(intent);
											activityManager.finishAllActivity();
											isPopWin = true;
										}
									}).create();
					// The dialog can't be dismissed by tapping outside or pressing back, so the
					// Login button is the only way out.
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				break;
			default:
				break;
			}
		}
	};

	private Handler loadMoreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 加载更多数据
				List<Map<String, String>> mList = (List<Map<String, String>>) msg.obj;
				// Appends to the list the adapter shows. For example, with loadCount at 10, a
				// successful page makes the next request start at 20.
				list.addAll(mList);
				loadCount = loadCount + 10;
				adapter.notifyDataSetChanged();
				mListView.setLoadMoreSuccess();
				break;
			case 1: // 加载失败
				mListView.stopLoadMore();
				Toast.makeText(context, "加载失败：" + msg.getData().getString("msg"),
						Toast.LENGTH_LONG).show();
				break;
			case 10000: // 网络问题
				mListView.stopLoadMore();
				break;
			case 10001: // 加载了全部
				mListView.stopLoadMore();
				// The toast appears only when more than 10 rows are loaded, so a list that never
				// got past its first page ends quietly.
				if (list != null && list.size() > 10) {
					Toast.makeText(context, "已加载全部拜访记录", Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 600: // 退出或者账号在其他手机登录
				// 停止服务
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if (isPopWin) {
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(context)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													context, Login.class);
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

			default:
				break;
			}
		}
	};

	/**
	 * 下拉刷新
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 刷新成功
				// Refresh restarts paging, so the next load-more asks for offset 10 again.
				loadCount = 10;
				List<Map<String, String>> mList = (List<Map<String, String>>) msg.obj;
				// Clears and refills the same object instead of assigning a new list, because the
				// adapter still points at this one.
				list.clear();
				list.addAll(mList);
				adapter.notifyDataSetChanged();
				mListView.setRefreshSuccess("刷新成功");
				// Restarts load-more after a refresh, in the same way updateListView does after
				// the first load.
				mListView.startLoadMore();
				break;
			case 1: // 刷新失败
				mListView.setRefreshFail("刷新失败");
				Toast.makeText(context, "刷新失败：" + msg.getData().getString("msg"),
						Toast.LENGTH_LONG).show();
				break;
			case 10000: // 网络问题
				mListView.setRefreshFail("网络不给力");
				break;
			case 10001: // 没有拜访记录
				mListView.setRefreshFail("没有获取到拜访记录");
				break;
			case 600: // 退出或者账号在其他手机登录
				// 停止服务
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if (isPopWin) {
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(context)
							.setMessage("已在其他设备登录，请重新登录！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													context, Login.class);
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
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the add screen returns result code 144 for request 144; any other
		// result keeps the current rows.
		if (144 == requestCode && 144 == resultCode) {
			getData(handler, "0");
			loadCount = 10;
		}
	}
}
