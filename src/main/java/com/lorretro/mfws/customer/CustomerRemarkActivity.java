/*
 * Shows the remarks of one customer in a pull-to-refresh list that pages by offset, and lets the
 * user add, edit or delete them. The data map taken from the "customer" extra supplies
 * customer_id, which getData sends with a start offset through CustomerRemarkListRequest. Each
 * request reports back by message code to one of four Handlers: handler builds the list and its
 * adapter on a full load, refreshHandler replaces the rows, loadMoreHandler appends them, and
 * delHandler reloads from offset 0 after a delete. Add and edit open CustomerRemarkEditActivity
 * with request code 143, and a matching result reloads from offset 0. Code 600 in any handler
 * stops LocationService, clears prefs and sends the user to Login.
 */
package com.lorretro.mfws.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorretro.mfws.R;
import com.lorretro.mfws.customer.request.CustomerRemarkDeleteRequest;
import com.lorretro.mfws.customer.request.CustomerRemarkListRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.MyActivityManager;

import java.util.List;
import java.util.Map;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class CustomerRemarkActivity extends Activity implements CustomerRemarkAdapter.Callback{
	private final static String TAG = "CustomerRemarkActivity";
	private CustomerAddSelect customer;
	/**
	 * Data of the customer taken from the extra; only its customer_id entry is read here, to key
	 * every list, delete and edit request.
	 */
	private Map<String, String> map;
	/**
	 * Rows currently shown. It is the same list object the adapter holds, so refresh and load-more
	 * change it in place and then notify; a full load through handler replaces the reference and
	 * builds a new adapter.
	 */
	private List<Map<String, String>> list;
	private LinearLayout llAdd;
	private Context context;
	private ZrcListView mListView;
	private CustomerRemarkAdapter adapter;
	private SimpleFooter footer;
	private MyActivityManager activityManager;
	/**
	 * Offset sent as start for the next load-more. It grows by 10 after each page arrives and
	 * resets to 10 whenever the list is reloaded from 0: after the first page it is 10, and after
	 * two load-mores it is 30, so the next request asks for start=30.
	 */
	private int loadCount = 10;
	/**
	 * True until onResume issues the first load; flushData does nothing while it is still true.
	 */
	private boolean firstLoad = true;

	/**
	 * Handles the results of a pull-down refresh started from the list header.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Log.d(TAG, "下拉刷新成功");
				// The refreshed rows are the first page again, so the next load-more must start at
				// offset 10.
				loadCount = 10;
				List<Map<String, String>> mList = (List<Map<String, String>>) msg.obj;
				// Cleared and refilled rather than reassigned, because the adapter holds this same
				// list object.
				list.clear();
				list.addAll(mList);
				adapter.notifyDataSetChanged();
				mListView.setRefreshSuccess("刷新成功");
				// Re-enables load-more at the footer after the refresh, as updateListView does
				// after the first load.
				mListView.startLoadMore();
				break;
			case 1:
				mListView.setRefreshFail("刷新失败");
				Toast.makeText(context,
						"刷新失败：" + msg.getData().getString("msg"),
						Toast.LENGTH_LONG).show();
				break;
			case 10001:
				// Codes 10001 and 10000 only end the refresh with a label; the rows stay as they
				// were.
				mListView.setRefreshFail("暂无数据");
				break;
			case 10000:
				mListView.setRefreshFail("网络不给力");
				break;
			case 600:
				// Code 600 stops location tracking and calls clearPrefs(true) before the dialog
				// appears, so this happens even before the user taps anything.
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				Log.e(TAG,"-------------UserRequest600--------------");
				final AlertDialog dialog=new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//关闭所有activity，跳转到登录页面
								Intent intent = new Intent(context, Login.class);
								startActivity(intent);
								activityManager.finishAllActivity();
							}
						}).create();
				// The dialog cannot be closed by back or by an outside touch, so its button is the
				// only way on; it opens Login and finishes every activity tracked by
				// MyActivityManager.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Handles the results of a load-more triggered at the list footer.
	 */
	private Handler loadMoreHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				List<Map<String, String>> mList = (List<Map<String, String>>) msg.obj;
				list.addAll(mList);
				// The offset advances only after a page has arrived, so a failed load-more asks
				// for the same offset again.
				loadCount += 10;
				adapter.notifyDataSetChanged();
				mListView.setLoadMoreSuccess();
				break;
			case 1:
				mListView.stopLoadMore();
				Toast.makeText(context,
						"刷新失败：" + msg.getData().getString("msg"),
						Toast.LENGTH_LONG).show();
				break;
			case 10001:
				mListView.stopLoadMore();
				// The no-more-data toast appears only when more than 15 rows are loaded; with
				// fewer rows the footer just stops.
				if (list != null && list.size() > 15) {
					Toast.makeText(context, "无更多数据", Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 10000:
				mListView.stopLoadMore();
				break;
			case 600:
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				Log.e(TAG,"-------------UserRequest600--------------");
				final AlertDialog dialog=new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//关闭所有activity，跳转到登录页面
								Intent intent = new Intent(context, Login.class);
								startActivity(intent);
								activityManager.finishAllActivity();
							}
						}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The add button opens the editor with type 116 and no remark id; onActivityResult
			// reloads when result 143 comes back.
			case R.id.ll_add:
				Intent intent = new Intent(context,
						CustomerRemarkEditActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("info_id", map.get("customer_id"));
				bundle.putString("title", "添加备注");
				bundle.putInt("type", 116);
				intent.putExtras(bundle);
				startActivityForResult(intent, 143);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_remark);
		// Requires a Serializable CustomerAddSelect under "customer" in the extras; its get()
		// supplies the data map.
		customer = (CustomerAddSelect) getIntent().getExtras().getSerializable(
				"customer");
		map = (Map<String, String>) customer.get();
		activityManager = MyActivityManager.getInstance();
		findView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Loads only on the first resume. Coming back from the editor relies on onActivityResult
		// instead, so the list is not fetched twice.
		if(firstLoad){
			getData(handler, "0");
			firstLoad = false;
		}
	}
	private void findView() {
		context = this;
		mListView = (ZrcListView) findViewById(R.id.customer_lv_contactInfo);
		llAdd = (LinearLayout) findViewById(R.id.ll_add);
		llAdd.setOnClickListener(listener);
	}

	/**
	 * Handles the first full load and every later reload from offset 0, after add, edit, delete or
	 * flushData.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Replaces the list reference; updateListView then builds a new adapter around it.
				list = (List<Map<String, String>>) msg.obj;
				updateListView();
				break;
			case 1:
				Toast.makeText(context, "获取数据失败", Toast.LENGTH_LONG).show();
				break;
			case 10001:
				Toast.makeText(context, "无更多数据", Toast.LENGTH_LONG).show();
				// Code 10001 on a full load empties the view: with list null, updateListView
				// removes the adapter.
				list = null;
				updateListView();
				break;
			case 10000:
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_LONG).show();
				break;
			case 600:
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				Log.e(TAG,"-------------UserRequest600--------------");
				final AlertDialog dialog=new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//关闭所有activity，跳转到登录页面
								Intent intent = new Intent(context, Login.class);
								startActivity(intent);
								activityManager.finishAllActivity();
							}
						}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Handles the result of the CustomerRemarkDeleteRequest started from deleteRemark.
	 */
	private Handler delHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(context, "删除备注成功", Toast.LENGTH_LONG).show();
				// After a delete the list is reloaded from offset 0, and paging starts over.
				loadCount = 10;
				getData(handler, "0");
				break;
			case 1:
				Toast.makeText(context, "获取数据失败", Toast.LENGTH_LONG).show();
				break;
			case 10000:
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_LONG).show();
				break;
			case 600:
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				Log.e(TAG,"-------------UserRequest600--------------");
				final AlertDialog dialog=new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//关闭所有activity，跳转到登录页面
								Intent intent = new Intent(context, Login.class);
								startActivity(intent);
								activityManager.finishAllActivity();
							}
						}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Requests one page of remarks for this customer, starting at offset start. The result goes to
	 * the given handler, which decides whether the rows replace, extend or rebuild the list.
	 */
	private void getData(Handler handler, String start) {
		Bundle bundle = new Bundle();
		bundle.putString("info_id", map.get("customer_id"));
		bundle.putString("start", start);
		new CustomerRemarkListRequest(context, handler, bundle).execute();
	}
	/**
	 * Public reload from offset 0; ignored until the first load has been started.
	 */
	public void flushData(){
		if(!firstLoad){
			getData(handler, "0");
			loadCount = 10;
		}
	}
	/**
	 * Header, footer, listeners and a new adapter are set up only when there are rows. An empty or
	 * null list just clears the adapter and leaves any listeners set by an earlier call in place.
	 */
	private void updateListView() {
		if (list != null && list.size() > 0) {
			SimpleHeader header = new SimpleHeader(context);
			header.setTextColor(0xff0066aa);
			// 设置下拉刷新的按钮的颜色
			header.setCircleColor(0xff33bbee);
			// 设置下拉刷新的控件
			mListView.setHeadable(header);
			footer = new SimpleFooter(context);
			footer.setCircleColor(getResources().getColor(
					R.color.mfws_F5F5F5));
			// 设置加载更多的控件
			mListView.setFootable(footer);
			// 设置列表项出现动画（顶部的项）
			mListView.setItemAnimForTopIn(R.anim.topitem_in);
			// 设置列表项出现动画（底部的项）
			mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);
			// 下拉监听
			mListView
					.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
						@Override
						public void onStart() {
							getData(refreshHandler, "0");
						}
					});
			// 加载更多监听（底部）
			mListView
					.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
						@Override
						public void onStart() {
							// Reads loadCount when the footer fires, so the page requested follows
							// the rows already loaded.
							getData(loadMoreHandler,
									String.valueOf(loadCount));
						}
					});
			Log.i("vic", "list size is " + list.size());
			// -1 means no row shows its edit panel at first, since no position equals -1.
			adapter = new CustomerRemarkAdapter(context, list,
					CustomerRemarkActivity.this ,-1);
			// 给ListView加载适配器
			mListView.setAdapter(adapter);
			// Turns on load-more at the footer now that rows exist.
			mListView.startLoadMore();
			mListView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {//子项点击事件
				@Override
				public void onItemClick(ZrcListView parent, View view, int position, long id) {
					// The tapped row becomes the one whose edit and delete panel is visible;
					// redrawing shows the panel on that row.
					adapter.setItem(position);
					adapter.notifyDataSetChanged();
				}
			});
		} else {
			mListView.setAdapter(null);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 143 on request 143 reloads; any other result, such as RESULT_CANCELED
		// when the editor is backed out of, leaves the list as it is.
		if (143 == requestCode
				&& 143 == resultCode) {
			getData(handler, "0");
			loadCount = 10;
		}
	};

	@Override
	public void modifyRemark(View view ,int position) {
		// Edit passes the row's id and current remark with type 117, and uses the same request
		// code 143 as add.
		Intent intent = new Intent(context, CustomerRemarkEditActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", list.get(position).get("id"));
		bundle.putString("info_id", map.get("customer_id"));
		bundle.putString("title", "修改备注");
		bundle.putString("remark", list.get(position).get("remark"));
		bundle.putInt("type", 117);
		intent.putExtras(bundle);
		startActivityForResult(intent,
				143);
	}

	@Override
	public void deleteRemark(View view,int position) {
		// The bundle is built before the dialog and captured by the confirm listener. The request
		// runs only after confirmation; the negative button just closes the dialog.
		final Bundle bundle = new Bundle();
		bundle.putString("id", list.get(position).get("id"));
		bundle.putString("info_id", map.get("customer_id"));
		new AlertDialog.Builder(context)
				.setTitle("确定删除备注？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new CustomerRemarkDeleteRequest(context,
										delHandler, bundle).execute();
							}
						}).setNegativeButton("取消", null).show();
	}
}
