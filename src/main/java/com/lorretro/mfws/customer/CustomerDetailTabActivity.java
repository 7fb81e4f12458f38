/*
 * Shows one customer's details as three tabs (data, contacts, remarks) and offers a title-bar
 * popup menu for adding a remark, adding a contact or changing the follower. Each tab is a child
 * activity that receives the same intent extras. On creation it reads the customer map from the
 * "customer" extra and starts CustomerFollowSelectRequest, whose handler stores the current
 * follower in eSelect for later use by modifiedFollow. Results come back through onActivityResult
 * under request codes 101, 141 and 143. Each either sends a follower edit request or switches to
 * the matching tab and refreshes it. onResume and both handlers share isPopWin, so a second
 * re-login dialog is not created while one is showing.
 */
package com.lorretro.mfws.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.lorretro.mfws.R;
import com.lorretro.mfws.customer.request.CustomerFollowEditRequest;
import com.lorretro.mfws.customer.request.CustomerFollowSelectRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.MyActivityManager;

import java.util.Map;

public class CustomerDetailTabActivity extends TabActivity{

	private final static String TAG = "CustomerDetailTabActivity";
	private Context context;
	private ImageView ivLeftTitle;	
	private ImageView ivRightTitle;	
	private TabHost host;

	private LayoutInflater inflater;
	private View view;
	private PopupWindow mPopupWindow;
	private ListView mListView;
	private int width;
	private int height;
	
	private Bundle customerBundle;
	private Map<String, String> map;
	
	private MyActivityManager activityManager;
	
	private CustomerFollowEmployee eSelect;
	
