/*
 * Lets the user pick a customer for a visit from a paged, pull-to-refresh list and returns the
 * choice to the caller as result 123. Each resume requests the first 15 customers through
 * CustomerManageRequest, and three handlers receive the outcomes of that first load, a pull
 * refresh and a load-more, sharing list, adapter and the loadCount offset. The refresh and
 * load-more listeners are attached only after a non-empty first page arrives, so those handlers
 * can rely on list and adapter existing. A 600 reply to any request signs the user out behind a
 * single blocking dialog.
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
import com.lorretro.mfws.customer.CustomerAddActivity;
import com.lorretro.mfws.customer.request.CustomerManageRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;

import java.util.List;
import java.util.Map;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class VisitAddCustomerActivity extends BaseActivity {
	private static final String TAG = "VisitAddCustomerActivity";
	private ImageView ivTitleLeft;
	private TextView tvTitleRight;
	private ZrcListView mListView;
	private VisitAddAdapter adapter;
	private List<Map<String, String>> list;
	private String customer;
	// 加载更多时请求的起始位置
	private int loadCount = 15;
	private Context context;
	private SimpleFooter footer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visity_add_customer);
		// 接收传过来的数据
		customer = getIntent().getExtras().getString("customer");
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 请求客户数据
		Bundle bundle = new Bundle();
		bundle.putString("start", "0");
		bundle.putString("limit", "15");
		// Runs on every resume, so coming back from CustomerAddActivity reloads the first page.
		new CustomerManageRequest(context, handler, bundle).execute();
	}

	@Override
	public void onBackPressed() {
		activityManager.popOneActivity(this);
	}

	private void findView() {
		// context has to be set here in onCreate, because onResume passes it to the first request.
		context = this;
		mListView = (ZrcListView) findViewById(R.id.visit_lv_company);
		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		ivTitleLeft.setOnClickListener(baseBackListener);
		tvTitleRight = (TextView) findViewById(R.id.titlebar_right);
		tvTitleRight.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_right:
				// The new-customer screen is opened without expecting a result; the list is
				// reloaded by onResume when it closes.
				Intent intent = new Intent(context, CustomerAddActivity.class);
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 异步线程中的处理
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Result codes used by all three handlers: 0 carries the customer list in obj, 1 a
			// server message under "msg", 10000 no network, 10001 no customer data, 600 the
			// account signed in on another device.
			switch (msg.what) {
			case 0:
				// The first page again, so load-more starts after it.
				loadCount = 15;
				// 客户数据
				list = (List<Map<String, String>>) msg.obj;
				// list is replaced rather than filled, and updateListView builds a new adapter
				// around it; a null or empty list leaves the screen unchanged.
				updateListView();
				break;
			case 1:
				String backMsg = msg.getData().getString("msg");
				Toast.makeText(context, backMsg, Toast.LENGTH_LONG).show();
				break;
			case 10000:
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_LONG).show();
				break;
			case 10001:
				Toast.makeText(context, "没有获取到客户数据", Toast.LENGTH_LONG).show();
				break;
			case 600:
				// 停止定位服务
				stopService(new Intent(context, LocationService.class));
				// 清除sharepernece中的数据
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// 账号在其他设备登录了
				if (isPopWin) {
					// isPopWin stays false while the dialog is up, so 600 replies from other
					// requests do not stack dialogs; it is set back to true only after the user
					// confirms and all activities are finished.
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog mAlertDialog = new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(context, Login.class);
							startActivity(intent);
							activityManager.finishAllActivity();
							isPopWin = true;
						}
					}).create();
					// Neither back nor an outside touch dismisses the dialog, so the only way on
					// is through the login screen.
					mAlertDialog.setCanceledOnTouchOutside(false);
					mAlertDialog.setCancelable(false);
					mAlertDialog.show();
				}
				break;
			}
		};
	};
	// 下拉刷新的异步线程
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 刷新加载的数据条数
				loadCount = 15;
				// 返回List<Map<String,String>>
				List<Map<String, String>> mList = (List<Map<String, String>>) msg.obj;
				// 刷新list
				list.clear();
				// The list is cleared and refilled in place because the adapter holds this same
				// object; assigning a new list would leave the adapter showing the old rows.
				list.addAll(mList);
				// 刷新ListView
				adapter.notifyDataSetChanged();
				// 刷新成功
				mListView.setRefreshSuccess("刷新成功");
				// 重新启用加载更多
				mListView.startLoadMore();
				break;
			case 1:
				// 刷新失败
				mListView.setRefreshFail("刷新失败");
				String backMsg = msg.getData().getString("msg");
				Toast.makeText(context, "刷新客户信息失败：" + backMsg, Toast.LENGTH_LONG).show();
				break;
			case 10000:
				mListView.setRefreshFail("网络不给力");
				break;
			case 10001:
				mListView.setRefreshFail("没有获取到客户信息");
				break;
			case 600:
				// 停止定位服务
				stopService(new Intent(context, LocationService.class));
				// 清除sharepernece中的数据
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// 账号在其他设备登录了
				if (isPopWin) {
					// Same single-dialog sign-out as in handler.
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog mAlertDialog = new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(context, Login.class);
							startActivity(intent);
							activityManager.finishAllActivity();
							isPopWin = true;
						}
					}).create();
					mAlertDialog.setCanceledOnTouchOutside(false);
					mAlertDialog.setCancelable(false);
					mAlertDialog.show();
				}
				break;
			}
		};
	};
	// 加载更多的异步线程
	private Handler loadMoreHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Appends the next page and advances loadCount, for example from 15 to 30, so the next
			// load-more asks for start 30; every failure branch leaves loadCount as it was, so the
			// same page is asked for again.
			case 0:
				// 返回List<Map<String,String>>
				List<Map<String, String>> mList = (List<Map<String, String>>) msg.obj;
				// 刷新list
				list.addAll(mList);
				// 刷新加载的数据条数
				loadCount = loadCount + 15;
				// 刷新ListView
				adapter.notifyDataSetChanged();
				// 成功加载
				mListView.setLoadMoreSuccess();
				break;
			case 1:
				// 加载失败
				mListView.stopLoadMore();
				String backMsg = msg.getData().getString("msg");
				Toast.makeText(context, "加载客户信息失败：" + backMsg, Toast.LENGTH_LONG).show();
				break;
			case 10000:
				mListView.stopLoadMore();
				break;
			case 10001:
				// 加载全部完成
				mListView.stopLoadMore();
				// On load-more, 10001 ends paging; the toast appears only when more than 15 rows
				// are held, for example 23 after one extra page, and not when the first page was
				// all there was.
				if (list != null) {
					// 比15多是说明有多次加载数据
					if (list.size() > 15) {
						Toast.makeText(context, "已加载全部客户", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 600:
				// 停止定位服务
				stopService(new Intent(context, LocationService.class));
				// 清除sharepernece中的数据
				MfwsApplication.getCustomApplication().clearPrefs(true);
				// 账号在其他设备登录了
				if (isPopWin) {
					Log.e(TAG, "-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog mAlertDialog = new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(context, Login.class);
							startActivity(intent);
							activityManager.finishAllActivity();
							isPopWin = true;
						}
					}).create();
					mAlertDialog.setCanceledOnTouchOutside(false);
					mAlertDialog.setCancelable(false);
					mAlertDialog.show();
				}
				break;
			}
		};
	};

	private void updateListView() {
		// Nothing happens for a null or empty first page, so the adapter and the refresh and
		// load-more listeners do not exist until a later resume returns customers; each non-empty
		// first load rebuilds header, footer, listeners and adapter.
		if (list != null && list.size() > 0) {
			// 下拉样式
			SimpleHeader header = new SimpleHeader(context);
			header.setTextColor(0xff0066aa);
			header.setCircleColor(0xff33bbee);
			// 添加设置下拉样式
			mListView.setHeadable(header);
			// 上拉加载更多
			footer = new SimpleFooter(context);
			// 设置着色
			footer.setCircleColor(getResources().getColor(R.color.mfws_F5F5F5));
			// 添加设置加载更多样式
			mListView.setFootable(footer);
			// 设置列表从上至下，依次隐式出现的动画
			mListView.setItemAnimForTopIn(R.anim.topitem_in);
			mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);
			// 下拉刷新
			mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
				@Override
				public void onStart() {
					// 异步下拉加载网络数据
					Bundle bundle = new Bundle();
					bundle.putString("start", "0");
					bundle.putString("limit", "15");
					// A pull refresh always asks for the first page again, and refreshHandler
					// replaces the list's contents.
					new CustomerManageRequest(context, refreshHandler, bundle).execute();
				}
			});
			// 加载更多
			mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
				@Override
				public void onStart() {
					// 异步加载网络数据
					// 请求客户数据
					Bundle bundle = new Bundle();
					// loadCount is read only when the load starts, so the offset reflects every
					// page appended so far.
					bundle.putString("start", String.valueOf(loadCount));
					bundle.putString("limit", "15");
					new CustomerManageRequest(context, loadMoreHandler, bundle)
							.execute();
				}
			});
			// The adapter gets this same list object, which the refresh and load-more handlers
			// then change in place.
			adapter = new VisitAddAdapter(context, list, customer);
			mListView.setAdapter(adapter);
			// 开始加载更多
			mListView.startLoadMore();
			// 点击事件
			mListView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
				@Override
				public void onItemClick(ZrcListView parent, View view,
						int position, long id) {
					// 获取数据
					Map<String, String> map = list.get(position);
					// The chosen customer's name, id and coordinates go back under result code 123
					// before the screen finishes.
					Intent intent = new Intent();// 创建Intent对象
					// 发送数据
					intent.putExtra("customer", map.get("customer"));
					intent.putExtra("customer_id", map.get("customer_id"));
					intent.putExtra("longitude", map.get("longitude"));
					intent.putExtra("latitude", map.get("latitude"));
					// 设置结果，并进行传送
					setResult(123, intent);
					finish();
				}
			});
		}
	}
}
