/*
 * Lets the user pick one person from a list loaded by LeavePersonRequest and hands the choice back
 * to the calling screen as the activity result. The field listRequest is shared: it is passed to
 * each request, LeavePersonAdapter displays it, and item clicks and the search filter read or
 * rewrite it in place. Pull-to-refresh, started on each resume, reports through handler. The
 * search button clears the list, reloads it and reports through handlerFilter, which then cuts the
 * list down to names containing the typed text. A code-600 message ends the session and sends the
 * user to the login screen.
 */
package com.lorretro.mfws.leave;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.contact.ClearEditText;
import com.lorretro.mfws.leave.request.LeavePersonRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 请假中的选择人员页面
 * <p/>
 * 实现人员的搜索
 */
public class LeaveAddPersonActivity extends BaseActivity {

    private ImageView imgBtnBack;
    private LayoutInflater mInflater = null;
    private boolean isRefreshStart = true;
    /**
     * Backing list of the adapter, one map per person; the filter reads its real_name key and a
     * click returns a whole map. It is cleared and refilled in place rather than reassigned, so
     * the adapter and the requests keep working on the same object.
     */
    private List<Map<String, String>> listRequest = new ArrayList<Map<String, String>>();
    /**
     * Scratch list for search matches; its contents are copied back into listRequest, which is
     * what the adapter shows.
     */
    private List<Map<String, String>> listFilter = new ArrayList<Map<String, String>>();

    private LeavePersonAdapter leavePersonAdapter;

