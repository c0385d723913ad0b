/*
 * Lets the user pick a delivery location. A list header shows the located address, saved consignee
 * addresses and nearby shops, and a search box finds places through AMap POI search. On start it
 * requests the shops and, when a token exists, the saved addresses. Two flags join these requests,
 * so the list is filled only after both finish, whether they succeed or fail. Location,
 * re-location and search are wired up only when GPS is on. Every choice ends the same way: a
 * RESULT_OK intent carrying a point under extra_content and a display name under extra_id, then
 * finish().
 */
package com.renvomex.jinlebao.ui.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.CommonSharedPreferences;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.LocationManager;
import com.renvomex.jinlebao.model.dto.ConsigneeAddressDto;
import com.renvomex.jinlebao.model.dto.PointDto;
import com.renvomex.jinlebao.model.dto.ShopDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.ui.mine.MapActivity;
import com.renvomex.jinlebao.ui.mine.address.AddressDetailActivity;
import com.renvomex.jinlebao.ui.start.LoginActivity;
import com.renvomex.jinlebao.ui.view.LoadingDialog;
import com.renvomex.jinlebao.util.CommonUtil;

import java.util.List;

/**
 * 选择收货地址
 */
public class ChooseGoodsAddressActivity extends BaseActivity implements PoiSearch.OnPoiSearchListener {

    private ListView addressLv;
    private CommonSharedPreferences commonSharedPreferences;

    /**
     * Set to the instance being built in the constructor, so it refers to the most recently
     * created screen of this class.
     */
    public static ChooseGoodsAddressActivity chooseGoodsAddressActivity;
    private LoadingDialog loadingDialog;

    /**
     * 标题
     */
    private TextView titleTv;
    private TextView rightTitleBtn;

    /**
     * 添加收货地址
     */
    private ImageView add_new_receive_address;
    /**
     * Request code for AddressDetailActivity; onActivityResult refetches saved addresses only when
     * RESULT_OK comes back with this code.
     */
    private final int requestAddAddressCode = 1802;

    /**
     * 搜索框和搜索列表
     */
    private EditText searchEt;
    private ListView searchLv;

    /**
     * Obtained only when GPS is on; its listener fills locationTv and cityCode on a successful
     * fix.
     */
    private LocationManager locationManager;
    private PoiSearch.Query query;//Poi查询条件
    private PoiSearch poiSearch;//POI搜索
    /**
     * Places from the latest POI search, or null when that search failed; row positions in
     * searchLv index straight into it.
     */
    private List<PoiItem> searchPoiList;
    /**
     * City of the last successful location fix, used to scope POI searches; it stays null until
     * locationSuccess runs.
     */
    private String cityCode;
    private BaseListAdapter<PoiItem> searchAdapter;


    /**
     * Container inside the list header into which one row per saved address is added.
     */
    private LinearLayout addressLy;

    /**
     * 定位相关
     */
    private TextView locationTv;//定位城市展示
    private TextView reLocationTv;//重新定位城市

    /**
     * 历史收货地址相关属性
     */
    private TextView addressTv;
    /**
     * 附近店铺相关属性
     */
    private List<ShopDto> shopDtoList;
    private TextView shopTv;

    /**
     * 数据适配器
     */
    private BaseListAdapter adapter;

    /**
     * 历史收货地址相关属性
     */
    private List<ConsigneeAddressDto> consigneeAddressDtoList;

    /**
     * 网络请求标识，是否两个网络请求均完成
     */
    private boolean addressRequestSuccess;
    /**
     * Both flags turn true on error as well as on success, so they mean "finished" rather than
     * "succeeded"; without that, a failed request would leave the loading dialog up forever.
     */
    private boolean shopRequestSuccess;

    /**
     * Passes the layout to BaseActivity and records this instance in the static field.
     */
    public ChooseGoodsAddressActivity() {
        super(R.layout.activity_choose_goods_address);
        chooseGoodsAddressActivity = this;
    }

    /**
     * No extras are read; all loading starts in initView.
     */
    @Override
    protected void getData(Bundle savedInstanceState) {

    }


