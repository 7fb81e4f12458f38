/*
 * Lists customers in a ZrcListView with pull-to-refresh and load-more, fetching each page through
 * CustomerManageRequest. Three handlers take the results: handler serves a fresh load or search
 * and rebuilds the list view, refreshHandler refills the list in place, and loadMoreHandler
 * appends to it. All three share list, and loadCount is the "start" offset for the next page: a
 * fresh load resets it to 0 and each successful page adds 10. A filter returned by
 * CustomerSelectActivity is kept in filterBundle and merged with the search text on every request.
 * Result code 600 makes every handler stop LocationService, clear stored prefs and force a new
 * login.
 */
package com.lorretro.mfws.customer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.customer.request.CustomerManageRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;

import java.util.List;
import java.util.Map;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 外勤宝   客户管理
 */
public class CustomerManageActivity extends BaseActivity {
    private static final  String TAG = "CustomerManageActivity";
    //上下文
    private Context context;

    private ImageView ivTitleLeft;
    private Button btn_search; //搜索按钮
    private EditText edt_search; //搜索输入框
    private ZrcListView lv_list;
    private TextView tv_select; //筛选按钮
    private SimpleFooter footer;
    private LinearLayout layout_add;//添加按钮
    //加载总数，以便于计算下拉刷新与上拉加载更多的起始条数
    private int loadCount=0;
    //筛选条件的Bundle
    private Bundle filterBundle;
    //客户列表适配器
    private CustomerListAdapter adapter;
    /**
     * Shared by all three handlers: handler assigns a new list, refreshHandler clears and refills
     * the existing one, and loadMoreHandler appends to it, calling notifyDataSetChanged on the
     * adapter built from it.
     */
    private List<Map<String, String>> list;
    
    /**
     * Lets onResume fetch data only on the first resume, so coming back from the detail, filter or
     * add screens does not reload by itself.
     */
    private boolean firstLoad = true;

