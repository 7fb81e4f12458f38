/*
 * Lets the user pick a leave type and returns it to the calling activity. onCreate starts a
 * LeaveTypeRequest that fills the shared list and reports back through the handler. Message 0 then
 * builds the list adapter and its click handling. A chosen row is sent back as a Serializable map
 * under "map" with result code 2 rather than RESULT_OK, and the screen closes.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.leave.request.LeaveTypeRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 请假条类型选择
 * 
 */
@SuppressWarnings("unused")
public class LeaveTypeSelectActivity extends BaseActivity {

	private Context context;
	private TextView tvOption;
	private ListView mListView;
	private ImageView iv_close;
	/**
	 * Filled by LeaveTypeRequest and read by updateListView and the click listener, so both see
	 * the same instance.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Not assigned in this class, so the adapter receives null and marks no row.
	 */
	private Map<String, String> select;
	private int type;

	private String title;
	private Context mContext;
	/**
	 * Uses the same codes as the other leave screens: 0 shows the loaded types, 1 shows the server
	 * message, 10000 reports a weak network, and 600 ends the session.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msgStr = msg.getData().getString("msg");
			switch (msg.what) {
			case 0:
				updateListView();
				break;
			case 1:
				Toast.makeText(mContext, msgStr, Toast.LENGTH_LONG).show();
				break;
			case 10000:
				Toast.makeText(mContext, "网络不给力", Toast.LENGTH_LONG).show();
				break;
			case 600:
				// Runs on every 600 message; isPopWin limits it to one dialog until that dialog's
				// button is pressed.
				stopService(new Intent(mContext, LocationService.class));
				MfwsApplication.getCustomApplication().clearPrefs(true);
				if (isPopWin) {
					Log.e("WorkTrackActivity", "-------------LineRequest600--------------");
					isPopWin = false;
					AlertDialog alertDialog = new AlertDialog.Builder(mContext).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent(mContext, Login.class);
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leavetype_select);
		mContext = this;
		title = "选择请假类型";
		type = 2;
		// The list is handed to the request to fill; findView must have set mListView and context
		// before message 0 reaches updateListView.
		new LeaveTypeRequest(mContext, handler, null, list).execute();
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void findView() {
		context = this;
		tvOption = (TextView) findViewById(R.id.customer_tv_option);
		mListView = (ListView) findViewById(R.id.customer_lv_option);
		iv_close = (ImageView) findViewById(R.id.iv_close);
		tvOption.setText(title);
		iv_close.setOnClickListener(baseBackListener);

	}

	@SuppressWarnings("serial")
	private void updateListView() {
		// An empty or null list sets no adapter and no listener, so the screen stays blank.
		if (list != null && list.size() > 0) {
			LeaveTypeAdapter adapter = new LeaveTypeAdapter(context, list, select);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Map<String, String> map = list.get(position);
					Intent intent = new Intent();
					intent.putExtra("map", (Serializable) map);
					// type is 2, so callers must check for result code 2 to read the "map" extra.
					setResult(type, intent);
					activityManager.popOneActivity(LeaveTypeSelectActivity.this);
				}
			});
		}
	}
}