    private Context mContext;
    private ClearEditText mClearEditText;
    private Button leader_btn_search;
    Map<String, String> map;
    Intent intent;
    /**
     * Latest text of the search box, updated by the text watcher and read by handlerFilter when a
     * search load finishes.
     */
    String filterString;
    private ZrcListView mListView;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle data = msg.getData();
            String val = data.getString("msg");
            switch (msg.what) {
                // Success: redraw the adapter over listRequest and close both the pull-down and
                // the load-more indicators.
                case 0:
                    leavePersonAdapter.notifyDataSetChanged();
                    mListView.setRefreshSuccess("刷新成功");
                    mListView.stopLoadMore();
                    break;
                case 1:
                    // Error text arrives in the message bundle under the key msg.
                    Toast.makeText(mContext, val, Toast.LENGTH_LONG).show();
                    break;
                case 600:
                    // 已在其他设备登录，清除登录信息并返回登录页
                    stopService(new Intent(mContext, LocationService.class));
                    MfwsApplication.getCustomApplication().clearPrefs(true);
                    // isPopWin keeps several 600 replies from stacking several dialogs; it is only
                    // set back to true once the user confirms.
                    if (isPopWin) {
                        Log.e("WorkTrackActivity", "-------------LineRequest600--------------");
                        isPopWin = false;
                        AlertDialog ad = new AlertDialog.Builder(mContext).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(mContext, Login.class);
                                startActivity(intent);
                                // Finishing every activity after starting login leaves only the
                                // login screen, so Back cannot return to the old session.
                                activityManager.finishAllActivity();
                                isPopWin = true;
                            }
                        }).create();
                        ad.setCanceledOnTouchOutside(false);
                        // The dialog can only be closed by its button, so the user must go through
                        // login.
                        ad.setCancelable(false);
                        ad.show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 用来筛选出匹配数据的Handler
     */
    @SuppressLint("HandlerLeak")
    private Handler handlerFilter = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 0:
                    listFilter.clear();
                    // With an empty search the loaded list is kept whole. Otherwise only maps
                    // whose real_name contains the text survive, matched case-sensitively: the
                    // filter "张" keeps "张三" and "小张" but drops "李四".
                    if (!TextUtils.isEmpty(filterString)) {
                        Iterator<Map<String, String>> it = listRequest
                                .iterator();
                        while (it.hasNext()) {
                            Map<String, String> map = it.next();
                            String name = map.get("real_name");
                            if (name.indexOf(filterString) != -1) {
                                listFilter.add(map);
                            }
                        }
                        // listRequest is rewritten in place because the adapter and the click
                        // handler both work on this same list object.
                        listRequest.clear();
                        listRequest.addAll(listFilter);
                    }

                    leavePersonAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    Toast.makeText(mContext, data.getString("msg"), Toast.LENGTH_LONG).show();
                    break;
                case 10000:
                    // 10000 shows a fixed message instead of text taken from the bundle.
                    Toast.makeText(mContext, "网络不给力", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载布局文件
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the soft keyboard hidden when the screen opens, so the list is visible until the
        // user taps the search box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_add_person);
        this.mContext = this;
        this.mInflater = LayoutInflater.from(this);

        this.intent = this.getIntent();

        mListView = (ZrcListView) findViewById(R.id.message_list);

        leader_btn_search = (Button) findViewById(R.id.leader_btn_search);

        leader_btn_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Search starts a fresh load, and the box text is applied to it only after that
                // load reports back.
                filterData(filterString);
            }
        });
        // 设置下拉刷新样式
        SimpleHeader header = new SimpleHeader(mContext);
        header.setTextColor(0xff0066aa);
        header.setCircleColor(0xff33bbee);
        mListView.setHeadable(header);

        // 设置加载更多样式
        SimpleFooter footer = new SimpleFooter(mContext);
        footer.setCircleColor(0xff33bbee);
        mListView.setFootable(footer);

        // 设置列表项出现动画（顶部）
        mListView.setItemAnimForTopIn(R.anim.topitem_in);

        // 设置列表项出现动画（底部）
        mListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

        // 下拉刷新事件回调（可选）
        mListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                // Each pull starts a new LeavePersonRequest over the same listRequest and reports
                // back through handler.
                Bundle bundle = new Bundle();
                bundle.putString("start", "0");
                new LeavePersonRequest(mContext, handler, bundle,
                        listRequest).execute();
            }
        });

        mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
        mClearEditText.addTextChangedListener(mClearEditText_TextWatcher);

        // 设置ListView点击事件监听
        mListView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
            @Override
            public void onItemClick(ZrcListView parent, View view, final int position,
                                    long id) {
                // The chosen person is taken from listRequest, the list the adapter displays.
                map = listRequest.get(position);

                ImageView selectImg = (ImageView) view.findViewById(R.id.iv_select);
                selectImg.setImageResource(R.drawable.customer_person_select02);
                // The map goes back under the key map as a Serializable, on the same Intent that
                // started this screen, with result code 1.
                intent.putExtra("map", (Serializable) map);
                setResult(1, intent);
                activityManager.popOneActivity(LeaveAddPersonActivity.this);
            }
        });

        leavePersonAdapter = new LeavePersonAdapter(mContext, mInflater,
                listRequest);
        mListView.setAdapter(leavePersonAdapter);
        imgBtnBack = (ImageView) findViewById(R.id.titlebar_left);
        imgBtnBack.setOnClickListener(baseBackListener);
    }


    /**
     * Compares with Map.equals, so a map with the same keys and values counts as present even when
     * it is a different object.
     */
    private boolean isEmployeeSelected(Map<String, String> map) {
        for (int i = 0; i < listRequest.size(); i++) {
            if (listRequest.get(i).equals(map))
                return true;
        }

        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // isRefreshStart is only ever true here, so each return to the screen calls refresh, whose
        // listener starts a new load.
        if (isRefreshStart) {
            mListView.refresh();
            isRefreshStart = true;
        }
    }


    /**
     * 当编辑框中的文字变化时调用
     */
    TextWatcher mClearEditText_TextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only records the text; nothing is searched until the search button is pressed.
            filterString = s.toString();

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 搜索执行匹配的内容
     */
    private void filterData(String filterStr) {
        // Emptying the shared list first means the request repopulates it from scratch, so matches
        // are filtered from a fresh load. The list view is told at once, as it shows that list.
        listRequest.clear();
        leavePersonAdapter.notifyDataSetChanged();
        Bundle bundle = new Bundle();
        bundle.putString("start", "0");
        new LeavePersonRequest(mContext, handlerFilter, bundle,
                listRequest).execute();
    }

    public void refreshView() {
        Log.d("LeaveAddPersonActivity_refreshView", "------------------------excute");
        // Jumping to the top is skipped on an empty list, where there is no first row to select.
        if (listRequest.size() > 0) {
            mListView.setSelection(0);
        }
        mListView.refresh();
    }

}