    // 按钮监听器
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // Request code 118 pairs with onActivityResult, which applies a filter only when the
            // result code is also 118.
            case R.id.titlebar_right://筛选按钮
                Intent intent = new Intent(context,CustomerSelectActivity.class);
                if(filterBundle!=null)	//若已进行筛选，传递上次筛选数据
                    intent.putExtras(filterBundle);
                startActivityForResult(intent,118);
                break;
            // getData resets start to "0" and sends the current search text, so a search always
            // begins again from the first page.
            case R.id.customer_btn_search: //搜索
                getData();
                //隐藏输入法
                InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt_search.getWindowToken(), 0);
                break;
            case R.id.customer_layout_add: //添加
                // Request code 140 pairs with onActivityResult, which reloads the list when the
                // result code is also 140.
                startActivityForResult(new Intent(context,CustomerAddActivity.class),140);
                break;
            default:
                break;
            }
        }
    };


    // 客户列表数据请求结果Handler
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // An empty or null page leaves the view as it was and loadCount at 0; a non-empty
                // page rebuilds the view, and loadCount becomes 10, so the first load-more asks
                // from start "10".
                list = (List<Map<String, String>>)msg.obj;
                if(list != null && list.size()>0) {
                    loadCount += 10;
                    updateListView();
                }
                
                break;
            case 1:
                Toast.makeText(context, "获取数据失败：" + msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
                break;
            case 10000:
                Toast.makeText(context, "网络没有连接", Toast.LENGTH_LONG).show();
                break;
            case 10001:
                // Code 10001 means no customers came back; the message depends on whether a search
                // text or a filter is active.
                if(StringUtil.notEmpty(edt_search.getText().toString())||filterBundle!=null)
                    Toast.makeText(context, "没有搜索到客户信息", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, "没有获取到客户信息", Toast.LENGTH_LONG).show();
                break;
            case 600:
              //在其他地方登录，停止定位服务，初始化用户信息
            	stopService(new Intent(context, LocationService.class));
                MfwsApplication.getCustomApplication().clearPrefs(true);
                // isPopWin stops a second dialog from appearing: it turns false before the dialog
                // shows and becomes true again only when the user confirms. The dialog cannot be
                // cancelled, so confirming is the only way out. That opens Login and asks
                // activityManager to finish all activities.
                if (isPopWin) {
                    Log.e(TAG, "-------------UserRequest600--------------");
                    isPopWin = false;
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setMessage("已在其他设备登录，请重新登录！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context,Login.class);
                                    startActivity(intent);
                                    activityManager.finishAllActivity();
                                    isPopWin = true;
                                }
                            }).create();
                    // 设置点击对话框外部不可取消
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    alertDialog.show();}
                break;
            default:
                break;
            }
        }

    };

    /**
     * 下拉刷新handler
     */
    @SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    Log.d(TAG,"下拉刷新成功");
                    @SuppressWarnings("unchecked")
                    List<Map<String, String>> mList = (List<Map<String, String>>) msg.obj;

                    // The list is cleared and refilled rather than replaced, and the adapter is
                    // then notified of the change.
                    list.clear();
                    list.addAll(mList);

                    //更新列表
                    adapter.notifyDataSetChanged();

                    //刷新成功
                    lv_list.setRefreshSuccess("刷新成功");
                    //加载条数增加
                    loadCount += 10;
                    //恢复上拉加载更多状态
                    lv_list.startLoadMore();
                    break;
                case 1:
                    lv_list.setRefreshFail("刷新失败");
                    Toast.makeText(context, msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
                    break;
                case 10000://网络不给力
                    lv_list.setRefreshFail("网络不给力");
                    break;
                case 10001:
                    // On empty data the refresh only reports failure; rows already shown stay in
                    // place.
                    lv_list.setRefreshFail("暂无数据");
                    break;
                case 600:
                  //在其他地方登录，停止定位服务，初始化用户信息
                	stopService(new Intent(context, LocationService.class));
                    MfwsApplication.getCustomApplication().clearPrefs(true);
                    if (isPopWin) {
                        Log.e(TAG, "-------------UserRequest600--------------");
                        isPopWin = false;
                        AlertDialog alertDialog = new AlertDialog.Builder(context)
                                .setMessage("已在其他设备登录，请重新登录！")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(context,Login.class);
                                        startActivity(intent);
                                        activityManager.finishAllActivity();
                                        isPopWin = true;
                                    }
                                }).create();
                        // 设置点击对话框外部不可取消
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.setCancelable(false);
                        alertDialog.show();}
                    break;

            }
        }
    };

    /**
     * 上拉加载更多handler
     */
    @SuppressLint("HandlerLeak")
	private Handler loadMoreHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:

                    @SuppressWarnings("unchecked")
                    List<Map<String, String>> mList = (List<Map<String, String>>) msg.obj;

                    // Each page moves the offset by 10 whatever its size, so a page size of 10 is
                    // assumed: after two pages loadCount is 20 and the next request sends start
                    // "20".
                    list.addAll(mList);
                    //加载条数增加
                    loadCount += 10;

                    //更新列表
                    adapter.notifyDataSetChanged();

                    //恢复初始状态
                    lv_list.setLoadMoreSuccess();
                    break;
                case 1:
                    lv_list.stopLoadMore();
                    Toast.makeText(context, msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
                    break;
                case 10000://网络不给力
                    lv_list.stopLoadMore();
                    break;
                case 600:
                  //在其他地方登录，停止定位服务，初始化用户信息
                	stopService(new Intent(context, LocationService.class));
                    MfwsApplication.getCustomApplication().clearPrefs(true);
                    if (isPopWin) {
                        Log.e(TAG, "-------------UserRequest600--------------");
                        isPopWin = false;
                        AlertDialog alertDialog = new AlertDialog.Builder(context)
                                .setMessage("已在其他设备登录，请重新登录！")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(context,Login.class);
                                        startActivity(intent);
                                        activityManager.finishAllActivity();
                                        isPopWin = true;
                                    }
                                }).create();
                        // 设置点击对话框外部不可取消
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.setCancelable(false);
                        alertDialog.show();}
                    break;

                case 10001:

                    lv_list.stopLoadMore();

                    // The "all loaded" toast appears only when at least one full page of 10 is
                    // shown, so a short first page never announces it.
                    if(list!=null&&list.size()>=10)
                        Toast.makeText(context, "已加载全部数据", Toast.LENGTH_LONG).show();
                    break;

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_manage);
        // Keeps the soft keyboard hidden when the screen opens, even though the search box is on
        // it.
        getWindow().setSoftInputMode(WindowManager .LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first fetch happens here instead of onCreate, after findView has set context and the
        // views.
        if(firstLoad){
        	getData();
            firstLoad = false;
        }
        
    }
    
    @Override
    public void onBackPressed() {
        // Back is passed to activityManager.popOneActivity instead of the default handling.
        activityManager.popOneActivity(this);
    }

    // 获取控件并设置监听
    private void findView() {
        // Both the listeners and the handlers use context, so it must be set before getData first
        // runs from onResume.
        context = CustomerManageActivity.this;
        ivTitleLeft = (ImageView)this.findViewById(R.id.titlebar_left);
	    ivTitleLeft.setOnClickListener(baseBackListener);
        btn_search = (Button) findViewById(R.id.customer_btn_search);
        edt_search = (EditText) findViewById(R.id.customer_edt_search);
        tv_select = (TextView) findViewById(R.id.titlebar_right);
        lv_list = (ZrcListView) findViewById(R.id.customer_lv_list);
        layout_add = (LinearLayout) findViewById(R.id.customer_layout_add);

        btn_search.setOnClickListener(listener);
        edt_search.setOnClickListener(listener);
        tv_select.setOnClickListener(listener);
        layout_add.setOnClickListener(listener);
    }

    //获取客户数据
    private void getData() {

        // filterBundle is reused and changed in place: start is reset to "0", and search is
        // written when text is present and removed when the box is empty.
        if(filterBundle!=null) {
           // A fresh load always starts at offset 0 because handler replaces the whole list with
           // its answer.
           filterBundle.putString("start", "0");//从0开始
           if(StringUtil.notEmpty(edt_search.getText().toString()))
        	   filterBundle.putString("search", edt_search.getText().toString());
           else
        	   filterBundle.remove("search");
            // Results go to handler, which assigns list and rebuilds the view.
            new CustomerManageRequest(context, handler, filterBundle).execute();
        }else{
            Bundle bundle = new Bundle();
            bundle.putString("start", "0");
            if(StringUtil.notEmpty(edt_search.getText().toString()))
            	bundle.putString("search", edt_search.getText().toString());
            new CustomerManageRequest(context, handler, bundle).execute();
        }
        // The offset resets whenever a fresh load is sent; a non-empty reply then raises it to 10.
        loadCount = 0;
    }

    //更新客户列表
    private void updateListView() {
        // Runs only after handler has a non-empty page and rebuilds everything each time: header,
        // footer, animations, both listeners and a new adapter. The else branch clears the
        // adapter, and onActivityResult uses that to blank the list before a filtered reload.
        if(list!=null&&list.size()>0) {

            SimpleHeader header = new SimpleHeader(context);
            header.setTextColor(0xff0066aa);
            header.setCircleColor(0xff33bbee);
            lv_list.setHeadable(header);

            footer = new SimpleFooter(context);
            footer.setCircleColor(getResources().getColor(R.color.mfws_F5F5F5));
            lv_list.setFootable(footer);

            // 设置列表项出现动画
            lv_list.setItemAnimForTopIn(R.anim.topitem_in);
            lv_list.setItemAnimForBottomIn(R.anim.bottomitem_in);

            //下拉刷新事件回调
            lv_list.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
                @Override
                public void onStart() {
                    Log.i(TAG, "下拉刷新数据");
                    // Builds the same request as getData but sends the answer to refreshHandler,
                    // so the rows are refilled in place rather than rebuilt.
                    if(filterBundle!=null){
                        filterBundle.putString("start", "0");
                        if(StringUtil.notEmpty(edt_search.getText().toString()))
                        	filterBundle.putString("search", edt_search.getText().toString());
                        else
                        	filterBundle.remove("search");
                        new CustomerManageRequest(context, refreshHandler, filterBundle).execute();
                    }else{
                        Bundle bundle = new Bundle();
                        bundle.putString("start", "0");
                        if(StringUtil.notEmpty(edt_search.getText().toString()))
                        	bundle.putString("search", edt_search.getText().toString());
                        new CustomerManageRequest(context, refreshHandler, bundle).execute();
                    }

                    //重置加载条数
                    loadCount = 0;
                }
            });

            //上拉加载更多事件回调
            lv_list.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
                @Override
                public void onStart() {
                    Log.i(TAG, "开始加载更多数据");

                    if(filterBundle!=null) {
                        // Load-more asks from the current offset: after the first page loadCount
                        // is 10, so start is "10".
                        filterBundle.putString("start", String.valueOf(loadCount));
                        if(StringUtil.notEmpty(edt_search.getText().toString()))
                        	filterBundle.putString("search", edt_search.getText().toString());
                        else
                        	filterBundle.remove("search");
                    	new CustomerManageRequest(context, loadMoreHandler, filterBundle).execute();
                    }else{
                        Bundle bundle = new Bundle();
                        bundle.putString("start", String.valueOf(loadCount));
                        if(StringUtil.notEmpty(edt_search.getText().toString()))
                        	bundle.putString("search", edt_search.getText().toString());
                    	new CustomerManageRequest(context, loadMoreHandler, bundle).execute();
                    }

                }
            });

            //创建适配器
            adapter = new CustomerListAdapter(context, list);
            lv_list.setAdapter(adapter);
            // Turns on the load-more footer for the new adapter.
            lv_list.startLoadMore();
            //设置事件监听
            lv_list.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
				@Override
				public void onItemClick (ZrcListView parent, View view, int position, long id) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					CustomerAddSelect customer = new CustomerAddSelect();
					// The tapped row's map is wrapped in a CustomerAddSelect and passed as the
					// "customer" extra to CustomerDetailTabActivity.
					customer.add(list.get(position));
					bundle.putSerializable("customer", customer);
					Log.i(TAG, "customer id is "+list.get(position).get("customer_id"));
					intent.putExtras(bundle);
					intent.setClass(context, CustomerDetailTabActivity.class);
					startActivity(intent);
				}
            });
        }else {
            Log.i(TAG,"adapter == null");
            lv_list.setAdapter(null);
        }

    }



    /**
     * 回调 
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //筛选返回
        if (118==(requestCode) && 118==(resultCode)) {
            // Needs a non-null data Intent. Its extras become the filter, and then the list is set
            // to null so updateListView clears the view before getData reloads from offset 0. Any
            // other pair of request and result codes is ignored.
            filterBundle = data.getExtras();//如果有参数返回，则将Bundle赋值给filterBundle
            list = null;
            updateListView();
            getData();
        }else if(140==requestCode && 140==resultCode) {
                // The add screen returned 140, so the list reloads with the current filter and
                // search text unchanged.
                getData();
        }

    }

}
