package com.lorretro.mfws;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorretro.mfws.contact.ClearEditText;
import com.lorretro.mfws.contact.ContactDialog;
import com.lorretro.mfws.contact.ContactHeadPortraitRequest;
import com.lorretro.mfws.contact.ContactRequest;
import com.lorretro.mfws.contact.SelectContactDate;
import com.lorretro.mfws.contact.pinyin.ContactAdapter;
import com.lorretro.mfws.contact.pinyin.SideBarPhoneBook;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.db.CommonDao;
import com.lorretro.mfws.work.left.ImgHead;
import com.lorretro.mfws.work.left.LeftFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * Contact list screen backed by the local FW_USERINFO table. It has pull-to-refresh from the
 * server, a letter side bar and a name filter.
 */
public class ContactFragment extends Fragment {

	private static Context mContext;
	public static ContactAdapter contactAdapter;

	public static Boolean creatContact = false;

	private static String TAG = "ContactFragment";

	private LinearLayout listActivity;
	private SideBarPhoneBook sideBar;
	private TextView dialog;
	private EditText filter_edit;
	private TextView contact_select_but;

	/*
	 * 用于存放全部联系人信息
	 */
	private static List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

	public static LayoutInflater inflater;
	/**
	 * Receives the pull-to-refresh result. 0 reloads the list from the database, 1 shows the
	 * returned message, and 10000 reports a network failure.
	 */
	private Handler contactRefreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String str = b.getString("msg");
			switch (msg.what) {
			// 刷新成功
			case 0:
				listView.setRefreshSuccess("刷新成功");
				getDataList("", "");
				listView.setAdapter(contactAdapter);
				contactAdapter.notifyDataSetChanged();
				break;
			// 刷新失败
			case 1:
				listView.setRefreshFail(str);
				break;
			case 10000:
				listView.setRefreshFail("网络不给力");
				break;
			case 999:
				String user_id = MfwsApplication.getCustomApplication()
						.getUserId_2();
				if (Chack_id.equals(user_id)) {
					new ImgHead(mContext, LeftFragment.Scroll_myPhoto, user_id,
							TAG);
				}
				break;
			default:
				break;
			}
		}
	};

	public static ZrcListView listView;

	static int loadCount = 0;
	private ClearEditText mClearEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContext = getActivity();
		this.inflater = inflater;

		listActivity = (LinearLayout) inflater.inflate(
				R.layout.fragment_contact, null);

		// Views must be looked up first, because DropDown and AddData both use listView.
		initView();

		DropDown();
		AddData(inflater);

		creatContact = true;
		return listActivity;
	}

	private void initView() {
		listView = (ZrcListView) listActivity
				.findViewById(R.id.country_lvcountry);
		sideBar = (SideBarPhoneBook) listActivity.findViewById(R.id.sidrbar);
		filter_edit = (EditText) listActivity.findViewById(R.id.filter_edit);
		contact_select_but = (TextView) listActivity
				.findViewById(R.id.contact_select_but);
		dialog = (TextView) listActivity.findViewById(R.id.dialog);
	}

	private void AddData(LayoutInflater inflater) {

		sideBar.setOnTouchingLetterChangedListener(sideBar_OnTouching);

		dataList = getDataList("", "AddData");

		listView.setOnItemClickListener(listViewOnClick);
		mClearEditText = (ClearEditText) listActivity
				.findViewById(R.id.filter_edit);
		mClearEditText.addTextChangedListener(filter_edit_TextChange);
		contact_select_but.setOnClickListener(contact_select_bt_OnClick);

		contactAdapter = new ContactAdapter(mContext, inflater, dataList);
		listView.setAdapter(contactAdapter);
	}

	private void DropDown() {
		// 设置下拉刷新样式（有默认值，可无）
		SimpleHeader header = new SimpleHeader(mContext);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		listView.setHeadable(header);

		// 设置刷新监听（需要下拉刷新或者上拉加载时必须）
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {

				long lastUpdateTime = System.currentTimeMillis();

				SharedPreferences prefs = mContext.getSharedPreferences(
						"phone", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("lastUpdateTime", lastUpdateTime);
				editor.commit();
				new ContactRequest(contactRefreshHandler, mContext,
						new SelectContactDate().SelectDate(mContext), "Contact")
						.execute();
			}
		});
	}

	/**
	 * 为ListView填充数据
	 */
	public static List<Map<String, Object>> getDataList(String mChar,
			String type) {
		String zengzhe = "^[A-Za-z]+";

		StringBuffer sb = new StringBuffer();
		sb.append("select ");
		sb.append("REAL_NAME , PIN_YIN , AVATAR_PATH  , USER_ID");
		sb.append(" from FW_USERINFO where ");
		sb.append("del_state = '0' ");
		// loadCount counts calls. The first call (loadCount == 0) loads every contact, ignores
		// mChar and skips the adapter, because the adapter does not exist yet. Later calls filter
		// the rows and push them to the adapter.
		if (loadCount != 0) {
			// "siderBar" matches pinyin by prefix. A term made only of letters matches anywhere in
			// PIN_YIN, and anything else matches anywhere in REAL_NAME; e.g. "zh" gives PIN_YIN
			// like '%zh%'. An empty term falls to REAL_NAME like '%%', which matches every
			// non-null name.
			if (type.equals("siderBar")) {
				sb.append("and PIN_YIN like '");
			} else if (mChar.matches(zengzhe)) {
				sb.append("and PIN_YIN like '%");
			} else {
				sb.append("and REAL_NAME like '%");
			}
			// 转义单引号，防止拼接的 SQL 出错
			sb.append(mChar.replace("'", "''"));
			sb.append("%'");
		}
		sb.append(" order by PIN_YIN COLLATE NOCASE ASC");

		// The shared static list is cleared and refilled in place. The adapter was built with this
		// same list object, so it keeps pointing at the current rows.
		dataList.clear();
		dataList.addAll(new CommonDao(mContext).getObjectList(sb.toString(), null));

		if (loadCount != 0) {

			contactAdapter.updateListView(dataList);
			contactAdapter.notifyDataSetChanged();
		}

		loadCount++;

		return dataList;
	}

	/**
	 * Returns the index of the first row whose upper-cased "pinYin" starts with s, or -1. This
	 * relies on the query's PIN_YIN ordering. s is not upper-cased here, so it must already be
	 * upper case to match.
	 */
	public int alphaIndexer(String s) {
		int position = -1;
		for (int i = 0; i < dataList.size(); i++) {
			String py = dataList.get(i).get("pinYin").toString().toUpperCase();
			if (py.startsWith(s)) {
				position = i;
				break;
			}
		}
		return position;
	}

	View.OnClickListener contact_edit_delete_OnClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			filter_edit.setText("");
		}
	};

	TextWatcher filter_edit_TextChange = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {

		}
	};

	View.OnClickListener contact_select_bt_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			getDataList(filter_edit.getText().toString(),
					"contact_select_bt_OnClick");
		}
	};

	/**
	 * ListView的回调函数，点击时跳转至该联系人的详细信息页面
	 */
	ZrcListView.OnItemClickListener listViewOnClick = new ZrcListView.OnItemClickListener() {
		public void onItemClick(ZrcListView parent, View view, int position,
				long id) {
			String mId = dataList.get(position).get("userId").toString();
			Intent intent = new Intent();
			intent.putExtra("userId", mId);
			intent.setClass(mContext, ContactDialog.class);
			startActivity(intent);
		}
	};

	SideBarPhoneBook.OnTouchingLetterChangedListener sideBar_OnTouching = new SideBarPhoneBook.OnTouchingLetterChangedListener() {

		@Override
		public void onTouchingLetterChanged(String s) {
			dialog.setText(s);
			dialog.setVisibility(View.VISIBLE);

			// 延迟一秒后取消对话框
			_handler.removeCallbacks(letterThread);
			_handler.postDelayed(letterThread, 1000);

			int position = alphaIndexer(s);
			if (position >= 0) {
				listView.setAdapter(contactAdapter);
				listView.setSelection(position);
			}
		}
	};
	private Handler _handler = new Handler();
	/** 延迟线程看是否还有下一个字符输入 */
	private Runnable letterThread = new Runnable() {
		@Override
		public void run() {
			dialog.setVisibility(View.GONE);
		}
	};
	private String Chack_id = null;
	/**
	 * Receives avatar download results. On 999 it redraws the head image in the left menu when
	 * Chack_id equals the current user id.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 999:
				String user_id = MfwsApplication.getCustomApplication()
						.getUserId_2();
				if (Chack_id.equals(user_id)) {
					new ImgHead(mContext, LeftFragment.Scroll_myPhoto, user_id,
							TAG);
				}

				break;

			default:
				break;
			}
		};
	};

	private String avatarImgName;

	/**
	 * For each non-empty AVATAR_PATH, makes sure its parent folder exists and downloads the image
	 * when the file is missing. E.g. "/x/y/a.jpg" gives avatarImgName "a.jpg" and folder "/x/y".
	 */
	public void selectUserImgPathFromSqlPathToId(Context mContext, String type) {

		/*
		 * 查出所有FW_USERINFO表中的AVATAR_PATH值（USER_IMG_PATH）
		 */

		StringBuffer sbPath = new StringBuffer();
		sbPath.append("select AVATAR_PATH from FW_USERINFO ");

		List<Map<String, Object>> listPathALL = new CommonDao(mContext)
				.getObjectList(sbPath.toString(), null);

		for (int i = 0; i < listPathALL.size(); i++) {

			String sPath = listPathALL.get(i).get("avatarPath").toString();

			if (StringUtil.notEmpty(sPath)) {
				// avatarImgName is a field read later by SaveImgPathInLoad, so it must be set
				// before getContactImg runs for this row.
				avatarImgName = sPath.substring(sPath.lastIndexOf("/") + 1,
						sPath.length());

				File f = new File(sPath.substring(0, sPath.lastIndexOf("/")));
				if (!f.exists()) {
					f.mkdirs();
				}

				StringBuffer sbId = new StringBuffer();

				sbId.append("select user_id from FW_USERINFO where AVATAR_PATH = '");
				sbId.append(sPath.replace("'", "''"));
				sbId.append("'");

				File fsPath = new File(sPath);

				if (!fsPath.exists()) {

					Object obj = new CommonDao(mContext).getObject(
							sbId.toString(), null);

					String sId = obj.toString();

					getContactImg(sId, mContext);
				}
			}
		}

	}

	/**
	 * Downloads one user's avatar. The target path is rebuilt first from the current
	 * avatarImgName.
	 */
	public void getContactImg(String sId, Context mContext) {
		/*
		 * 下载头像
		 */
		SaveImgPathInLoad(mContext);
		// The id whose avatar is fetched, which handler case 999 compares with the current user.
		Chack_id = sId;

		Bundle bundle = new Bundle();
		bundle.putString("path", path);
		bundle.putString("user_id", sId);
		new ContactHeadPortraitRequest(handler, mContext, bundle).execute();
	}

	private String photoPath = null;
	private String path = null;

	/**
	 * 图片存储地址在 SD 卡中，并为图片指定了名字。
	 * 
	 * @param mContext
	 */
	public void SaveImgPathInLoad(Context mContext) {

		// The download target keeps only the file name of AVATAR_PATH. It places that name under
		// external storage followed by the dir and dir_img strings, e.g. ending in "/a.jpg".
		String SAVE_REAL_PATH = Environment
				.getExternalStorageDirectory().getAbsolutePath();

		photoPath = mContext.getString(R.string.dir)
				+ mContext.getString(R.string.dir_img) + File.separator;

		path = null;

		File f = new File(SAVE_REAL_PATH + photoPath);
		if (!f.exists()) {
			f.mkdirs();
		}

		path = SAVE_REAL_PATH + photoPath + avatarImgName;
	}
}
