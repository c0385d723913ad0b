/*
 * Searches places as the user types and hands the picked one back. Each change of the keyword
 * starts an asynchronous AMap POI search whose reply arrives in onPoiSearched, which refills
 * poiItemList through showPlaces; a row click passes that item to choosePlace. poiItemList is the
 * list the adapter holds, so it is changed in place and never replaced. choosePlace either
 * broadcasts the place or sets it as the result, then closes the screen.
 */
package com.renvomex.jinlebao.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.ui.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a place: the typed keyword is searched with AMap's PoiSearch and the places are listed.
 *
 * With extra_type 0 or 1 (AddressDetailActivity) the picked place goes back as the result:
 * extra_id = its adcode (the area id), extra_content = "[lng,lat]" and areaName. With extra_type 2
 * (ChooseGoodsAddressActivity) it is sent to HomeActivity as GEOFENCE_BROADCAST_ACTION2 with
 * extra_content = lng and extra_id = lat (doubles) and areaName.
 */
public class MapActivity extends BaseActivity implements PoiSearch.OnPoiSearchListener {

    /**
     * The only type that broadcasts; every other extra_type, the default 0 included, returns the
     * place as the result.
     */
    private static final int TYPE_HOME_LOCATION = 2;

    private int type;
    private EditText searchEt;
    private ListView searchLv;
    private TextView emptyTv;
    /**
     * Shared with the adapter by reference, and only showPlaces changes it.
     */
    private List<PoiItem> poiItemList = new ArrayList<>();
    private BaseListAdapter<PoiItem> adapter;

    public MapActivity() {
        super(R.layout.activity_map);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("选择地址");
        type = getIntent().getIntExtra("extra_type", 0);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        searchEt = (EditText) findViewById(R.id.mapSearchEt);
        searchLv = (ListView) findViewById(R.id.mapSearchLv);
        emptyTv = (TextView) findViewById(R.id.mapEmptyTv);
        searchLv.setAdapter(adapter = new BaseListAdapter<PoiItem>(poiItemList, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.activity_map_item, null);
                }
                PoiItem poiItem = getItem(position);
                TextView nameTv = ViewHolder.get(convertView, R.id.mapItemNameTv);
                TextView addressTv = ViewHolder.get(convertView, R.id.mapItemAddressTv);
                nameTv.setText(poiItem.getTitle());
                addressTv.setText(poiItem.getSnippet());
                return convertView;
            }
        });
        searchLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes poiItemList directly, which matches the rows because the
                // adapter reads the same list.
                choosePlace(poiItemList.get(position));
            }
        });
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString().trim();
                // A blank keyword, after trimming, runs no search: the list is emptied and the
                // no-result text hidden.
                if (TextUtils.isEmpty(keyword)) {
                    showPlaces(new ArrayList<PoiItem>());
                    emptyTv.setVisibility(View.GONE);
                } else {
                    // The query has an empty category and city, so the search goes by keyword
                    // alone.
                    PoiSearch poiSearch = new PoiSearch(MapActivity.this, new PoiSearch.Query(keyword, "", ""));
                    poiSearch.setOnPoiSearchListener(MapActivity.this);
                    poiSearch.searchPOIAsyn();
                }
            }
        });
    }

    /**
     * Every keyword change starts a search; the list shows whichever answer came last.
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        List<PoiItem> pois = new ArrayList<>();
        // A failed search, a null result or a null place list all show as an empty list.
        if (rCode == AMapException.CODE_AMAP_SUCCESS && poiResult != null && poiResult.getPois() != null) {
            pois.addAll(poiResult.getPois());
        }
        showPlaces(pois);
        // The no-result text shows only when nothing was found and the box still holds a keyword.
        emptyTv.setVisibility(pois.isEmpty() && !TextUtils.isEmpty(searchEt.getText().toString().trim())
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {

    }

    private void showPlaces(List<PoiItem> pois) {
        // Cleared and refilled in place so the adapter, which keeps this same list, sees the
        // change before notifyDataSetChanged.
        poiItemList.clear();
        poiItemList.addAll(pois);
        adapter.notifyDataSetChanged();
    }

    private void choosePlace(PoiItem poiItem) {
        LatLonPoint point = poiItem.getLatLonPoint();
        // A place without coordinates is ignored and the screen stays open.
        if (point == null) {
            return;
        }
        if (type == TYPE_HOME_LOCATION) {
            Intent intent = new Intent(HomeActivity.GEOFENCE_BROADCAST_ACTION2);
            // Longitude and latitude go as doubles here, unlike the result branch.
            intent.putExtra("extra_content", point.getLongitude());
            intent.putExtra("extra_id", point.getLatitude());
            intent.putExtra("areaName", poiItem.getTitle());
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("extra_id", poiItem.getAdCode());
            // Example: longitude 116.4 and latitude 39.9 give "[116.4,39.9]", longitude first.
            intent.putExtra("extra_content", "[" + point.getLongitude() + "," + point.getLatitude() + "]");
            intent.putExtra("areaName", poiItem.getTitle());
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