	/**
	 * Set to false when a re-login dialog is shown and back to true only when its button is
	 * pressed; onResume, editHandler and handler all check it.
	 */
	public boolean isPopWin = true;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_detail);
		
		customerBundle = this.getIntent().getExtras();
		// The "customer" extra must be a CustomerAddSelect whose get() yields a string map; the
		// keys follow_id, customer_id and customer are read from it later, and a missing extra
		// throws here.
		map = (Map<String, String>) ((CustomerAddSelect)customerBundle.getSerializable("customer")).get();
		
		Bundle b = new Bundle();
		b.putString("follow_id", map.get("follow_id"));
		// Runs asynchronously, so eSelect stays null until handler receives message 0.
		new CustomerFollowSelectRequest(this, handler, b).execute();
		
		activityManager = MyActivityManager.getInstance();
		// Registered so that the popOneActivity and finishAllActivity calls in this class can
		// close it.
		activityManager.pushOneActivity(this);
		
		// Must run after customerBundle is assigned, because every tab intent copies it.
		findView();
	}
	
	protected void onResume() {
		super.onResume();
		String offline = MfwsApplication.getCustomApplication().getOffline();
		// Checked on every resume, so coming back to this screen after the session was taken over
		// still shows the dialog.
		if("YES".equals(offline)){
			//在其他手机登录，清空保存的信息
			MfwsApplication.getCustomApplication().clearPrefs(true);
			if(isPopWin){
				Log.e("Base","-------------onResume600--------------");
				isPopWin = false;
				// The dialog cannot be dismissed with back or an outside touch; its only button
				// opens Login and finishes every activity the manager tracks.
				AlertDialog adRefresh = new AlertDialog.Builder(this).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(CustomerDetailTabActivity.this, Login.class);
						startActivity(intent);
						activityManager.finishAllActivity();
						isPopWin = true;
					}}).create();
				adRefresh.setCanceledOnTouchOutside(false);
				adRefresh.setCancelable(false);
				adRefresh.show();
			}
		}
	}
	
	public void onBackPressed() {
		// Back goes through the activity manager instead of super.onBackPressed.
		activityManager.popOneActivity(this);
	}
	
	private void findView() {
		context = this;
		ivLeftTitle = (ImageView) findViewById(R.id.titlebar_left);
		ivRightTitle = (ImageView) findViewById(R.id.titlebar_right);
		ivLeftTitle.setOnClickListener(listener);
		ivRightTitle.setOnClickListener(listener);

		host = getTabHost();
		TabWidget tabWidget = host.getTabWidget();

		// Tab order matters: data is 0, contacts 1 and remarks 2, and onActivityResult and
		// editHandler switch tabs by these indexes.
		Intent intent = new Intent(context, CustomerDataActivity.class);
		intent.putExtras(customerBundle);
		FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.tab_customer_data, tabWidget, false);
		TabHost.TabSpec spec = host.newTabSpec("info1").setIndicator(frameLayout).setContent(intent);
		host.addTab(spec);

		intent = new Intent(context, CustomerContactActivity.class);
		intent.putExtras(customerBundle);
		frameLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.tab_customer_contact, tabWidget, false);
		spec = host.newTabSpec("info2").setIndicator(frameLayout).setContent(intent);
		host.addTab(spec);

		intent = new Intent(context, CustomerRemarkActivity.class);
		intent.putExtras(customerBundle);
		frameLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.tab_customer_remark, tabWidget, false);
		spec = host.newTabSpec("info3").setIndicator(frameLayout).setContent(intent);
		host.addTab(spec);

		// 设置Tab按钮的状态
		host.setCurrentTab(0);
		
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.customer_popupwindow, null);
		mListView = (ListView)view.findViewById(R.id.lv_add);
		CustomerWindowItemAdapter adapter = new CustomerWindowItemAdapter(context);
		mListView.setAdapter(adapter);
		// The popup height is one measured adapter row times 3, one row per menu item; for
		// example, a 48px row gives a 144px popup.
		View mView = adapter.getView(0, null, mListView);
		mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		height = mView.getMeasuredHeight() * 3;		
	}

	// 标题栏按钮监听
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_left:
				activityManager.popOneActivity(CustomerDetailTabActivity.this);
				break;
			case R.id.titlebar_right:
				showPopupWindow(v);
				break;
			}
		}
	};
	
	private void showPopupWindow(View view){
		// The first call builds the popup, sizes it to half the screen width and wires the list
		// listener once; later calls only show the existing popup again.
		if(mPopupWindow==null){
			DisplayMetrics metric = new DisplayMetrics();  
		    getWindowManager().getDefaultDisplay().getMetrics(metric); 
		    width = metric.widthPixels; 
		    
			mPopupWindow = new PopupWindow(this.view,width/2,height);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			// For a 1080px screen the popup is 540px wide, so xPos = -540 + 54 = -486, which
			// shifts the popup left of the anchor; yPos drops it by the padding_10 dimension.
			int xPos = -(width/2)+mPopupWindow.getWidth()/10;//计算x坐标偏移量
			int yPos = getResources().getDimensionPixelSize(R.dimen.padding_10);
			mPopupWindow.showAsDropDown(view,xPos,yPos);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 adds a remark, 1 adds a contact and 2 changes the follower; any
					// other position does nothing.
					switch(position){
						case 0:
							addRemark();
							break;
						case 1:
							addContact();
							break;
						case 2:
							modifiedFollow();
							break;
					}
				}
			});
		}else{
			int xPos = -(width/2)+mPopupWindow.getWidth()/10;//计算x坐标偏移量
			int yPos = getResources().getDimensionPixelSize(R.dimen.padding_10);
			mPopupWindow.showAsDropDown(view,xPos,yPos);
		}
	}
	
	private void addRemark(){
		Intent intent = new Intent(context,CustomerRemarkEditActivity.class);
		Bundle b = new Bundle();
		b.putString("info_id", map.get("customer_id"));
		b.putString("title", "添加备注");
		b.putInt("type", 116);
		intent.putExtras(b);
		// The remark editor must return result code 143 as well, or onActivityResult will not
		// refresh the remarks tab.
		startActivityForResult(intent, 143);
	}
	
	private void addContact(){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("info_id", map.get("customer_id"));
		bundle.putString("company", map.get("customer"));
		intent.putExtras(bundle);
		intent.setClass(context, CustomerContactAddActivity.class);
        // Uses request code 141, which the contact screen must echo back as its result code for
        // the contacts tab to refresh.
        startActivityForResult(intent, 141);		
	}
	
	private void modifiedFollow(){
		Intent intent = new Intent(context,CustomerFollowActivity.class);
		Bundle b = new Bundle();
		// Passes the follower loaded at startup or chosen in the last edit.
		b.putSerializable("select", eSelect);
		intent.putExtras(b);
		startActivityForResult(intent, 101);	
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch fires only when the child's result code equals the request code; any other
		// pair is ignored. For 101 the new follower is stored in eSelect before the edit request
		// is sent, so a success in editHandler can hand it to the data tab.
		if(requestCode == 101 && resultCode == 101){
			eSelect = (CustomerFollowEmployee) data.getExtras().get("follow");
			Bundle b = new Bundle();
			b.putString("id", map.get("customer_id"));
			b.putSerializable("follow", eSelect);
			new CustomerFollowEditRequest(context, editHandler, b).execute();
		}else if(requestCode == 141 && resultCode == 141){
			// Switching the tab first makes getCurrentActivity return the contacts child; the
			// instanceof check skips the refresh if it returns something else.
			host.setCurrentTab(1);
			Activity activity = getCurrentActivity();
			if (activity instanceof CustomerContactActivity) {
				((CustomerContactActivity) activity).flushData();
			}
		}else if(requestCode == 143 && resultCode == 143){
			host.setCurrentTab(2);
			Activity activity = getCurrentActivity();
			if (activity instanceof CustomerRemarkActivity) {
				((CustomerRemarkActivity) activity).flushData();
			}
		}
	};

	private Handler editHandler = new Handler(){

		// Handles 0 (success), 1 (failure), 10000 (no network) and 600 (session lost); any other
		// code is ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(context, "修改跟进人成功", Toast.LENGTH_LONG).show();
				// Shows the data tab, then passes eSelect into it so the follower display updates
				// without a reload.
				host.setCurrentTab(0);
				Activity activity = getCurrentActivity();
				if (activity instanceof CustomerDataActivity) {
					((CustomerDataActivity) activity).editFollowInfo(eSelect);
				}
				break;
			case 1:
				Toast.makeText(context, "修改跟进人失败", Toast.LENGTH_LONG).show();
				break;
			case 10000:
				Toast.makeText(context, "网络没有连接", Toast.LENGTH_LONG).show();
				break;
			case 600:
				//如果登录超时或者在其他手机登录，停止定位服务，清空保存的信息
				stopService(new Intent(context, LocationService.class));					
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if(isPopWin){
					Log.e(TAG,"-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog adRefresh = new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(context, Login.class);
							startActivity(intent);
							activityManager.finishAllActivity();
							isPopWin = true;
						}}).create();
					adRefresh.setCanceledOnTouchOutside(false);
					adRefresh.setCancelable(false);
					adRefresh.show();
				}
				break;
			}
		}
		
	};
	
	private Handler handler = new Handler(){

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Only 0 and 600 are handled, so for any other code eSelect keeps its previous
				// value.
				eSelect = (CustomerFollowEmployee)msg.obj;
				break;
			case 600:
				//如果登录超时或者在其他手机登录，停止定位服务，清空保存的信息
				stopService(new Intent(context, LocationService.class));					
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if(isPopWin){
					Log.e(TAG,"-------------UserRequest600--------------");
					isPopWin = false;
					AlertDialog adRefresh = new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(context, Login.class);
							startActivity(intent);
							activityManager.finishAllActivity();
							isPopWin = true;
						}}).create();
					adRefresh.setCanceledOnTouchOutside(false);
					adRefresh.setCancelable(false);
					adRefresh.show();
				}
				break;
			}
		}
		
	};
}
