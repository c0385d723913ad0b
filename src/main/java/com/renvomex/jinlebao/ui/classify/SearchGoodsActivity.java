/*
 * Shows a pageable list of goods for the current store, with sort tabs, a brand filter panel, and
 * a switch between a two-column grid and a single-column list. Start-up runs getData for the
 * intent extras and then initView, which first loads the brands. Only when that load succeeds does
 * initViewAfterRequest wire the tabs, the panel and the RecyclerView, and send the first goods
 * request. Every reload goes through getSearchGoodList, which sends the shared filter fields
 * parent, type, brand, content and status with paging values. The results go into goodDtoList, the
 * one list that every SearchGoodAdapter instance reads. Returning from the history search screen
 * replaces the query text and reloads from the first page.
 */
package com.renvomex.jinlebao.ui.classify;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.BrandDto;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.ui.home.good.GoodDetailActivity;
import com.renvomex.jinlebao.util.CommonUtil;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索商品列表
 */
public class SearchGoodsActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleTv;
    private ImageButton rightTitleBtn;
    private RelativeLayout firstTabLineLy, secondTabLineLy, thirdTabLineLy, fourTabLineLy, fiveTabLineLy;
    private View firstTabLine, secondTabLine, thirdTabLine, fourTabLine, fiveTabLine;
    private RecyclerView recycleView;
    private SwipyRefreshLayout swipeRefreshLayout;
    /**
     * Replaced by a new instance on each layout switch; it stays null until the brand request
     * succeeds, which is why onResume checks it.
     */
    private SearchGoodAdapter searchGoodAdapter;
    /**
     * Only one of the two decorations is attached at a time; updateRecycle detaches the other
     * before adding its own, so grid and list spacing never stack.
     */
    private SearchGoodGridItemDecoration gridItemDecoration;
    private LinearItemDecoration linearItemDecoration;
    private TextView priceTabTv;
    /**
     * Shared by every adapter instance, so switching layouts keeps the loaded goods without
     * another request.
     */
    private List<GoodDto> goodDtoList = new ArrayList<>();
    /**
     * After the brand response this holds the server brands with a synthetic "全部" entry at index
     * 0; the panel adapter wraps this same list.
     */
    private List<BrandDto> brandDtoList = new ArrayList<>();
    private LinearLayout brandLy;
    private ListView brandLv;
    private ImageButton brandReturnBtn;
    private BaseListAdapter<BrandDto> brandAdapter;
    private TextView brandSubmitTv;

    /**
     * Duration in milliseconds of each slide of the brand panel in expandBrandLy.
     */
    private int animationTime = 700;

    /**
     * Passed to startActivityForResult for the history search screen.
     */
    public static int SEARCH_REQUEST_CODE = 1666;

    private boolean priceAscendingOrder = true;//价格排序规则 true:升序（默认） false:降序
    /**
     * Sent to the server as a string; the tab handlers in onClick also set 4 and 6, and a tab
     * reloads only when its value differs from the current one, except the price tab, which always
     * reloads.
     */
    private int status = 1;//排序方式，1：升序（默认），2：降序

    /**
     * Empty until a brand is picked, which matches the brand_id of the "全部" entry, so the first
     * request is unfiltered.
     */
    private String brand = "";//品牌
    private String content = "";//内容
    private String type = "";//分类列表跳转
    private String parent = "";//顶层分类编号

    public SearchGoodsActivity() {
        super(R.layout.activity_search_goods);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        // getStringExtra returns null when the extra is absent, so these fields may hold null
        // rather than the empty-string defaults.
        type = getIntent().getStringExtra("extra_type");
        parent = getIntent().getStringExtra("parent");
        content = getIntent().getStringExtra("extra_content");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        titleTv = (TextView) findViewById(R.id.titleTv);
        titleTv.setText("商品列表");

        initNoDataView();
        noDataView.setVisibility(View.GONE);
        // Without a store nothing below runs: the brand panel, tabs and list are never
        // initialised, and only the empty-shop message is shown.
        if (TextUtils.isEmpty(JinLeBao.getInstance().getStore())) {
            showNoDataView("附近没有商家，请去主页选择地址", R.mipmap.empty_shop);
            return;
        }
        HttpClient.getInstance().getGoodsBrand(this, true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                // Prepends an "全部" entry with an empty brand_id, marked selected, so the panel
                // starts with "all brands" checked, in line with brand being "".
                brandDtoList = response.data.brands;
                BrandDto brandDto = new BrandDto();
                brandDto.brand_name = "全部";
                brandDto.brand_id = "";
                brandDto.isSelected = true;
                brandDtoList.add(0, brandDto);
                // Runs only after the brands have arrived, because the panel adapter created there
                // wraps brandDtoList.
                initViewAfterRequest();
            }

            @Override
            public void onErrorResponse(VolleyError response) {
                // Without the brands the list is never set up, so the page says why it stays empty.
                showNoNetView();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on return to this screen; the null check covers a resume before the
        // brand request has finished or when no store was set.
        if (searchGoodAdapter != null)
            searchGoodAdapter.notifyDataSetChanged();
    }

    private void initViewAfterRequest() {
        rightTitleBtn = (ImageButton) findViewById(R.id.rightTitleBtn);
        rightTitleBtn.setOnClickListener(this);
        firstTabLineLy = (RelativeLayout) findViewById(R.id.firstTabLineLy);
        secondTabLineLy = (RelativeLayout) findViewById(R.id.secondTabLineLy);
        thirdTabLineLy = (RelativeLayout) findViewById(R.id.thirdTabLineLy);
        fourTabLineLy = (RelativeLayout) findViewById(R.id.fourTabLineLy);
        fiveTabLineLy = (RelativeLayout) findViewById(R.id.fiveTabLineLy);
        firstTabLine = findViewById(R.id.firstTabLine);
        secondTabLine = findViewById(R.id.secondTabLine);
        thirdTabLine = findViewById(R.id.thirdTabLine);
        fourTabLine = findViewById(R.id.fourTabLine);
        fiveTabLine = findViewById(R.id.fiveTabLine);
        priceTabTv = (TextView) findViewById(R.id.priceTabTv);

        firstTabLineLy.setOnClickListener(this);
        secondTabLineLy.setOnClickListener(this);
        thirdTabLineLy.setOnClickListener(this);
        fourTabLineLy.setOnClickListener(this);
        fiveTabLineLy.setOnClickListener(this);

        brandLy = (LinearLayout) findViewById(R.id.brandLy);
        brandLv = (ListView) findViewById(R.id.brandLv);
        brandReturnBtn = (ImageButton) findViewById(R.id.brandReturnBtn);
        brandSubmitTv = (TextView) findViewById(R.id.brandSubmitTv);
        brandSubmitTv.setOnClickListener(this);
        brandReturnBtn.setOnClickListener(this);

        recycleView = (RecyclerView) findViewById(R.id.recycleView);
        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        // Highlights the first tab, matching the default status of 1.
        changeUiAccordingClickPosition(0);

        //初始化RecyclerView，默认网格布局
        updateRecycle(true);

        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Pulling at the top reloads from the first page; pulling at the bottom appends
                // the next page. Neither shows a dialog, since the refresh spinner is already
                // visible.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    getSearchGoodList(false, false);
                } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    getSearchGoodList(true, false);
                }
            }
        });

        // The first load uses a dialog, because no spinner is shown yet.
        getSearchGoodList(false, true);
        brandLv.setAdapter(brandAdapter = new BaseListAdapter<BrandDto>(brandDtoList, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Inflates only when there is no recycled view; ViewHolder.get then looks up
                    // the child views of the reused row.
                    convertView = SearchGoodsActivity.this.getLayoutInflater().inflate(R.layout.activity_brand_item, null);
                }

                BrandDto brandDto = getItem(position);
                TextView contentTv = ViewHolder.get(convertView, R.id.contentTv);
                ImageView selectIv = ViewHolder.get(convertView, R.id.selectIv);

                if (brandDto.isSelected) {
                    selectIv.setImageDrawable(SearchGoodsActivity.this.getResources().getDrawable(R.mipmap.gou));
                } else {
                    selectIv.setImageDrawable(null);
                }
                contentTv.setText(brandDto.brand_name);

                return convertView;
            }
        });
        brandLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps exactly one brand selected: all are cleared, then the tapped one is set.
                for (BrandDto brandDto : brandDtoList) {
                    brandDto.isSelected = false;
                }
                brandDtoList.get(position).isSelected = true;
                brandAdapter.notifyDataSetChanged();

                // Stores the new filter, shows the spinner and reloads from page one, then calls
                // expandBrandLy, which slides the visible panel back out.
                brand = brandDtoList.get(position).brand_id;
                swipeRefreshLayout.setRefreshing(true);
                getSearchGoodList(false, false);
                expandBrandLy();
            }
        });
    }

    private void getSearchGoodList(final boolean isLoadMore, final boolean isShowDialog) {
        // A fresh load restarts paging at 1. A load-more keeps the current offset, which each
        // success has already moved to the next page. Example: a refresh requests page 1, so
        // offset becomes 2; a bottom pull then requests page 2 and sets offset to 3.
        if (!isLoadMore) {
            offset = 1;
        }
        HttpClient.getInstance().searchGoodRequest(parent, type, brand, content, status + "", limit + "", offset + "", this, isShowDialog, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                swipeRefreshLayout.setRefreshing(false);
                offset++;
                if (isLoadMore) {
                    if (response.getData().goods_list.size() == 0) {
                        Snackbar.make(getView(), "抱歉，没有更多商品啦", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // The old items are cleared only when the new response arrives, so the
                    // previous results stay on screen while a refresh is in flight.
                    goodDtoList.clear();
                    if (response.getData().goods_list.size() == 0) {
                        // An empty first page shows the "期待中~" placeholder; an empty load-more
                        // page only shows a Snackbar and leaves the current items.
                        showNoDataView("期待中~", R.mipmap.empty_sale);
                    } else {
                        noDataView.setVisibility(View.GONE);
                    }
                }
                // Both branches end here: a refresh appends to the now-empty list, while a
                // load-more appends to the end of the existing list.
                goodDtoList.addAll(response.getData().goods_list);
                searchGoodAdapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError response) {
                // This can run from the first request, before any spinner has been shown, so the
                // layout is checked for null before the spinner is stopped.
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                showNoNetView();
            }
        });
    }

    private void updateRecycle(boolean isGridLayout) {
        // Each switch builds a new adapter of the chosen type over goodDtoList and swaps the
        // layout manager and decoration to match. The two-column grid is the default chosen in
        // initViewAfterRequest.
        recycleView.removeAllViews();

        if (isGridLayout) {
            if (linearItemDecoration != null)
                recycleView.removeItemDecoration(linearItemDecoration);
            recycleView.setLayoutManager(new GridLayoutManager(this, 2));
            recycleView.setAdapter(searchGoodAdapter = new SearchGoodAdapter(SearchGoodAdapter.LAYOUT_GRID_TYPE));

            recycleView.addItemDecoration(gridItemDecoration = new SearchGoodGridItemDecoration(this));
        } else {
            if (gridItemDecoration != null)
                recycleView.removeItemDecoration(gridItemDecoration);
            recycleView.setLayoutManager(new LinearLayoutManager(this));
            recycleView.setAdapter(searchGoodAdapter = new SearchGoodAdapter(SearchGoodAdapter.LAYOUT_LINEAR_TYPE));

            recycleView.addItemDecoration(linearItemDecoration = new LinearItemDecoration(this, LinearLayoutManager.VERTICAL));
        }
    }

    private void changeUiAccordingClickPosition(int clickPosition) {
        // Every tab is first reset to white with its underline hidden; the switch then highlights
        // only the tab at clickPosition (0 to 4), and any other value leaves all tabs plain.
        firstTabLineLy.setBackgroundColor(getResources().getColor(R.color.white));
        secondTabLineLy.setBackgroundColor(getResources().getColor(R.color.white));
        thirdTabLineLy.setBackgroundColor(getResources().getColor(R.color.white));
        fourTabLineLy.setBackgroundColor(getResources().getColor(R.color.white));
        fiveTabLineLy.setBackgroundColor(getResources().getColor(R.color.white));
        firstTabLine.setVisibility(View.GONE);
        secondTabLine.setVisibility(View.GONE);
        thirdTabLine.setVisibility(View.GONE);
        fourTabLine.setVisibility(View.GONE);
        fiveTabLine.setVisibility(View.GONE);
        switch (clickPosition) {
            case 0:
                firstTabLineLy.setBackgroundColor(getResources().getColor(R.color.tf3f3f3));
                firstTabLine.setVisibility(View.VISIBLE);
                break;
            case 1:
                secondTabLineLy.setBackgroundColor(getResources().getColor(R.color.tf3f3f3));
                secondTabLine.setVisibility(View.VISIBLE);
                break;
            case 2:
                thirdTabLineLy.setBackgroundColor(getResources().getColor(R.color.tf3f3f3));
                thirdTabLine.setVisibility(View.VISIBLE);
                break;
            case 3:
                fourTabLineLy.setBackgroundColor(getResources().getColor(R.color.tf3f3f3));
                fourTabLine.setVisibility(View.VISIBLE);
                break;
            case 4:
                fiveTabLineLy.setBackgroundColor(getResources().getColor(R.color.tf3f3f3));
                fiveTabLine.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void expandBrandLy() {
        // Acts as a toggle driven by visibility. When the panel is hidden it slides in from the
        // right screen edge (translationX from DISPLAY_WID to 0). When it is shown it slides back
        // out.
        if (brandLy.getVisibility() == View.GONE) {
            // The brand tab is disabled while the panel is open and is enabled again only after
            // the slide-out ends, so a second tap cannot start the opposite animation midway.
            fiveTabLineLy.setEnabled(false);
            ObjectAnimator startMoveAnimator = ObjectAnimator.ofFloat(brandLy, "translationX", JinLeBao.DISPLAY_WID, 0).setDuration(animationTime);
            startMoveAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The panel is made visible when the slide-in starts, so the motion can be
                    // seen. The submit button is enabled only once the panel is fully in place.
                    brandLy.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    brandSubmitTv.setEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            startMoveAnimator.start();
        } else {
            // Submit is disabled at once, so it cannot toggle the panel again during the
            // slide-out. The panel is set to GONE only at the end, so the visibility check in the
            // next call sees the finished state.
            brandSubmitTv.setEnabled(false);
            ObjectAnimator startMoveAnimator = ObjectAnimator.ofFloat(brandLy, "translationX", 0, JinLeBao.DISPLAY_WID).setDuration(animationTime);
            startMoveAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    fiveTabLineLy.setEnabled(true);
                    brandLy.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            startMoveAnimator.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The return and submit buttons both just close the panel. The brand filter itself is
            // applied as soon as an item is tapped.
            case R.id.brandReturnBtn:
                expandBrandLy();
                break;
            case R.id.brandSubmitTv:
                expandBrandLy();
                break;
            case R.id.rightTitleBtn:
                // The icon is chosen from the layout that is current before the switch, and
                // updateRecycle then switches to the other layout: grid goes to list, list goes to
                // grid.
                if (searchGoodAdapter.getLayoutType() == SearchGoodAdapter.LAYOUT_GRID_TYPE) {
                    rightTitleBtn.setImageDrawable(getResources().getDrawable(R.mipmap.list_picture));
                } else {
                    rightTitleBtn.setImageDrawable(getResources().getDrawable(R.mipmap.list));
                }
                updateRecycle(searchGoodAdapter.getLayoutType() == SearchGoodAdapter.LAYOUT_GRID_TYPE ? false : true);
                break;
            case R.id.searchTv:
            case R.id.searchIconTv:
                // Opens the history search in list mode; the chosen query comes back through
                // onActivityResult.
                Intent intent = new Intent(this, HistorySearchActivity.class);
                intent.putExtra("extra_type", HistorySearchActivity.SEARCH_LIST_TYPE);
                startActivityForResult(intent, SEARCH_REQUEST_CODE);
                break;
            case R.id.firstTabLineLy:
                changeUiAccordingClickPosition(0);
                // These tabs reload only when they change status, so tapping the tab that is
                // already active sends no request.
                if (1 != status) {
                    status = 1;
                    swipeRefreshLayout.setRefreshing(true);
                    getSearchGoodList(false, false);
                }
                break;
            case R.id.secondTabLineLy:
                changeUiAccordingClickPosition(1);
                if (4 != status) {
                    status = 4;
                    swipeRefreshLayout.setRefreshing(true);
                    getSearchGoodList(false, false);
                }
                break;
            case R.id.thirdTabLineLy:
                changeUiAccordingClickPosition(2);
                // A tap while status is 1 or 2 flips the price direction; after the 4 or 6 tabs it
                // keeps the last direction. Example: at start status is 1 and priceAscendingOrder
                // is true, so the first tap flips it to false, sets status to 2 and shows the down
                // arrow.
                if (1 == status || 2 == status) {
                    priceAscendingOrder = !priceAscendingOrder;
                }

                if (priceAscendingOrder) {
                    status = 1;
                } else {
                    status = 2;
                }
                Drawable arrow;
                if (priceAscendingOrder) {
                    arrow = getResources().getDrawable(R.mipmap.triangle);
                } else {
                    arrow = getResources().getDrawable(R.mipmap.triangle_down);
                }
                // setCompoundDrawables draws nothing unless the drawable has bounds, so they are
                // set to the drawable's own minimum size.
                arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
                priceTabTv.setCompoundDrawables(null, null, arrow, null);
                swipeRefreshLayout.setRefreshing(true);
                getSearchGoodList(false, false);
                break;
            case R.id.fourTabLineLy:
                changeUiAccordingClickPosition(3);
                if (6 != status) {
                    status = 6;
                    swipeRefreshLayout.setRefreshing(true);
                    getSearchGoodList(false, false);
                }
                break;
            case R.id.fiveTabLineLy:
                // This tab only opens or closes the brand panel; the reload happens when a brand
                // is picked.
                changeUiAccordingClickPosition(4);
                expandBrandLy();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A new text search drops the category filter passed in by the intent and reloads from
            // page one with a dialog. The requestCode is not checked.
            type = "";
            content = data.getStringExtra("extra_content");
            getSearchGoodList(false, true);
        }
    }

    private class SearchGoodAdapter extends RecyclerView.Adapter<SearchGoodViewHolder> {
        int layoutType;
        public static final int LAYOUT_GRID_TYPE = 0;
        public static final int LAYOUT_LINEAR_TYPE = 1;

        public SearchGoodAdapter(int layoutType) {
            this.layoutType = layoutType;
        }

        @Override
        public SearchGoodViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            SearchGoodViewHolder searchGoodViewHolder;
            // The view type argument is ignored; the layout is fixed for the adapter's lifetime by
            // the layoutType it was built with.
            if (layoutType == LAYOUT_GRID_TYPE) {
                searchGoodViewHolder = new SearchGoodViewHolder(LayoutInflater
                        .from(SearchGoodsActivity.this)
                        .inflate(R.layout.activity_search_goods_grid_item, viewGroup, false));
            } else {
                searchGoodViewHolder = new SearchGoodViewHolder(LayoutInflater
                        .from(SearchGoodsActivity.this)
                        .inflate(R.layout.activity_search_goods_linear_item, viewGroup, false));
            }
            return searchGoodViewHolder;
        }

        @Override
        public void onBindViewHolder(SearchGoodViewHolder viewHolder, int position) {
            GoodDto dto = goodDtoList.get(position);
            if (layoutType == LAYOUT_GRID_TYPE) {
                // Grid images are sized to make square cells: half the display width minus 30.
                // Example: a DISPLAY_WID of 1080 gives 510 by 510.
                viewHolder.goodIv.getLayoutParams().width = JinLeBao.DISPLAY_WID / 2 - 30;
                viewHolder.goodIv.getLayoutParams().height = JinLeBao.DISPLAY_WID / 2 - 30;
            }
            viewHolder.nameTv.setText(dto.goods_name);
            viewHolder.priceTv.setText("￥" + CommonUtil.getSalePrice(dto));
            viewHolder.saleNumTv.setText("已销售：" + dto.sale);
            JinLeBao.getInstance().displayImage("http://img2.shop-images.example/" + dto.thumbnail, viewHolder.goodIv, R.mipmap.default_picture);
        }

        @Override
        public int getItemCount() {
            return goodDtoList.size();
        }

        public int getLayoutType() {
            return layoutType;
        }
    }

    class SearchGoodViewHolder extends RecyclerView.ViewHolder {
        TextView nameTv;
        TextView priceTv;
        TextView saleNumTv;
        ImageView goodIv;

        public SearchGoodViewHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.nameTv);
            priceTv = itemView.findViewById(R.id.priceTv);
            saleNumTv = itemView.findViewById(R.id.saleNumTv);
            goodIv = itemView.findViewById(R.id.goodIv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchGoodsActivity.this, GoodDetailActivity.class);
                    // The adapter position of the tapped row indexes goodDtoList, the list this
                    // adapter binds from, to get the goods_id for the detail screen.
                    intent.putExtra("extra_id", goodDtoList.get(getPosition()).goods_id);
                    startActivity(intent);
                }
            });
        }
    }
}
