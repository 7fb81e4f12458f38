/*
 * Lists the contacts of one customer and opens screens to add a contact or view one. The customer
 * map comes from the "customer" extra. Its "customer_id" goes into every
 * CustomerContactListRequest, and its "customer" name is passed to the child screens. Three
 * handlers receive request results: handler for the first or reset load, refreshHandler for
 * pull-to-refresh and loadMoreHandler for paging. All three share list, adapter and loadCount. The
 * list widget's listeners are only set in updateListView once a non-empty list arrives, so refresh
 * and load-more can start only after a load that returned data.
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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorretro.mfws.R;
import com.lorretro.mfws.customer.request.CustomerContactListRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.MyActivityManager;

import java.util.List;
import java.util.Map;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 客户联系人列表
 */
public class CustomerContactActivity extends Activity {

	private static final String TAG = "CustomerContactActivity";
	
	private Context context;
	private MyActivityManager activityManager;
	private LinearLayout llAddContact;
	private SimpleFooter footer;
	private ZrcListView mListView;	
	private CustomerContactAdapter adapter;

	private CustomerAddSelect customer;
	private List<Map<String, String>> list;
	private Map<String, String> map;
	/**
	 * Offset sent as "start" for the next load-more, in steps of 10. It is 10 after a reset and 20
	 * after one more page, and so on.
	 */
	private int loadCount = 10;
	/**
	 * Lets onResume send the first request only once, so coming back from a child screen does not
	 * reload by itself.
	 */
	private boolean firstLoad = true;
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_add_contact:
				Intent intent = new Intent(context, CustomerContactAddActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("info_id", map.get("customer_id"));
				bundle.putString("company", map.get("customer"));
				intent.putExtras(bundle);
				// Request code 141 is checked in onActivityResult. A matching result code of 141
				// clears the list and loads it again.
				startActivityForResult(intent, 141);
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_contact);
		
		customer = (CustomerAddSelect) getIntent().getExtras().getSerializable("customer");
		// The cast expects the extra to hold a string map with "customer_id" and "customer" keys.
		map = (Map<String, String>) customer.get();
		