    /**
     * Finds views, attaches the header, starts both requests, then either asks for GPS or wires up
     * location, re-location and search. initHeader must run before the GPS branch, because
     * locationTv and reLocationTv come from the header it inflates.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        commonSharedPreferences = new CommonSharedPreferences(this);
        addressLv = (ListView) findViewById(R.id.activity_choose_goods_address_lv);
        titleTv = (TextView) findViewById(R.id.titleTv);

        rightTitleBtn = (TextView) findViewById(R.id.rightTitleBtn);

        //添加收货地址
        add_new_receive_address = (ImageView) findViewById(R.id.add_new_receive_address);
        // The add-address hint shows while the stored value is 0. The first logged-in tap on the
        // right title button stores 1, so the hint stays hidden on later visits.
        if (commonSharedPreferences.get("add_new_address") == 0) {
            add_new_receive_address.setVisibility(View.VISIBLE);
        } else {
            add_new_receive_address.setVisibility(View.GONE);
        }

        searchEt = (EditText) findViewById(R.id.activity_choose_goods_search_et);
        searchLv = (ListView) findViewById(R.id.activity_choose_goods_search_lv);

        titleTv.setText("选择收货地址");
        initHeader();

        rightTitleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a token the user is sent to log in instead of to the address form.
                if (TextUtils.isEmpty(JinLeBao.getInstance().getToken())) {
                    startActivity(new Intent(ChooseGoodsAddressActivity.this, LoginActivity.class));
                } else {
                    commonSharedPreferences.put("add_new_address", 1);
                    add_new_receive_address.setVisibility(View.GONE);
                    startActivityForResult(new Intent(ChooseGoodsAddressActivity.this, AddressDetailActivity.class), requestAddAddressCode);
                }
            }
        });


        // The list stays hidden until httpRequestSuccess shows it after both requests finish.
        addressLv.setVisibility(View.GONE);

        getHttpData();

        // When GPS is off only a notice is shown, and no location, re-location or search listeners
        // are attached, so typing in the search box does nothing.
        if (!CommonUtil.isGpsOPen(this)) {
            CommonUtil.showOpenGpsDialog(this);
            locationTv.setText("定位服务未开启");
        } else {
            // startLocation at the end of this branch begins the fix; locationFail does nothing,
            // so locationTv keeps its previous text.
            locationManager = LocationManager.getInstance(this, new LocationManager.LocationChangeListener() {
                @Override
                public void locationSuccess(final AMapLocation aMapLocation) {
                    // Caches the city for later POI queries and makes the address text itself a
                    // choice that returns this fix's coordinates and address.
                    cityCode = aMapLocation.getCityCode();
                    locationTv.setText(aMapLocation.getAddress());
                    locationTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PointDto pointDto = new PointDto();
                            pointDto.lat = aMapLocation.getLatitude();
                            pointDto.lng = aMapLocation.getLongitude();
                            Intent intent = new Intent(ChooseGoodsAddressActivity.this, HomeActivity.class);
                            intent.putExtra("extra_content", pointDto);
                            intent.putExtra("extra_id", aMapLocation.getAddress());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }

                @Override
                public void locationFail(AMapLocation aMapLocation) {

                }
            });
            reLocationTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ChooseGoodsAddressActivity.this, MapActivity.class);
                    intent.putExtra("extra_type", 2);
                    // Opens the map with type 2 under request code 1; onActivityResult below acts
                    // only on requestAddAddressCode, so other codes just reach super.
                    startActivityForResult(intent, 1);
                }
            });
            locationManager.startLocation();

            searchEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int count, int after) {
                    // Clearing the box hides the results. Each change to non-empty text starts a
                    // fresh asynchronous search scoped to cityCode, and its results arrive in
                    // onPoiSearched.
                    if (TextUtils.isEmpty(charSequence)) {
                        searchLv.setVisibility(View.GONE);
                    } else {
                        searchLv.setVisibility(View.VISIBLE);
                        query = new PoiSearch.Query(charSequence.toString(), "", cityCode);
                        poiSearch = new PoiSearch(ChooseGoodsAddressActivity.this, query);
                        poiSearch.setOnPoiSearchListener(ChooseGoodsAddressActivity.this);
                        poiSearch.searchPOIAsyn();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            searchLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Positions match searchPoiList because the search adapter is built from, or
                    // updated with, that same list.
                    PoiItem poiItem = searchPoiList.get(position);
                    PointDto pointDto = new PointDto();
                    pointDto.lat = poiItem.getLatLonPoint().getLatitude();
                    pointDto.lng = poiItem.getLatLonPoint().getLongitude();
                    Intent intent = new Intent(ChooseGoodsAddressActivity.this, HomeActivity.class);
                    intent.putExtra("extra_content", pointDto);
                    intent.putExtra("extra_id", poiItem.getTitle());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    /**
     * Inflates the header that holds the location line, the saved-address area and the shop title,
     * and adds it to addressLv, so it takes position 0. The addressLy value taken from the header
     * view is the one kept.
     */
    private void initHeader() {
        View view = this.getLayoutInflater().inflate(R.layout.activity_choose_goods_address_lv_header, null);
        addressLy = (LinearLayout) findViewById(R.id.activity_choose_goods_address_ly);
        addressLy = view.findViewById(R.id.activity_choose_goods_address_ly);
        locationTv = view.findViewById(R.id.activity_choose_goods_address_location_tv);
        reLocationTv = view.findViewById(R.id.activity_choose_goods_address_relocation_tv);
        addressTv = view.findViewById(R.id.activity_choose_goods_address_address_tv);
        shopTv = view.findViewById(R.id.activity_choose_goods_address_shop_tv);
        addressLv.addHeaderView(view);
    }

