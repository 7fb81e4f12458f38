/*
 * Shows the signed-in user's conversation list from the local MSG_LIST table and opens a
 * conversation when a row is tapped. onCreateView first fills messageList from the database and
 * binds it, then starts a server list request; on code 0, the list handler re-reads the table and
 * rebinds. A tap starts a detail request that fills messageDetailList. When the row has unread
 * messages, the tap also sends an update request and resets the stored count. The tapped row's
 * name, path and id are kept in fields because the detail handler, which runs later, needs them to
 * open MessageDetailActivity.
 */
package com.lorretro.mfws;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.message.MessageAdapter;
import com.lorretro.mfws.message.MessageDetailActivity;
import com.lorretro.mfws.message.MessageDetailRequest;
import com.lorretro.mfws.message.MessageListRequest;
import com.lorretro.mfws.message.MessageUpdateRequest;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.MyActivityManager;
import com.lorretro.mfws.util.db.CommonDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageFragment extends Fragment {

	private Context mContext;
	
	private RelativeLayout messageFragment;
	
	private ListView messageListView;
	
	/**
	 * Backs the adapter, and SelectData clears and refills this same list object, so a position
	 * from the click listener indexes the row on screen.
	 */
	private List<Map<String, String>> messageList = new ArrayList<Map<String, String>>();

	private MessageAdapter messageAdapter;
	
	/**
	 * Hold the last tapped row's values until handlerDetail uses name and path to open the
	 * conversation.
	 */
	private String name;
	private String path;
	private String id;
	
	/**
	 * Handed to MessageDetailRequest to fill, then sent whole as the list extra to
	 * MessageDetailActivity.
	 */
	private List<Map<String, String>> messageDetailList = new ArrayList<Map<String,String>>();

	private static String TAG = "MessageFragment";
	private MyActivityManager activityManager ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "MessageFragment--onCreateView");
		mContext = getActivity();
		activityManager = MyActivityManager.getInstance();
		messageFragment = (RelativeLayout) inflater.inflate(R.layout.fragment_message, null);
		messageListView = (ListView) messageFragment.findViewById(R.id.message_list);
		//加载数据库数据
		SelectData();
		
		// The cached rows appear at once; the refresh started at the end of this method replaces
		// them when the server answers with code 0.
		view_Date();
		//跳到聊天室界面
		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped position, which matches messageList because the adapter was
				// built on that list.
				Map<String, String> map = messageList.get(arg2);
				name = map.get("guest_name");
				path = map.get("path");
				id = map.get("id");
				// Example: a stored value of "3" gives 3, so the update request and the local
				// reset below run; "0" skips both.
				int unread_count = Integer.valueOf(map.get("unread_count"));
				Bundle bundle = new Bundle();
				bundle.putString("unique_code", map.get("unique_code"));
				bundle.putString("id", id);
				//进入聊天室默认将数据库中指消息为已读,请求服务器修改状态为已读
				new MessageDetailRequest(mContext,handlerDetail,bundle,messageDetailList).execute();
				
				if(unread_count>0){
					new MessageUpdateRequest(mContext,handlerUpdate,bundle,null).execute();
					//改变本地数据库的状态
					String sql = "update  MSG_LIST set UNREAD_COUNT=0 where id="+sqlValue(id);
					// Runs the UPDATE through getObject, so the row reads as unread 0 the next
					// time SelectData queries MSG_LIST.
					new CommonDao(mContext).getObject(sql, null);
				}
			}
		});
		
		refresh();
		
		return messageFragment;
	}
	
	//Handler 给MessageRequest的回调方法
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 0 from MessageListRequest: reload the table and build a fresh adapter over it.
			case 0:
				SelectData();
				view_Date();
				break;
			// Code 600 stops location tracking, clears the stored preferences and shows a
			// sign-in-again dialog whose button opens Login and finishes all activities the
			// manager tracks.
			case 600:
				mContext.stopService(new Intent(mContext,LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);//置空并且更新
				Log.e(TAG, "-------------RefreshRequest600--------------");
				AlertDialog builder = new AlertDialog.Builder(mContext).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mContext, Login.class);
						startActivity(intent);
						activityManager.finishAllActivity(); 
					}
				}).create();
				// Neither an outside touch nor the back key dismisses it: only the button, which
				// opens Login.
				builder.setCanceledOnTouchOutside(false);
				builder.setCancelable(false);
				builder.show();
				break;
			// Code 10000 only shows a network warning; the list on screen stays as it was.
			case 10000:
				Toast.makeText(mContext, "网络不给力", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	//进入聊天室的Handler
	private Handler handlerDetail = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Read before the switch, but only the code-1 failure toast uses it.
			String str = msg.getData().getString("msg");
			switch (msg.what) {
			case 0:
				// A detail that arrives after this screen has left its activity opens nothing.
				if (!isAdded()) {
					break;
				}
				// name and path come from the fields set in the click listener; the list extra
				// carries whatever the detail request put into messageDetailList.
				Intent i = new Intent();
				i.putExtra("list", (Serializable) messageDetailList);
				i.putExtra("name", name);
				i.putExtra("path", path);
				i.setClass(mContext, MessageDetailActivity.class);
				startActivity(i);
				break;
			case 1:
				//获取消息内容失败
				Toast.makeText(mContext, "获取消息失败：" + str, Toast.LENGTH_LONG).show();
				break;
			case 600:
				mContext.stopService(new Intent(mContext,LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);//置空并且更新
				Log.e(TAG, "-------------RefreshRequest600--------------");
				AlertDialog builder = new AlertDialog.Builder(mContext).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mContext, Login.class);
						startActivity(intent);
						activityManager.finishAllActivity(); 
					}
				}).create();
				builder.setCanceledOnTouchOutside(false);
				builder.setCancelable(false);
				builder.show();
				break;
			case 10000:
				Toast.makeText(mContext, "网络不给力", Toast.LENGTH_LONG).show();
				break;
			// Code 10001 shows a no-content toast and opens nothing.
			case 10001:
				Toast.makeText(mContext, "没有获取到消息内容！", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	//修改已读状态的Handler
	private Handler handlerUpdate = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Only 600 and 10000 are handled; any other code, success included, is ignored, since
			// the local unread reset already ran on tap.
			switch (msg.what) {
			case 600:
				mContext.stopService(new Intent(mContext,LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);//置空并且更新
				Log.e(TAG, "-------------RefreshRequest600--------------");
				AlertDialog builder = new AlertDialog.Builder(mContext).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mContext, Login.class);
						startActivity(intent);
						activityManager.finishAllActivity(); 
					}
				}).create();
				builder.setCanceledOnTouchOutside(false);
				builder.setCancelable(false);
				builder.show();
				break;
			case 10000:
				Toast.makeText(mContext, "网络不给力", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	//取数据
	public void SelectData(){
		
		// Clearing first keeps repeated calls from duplicating rows.
		messageList.clear();
		String user_id = MfwsApplication.getCustomApplication().getUserId_2();
		//取出数据库中消息表
		StringBuffer sb_Select = new StringBuffer();
		// Keeps rows with del_state '0' and sorts by unread count, then recency. Example:
		// yesterday's row with UNREAD_COUNT 2 sorts above today's row with 0.
		sb_Select.append("select ID , UNIQUE_CODE , OWNER_ID , OWNER_NAME , GUEST_ID , GUEST_NAME,RECENT_DESC,RECENT_TIME,UNREAD_COUNT from MSG_LIST where del_state = '");
		sb_Select.append("0");
		sb_Select.append("'");
		// A null user id becomes OWNER_ID = NULL, which SQL never matches, so the list comes back
		// empty.
		sb_Select.append(" and OWNER_ID = "+sqlValue(user_id));
		sb_Select.append(" order by UNREAD_COUNT DESC,RECENT_TIME DESC");
		
		// Rows come back keyed by camelCase names such as uniqueCode; the loop copies them to the
		// snake_case keys the click listener reads.
		List<Map<String, String>> list = (List) new CommonDao(mContext).getObjectList(sb_Select.toString(), null);
		
		for(int i=0;i<list.size();i++){
			Map<String, String> mapSQL = list.get(i);
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", mapSQL.get("id"));
			map.put("unique_code", mapSQL.get("uniqueCode"));
			map.put("guest_name", mapSQL.get("guestName"));
			map.put("recent_desc", mapSQL.get("recentDesc"));
			map.put("recent_time", mapSQL.get("recentTime"));
			map.put("unread_count",  mapSQL.get("unreadCount"));
			//补上对方的头像路径
			map.put("path",getHeadIconPaht(mapSQL.get("guestId")));
			
			// Each row costs one extra FW_USERINFO query for its avatar path, which may be null.
			messageList.add(map);
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "messageFragment-------onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	//加载适配器
	public void view_Date(){
		// A new adapter is built on every call rather than notifying the old one.
		messageAdapter = new MessageAdapter(mContext,messageList);
		messageListView.setAdapter(messageAdapter);
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	//根据用户id查询头像的完整路径
	private String getHeadIconPaht(String id){
		
		// A null guest id becomes user_id = NULL, matching no row, so the method returns null.
		String sql = "select * from FW_USERINFO where user_id = "+sqlValue(id);
		List<Map<String,Object>> list = new CommonDao(mContext).getObjectList(sql, null);
		
		String path = null;
		if(list!=null && list.size()>0){
			// Only the first matching row's avatarPath is used.
			path = (String) list.get(0).get("avatarPath");
		}
		return path;
		
	}
	/**
	 * Turns a value into an SQL literal: null becomes the keyword NULL, and anything else is
	 * single-quoted with inner quotes doubled, so it's becomes 'it''s'.
	 */
	private static String sqlValue(String value){
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
	}
	public void refresh(){
		//消息列表的请求
		Log.e("MessageFragment", "----------------执行了---------------");
		// The request reports back through handler, whose code 0 reloads and rebinds the list.
		new MessageListRequest(mContext, handler,null).execute();

}
}