		activityManager = MyActivityManager.getInstance();
		findView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (firstLoad) {
			// The result arrives on handler, whose success case builds the list view.
			getData(handler, "0");
			firstLoad = false;
		}
	}
	
	private void getData(Handler handler, String start) {
		Bundle bundle = new Bundle();
		bundle.putString("info_id", map.get("customer_id"));
		bundle.putString("start", start);
		new CustomerContactListRequest(context, handler, bundle).execute();
	}
	
	/**
	 * 热刷新数据方法
	 */
	public void flushData(){
		// Reloads from offset 0 and resets paging, but only after onResume has sent the first
		// load.
		if (!firstLoad) {
			getData(handler, "0");
			loadCount = 10;
		}
	}
	
	private void findView(){
		context = this;
		llAddContact = (LinearLayout) findViewById(R.id.ll_add_contact);
		llAddContact.setOnClickListener(listener);
		mListView =  (ZrcListView) findViewById(R.id.customer_lv_contact);
	}

	/**
	 * 刷新ListView
	 */
	private void updateListView() {
		// With data, the header, footer, animations, listeners and a new adapter are set up again
		// on every call. With no data, the adapter is removed, which empties the screen.
		if (list != null && list.size() > 0) {
			// 设置下拉刷新样式
			SimpleHeader header = new SimpleHeader(context);
			header.setTextColor(0xff0066aa);
			header.setCircleColor(0xff33bbee);
			mListView.setHeadable(header);

			// 设置加载更多样式
			footer = new SimpleFooter(context);
			footer.setCircleColor(getResources().getColor(R.color.mfws_F5F5F5));
			mListView.setFootable(footer);

			// 设置列表项出现动画
			mListView.setItemAnimForTopIn(R.anim.topitem_in);
			mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

			// 下拉刷新事件回调
			mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
				@Override
				public void onStart() {
					getData(refreshHandler, "0");
				}
			});
			
			// 加载更多事件回调
			mListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
				@Override
				public void onStart() {
					// Asks for the page that starts at loadCount. loadMoreHandler raises the
					// offset by 10 only on success.
					getData(loadMoreHandler, String.valueOf(loadCount));
				}
			});

			adapter = new CustomerContactAdapter(context, list);
			mListView.setAdapter(adapter);
			
			// Load-more is switched on again after each rebuild, and after each refresh in
			// refreshHandler.
			mListView.startLoadMore(); //开启LoadingMore功能
			
			// 详情列表点击事件
			mListView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
				@Override
				public void onItemClick(ZrcListView parent, View view, int position, long id) {
					
					Intent intent = new Intent(context, CustomerContactInfoDetailActivity.class);
					Bundle bundle = new Bundle();
					CustomerAddSelect contact = new CustomerAddSelect();
					// The company name is written into the tapped contact's own map before it is
					// wrapped, so the detail screen gets it together with the contact fields.
					list.get(position).put("company", map.get("customer"));
					contact.add(list.get(position));
					bundle.putSerializable("contact", contact);
					intent.putExtras(bundle);
					startActivityForResult(intent, 142);
				}
			});
		}else{
			mListView.setAdapter(null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both child screens report a change by returning their request code as the result code.
		// In either case the list is blanked at once, fetched again from offset 0, and paging is
		// reset.
		if (141 == requestCode && 141 == resultCode) {
			list = null;
			updateListView();
			getData(handler, "0");
			loadCount = 10;
		}else if (142 == requestCode && 142 == resultCode) {
			list = null;
			updateListView();
			getData(handler, "0");
			loadCount = 10;
		}
	}

	/**
	 * 下拉刷新handler
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x00: // 成功刷新客户联系人列表信息
				// A refresh loads the first page again, so the offset goes back to 10.
				loadCount = 10;                 // 重新计算当前item数量
				List<Map<String, String>> mList = (List<Map<String, String>>) msg.obj;
				// The same list object is cleared and refilled, so it stays bound to the adapter
				// and notifyDataSetChanged is enough.
				list.clear();
				list.addAll(mList);
				adapter.notifyDataSetChanged();
				mListView.setRefreshSuccess("刷新成功"); // 通知加载成功
				mListView.startLoadMore(); //开启LoadingMore功能
				break;
			case 0x01: // 错误
				mListView.setRefreshFail("刷新失败");
				Toast.makeText(context, "刷新失败：" + msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
				break;
			case 10000: // 当前无网络
				mListView.setRefreshFail("网络不给力");
				break;
			case 10001: // 暂无数据
				mListView.setRefreshFail("暂无数据");
				break;
			// Code 600 stops LocationService and clears the stored preferences. It then shows a
			// dialog that cannot be dismissed, whose only button opens Login and calls
			// finishAllActivity.
			case 600:		     
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            	    @Override
	    			public void onClick(DialogInterface dialog, int which) {
	    			    Intent intent = new Intent(context, Login.class);
	    			    startActivity(intent);
	    			    activityManager.finishAllActivity();
	    		    }
	    		}).create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setCancelable(false);
				alertDialog.show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 加载更多handler
	 */
	private Handler loadMoreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x00: // 成功获取客户联系人列表信息
				List<Map<String, String>> mList = (List<Map<String, String>>) msg.obj;
				list.addAll(mList);
				// The offset rises only after a page has been added, so a failed page is asked for
				// again at the same offset.
				loadCount += 10; //当前有效数据条目增加
				adapter.notifyDataSetChanged();
				mListView.setLoadMoreSuccess();
				break;
			case 0x01: // 错误
				mListView.stopLoadMore();
				Toast.makeText(context, msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
				break;
			case 10000: // 当前无网络
				mListView.stopLoadMore();
				break;
			case 10001: // 无更多数据
				mListView.stopLoadMore();
				// The hint shows only when more than 15 rows are loaded. For example, it shows
				// after 20 rows but not after 8.
				if (list != null && list.size() > 15) { //如果list为空或者size不大于15则不提示	
					Toast.makeText(context, "已加载全部数据", Toast.LENGTH_LONG).show();
				}
				break;
			case 600:		     
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            	    @Override
	    			public void onClick(DialogInterface dialog, int which) {
	    			    Intent intent = new Intent(context, Login.class);
	    			    startActivity(intent);
	    			    activityManager.finishAllActivity();
	    		    }
	    		}).create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setCancelable(false);
				alertDialog.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 初始化状态handler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x00: // 成功获取客户联系人列表信息
				// The list from the message replaces the field, and updateListView rebuilds the
				// view around it.
				list = (List<Map<String, String>>) msg.obj;
				updateListView();
				break;
			case 0x01: // 错误
				Toast.makeText(context, msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
				break;
			case 10000: // 当前无网络
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_LONG).show();
				break;
			case 10001: // 无数据
				Toast.makeText(context, "没有获取到联系人信息",Toast.LENGTH_LONG).show();
				// Setting the list to null makes updateListView remove the adapter, so old rows
				// are not left on screen.
				list = null;
				updateListView();
				break;
			// Handled the same way as code 600 in the other two handlers.
			case 600:		     
				stopService(new Intent(context, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            	    @Override
	    			public void onClick(DialogInterface dialog, int which) {
	    			    Intent intent = new Intent(context, Login.class);
	    			    startActivity(intent);
	    			    activityManager.finishAllActivity();
	    		    }
	    		}).create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setCancelable(false);
				alertDialog.show();
				break;
			default:
				break;
			}
		}
	};
	
}