    private void getHttpData() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTitle("加载中");
        loadingDialog.show();
        // Fetches all stores; the callback marks its flag and renders if the address side is
        // already done.
        HttpClient.getInstance().getAllShop(this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                shopRequestSuccess = true;
                shopDtoList = response.data.store_list;
                ShopDto currentDto = null;
                // When a store is remembered, its entry is flagged as current and moved to the
                // front; for example, stores A, B, C with B remembered become B, A, C. Breaking
                // right after remove ends the for-each before its iterator can see the changed
                // list.
                if (!TextUtils.isEmpty(JinLeBao.getInstance().getStore())) {
                    for (ShopDto shopDto : shopDtoList) {
                        if (JinLeBao.getInstance().getStore().equals(shopDto.store_id)) {
                            currentDto = shopDto;
                            currentDto.isCurrentShop = true;
                            shopDtoList.remove(shopDto);
                            break;
                        }
                    }
                    if (currentDto != null) {
                        shopDtoList.add(0, currentDto);
                    }
                }

                // Whichever of the two callbacks finishes last sees both flags true and renders.
                if (loadingDialog != null && addressRequestSuccess && shopRequestSuccess) {
                    httpRequestSuccess();
                }
            }

            @Override
            public void onErrorResponse(VolleyError response) {
                // No stores to list (shopDtoList stays null); the saved addresses still show.
                shopRequestSuccess = true;
                if (loadingDialog != null && addressRequestSuccess && shopRequestSuccess) {
                    httpRequestSuccess();
                }
            }
        });
        // Without a token no address list is requested, so its flag is set at once and the shop
        // callback alone triggers rendering.
        if (TextUtils.isEmpty(JinLeBao.getInstance().getToken())) {
            addressRequestSuccess = true;
        } else {
            HttpClient.getInstance().getAddressList(JinLeBao.getInstance().getToken(), this, false, new HttpClient.ResponseListener() {
                @Override
                public void onResponse(Bean response) {
                    addressRequestSuccess = true;
                    consigneeAddressDtoList = response.data.address_list;
                    if (loadingDialog != null && addressRequestSuccess && shopRequestSuccess) {
                        httpRequestSuccess();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError response) {
                    // A failed address request still counts as finished; consigneeAddressDtoList
                    // stays null and the address section is later hidden.
                    addressRequestSuccess = true;
                    if (loadingDialog != null && addressRequestSuccess && shopRequestSuccess) {
                        httpRequestSuccess();
                    }
                }
            });
        }
        addressLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so row n maps to shop n - 1. For example, tapping
                // position 1 picks the first shop, which is the current store when one was moved
                // to the front. The shop's centre point and name become the result.
                if (position != 0) {
                    Intent intent = new Intent(ChooseGoodsAddressActivity.this, HomeActivity.class);
                    ShopDto shopDto = shopDtoList.get(position - 1);
                    intent.putExtra("extra_content", shopDto.center_point);
                    intent.putExtra("extra_id", shopDto.store_name);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Runs once both requests have finished: it dismisses the dialog, shows the list with shops as
     * rows, and fills the header with the saved addresses.
     */
    private void httpRequestSuccess() {
        loadingDialog.dismiss();
        addressLv.setVisibility(View.VISIBLE);
        shopTv.setVisibility(View.GONE);

        /**
         * 初始化适配器，显示附近店铺
         */
        adapter = new BaseListAdapter(shopDtoList, this) {
            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.activity_choose_goods_address_shop_item, null);
                }
                TextView nameTv = ViewHolder.get(view, R.id.activity_choose_goods_address_shop_item_name);
                TextView detailTv = ViewHolder.get(view, R.id.activity_choose_goods_address_shop_item_detail);
                ShopDto shopDto = (ShopDto) getItem(position);
                nameTv.setText(shopDto.store_name);
                detailTv.setText(shopDto.center_info);
                // The current store gets the highlight colour. Other stores get the normal colour
                // and no compound drawables, so a recycled row shows no leftover state.
                if (shopDto.isCurrentShop) {
                    nameTv.setTextColor(getResources().getColor(R.color.teb2d5a));
                } else {
                    Drawable drawable = getResources().getDrawable(R.mipmap.location_store);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    nameTv.setCompoundDrawables(null, null, null, null);
                    nameTv.setTextColor(getResources().getColor(R.color.t333333));
                }
                return view;
            }
        };
        addressLv.setAdapter(adapter);

        // A null list covers both the no-token case and a failed request; with no addresses, the
        // address title is hidden.
        if (consigneeAddressDtoList == null || consigneeAddressDtoList.size() == 0) {
            addressTv.setVisibility(View.GONE);
        } else {
            addressTv.setVisibility(View.VISIBLE);
            for (final ConsigneeAddressDto consigneeAddressDto : consigneeAddressDtoList) {
                View tempView = getLayoutInflater().inflate(R.layout.activity_choose_goods_address_address_item, null);
                TextView nameTv = tempView.findViewById(R.id.activity_choose_goods_address_address_item_name);
                TextView detailTv = tempView.findViewById(R.id.activity_choose_goods_address_address_item_detail);
                nameTv.setText(consigneeAddressDto.address);
                // The second line shows the contact and the telephone, separated by four spaces.
                detailTv.setText(consigneeAddressDto.contact + "    " + consigneeAddressDto.telephone);
                tempView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChooseGoodsAddressActivity.this, HomeActivity.class);
                        // Each row returns the saved address's point and text as the chosen
                        // location.
                        intent.putExtra("extra_content", consigneeAddressDto.point);
                        intent.putExtra("extra_id", consigneeAddressDto.address);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                // Rows are added to the header, not the adapter, so they scroll together with the
                // shop rows.
                addressLy.addView(tempView);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates the preferences helper each time the screen comes back.
        commonSharedPreferences = new CommonSharedPreferences(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 新增收货地址后刷新地址列表
        if (resultCode == RESULT_OK && requestCode == requestAddAddressCode) {
            // Refetches the list after a new address was saved. The rows in addressLy are removed
            // first, so the list is rebuilt rather than added a second time. A failed refetch
            // leaves the old rows in place.
            HttpClient.getInstance().getAddressList(JinLeBao.getInstance().getToken(), this, true, new HttpClient.ResponseListener() {
                @Override
                public void onResponse(Bean response) {
                    consigneeAddressDtoList = response.data.address_list;
                    addressLy.removeAllViews();
                    if (consigneeAddressDtoList == null || consigneeAddressDtoList.size() == 0) {
                        addressTv.setVisibility(View.GONE);
                    } else {
                        addressTv.setVisibility(View.VISIBLE);
                        // Builds each row the same way as httpRequestSuccess, with the same click
                        // result.
                        for (final ConsigneeAddressDto consigneeAddressDto : consigneeAddressDtoList) {
                            View tempView = getLayoutInflater().inflate(R.layout.activity_choose_goods_address_address_item, null);
                            TextView nameTv = tempView.findViewById(R.id.activity_choose_goods_address_address_item_name);
                            TextView detailTv = tempView.findViewById(R.id.activity_choose_goods_address_address_item_detail);
                            nameTv.setText(consigneeAddressDto.address);
                            detailTv.setText(consigneeAddressDto.contact + "    " + consigneeAddressDto.telephone);
                            tempView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ChooseGoodsAddressActivity.this, HomeActivity.class);
                                    intent.putExtra("extra_content", consigneeAddressDto.point);
                                    intent.putExtra("extra_id", consigneeAddressDto.address);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                            addressLy.addView(tempView);
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError response) {

                }
            });
        }
    }

    /**
     * Receives each asynchronous POI search result. The adapter is created on the first result and
     * given new lists afterwards, so searchLv keeps a single adapter.
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        // A failed search (rCode other than CODE_AMAP_SUCCESS, no result) lists no places.
        searchPoiList = rCode == AMapException.CODE_AMAP_SUCCESS && poiResult != null ? poiResult.getPois() : null;
        if (searchAdapter == null) {
            // Unlike the raw shop adapter, this one is typed, so getItem returns a PoiItem without
            // a cast; the title and snippet fill the two text lines.
            searchAdapter = new BaseListAdapter<PoiItem>(searchPoiList, ChooseGoodsAddressActivity.this) {
                @Override
                public View getView(int position, View view, ViewGroup viewGroup) {
                    if (view == null) {
                        view = getLayoutInflater().inflate(R.layout.activity_map_search_lv_item, null);
                    }
                    TextView nameTv = ViewHolder.get(view, R.id.activity_map_search_lv_item_name);
                    TextView detailTv = ViewHolder.get(view, R.id.activity_map_search_lv_item_detail_address);
                    PoiItem poiItem = getItem(position);
                    nameTv.setText(poiItem.getTitle());
                    detailTv.setText(poiItem.getSnippet());
                    return view;
                }
            };
            searchLv.setAdapter(searchAdapter);
        } else {
            // update followed by notifyDataSetChanged makes the rows match searchPoiList, so item
            // clicks stay aligned with it.
            searchAdapter.update(searchPoiList);
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This class calls only searchPOIAsyn, so this single-item callback has nothing to handle.
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {

    }
}
