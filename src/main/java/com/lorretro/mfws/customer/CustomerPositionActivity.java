/*
 * Lets the user pick a place on a Baidu map and returns its address and coordinates to the calling
 * activity. On start it locates the device, reverse-geocodes the first fix into a one-entry list,
 * and then stops locating. After that, each finished map move reverse-geocodes the new center and
 * runs a nearby POI search, while the search button runs a city-wide keyword search. All callbacks
 * share the flags isFirstLoc, search and centerSearch, which decide what runs next. A Handler
 * clears or restores them 500 ms later, so the map animations the code starts itself don't set off
 * new searches.
 */
package com.lorretro.mfws.customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近地点的搜索,周边搜索和输入地点搜索
 */
public class CustomerPositionActivity extends BaseActivity {
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;
    private GeoCoder mSearch = null; // 经纬度和地址转化
    private boolean isFirstLoc = true;//防止每次定位的时候都会回调，第一次定位以后目标地点就不变化
    private PoiSearch mPoiSearch = null; // 地址检索object
    private String city = null; // 用定位的获取到的，进行取地点搜索
    /**
     * Set to false while the code moves the map itself or a search is in flight, so that move does
     * not start another reverse geocode. Handler message 1 sets it back to true 500 ms after the
     * list is shown.
     */
    private boolean search = true; // true执行onMapChangeStatusFinish()方法，false不执行
    private List<PoiInfo> list; // 检索到的地址信息
    private String address = null; // 定位的详细地址
    private String name = null; // 定位的地点
    private LatLng center = null; // 地图移动，定位的地点
    private boolean centerSearch = false; // poi搜索完成以后把定位的地址加入到list中,再添加到ListView展示
    /**
     * Starts at 13 and is refreshed after every finished map move, so animations to results keep
     * the user's current zoom.
     */
    private float zoom = 13f; // 缩放级别
    private Context context;
    private EditText edt_search;
    private Button btn_search; // 点击搜索
    private ListView mListView; // 搜索的结果
    private ImageView ivTitleLeft;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_position);
        findView();
    }
    
    @Override
    protected void onResume() {
        // The map view gets its resume call before the superclass.
        mMapView.onResume();
        super.onResume();
        Log.i("vic", "onResume()");
    }
    
    @Override
    public void onBackPressed() {
        // Back is handed to activityManager instead of the default Activity back handling.
        activityManager.popOneActivity(this);
    }
    
    @Override
    protected void onDestroy() {
        mLocClient.stop();
        mSearch.destroy();
        mPoiSearch.destroy();
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        // Nulling the view makes MyLocationListener ignore any location callback that arrives
        // after destruction.
        mMapView = null;
        super.onDestroy();
        Log.i("vic", "onDestroy()");
    }
    
    private void findView(){
        context = this;
        edt_search = (EditText)findViewById(R.id.customer_edt_search);
        btn_search = (Button)findViewById(R.id.customer_btn_search);
        btn_search.setOnClickListener(listener);
        ivTitleLeft = (ImageView)findViewById(R.id.titlebar_left);
        ivTitleLeft.setOnClickListener(baseBackListener);
        layout_position = (FrameLayout)findViewById(R.id.layout_lv_position);
        // 地图初始化
        mMapView = (MapView)findViewById(R.id.map);
        mMapView.showZoomControls(false);// 隐藏zoom按钮
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);
        // 定位初始化
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Asks for a fix about every 1000 ms. Only fixes that arrive while isFirstLoc is true
        // start a reverse geocode, and the first geocode result stops the client.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        // poi检索初始化
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(searchListener);
        //地址检索初始化
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                Log.i("vic", "onGetReverseGeoCodeResult，" + " 根据坐标搜索地址信息");
                if(StringUtil.empty(result.getAddress()) || StringUtil.empty(result.getAddressDetail()))
                    return;
                address = result.getAddress();
                // The place name is the city from the address detail, so name and city hold the
                // same value from here on.
                name = result.getAddressDetail().city;
                city = name;
                // While isFirstLoc is true, no map move has started a search yet, so this result
                // comes from a location fix.
                if(isFirstLoc) {//第一次定位完成以后执行
                    mLocClient.stop(); // 获得地址信息完成以后，停止定位监听
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(
                        result.getLocation(), zoom);
                    // This animation fires onMapStatusChangeFinish, but isFirstLoc is still true
                    // at that point, so no map-move search starts.
                    mBaiduMap.animateMapStatus(u);
                    PoiInfo info = new PoiInfo();
                    info.name = name; // 地点名称
                    info.address = address; // 真实地址
                    info.location = result.getLocation(); // 地点对应的经纬度
                    // 返回数据需要info
                    List<PoiInfo> newList = new ArrayList<PoiInfo>();
                    newList.add(0, info);
                    list = newList;
                    updateListView(); // 更新ListView
                    // 延时以后结束第一次定位的处理
                    Message msg = new Message();
                    msg.what = 2;
                    // Message 2 clears isFirstLoc only after the animation has settled. From then
                    // on, map moves and later geocode results take the nearby-search path.
                    handler.sendMessageDelayed(msg, 500);
                } else {
                    // Tells the POI callback to put the geocoded center at the front of the
                    // results.
                    centerSearch = true;
                    // Searches around the moved center, using its full geocoded address as the
                    // keyword and asking for the first page (page 0).
                    mPoiSearch.searchNearby(new PoiNearbySearchOption().location(
                        center).keyword(address).pageNum(0));
                }
            }
        });
        // 地图状态改变回调
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChange(MapStatus status) {
                
            }
            
            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                Log.i("vic", "onMapStatusChangeFinish()," + "地图状态改变");
                // Zoom is saved before the early return, so it is kept even when no search
                // follows.
                zoom = mBaiduMap.getMapStatus().zoom; // 比较准确的缩放级别
                // Skipped during startup, and while a result animation or a search is pending.
                if (isFirstLoc || !search)
                    return;
                if(HttpRequestUtil.isConnected(context)) {
                    center = mBaiduMap.getMapStatus().target; // 移动以后的中心点
                    mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(center));
                } else{
                    Toast.makeText(context, "网络没有连接", Toast.LENGTH_LONG).show();
                }
            }
            
            @Override
            public void onMapStatusChangeStart(MapStatus status) {
                
            }
        });
        mLocClient.start();
    }
    private FrameLayout layout_position;
    /**
     *  更新展示的检索结果
     */
    private void updateListView() {
        Log.i("vic", "updateListView()");
        // An empty result only shows a message. The old list view stays, and no message 1 is sent.
        if (list == null || list.size() <= 0) {
            Toast.makeText(context, "没有查到结果", Toast.LENGTH_LONG).show();
            return;
        }
        CustomerPositionAdapter adapter = new CustomerPositionAdapter(context, list);
        // The container is rebuilt on each update, so only one list is ever inside it.
        layout_position.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Because a root is passed, the layout is attached to layout_position and that root is
        // returned, so the ListView is looked up inside it.
        View mFrameLayout = inflater.inflate(R.layout.customer_list_position, layout_position);
        mListView = (ListView) mFrameLayout.findViewById(R.id.customer_lv_position);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mListView.getLayoutParams();
        // The list is sized to its rows. One result gives one item_height_70, two give twice that,
        // and three or more (for example 5) are capped at item_height_210 and scroll.
        if(1 == list.size()){
            params.height = this.getResources().getDimensionPixelSize(R.dimen.item_height_70);
        }
        else if(2 == list.size()){
            params.height = this.getResources().getDimensionPixelSize(R.dimen.item_height_70)*2 ;
        }
        else{
            params.height = this.getResources().getDimensionPixelSize(R.dimen.item_height_210);
        }
        mListView.setLayoutParams(params);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
                if(list==null || list.size()<=0){
                    return;
                }
                LatLng lat = list.get(position).location;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("address", list.get(position).address);
                // Coordinates go back as strings under the keys latitude and longitude, next to
                // address.
                bundle.putString("latitude", String.valueOf(lat.latitude));
                bundle.putString("longitude", String.valueOf(lat.longitude));
                intent.putExtras(bundle);
                // Result code 100 carries the chosen place back to the caller before the activity
                // is popped.
                CustomerPositionActivity.this.setResult(100, intent);
                CustomerPositionActivity.this.activityManager.popOneActivity(CustomerPositionActivity.this);
            }
        });
        Message msg = new Message();
        msg.what = 1;
        // Re-enables map-move searching 500 ms later, once the map animation started before this
        // call has finished.
        handler.sendMessageDelayed(msg, 500);
    }
    private OnGetPoiSearchResultListener searchListener = new OnGetPoiSearchResultListener() {
        @Override
        public void onGetPoiResult(PoiResult result) {
            Log.i("vic", "onGetPoiResult()");
            // Only a null result or not-found shows a message; any other error is ignored and the
            // list stays as it was. Either way map-move searching goes on, and a nearby search's
            // center is not kept for the next result.
            if(result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND){
                Toast.makeText(context, "未找到结果", Toast.LENGTH_LONG).show();
                search = true;
                centerSearch = false;
                return;
            }
            if(result.error == SearchResult.ERRORNO.NO_ERROR){
                // Overlays are removed before the map moves to the new results.
                mBaiduMap.clear(); // 删除地图上的覆盖物
                search = false;
                // The list now points to the result's POI list. Any center entry is inserted at
                // index 0, which shifts the POIs down by one.
                list = result.getAllPoi();
                if (centerSearch) {
                    PoiInfo info = new PoiInfo();
                    info.name = name;
                    info.address = address;
                    info.location = center;
                    list.add(0, info); // 把定位的真实地址添加到list中
                    centerSearch = false;
                }
                // The map centers on the first entry: the geocoded center after a nearby search,
                // or the top POI after a city search.
                LatLng loc = list.get(0).location;
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(loc,zoom);
                mBaiduMap.animateMapStatus(u);
                updateListView(); // 更新ListView
            } else {
                search = true;
                centerSearch = false;
            }
            
        }        
        @Override
        public void onGetPoiDetailResult(PoiDetailResult result) {
            
        }
    };
    /**
     * 百度地图定位
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null || mMapView == null)
                return;
            // Accuracy comes from the fix's radius. The direction is fixed at 100 for every fix.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(100).latitude(location.getLatitude()) // 设置定位数据的方向信息
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            Log.i("vic", "经纬度定位 " + location.getLatitude() + " "
                + location.getLongitude());
            
            // After the first reverse geocode finishes, fixes only move the location marker and no
            // longer geocode.
            if(!isFirstLoc) return;
            //获取地址信息
            if(HttpRequestUtil.isConnected(context)){
                LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                Log.i("vic", "获取地址信息");
                mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(loc));
            }
            else{
                Toast.makeText(context, "网络没有连接，请连网后重新定位", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Created during construction, so it already exists when findView registers it with the
     * location client.
     */
    private MyLocationListener myListener = new MyLocationListener();
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.customer_btn_search: {
                    String edt = edt_search.getText().toString().trim();
                    if (StringUtil.empty(edt)) {
                        Toast.makeText(context, "搜索内容不能为空", Toast.LENGTH_LONG)
                                .show();
                        break;
                    }
                    // The city is known only after the first reverse geocode, so searching before
                    // that is refused.
                    if (StringUtil.empty(city)) {
                        Toast.makeText(context, "网络不稳定，请稍候再进行搜索......",
                            Toast.LENGTH_LONG).show();
                        break;
                    }
                    Log.i("vic", "搜索的内容以及城市：" + edt + " " + city);
                    if (HttpRequestUtil.isConnected(context)) {
                        Toast.makeText(context, "正在搜索，请稍候", Toast.LENGTH_SHORT).show();
                        // Disables map-move searches only once the search is sent.
                        search = false;
                        mPoiSearch.searchInCity(new PoiCitySearchOption()
                                .city(city).keyword(edt).pageNum(0));
                        InputMethodManager inputMethodManager = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden only when the search is actually sent.
                        inputMethodManager.hideSoftInputFromWindow(
                            edt_search.getWindowToken(), 0);
                    } else {
                        Toast.makeText(context, "网络没有连接", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Built while the activity is constructed, so its messages run on the main thread and can
     * change the flags without racing the UI callbacks.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:
                    // Sent by updateListView. Lets finished map moves search again.
                    search = true;
                    break;
                case 2 :
                    // Sent 500 ms after the first reverse geocode. Ends the startup phase, so
                    // later geocode results run nearby searches.
                    isFirstLoc = false;
                    break;
            }
        }
    };
}
