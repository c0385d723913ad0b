/*
 * Drives the shop's home screen. It is a ListView whose header holds a banner pager, nine category
 * tiles, a two-column hot-goods grid and nine price-goods slots, and whose rows list hot articles.
 * At start it either reuses the store saved in the app singleton, or it fetches delivery fences
 * and locates the device, testing the position against each fence polygon to pick a store whose
 * goods are then loaded. Network calls go through HttpClient callbacks that replace the shared
 * lists and refresh the matching adapter or views. The address picker result and two broadcast
 * actions all feed one fence lookup, getStoreAccordingLatLng, which saves the chosen store and
 * opens MainActivity.
 */
package com.renvomex.jinlebao.ui.home;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.renvomex.jinlebao.CommonSharedPreferences;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.ArticleDto;
import com.renvomex.jinlebao.model.dto.BannerDto;
import com.renvomex.jinlebao.model.dto.CategoryImgDto;
import com.renvomex.jinlebao.model.dto.ConfDto;
import com.renvomex.jinlebao.model.dto.FenceDto;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.model.dto.PointDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.HomeHeaderAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.ui.classify.HistorySearchActivity;
import com.renvomex.jinlebao.ui.classify.SearchGoodsActivity;
import com.renvomex.jinlebao.ui.home.article.ArticleListActivity;
import com.renvomex.jinlebao.ui.home.article.WebActivity;
import com.renvomex.jinlebao.ui.home.good.GoodDetailActivity;
import com.renvomex.jinlebao.ui.mine.red.MyRedPacketActivity;
import com.renvomex.jinlebao.ui.start.RegisterActivity;
import com.renvomex.jinlebao.ui.view.AutoScrollViewPager;
import com.renvomex.jinlebao.ui.view.ShowRedDialog;
import com.renvomex.jinlebao.util.BasicImageDownloader;
import com.renvomex.jinlebao.util.CommonUtil;
import com.renvomex.jinlebao.util.DensityUtil;
import com.renvomex.jinlebao.util.PointUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * Acts as four listeners at once: view clicks, article row clicks, banner clicks through
 * HomeHeaderAdapter, and AMap location results. All of them run on this one activity instance and
 * read or write its fields.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HomeHeaderAdapter.OnCustomListener ,AMapLocationListener{
    /**
     * Tags each launch of ChooseGoodsAddressActivity, so onActivityResult reacts only to that
     * screen's result. It is used by the location label and by both no-data action handlers.
     */
    private static int CHOOSE_ADDRESS_REQUEST_CODE = 5432;

    /**
     * Main list made of the header from initLvHeadFooter, one row per article and a blank footer,
     * so article rows sit one position after their list index.
     */
    private ListView homeLv;

    private View headView;
    private ImageView guidance_iv;
    private TextView searchTv, locationTv;
    private AutoScrollViewPager viewPager;
    private CircleIndicator indicator;
    /**
     * Nine category image tiles in the header. getHomeCategory fills the first six with categories
     * whose commend_id is 1 and the last three with the rest, in server order.
     */
    private ImageButton vegetablesHotBtn, fruitHotBtn, meatHotBtn, aquaticHotBtn, eggHotBtn, convenienceHotBtn, riceNewBtn, relaxationNewBtn, condimentNewBtn;
    /**
     * Name labels, paired by order with the nine category tiles above.
     */
    private TextView categoryNameOneTv, categoryNameTwoTv, categoryNameThreeTv, categoryNameFourTv, categoryNameFiveTv, categoryNameSixTv, categoryNameSevenTv, categoryNameEightTv, categoryNameNineTv;
    private RecyclerView recyclerView;

    /**
     * Starts with one empty placeholder added in initLvHeadFooter, so the pager has a page before
     * getBanner answers.
     */
    private List<BannerDto> bannerDtoList = new ArrayList<>();
    /**
     * HotGoodsAdapter reads this field on every call, so assigning a new list and calling
     * notifyDataSetChanged is enough to refresh the grid.
     */
    private List<GoodDto> goodDtoList = new ArrayList<>();
    /**
     * Source for the nine price slots; updatePriceView(true) shows at most its first nine entries.
     */
    private List<GoodDto> priceGoodDtoList = new ArrayList<>();

    /**
     * The anonymous row adapter reads this field directly, so getHotArticles can swap the
     * reference and then notify.
     */
    private List<ArticleDto> articleDtoList = new ArrayList<>();
    private List<CategoryImgDto> categoryImgDtoList;
    /**
     * Fence polygons from the address-bar request. It stays null until a response arrives, and
     * every position lookup iterates over it.
     */
    private List<FenceDto> fenceDtoList;
    private BaseAdapter adapter;
    /**
     * Banner pager adapter; getBanner hands it a new list through updateList.
     */
    private HomeHeaderAdapter headerAdapter;
    private HotGoodsAdapter goodsAdapter;

    /**
     * Image, name and price views of the nine price slots. updatePriceView(false) binds them once,
     * and updatePriceView(true) fills them.
     */
    private ImageView goodPriceOneIv, goodPriceTwoIv, goodPriceThreeIv, goodPriceFourIv, goodPriceFiveIv, goodPriceSixIv, goodPriceSevenIv, goodPriceEightIv, goodPriceNineIv;
    private TextView goodPriceOneTv, goodPriceTwoTv, goodPriceThreeTv, goodPriceFourTv, goodPriceFiveTv, goodPriceSixTv, goodPriceSevenTv, goodPriceEightTv, goodPriceNineTv;
    private TextView goodPriceOneBtn, goodPriceTwoBtn, goodPriceThreeBtn, goodPriceFourBtn, goodPriceFiveBtn, goodPriceSixBtn, goodPriceSevenBtn, goodPriceEightBtn, goodPriceNineBtn;
    //声明AMapLocationClient类对象
    private AMapLocationClient mLocationClient;
    //声明mLocationOption对象
    private AMapLocationClientOption mLocationOption;

    /**
     * Key-value store for the select_you_new_delivery_address flag. A stored 0 shows the guidance
     * image; tapping the location label writes 1.
     */
    private CommonSharedPreferences commonSharedPreferences;

    /**
     * Supplies the home layout id to BaseActivity.
     */
    public HomeActivity() {
        super(R.layout.activity_home, false);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
    }

    /**
     * Action label inside the no-data view. onLocationChanged gives it a click handler that opens
     * the address picker, set differently for the no-store case and the failed-location case.
     */
    private TextView actionTv;//无数据显示文本框

    /**
     * Wires the list and its header, then picks a data path. With no saved store address it
     * fetches fences and locates the device. With a saved address it shows that address, loads
     * goods for the saved store at once and refreshes the fence list in the background. Banner,
     * categories, articles, the update check and the loading image are requested on both paths.
     * The fence receiver is registered for both actions last.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        // Created before initLvHeadFooter, which reads the guidance flag from it.
        commonSharedPreferences = new CommonSharedPreferences(this);
        homeLv = (ListView) findViewById(R.id.homeLv);
        searchTv = (TextView) findViewById(R.id.searchTv);
        actionTv = (TextView) findViewById(R.id.common_no_data_action_tv);
        locationTv = (TextView) findViewById(R.id.activity_home_location_tv);
        // Must be found before initLvHeadFooter sets its visibility; otherwise that call would hit
        // a null view.
        guidance_iv = (ImageView) findViewById(R.id.guidance_iv);
        locationTv.setOnClickListener(this);
        searchTv.setOnClickListener(this);
        initNoDataView();
        findViewById(R.id.activity_home_search_layout).setOnClickListener(this);
        // Row adapter over articleDtoList. Because it reads the field on every call, it sees each
        // new list that getHotArticles assigns.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return articleDtoList.size();
            }

            @Override
            public Object getItem(int position) {
                return articleDtoList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows are inflated without a parent only when no recycled view is offered;
                    // ViewHolder.get then fetches the title view from the row.
                    convertView = getLayoutInflater().inflate(R.layout.activity_article_item, null);
                }
                TextView contentTv = ViewHolder.get(convertView, R.id.contentTv);
                contentTv.setText(articleDtoList.get(position).title);
                return convertView;
            }
        };
        // Header and footer are added before setAdapter, as ListView requires on older Android
        // versions.
        initLvHeadFooter();
        homeLv.setAdapter(adapter);
        homeLv.setOnItemClickListener(this);
        // An empty saved address means no store has been chosen yet. The store is then worked out
        // from the fences plus the device location, not read from the singleton.
        if (TextUtils.isEmpty(JinLeBao.getInstance().getStoreAddress())) {// 首页没有地址
            getFence();
        } else {
            locationTv.setText(JinLeBao.getInstance().getStoreAddress());
            getHotGoods(JinLeBao.getInstance().getStore());
            getPriceGoods(JinLeBao.getInstance().getStore());
            // Only refreshes the cached fence list. Goods for the saved store were already
            // requested above, so this response changes no view, but later lookups find fences
            // ready.
            HttpClient.getInstance().getAddressBar(this, false, new HttpClient.ResponseListener() {
                @Override
                public void onResponse(Bean response) {
                    fenceDtoList = response.data.fence;
                    JinLeBao.getInstance().setFenceDtoList(fenceDtoList);
                }

                @Override
                public void onErrorResponse(VolleyError response) {

                }
            });
        }
        // These requests do not depend on which store path ran above, and none of them waits for
        // the store or fence responses.
        getBanner();
        getHomeCategory();
        getHotArticles();
        checkUpdate();
        getImgRequest();

        // One receiver instance handles both actions; InnerReceiver tells them apart by the
        // intent's action string.
        IntentFilter filter = new IntentFilter(GEOFENCE_BROADCAST_ACTION);
        registerReceiver(receiver , filter);

        IntentFilter filter2 = new IntentFilter(GEOFENCE_BROADCAST_ACTION2);
        registerReceiver(receiver , filter2);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        // Registered anew, not a second time beside initView's registration.
        unregisterReceiver(receiver);
        // Both filters are added again, matching the two registrations made in initView, so both
        // broadcasts reach the receiver after a restart.
        IntentFilter filter = new IntentFilter(GEOFENCE_BROADCAST_ACTION);
        registerReceiver(receiver , filter);

        IntentFilter filter2 = new IntentFilter(GEOFENCE_BROADCAST_ACTION2);
        registerReceiver(receiver , filter2);
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Creates and starts the AMap client in high-accuracy mode, with this activity as listener.
     * Once mLocationClient is set, later calls do nothing. Results arrive in onLocationChanged,
     * which stops the client after the first fix or failure, so each successful first call yields
     * one location attempt.
     */
    private void initLocation() {
        if (mLocationClient == null) {
            //初始化定位
            mLocationClient = new AMapLocationClient(this);
            //初始化AMapLocationClientOption对象
            mLocationOption = new AMapLocationClientOption();
            //设置定位回调监听
            mLocationClient.setLocationListener(this);
            //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            //启动定位
            mLocationClient.startLocation();
        }
    }


    /**
     * Unregisters the receiver once and then nulls it, so the null check blocks a second
     * unregister. The location client is destroyed only if initLocation ever created it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }

    /**
     * On success it shows the address and tests the point against every fence polygon with
     * PtInPolygon. The loop has no break, so each containing fence sets the store and requests its
     * goods, and the last match is the store left saved. With no match, the no-data view offers
     * the address picker. On an error code, it shows a manual-location prompt and logs the code
     * and info. Both branches stop location updates.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                // The label shows the address text that AMap returned with the fix.
                locationTv.setText(aMapLocation.getAddress());
                boolean isInOneFence = false;
                LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                // fenceDtoList has been assigned by the time this runs, because initLocation is
                // only called from getFence's response.
                for (FenceDto fenceDto : fenceDtoList) {
                    // Each fence's PointDto vertices become LatLng values in their stored order,
                    // forming the polygon for the containment test.
                    List<LatLng> lngList = new ArrayList<>();
                    for (PointDto tempDto : fenceDto.points) {
                        lngList.add(new LatLng(tempDto.lat, tempDto.lng));
                    }
                    boolean isInFence = PointUtil.PtInPolygon(latLng, lngList);
                    if (isInFence) {
                        isInOneFence = true;
                        // The store id and the device address are saved in the app singleton,
                        // where a later launch finds them and skips location in initView.
                        JinLeBao.getInstance().setStore(fenceDto.customId);
                        JinLeBao.getInstance().setStoreAddress(aMapLocation.getAddress());
                        getHotGoods(fenceDto.customId);
                        getPriceGoods(fenceDto.customId);
                    }
                }
                // Reached only when no fence contains the point. The action text opens the picker,
                // whose result comes back to onActivityResult.
                if (!isInOneFence) {
                    //显示没有数据
                    actionTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(HomeActivity.this, ChooseGoodsAddressActivity.class);
                            startActivityForResult(intent, CHOOSE_ADDRESS_REQUEST_CODE);
                        }
                    });
                    // Shows the no-data view with the no-merchant message and the empty-shop
                    // image.
                    showNoDataView("附近没有商家，请切换地址", R.mipmap.empty_shop);
                }
                // Stopping here gives one fix per start, and initLocation never restarts an
                // existing client.
                mLocationClient.stopLocation();
            } else {
                Log.v(JinLeBao.APP_TAG, "locationFail||||||||||||");
                // The action label and its handler are set before the no-data view is shown, so
                // the view's button leads to the address picker.
                actionTv.setText("去手动定位");
                actionTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(HomeActivity.this, ChooseGoodsAddressActivity.class);
                        startActivityForResult(intent, CHOOSE_ADDRESS_REQUEST_CODE);
                    }
                });
                locationTv.setText("定位失败");
                showNoDataView("无法获取地址，请手动定位~", R.mipmap.handlocation);
                String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
                mLocationClient.stopLocation();
                Log.e("AmapErr", errText);
            }
        }
    }

    /**
     * Inflates the header and finds its views, sizes the hot-goods grid, sets up the banner pager
     * with a placeholder page, then appends a blank 50 dp footer. Must run after
     * commonSharedPreferences and guidance_iv are set. It must also run before any response
     * touches header views, such as updatePriceView(true) or the category and banner callbacks.
     */
    private void initLvHeadFooter() {
        // Inflated without a parent; the later findViewById calls on headView reach views that
        // exist only in the header.
        headView = getLayoutInflater().inflate(R.layout.activity_home_head, null);
        homeLv.addHeaderView(headView);
        // A stored 0 shows the guidance image; any other value hides it. onClick writes 1 when the
        // location label is tapped.
        if (commonSharedPreferences.get("select_you_new_delivery_address") == 0) {
            guidance_iv.setVisibility(View.VISIBLE);
        } else {
            guidance_iv.setVisibility(View.GONE);
        }

        viewPager = headView.findViewById(R.id.activity_home_view_pager);
        vegetablesHotBtn = headView.findViewById(R.id.vegetablesHotBtn);
        fruitHotBtn = headView.findViewById(R.id.fruitHotBtn);
        meatHotBtn = headView.findViewById(R.id.meatHotBtn);
        aquaticHotBtn = headView.findViewById(R.id.aquaticHotBtn);
        eggHotBtn = headView.findViewById(R.id.eggHotBtn);
        riceNewBtn = headView.findViewById(R.id.riceNewBtn);
        relaxationNewBtn = headView.findViewById(R.id.relaxationNewBtn);
        condimentNewBtn = headView.findViewById(R.id.condimentNewBtn);
        convenienceHotBtn = headView.findViewById(R.id.convenienceHotBtn);
        categoryNameOneTv = headView.findViewById(R.id.categoryNameOneTv);
        categoryNameTwoTv = headView.findViewById(R.id.categoryNameTwoTv);
        categoryNameThreeTv = headView.findViewById(R.id.categoryNameThreeTv);
        categoryNameFourTv = headView.findViewById(R.id.categoryNameFourTv);
        categoryNameFiveTv = headView.findViewById(R.id.categoryNameFiveTv);
        categoryNameSixTv = headView.findViewById(R.id.categoryNameSixTv);
        categoryNameSevenTv = headView.findViewById(R.id.categoryNameSevenTv);
        categoryNameEightTv = headView.findViewById(R.id.categoryNameEightTv);
        categoryNameNineTv = headView.findViewById(R.id.categoryNameNineTv);
        headView.findViewById(R.id.moreTv).setOnClickListener(this);

        // Binds and sizes the price-slot views now, so that updatePriceView(true) from a later
        // getPriceGoods response has views to fill.
        updatePriceView(false);

        recyclerView = headView.findViewById(R.id.recycleView);
        // Two-column grid for the hot goods.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        // Grid height is the display width plus 120 dp. For example, if DISPLAY_WID is 1080 and
        // dip2px(120) returns 360, the height is 1440 px.
        recyclerView.getLayoutParams().height = JinLeBao.DISPLAY_WID + DensityUtil.dip2px(120);

        recyclerView.setAdapter(goodsAdapter = new HotGoodsAdapter());
        recyclerView.addItemDecoration(new HomeGoodItemDecoration(this));
        // A single empty banner lets the pager and indicator bind before getBanner responds.
        BannerDto bannerDto = new BannerDto();
        bannerDtoList.add(bannerDto);
        // This activity is passed as the custom listener, so banner taps arrive in
        // onCustomerListener.
        headerAdapter = new HomeHeaderAdapter(bannerDtoList, this, this);
        viewPager.setAdapter(headerAdapter);

        indicator = headView.findViewById(R.id.activity_home_view_indicator);
        // Binds the dots to the pager; getBanner binds them again once real pages exist.
        indicator.setViewPager(viewPager);
        // The blank 50 dp footer adds one row after the articles, and onItemClick ignores it.
        View footView = new View(this);
        footView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(50)));

        homeLv.addFooterView(footView);
    }

    /**
     * Auto scroll stops while the screen is hidden and restarts in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        viewPager.stopAutoScroll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewPager.startAutoScroll();
        // Rebinds the hot-goods grid on return. The preferences object is re-created, so later
        // reads use a fresh instance.
        goodsAdapter.notifyDataSetChanged();
        commonSharedPreferences = new CommonSharedPreferences(this);
    }

    /**
     * With false, binds the nine slots' views and makes each image square, a third of the display
     * width minus 20 px; for example 1080 / 3 - 20 = 340 px. With true, it first blanks all nine
     * slots with the default picture, then fills slots in list order. With four goods, slots five
     * to nine stay blank; an entry past the ninth has no case and is ignored. The true branch
     * needs the false branch to have run first.
     */
    private void updatePriceView(boolean isUpdate) {
        if (!isUpdate) {
            goodPriceOneIv = headView.findViewById(R.id.goodPriceOneIv);
            goodPriceOneTv = headView.findViewById(R.id.goodPriceOneTv);
            goodPriceOneBtn = headView.findViewById(R.id.goodPriceOneBtn);
            goodPriceOneIv.getLayoutParams().width = JinLeBao.DISPLAY_WID / 3 - 20;
            goodPriceOneIv.getLayoutParams().height = JinLeBao.DISPLAY_WID / 3 - 20;

            goodPriceTwoIv = headView.findViewById(R.id.goodPriceTwoIv);
            goodPriceTwoTv = headView.findViewById(R.id.goodPriceTwoTv);
            goodPriceTwoBtn = headView.findViewById(R.id.goodPriceTwoBtn);
            goodPriceTwoIv.getLayoutParams().width = JinLeBao.DISPLAY_WID / 3 - 20;
            goodPriceTwoIv.getLayoutParams().height = JinLeBao.DISPLAY_WID / 3 - 20;

            goodPriceThreeIv = headView.findViewById(R.id.goodPriceThreeIv);
            goodPriceThreeTv = headView.findViewById(R.id.goodPriceThreeTv);
            goodPriceThreeBtn = headView.findViewById(R.id.goodPriceThreeBtn);
            goodPriceThreeIv.getLayoutParams().width = JinLeBao.DISPLAY_WID / 3 - 20;
            goodPriceThreeIv.getLayoutParams().height = JinLeBao.DISPLAY_WID / 3 - 20;

            goodPriceFourIv = headView.findViewById(R.id.goodPriceFourIv);
            goodPriceFourTv = headView.findViewById(R.id.goodPriceFourTv);
            goodPriceFourBtn = headView.findViewById(R.id.goodPriceFourBtn);
            goodPriceFourIv.getLayoutParams().width = JinLeBao.DISPLAY_WID / 3 - 20;
            goodPriceFourIv.getLayoutParams().height = JinLeBao.DISPLAY_WID / 3 - 20;

            goodPriceFiveIv = headView.findViewById(R.id.goodPriceFiveIv);
            goodPriceFiveTv = headView.findViewById(R.id.goodPriceFiveTv);
            goodPriceFiveBtn = headView.findViewById(R.id.goodPriceFiveBtn);
            goodPriceFiveIv.getLayoutParams().width = JinLeBao.DISPLAY_WID / 3 - 20;
            goodPriceFiveIv.getLayoutParams().height = JinLeBao.DISPLAY_WID / 3 - 20;

            goodPriceSixIv = headView.findViewById(R.id.goodPriceSixIv);
            goodPriceSixTv = headView.findViewById(R.id.goodPriceSixTv);
            goodPriceSixBtn = headView.findViewById(R.id.goodPriceSixBtn);
            goodPriceSixIv.getLayoutParams().width = JinLeBao.DISPLAY_WID / 3 - 20;
            goodPriceSixIv.getLayoutParams().height = JinLeBao.DISPLAY_WID / 3 - 20;

            goodPriceSevenIv = headView.findViewById(R.id.goodPriceSevenIv);
            goodPriceSevenTv = headView.findViewById(R.id.goodPriceSevenTv);
            goodPriceSevenBtn = headView.findViewById(R.id.goodPriceSevenBtn);
            goodPriceSevenIv.getLayoutParams().width = JinLeBao.DISPLAY_WID / 3 - 20;
            goodPriceSevenIv.getLayoutParams().height = JinLeBao.DISPLAY_WID / 3 - 20;

            goodPriceEightIv = headView.findViewById(R.id.goodPriceEightIv);
            goodPriceEightTv = headView.findViewById(R.id.goodPriceEightTv);
            goodPriceEightBtn = headView.findViewById(R.id.goodPriceEightBtn);
            goodPriceEightIv.getLayoutParams().width = JinLeBao.DISPLAY_WID / 3 - 20;
            goodPriceEightIv.getLayoutParams().height = JinLeBao.DISPLAY_WID / 3 - 20;

            goodPriceNineIv = headView.findViewById(R.id.goodPriceNineIv);
            goodPriceNineTv = headView.findViewById(R.id.goodPriceNineTv);
            goodPriceNineBtn = headView.findViewById(R.id.goodPriceNineBtn);
            goodPriceNineIv.getLayoutParams().width = JinLeBao.DISPLAY_WID / 3 - 20;
            goodPriceNineIv.getLayoutParams().height = JinLeBao.DISPLAY_WID / 3 - 20;
        } else {
            // Every slot is cleared first, so goods from a previous store do not linger when the
            // new list is shorter.
            goodPriceOneBtn.setText("");
            goodPriceOneTv.setText("");
            JinLeBao.getInstance().displayImage("", goodPriceOneIv, R.mipmap.default_picture);
            goodPriceTwoBtn.setText("");
            goodPriceTwoTv.setText("");
            JinLeBao.getInstance().displayImage("", goodPriceTwoIv, R.mipmap.default_picture);
            goodPriceThreeBtn.setText("");
            goodPriceThreeTv.setText("");
            JinLeBao.getInstance().displayImage("", goodPriceThreeIv, R.mipmap.default_picture);
            goodPriceFourBtn.setText("");
            goodPriceFourTv.setText("");
            JinLeBao.getInstance().displayImage("", goodPriceFourIv, R.mipmap.default_picture);
            goodPriceFiveBtn.setText("");
            goodPriceFiveTv.setText("");
            JinLeBao.getInstance().displayImage("", goodPriceFiveIv, R.mipmap.default_picture);
            goodPriceSixBtn.setText("");
            goodPriceSixTv.setText("");
            JinLeBao.getInstance().displayImage("", goodPriceSixIv, R.mipmap.default_picture);
            goodPriceSevenBtn.setText("");
            goodPriceSevenTv.setText("");
            JinLeBao.getInstance().displayImage("", goodPriceSevenIv, R.mipmap.default_picture);
            goodPriceEightBtn.setText("");
            goodPriceEightTv.setText("");
            JinLeBao.getInstance().displayImage("", goodPriceEightIv, R.mipmap.default_picture);
            goodPriceNineBtn.setText("");
            goodPriceNineTv.setText("");
            JinLeBao.getInstance().displayImage("", goodPriceNineIv, R.mipmap.default_picture);
            // A null or empty list leaves all nine slots blank.
            if (priceGoodDtoList != null) {
                if (priceGoodDtoList.size() != 0) {
                    for (int i = 0; i < priceGoodDtoList.size(); i++) {
                        switch (i) {
                            case 0:
                                // Price text comes from CommonUtil.getSalePrice, and the image URL
                                // is the image-host prefix plus the thumbnail path. Cases 1 to 8
                                // repeat this for slots two to nine.
                                goodPriceOneBtn.setText("￥" + CommonUtil.getSalePrice(priceGoodDtoList.get(i)));
                                goodPriceOneTv.setText(priceGoodDtoList.get(i).goods_name);
                                JinLeBao.getInstance().displayImage("http://img.shop.example/" + priceGoodDtoList.get(i).thumbnail, goodPriceOneIv, R.mipmap.default_picture);
                                break;
                            case 1:
                                goodPriceTwoBtn.setText("￥" + CommonUtil.getSalePrice(priceGoodDtoList.get(i)));
                                goodPriceTwoTv.setText(priceGoodDtoList.get(i).goods_name);
                                JinLeBao.getInstance().displayImage("http://img.shop.example/" + priceGoodDtoList.get(i).thumbnail, goodPriceTwoIv, R.mipmap.default_picture);
                                break;
                            case 2:
                                goodPriceThreeBtn.setText("￥" + CommonUtil.getSalePrice(priceGoodDtoList.get(i)));
                                goodPriceThreeTv.setText(priceGoodDtoList.get(i).goods_name);
                                JinLeBao.getInstance().displayImage("http://img.shop.example/" + priceGoodDtoList.get(i).thumbnail, goodPriceThreeIv, R.mipmap.default_picture);
                                break;
                            case 3:
                                goodPriceFourBtn.setText("￥" + CommonUtil.getSalePrice(priceGoodDtoList.get(i)));
                                goodPriceFourTv.setText(priceGoodDtoList.get(i).goods_name);
                                JinLeBao.getInstance().displayImage("http://img.shop.example/" + priceGoodDtoList.get(i).thumbnail, goodPriceFourIv, R.mipmap.default_picture);
                                break;
                            case 4:
                                goodPriceFiveBtn.setText("￥" + CommonUtil.getSalePrice(priceGoodDtoList.get(i)));
                                goodPriceFiveTv.setText(priceGoodDtoList.get(i).goods_name);
                                JinLeBao.getInstance().displayImage("http://img.shop.example/" + priceGoodDtoList.get(i).thumbnail, goodPriceFiveIv, R.mipmap.default_picture);
                                break;
                            case 5:
                                goodPriceSixBtn.setText("￥" + CommonUtil.getSalePrice(priceGoodDtoList.get(i)));
                                goodPriceSixTv.setText(priceGoodDtoList.get(i).goods_name);
                                JinLeBao.getInstance().displayImage("http://img.shop.example/" + priceGoodDtoList.get(i).thumbnail, goodPriceSixIv, R.mipmap.default_picture);
                                break;
                            case 6:
                                goodPriceSevenBtn.setText("￥" + CommonUtil.getSalePrice(priceGoodDtoList.get(i)));
                                goodPriceSevenTv.setText(priceGoodDtoList.get(i).goods_name);
                                JinLeBao.getInstance().displayImage("http://img.shop.example/" + priceGoodDtoList.get(i).thumbnail, goodPriceSevenIv, R.mipmap.default_picture);
                                break;
                            case 7:
                                goodPriceEightBtn.setText("￥" + CommonUtil.getSalePrice(priceGoodDtoList.get(i)));
                                goodPriceEightTv.setText(priceGoodDtoList.get(i).goods_name);
                                JinLeBao.getInstance().displayImage("http://img.shop.example/" + priceGoodDtoList.get(i).thumbnail, goodPriceEightIv, R.mipmap.default_picture);
                                break;
                            case 8:
                                goodPriceNineBtn.setText("￥" + CommonUtil.getSalePrice(priceGoodDtoList.get(i)));
                                goodPriceNineTv.setText(priceGoodDtoList.get(i).goods_name);
                                JinLeBao.getInstance().displayImage("http://img.shop.example/" + priceGoodDtoList.get(i).thumbnail, goodPriceNineIv, R.mipmap.default_picture);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Queries for an update with a fixed string argument. A non-empty update_info shows a dialog
     * that cannot be cancelled. Its confirm button queues update_file from the API host with the
     * system DownloadManager. Errors and empty info do nothing.
     */
    private void checkUpdate() {
        HttpClient.getInstance().checkUpdate("21", this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                if (!TextUtils.isEmpty(response.data.update_info)) {//有新版本 可以更新
                    final String file = response.data.update_file;
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setMessage(response.data.update_info);
                    builder.setCancelable(false);
                    builder.setTitle("新版本更新");
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                    Uri uri = Uri.parse("http://api.shop.example:8088/" + file);
                                    DownloadManager.Request request = new DownloadManager.Request(uri);
                                    // The file is saved under a fixed APK name in the public
                                    // Downloads folder. The enqueue id is not kept, and nothing
                                    // here opens the file.
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "jinlebao.apk");
                                    downloadManager.enqueue(request);
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }

            @Override
            public void onErrorResponse(VolleyError response) {
            }
        });
    }

    /**
     * The field takes the server list before the check, but the adapter receives it only when it
     * is non-empty, so the placeholder page stays otherwise. The indicator is bound again so its
     * dots match the new page count.
     */
    private void getBanner() {
        HttpClient.getInstance().getBanner(this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                bannerDtoList = response.data.banner;
                if (bannerDtoList != null) {
                    if (bannerDtoList.size() != 0) {
                        headerAdapter.updateList(bannerDtoList);
                        headerAdapter.notifyDataSetChanged();
                        indicator.setViewPager(viewPager);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
    }

    /**
     * Requests articles with fixed string arguments, replaces articleDtoList and notifies the row
     * adapter, which then reads the new reference.
     */
    private void getHotArticles() {
        HttpClient.getInstance().getArticleRequest("", "5", "1", this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                articleDtoList = response.getData().articles;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
    }

    /**
     * Loads the fences and caches them in the app singleton. It starts location only when GPS is
     * on; otherwise it shows the enable-GPS dialog and labels location as off. Location never
     * starts before fences arrive, which onLocationChanged relies on.
     */
    private void getFence() {
        HttpClient.getInstance().getAddressBar(this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                fenceDtoList = response.data.fence;
                JinLeBao.getInstance().setFenceDtoList(fenceDtoList);
                if (!CommonUtil.isGpsOPen(HomeActivity.this)) {
                    CommonUtil.showOpenGpsDialog(HomeActivity.this);
                    locationTv.setText("定位服务未开启");
                } else {
                    initLocation();
                }
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
    }

    /**
     * Fetches price goods for the given store id with a fixed argument and repaints the nine slots
     * through updatePriceView(true).
     */
    private void getPriceGoods(String store) {
        HttpClient.getInstance().getPriceGoodsRequest("3", store, this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                priceGoodDtoList = response.getData().goods_list;
                updatePriceView(true);
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
    }

    /**
     * Splits categories by commend_id: 1 goes to the first six tiles and any other value to the
     * last three, each keeping server order. Each tile gets its image, its name and a click that
     * searches its category_id. Entries past the sixth or third have no case and are dropped, and
     * tiles with no entry keep their layout defaults.
     */
    private void getHomeCategory() {
        HttpClient.getInstance().getHomeCategoryRequest(this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                categoryImgDtoList = response.data.category_commend;
                List<CategoryImgDto> categoryCommendList = new ArrayList<>();
                List<CategoryImgDto> categoryNewList = new ArrayList<>();
                for (final CategoryImgDto dto : categoryImgDtoList) {
                    if (dto.commend_id == 1) {
                        categoryCommendList.add(dto);
                    } else {
                        categoryNewList.add(dto);
                    }

                }
                for (int i = 0; i < categoryCommendList.size(); i++) {
                    // dto is final so each click listener captures this entry's category_id, not
                    // the loop index.
                    final CategoryImgDto dto = categoryCommendList.get(i);
                    switch (i) {
                        case 0:
                            JinLeBao.getInstance().displayImage("http://img.shop.example/" + dto.app_img, vegetablesHotBtn, R.mipmap.default_picture);
                            categoryNameOneTv.setText(dto.category_name);
                            vegetablesHotBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goToSearch(dto.category_id);
                                }
                            });
                            break;
                        case 1:
                            JinLeBao.getInstance().displayImage("http://img.shop.example/" + categoryCommendList.get(i).app_img, fruitHotBtn, R.mipmap.default_picture);
                            categoryNameTwoTv.setText(categoryCommendList.get(i).category_name);
                            fruitHotBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goToSearch(dto.category_id);
                                }
                            });
                            break;
                        case 2:
                            JinLeBao.getInstance().displayImage("http://img.shop.example/" + categoryCommendList.get(i).app_img, meatHotBtn, R.mipmap.default_picture);
                            categoryNameThreeTv.setText(categoryCommendList.get(i).category_name);
                            meatHotBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goToSearch(dto.category_id);
                                }
                            });
                            break;
                        case 3:
                            JinLeBao.getInstance().displayImage("http://img.shop.example/" + categoryCommendList.get(i).app_img, aquaticHotBtn, R.mipmap.default_picture);
                            categoryNameFourTv.setText(categoryCommendList.get(i).category_name);
                            aquaticHotBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goToSearch(dto.category_id);
                                }
                            });
                            break;
                        case 4:
                            JinLeBao.getInstance().displayImage("http://img.shop.example/" + categoryCommendList.get(i).app_img, eggHotBtn, R.mipmap.default_picture);
                            categoryNameFiveTv.setText(categoryCommendList.get(i).category_name);
                            eggHotBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goToSearch(dto.category_id);
                                }
                            });
                            break;
                        case 5:
                            JinLeBao.getInstance().displayImage("http://img.shop.example/" + categoryCommendList.get(i).app_img, convenienceHotBtn, R.mipmap.default_picture);
                            categoryNameSixTv.setText(categoryCommendList.get(i).category_name);
                            convenienceHotBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goToSearch(dto.category_id);
                                }
                            });
                            break;
                    }

                }
                for (int i = 0; i < categoryNewList.size(); i++) {
                    // The three remaining tiles take the non-commend entries in order: the first
                    // goes to the seventh tile, the second to the eighth and the third to the
                    // ninth.
                    final CategoryImgDto dto = categoryNewList.get(i);
                    switch (i) {
                        case 0:
                            JinLeBao.getInstance().displayImage("http://img.shop.example/" + dto.app_img, riceNewBtn, R.mipmap.default_picture);
                            categoryNameSevenTv.setText(dto.category_name);
                            riceNewBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goToSearch(dto.category_id);
                                }
                            });
                            break;
                        case 1:
                            JinLeBao.getInstance().displayImage("http://img.shop.example/" + dto.app_img, relaxationNewBtn, R.mipmap.default_picture);
                            categoryNameEightTv.setText(dto.category_name);
                            relaxationNewBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goToSearch(dto.category_id);
                                }
                            });
                            break;
                        case 2:
                            JinLeBao.getInstance().displayImage("http://img.shop.example/" + dto.app_img, condimentNewBtn, R.mipmap.default_picture);
                            categoryNameNineTv.setText(dto.category_name);
                            condimentNewBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goToSearch(dto.category_id);
                                }
                            });
                            break;
                    }

                }
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
    }

    /**
     * Fetches hot goods for the store with fixed string arguments, replaces goodDtoList and
     * refreshes the grid through the adapter.
     */
    private void getHotGoods(String storeId) {
        HttpClient.getInstance().getHotGoodsRequest(storeId, "4", "1", this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                goodDtoList = response.getData().hots;
                goodsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
    }

    /**
     * Builds the loading image and red-packet image URLs from confinfo, and saves the loading
     * image through downloadImg. While the red-packet activity is marked active, it shows the
     * register dialog when either the token or the store is empty.
     */
    private void getImgRequest() {
        HttpClient.getInstance().getLoadingImgRequest(this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                final String loadingImg = "http://img.shop.example/" + response.data.confinfo.loadimg;
                final String redImg = "http://img.shop.example/" + response.data.confinfo.regimg.regimg;
                Log.v(JinLeBao.APP_TAG, "loadingImg=" + loadingImg + "----");
                Log.v(JinLeBao.APP_TAG, "redImg=" + redImg + "----");
                ConfDto confDto = response.data.confinfo;
                downloadImg(loadingImg);
                if (confDto.regimg.is_active) {//活动是否进行中
                    Log.v(JinLeBao.APP_TAG, JinLeBao.getInstance().getStore() + "!!!@@@@@@@");
                    if (TextUtils.isEmpty(JinLeBao.getInstance().getToken()) || TextUtils.isEmpty(JinLeBao.getInstance().getStore())) {//未登录或未选门店
                        showRegisterGetRedDialog(redImg);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
    }

    /**
     * The location label sets the guidance flag to 1 before opening the picker, so the guidance
     * image stays hidden next time. Each price-slot id checks that the list is long enough for its
     * index; for example, the fifth slot needs size 5 or more and opens index 4.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchTv:
                startActivity(new Intent(this, HistorySearchActivity.class));
                break;
            case R.id.activity_home_location_tv:
                commonSharedPreferences.put("select_you_new_delivery_address", 1);//已经选择了新的配送地址
                guidance_iv.setVisibility(View.GONE);
                Intent intent = new Intent(this, ChooseGoodsAddressActivity.class);
                startActivityForResult(intent, CHOOSE_ADDRESS_REQUEST_CODE);
                break;
            case R.id.goodPriceOneLy:
                if (priceGoodDtoList != null) {
                    if (priceGoodDtoList.size() >= 1) {
                        goPriceGoodDetail(priceGoodDtoList.get(0));
                    }
                }
                break;
            case R.id.goodPriceTwoLy:
                if (priceGoodDtoList != null) {
                    if (priceGoodDtoList.size() >= 2) {
                        goPriceGoodDetail(priceGoodDtoList.get(1));
                    }
                }
                break;
            case R.id.goodPriceThreeLy:
                if (priceGoodDtoList != null) {
                    if (priceGoodDtoList.size() >= 3) {
                        goPriceGoodDetail(priceGoodDtoList.get(2));
                    }
                }
                break;
            case R.id.goodPriceFourLy:
                if (priceGoodDtoList != null) {
                    if (priceGoodDtoList.size() >= 4) {
                        goPriceGoodDetail(priceGoodDtoList.get(3));
                    }
                }
                break;
            case R.id.goodPriceFiveLy:
                if (priceGoodDtoList != null) {
                    if (priceGoodDtoList.size() >= 5) {
                        goPriceGoodDetail(priceGoodDtoList.get(4));
                    }
                }
                break;
            case R.id.goodPriceSixLy:
                if (priceGoodDtoList != null) {
                    if (priceGoodDtoList.size() >= 6) {
                        goPriceGoodDetail(priceGoodDtoList.get(5));
                    }
                }
                break;
            case R.id.goodPriceSevenLy:
                if (priceGoodDtoList != null) {
                    if (priceGoodDtoList.size() >= 7) {
                        goPriceGoodDetail(priceGoodDtoList.get(6));
                    }
                }
                break;
            case R.id.goodPriceEightLy:
                if (priceGoodDtoList != null) {
                    if (priceGoodDtoList.size() >= 8) {
                        goPriceGoodDetail(priceGoodDtoList.get(7));
                    }
                }
                break;
            case R.id.goodPriceNineLy:
                if (priceGoodDtoList != null) {
                    if (priceGoodDtoList.size() >= 9) {
                        goPriceGoodDetail(priceGoodDtoList.get(8));
                    }
                }
                break;
            case R.id.moreTv:
                startActivity(new Intent(this, ArticleListActivity.class));
                break;
        }
    }

    /**
     * Opens the goods detail screen with goods_id under the extra_id key.
     */
    private void goPriceGoodDetail(GoodDto goodDto) {

        Intent intent = new Intent(this, GoodDetailActivity.class);
        intent.putExtra("extra_id", goodDto.goods_id);
        startActivity(intent);
    }

    /**
     * Opens the category search with the category id under extra_type and parent fixed to the
     * string "0".
     */
    private void goToSearch(String category_id) {
        Intent intent = new Intent(HomeActivity.this, SearchGoodsActivity.class);
        intent.putExtra("extra_type", category_id);
        intent.putExtra("parent", "0");
        startActivity(intent);
    }


    /**
     * Inner, not static, so its click can reach goodDtoList and start activities. The click reads
     * the holder's position at click time and uses it as an index into the list as it is then.
     */
    class HotGoodViewHolder extends RecyclerView.ViewHolder {
        TextView nameTv;
        ImageView goodIv;
        Button priceBtn;

        public HotGoodViewHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.nameTv);
            goodIv = itemView.findViewById(R.id.goodIv);
            priceBtn = itemView.findViewById(R.id.priceBtn);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HomeActivity.this, GoodDetailActivity.class);
                    intent.putExtra("extra_id", goodDtoList.get(getPosition()).goods_id);//商品ID
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Each bind sizes the image to half the display width minus 30 px, for example 1080 / 2 - 30 =
     * 510 px, then sets the name, the sale price and the thumbnail from the image host.
     */
    private class HotGoodsAdapter extends RecyclerView.Adapter<HotGoodViewHolder> {

        @Override
        public HotGoodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the grid as parent and attachToRoot false, so the item keeps the
            // layout params the grid expects.
            return new HotGoodViewHolder(LayoutInflater.from(HomeActivity.this).inflate(R.layout.activity_home_good_item, parent, false));
        }

        @Override
        public void onBindViewHolder(HotGoodViewHolder holder, int position) {
            GoodDto dto = goodDtoList.get(position);
            holder.goodIv.getLayoutParams().width = JinLeBao.DISPLAY_WID / 2 - 30;
            holder.goodIv.getLayoutParams().height = JinLeBao.DISPLAY_WID / 2 - 30;
            holder.nameTv.setText(dto.goods_name);
            holder.priceBtn.setText("￥" + CommonUtil.getSalePrice(dto));
            JinLeBao.getInstance().displayImage("http://img.shop.example/" + dto.thumbnail, holder.goodIv, R.mipmap.default_picture);
        }

        @Override
        public int getItemCount() {
            // Count follows whatever list goodDtoList currently holds.
            return goodDtoList.size();
        }
    }


    /**
     * Position 0 is the header and articleDtoList.size() + 1 is the footer, so only article rows
     * open. With five articles, positions 1 to 5 map to indexes 0 to 4, and position 6 is ignored.
     * The page URL is built from the article's article_id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position != 0 && position != articleDtoList.size() + 1) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("extra_content", "http://www.shop.example/site/articleshow?article_id=" + articleDtoList.get(position - 1).article_id);
            intent.putExtra("title", articleDtoList.get(position - 1).title);
            startActivity(intent);
        }
    }

    /**
     * The banner type picks the target. "goods" opens goods detail with id; "url" passes id itself
     * as the web address. Any other type, including null, builds an article page URL from id.
     */
    @Override
    public void onCustomerListener(BannerDto bannerDto, int position) {
        if ("goods".equals(bannerDto.type)) {
            Intent intent = new Intent(HomeActivity.this, GoodDetailActivity.class);
            intent.putExtra("extra_id", bannerDto.id);//商品ID
            startActivity(intent);
        } else if ("url".equals(bannerDto.type)) {//外部连接
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("extra_content", bannerDto.id);
            intent.putExtra("title", bannerDto.title);//标题
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("extra_content", "http://www.shop.example/site/articleshow?article_id=" + bannerDto.id);
            intent.putExtra("title", bannerDto.title);//标题
            startActivity(intent);
        }
    }

    /**
     * InnerReceiver writes both fields before looking up the store; onActivityResult uses locals
     * with the same names instead.
     */
    private PointDto pointDto;
    private String title;

    /**
     * Handles only an OK result carrying the picker's request code. It reads a PointDto under
     * extra_content and the address text under extra_id, then resolves the store, fetching fences
     * first when none are cached.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_ADDRESS_REQUEST_CODE && resultCode == RESULT_OK) {
            final PointDto pointDto = (PointDto) data.getSerializableExtra("extra_content");
            final String title = data.getStringExtra("extra_id");
            final LatLng latLng = new LatLng(pointDto.lat, pointDto.lng);
            // Fences can be missing when the saved-address path ran and its background fence
            // request has not returned yet.
            if (fenceDtoList == null || fenceDtoList.size() == 0) {
                HttpClient.getInstance().getAddressBar(this, false, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        fenceDtoList = response.data.fence;
                        JinLeBao.getInstance().setFenceDtoList(fenceDtoList);
                        getStoreAccordingLatLng(title, latLng);
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {

                    }
                });
            } else {
                getStoreAccordingLatLng(title, latLng);
            }
        }
    }

    /**
     * Finds the first fence that contains the point and stops there. If that fence's customId
     * equals the saved store, only the address changes; otherwise the store, address and both
     * goods lists are reloaded. With no match, a toast says the place has no goods and nothing
     * saved changes. MainActivity starts in every case. fenceDtoList must be non-null; each caller
     * fetches fences first when the list is empty.
     */
    private void getStoreAccordingLatLng(String title, LatLng latLng) {
        boolean isInOneFence = false;
        Log.v(JinLeBao.APP_TAG, "in________________");
        for (FenceDto fenceDto : fenceDtoList) {
            List<LatLng> lngList = new ArrayList<>();
            for (PointDto tempDto : fenceDto.points) {
                lngList.add(new LatLng(tempDto.lat, tempDto.lng));
            }
            boolean isInFence = PointUtil.PtInPolygon(latLng, lngList);
            if (isInFence) {
                // A match hides any no-data view left by a failed location or an area without a
                // store.
                noDataView.setVisibility(View.GONE);
                isInOneFence = true;
                // equals is called on the fence's customId, so a null saved store simply counts as
                // a different store and triggers a full reload.
                if (fenceDto.customId.equals(JinLeBao.getInstance().getStore())) {
                    Log.v(JinLeBao.APP_TAG, "之前的区域一样________________" + title);
                    JinLeBao.getInstance().setStoreAddress(title);
                    locationTv.setText(title);
                } else {
                    JinLeBao.getInstance().setStore(fenceDto.customId);
                    JinLeBao.getInstance().setStoreAddress(title);
                    getHotGoods(fenceDto.customId);
                    getPriceGoods(fenceDto.customId);
                    Log.v(JinLeBao.APP_TAG, "切换区域________________" + title);
                    locationTv.setText(title);
                }
                break;
            }
        }
        if (!isInOneFence) {
            Log.v(JinLeBao.APP_TAG, "未开通________________" + title);
            Toast.makeText(HomeActivity.this, getResources().getString(R.string.this_location_no_goods), Toast.LENGTH_SHORT).show();
        }
        // Runs after either outcome, so choosing an address always returns the user to
        // MainActivity.
        Intent intent = new Intent(HomeActivity.this, MainActivity.class);
        startActivity(intent);
    }


    /**
     * Two back presses within 2000 ms exit. The first records exitTime and shows a Snackbar; the
     * second calls onBackPressed and then System.exit(0). Presses at t and t + 1500 ms exit, while
     * presses at t and t + 2500 ms only re-arm the timer. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                exitTime = System.currentTimeMillis();
                // The Snackbar anchors on the content view of the main activity held by the app
                // singleton, not this activity's own view.
                Snackbar snackbar = Snackbar.make(JinLeBao.getInstance().mainActivity.findViewById(android.R.id.content), "再按一次退出程序", Snackbar.LENGTH_SHORT);
                CommonUtil.setSnackbarMessageTextColor(snackbar, getResources().getColor(R.color.white));
                snackbar.show();
            } else {
                onBackPressed();
                System.exit(0);
            }
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    private void showWarnChangeFenceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("切换门店后，上个门店内购物车的商品将失效");
        builder.setTitle("提示");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void showHintDialog(String hint) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(hint);
        builder.setTitle("提示");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Loads the image with Volley at full size (max width and height 0) and only then shows the
     * dialog with it as background, so a failed download shows nothing and is only logged. Tapping
     * the background opens registration when no token is saved, and the red-packet list otherwise.
     */
    private void showRegisterGetRedDialog(final String url) {
        ImageRequest imgRequest = new ImageRequest(
                url,
                null, null, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                ShowRedDialog showRedDialog = new ShowRedDialog(HomeActivity.this, new ShowRedDialog.OnCustomListener() {
                    @Override
                    public void onClickBgAction() {
                        if (TextUtils.isEmpty(JinLeBao.getInstance().getToken())) {
                            Intent intent = new Intent(HomeActivity.this, RegisterActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(HomeActivity.this, MyRedPacketActivity.class);
                            startActivity(intent);
                        }
                    }
                });
                showRedDialog.setBgIv(response);
                showRedDialog.show();
            }
        },
                0,
                0,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v(JinLeBao.APP_TAG, "download error:" + error.getMessage());
                    }
                });
        // Each call builds a new Volley queue on the application context.
        Volley.newRequestQueue(JinLeBao.getInstance()).add(imgRequest);
    }

    /**
     * Downloads the loading image and writes it as JPEG under external storage. Errors at either
     * step are only logged, and the saved path in the app singleton then stays as it was.
     */
    private void downloadImg(String url) {
        Log.v(JinLeBao.APP_TAG, "startDownLoad");
        BasicImageDownloader downloader = new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {
            @Override
            public void onError(BasicImageDownloader.ImageError error) {
                Log.v(JinLeBao.APP_TAG, "Error code " + error.getErrorCode() + ": " + error.getMessage());
                error.printStackTrace();
            }

            @Override
            public void onProgressChange(int percent) {
            }

            @Override
            public void onComplete(Bitmap result) {
                Log.v(JinLeBao.APP_TAG, "onComplet");
			    /* Save the downloaded bitmap as image/loading.jpeg on the
			     * external storage and remember its path as the loading image
			     */
                Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.JPEG;
                // The extension is the lower-cased format name, so the JPEG format gives
                // loading.jpeg inside the image folder.
                final File myImageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "image" + File.separator + "loading" + "." + mFormat.name().toLowerCase());
                if (myImageFile.exists()) {
                    // Any older file is removed first, so the write starts from an empty path.
                    myImageFile.delete();
                }
                BasicImageDownloader.writeToDisk(myImageFile, result, new BasicImageDownloader.OnBitmapSaveListener() {
                    @Override
                    public void onBitmapSaved() {
                        Log.v(JinLeBao.APP_TAG, "Image saved as: " + myImageFile.getAbsolutePath());
                        // Only a saved file updates the stored path, so a failed save leaves the
                        // previous path in place.
                        JinLeBao.getInstance().setLoadingImgPath(myImageFile.getAbsolutePath());
                    }

                    @Override
                    public void onBitmapSaveError(BasicImageDownloader.ImageError error) {
                        Log.v(JinLeBao.APP_TAG, "Error code " + error.getErrorCode() + ": " + error.getMessage());
                        error.printStackTrace();
                    }
                }, mFormat, false);
            }
        });
        downloader.download(url, true);
    }

    /**
     * Action strings registered in initView and onRestart; the receiver branches on them.
     */
    public static final String GEOFENCE_BROADCAST_ACTION = "com.location.apis.geofencedemo.broadcast";
    public static final String GEOFENCE_BROADCAST_ACTION2 = "com.location.apis.geofencedemo.broadcast.two";
    /**
     * Created with the activity, unregistered and set to null in onDestroy.
     */
    private InnerReceiver receiver = new InnerReceiver();
    private int activatesAction = 1;

    /**
     * 广播接收器
     */
    public class InnerReceiver extends BroadcastReceiver {

        /**
         * ACTION2 carries longitude under extra_content and latitude under extra_id, both
         * defaulting to 0.0, plus an area name. ACTION carries a PointDto and a title under those
         * same two keys. Both write the title to the shared field, fetch fences when none are
         * cached, and pass the point to getStoreAccordingLatLng. The ACTION2 branch returns early,
         * so each intent follows one branch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final LatLng areaLatLng;
            if (intent.getAction().equals(GEOFENCE_BROADCAST_ACTION2)){
                Double lng = intent.getDoubleExtra("extra_content", 0.0);//经度
                Double lat = intent.getDoubleExtra("extra_id", 0.0);//纬度
                title = intent.getStringExtra("areaName");
                areaLatLng = new LatLng(lat, lng);
                if (fenceDtoList == null || fenceDtoList.size() == 0) {
                    HttpClient.getInstance().getAddressBar(HomeActivity.this, false, new HttpClient.ResponseListener() {
                        @Override
                        public void onResponse(Bean response) {
                            fenceDtoList = response.data.fence;
                            JinLeBao.getInstance().setFenceDtoList(fenceDtoList);
                            // title is read from the field when the response arrives, so it holds
                            // the last value any broadcast wrote.
                            getStoreAccordingLatLng(title, areaLatLng);
                        }

                        @Override
                        public void onErrorResponse(VolleyError response) {

                        }
                    });
                } else {
                    getStoreAccordingLatLng(title, areaLatLng);
                }
                return;
            }
            // 获取激活的围栏
            if (intent.getAction().equals(GEOFENCE_BROADCAST_ACTION)){
                // The PointDto lands in the shared field; its lat and lng become the point tested
                // against the fences.
                pointDto = (PointDto) intent.getSerializableExtra("extra_content");
                title = intent.getStringExtra("extra_id");
                final LatLng latLng = new LatLng(pointDto.lat, pointDto.lng);
                if (fenceDtoList == null || fenceDtoList.size() == 0) {
                    HttpClient.getInstance().getAddressBar(HomeActivity.this, false, new HttpClient.ResponseListener() {
                        @Override
                        public void onResponse(Bean response) {
                            fenceDtoList = response.data.fence;
                            JinLeBao.getInstance().setFenceDtoList(fenceDtoList);
                            getStoreAccordingLatLng(title, latLng);
                        }

                        @Override
                        public void onErrorResponse(VolleyError response) {

                        }
                    });
                } else {
                    getStoreAccordingLatLng(title, latLng);
                }
            }

        }

    }

}
