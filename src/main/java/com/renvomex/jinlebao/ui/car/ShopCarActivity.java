/*
 * Shows the signed-in user's shopping cart for the current store, lets the user change quantities,
 * select goods, delete or favorite them, and then proceed to checkout. The cart is held as groups
 * (CarDto), each with a title and a list of goods (GoodDto). getShopList loads the groups into
 * carDtoArrayList and the row adapter draws each group with one freshly inflated view per good.
 * Every change to a selection or a quantity calls calculateGoodsPrice, which posts the selected
 * goods and counts, stores the reply in priceDto and refreshes the total and the discount footer.
 * Quantities can change only while isEdit is on, and leaving edit mode uploads all goods. The
 * settle button sends the selection again and passes the reply and priceDto on to
 * WriteOrderActivity.
 */
package com.renvomex.jinlebao.ui.car;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.CarDto;
import com.renvomex.jinlebao.model.dto.FavourableDto;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.model.dto.PriceDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.ui.home.good.GoodDetailActivity;
import com.renvomex.jinlebao.ui.view.CustomListView;
import com.renvomex.jinlebao.ui.view.ShopCarLongClickDialog;
import com.renvomex.jinlebao.util.CommonUtil;
import com.renvomex.jinlebao.util.StrParseUtil;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the click listener for the title's edit toggle and for the footer's select-all,
 * settle and expand controls, which onClick tells apart by view id.
 */
public class ShopCarActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Value of the "extra_type" intent extra when the cart is opened from the goods detail screen.
     * It turns on the Up arrow, makes any key finish the screen, and anchors snackbars on this
     * screen instead of on the main activity.
     */
    public static final int FROM_GOOD_DETAIL_TYPE = 1;
    private TextView titleTv;
    private TextView rightTitleTv;
    /**
     * Result of the latest successful price request. It stays null until the first one succeeds
     * and is handed to the order screen at checkout.
     */
    private PriceDto priceDto;
    private TextView totalPriceTv, footCountTv, footFavTv;
    private Button settleBtn;
    private Button selectAllBtn;

    private BaseListAdapter<CarDto> adapter;
    private ListView shopLv;
    private ImageView expandActivityIv;
    private CustomListView customListView;
    private LinearLayout footActLy;

    private BaseListAdapter<FavourableDto> footAdapter;
    private SwipyRefreshLayout swipeRefreshLayout;

    /**
     * Cart groups in display order, also handed to the row adapter. Loading, deleting and pricing
     * all read or change this list in place, and each change is followed by notifyDataSetChanged.
     */
    private List<CarDto> carDtoArrayList = new ArrayList<>();
    /**
     * Discount entries shown in the footer's nested list. updateFootView refills it from
     * priceDto.favlist.
     */
    private List<FavourableDto> favourableDtoList = new ArrayList<>();
    /**
     * Whether the nested discount list is open. Only the expand icon's click flips it.
     */
    private boolean isExpand = false;
    /**
     * Set to true once onResume has started a load.
     */
    private boolean isLoad = false;
    /**
     * Edit mode. When false, quantity fields are disabled and plus or minus only shows a hint. The
     * title toggle switches it on or off.
     */
    private boolean isEdit = false;
    private int type;

    public ShopCarActivity() {
        super(R.layout.activity_shop);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        // A missing extra gives 0, which counts as not opened from goods detail.
        type = getIntent().getIntExtra("extra_type", 0);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The Up arrow is kept only when the screen was opened from goods detail.
        if(type != FROM_GOOD_DETAIL_TYPE){
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        shopLv = (ListView) findViewById(R.id.shopLv);
        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        titleTv = (TextView) findViewById(R.id.titleTv);
        rightTitleTv = (TextView) findViewById(R.id.rightTitleTv);
        titleTv.setText("购物车");
        rightTitleTv.setText("编辑");
        rightTitleTv.setOnClickListener(this);
        // The no-data placeholder is created hidden; onResume, the load and the price steps show
        // it when needed.
        initNoDataView();
        noDataView.setVisibility(View.GONE);
        // The footer is built and added before setAdapter below, an order that older ListView
        // versions require. updateFootView needs the footer's views, and since priceDto is still
        // null it hides the discount row.
        initFootView();
        updateFootView();
        shopLv.setAdapter(adapter = new BaseListAdapter<CarDto>(carDtoArrayList, this) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Only the group row is recycled. The views for its goods are rebuilt on every
                // bind.
                View parentView = convertView;
                if (parentView == null) {
                    parentView = getLayoutInflater().inflate(R.layout.activity_shop_parent_item, null);
                }
                final CarDto carDto = getItem(position);
                TextView parentIconTv = ViewHolder.get(parentView, R.id.activity_shop_parent_item_icon_tv);
                LinearLayout parentLy = ViewHolder.get(parentView, R.id.activity_shop_parent_item_title_ly);
                TextView actTitleTv = ViewHolder.get(parentView, R.id.activity_shop_parent_item_title_tv);
                final LinearLayout goodLy = ViewHolder.get(parentView, R.id.activity_shop_parent_item_good_lv);
                // Clears the good views of whatever group this recycled row showed before. Without
                // this, the new goods would be added after the old ones.
                goodLy.removeAllViews();
                // A group without a title, or with empty title content, shows no header row.
                if (carDto.title == null || TextUtils.isEmpty(carDto.title.content)) {
                    parentLy.setVisibility(View.GONE);
                } else {
                    parentLy.setVisibility(View.VISIBLE);
                    parentIconTv.setText(carDto.title.type);
                    // The suffix being tested is 15 characters long, so the span from length − 15
                    // to length grays out exactly that suffix. For example, 20 characters of
                    // content become 5 in normal color followed by 15 in gray.
                    if (carDto.title.content.endsWith("(更多活动详情请查看商品详情)")) {
                        String str = carDto.title.content;
                        SpannableString ss = new SpannableString(str);
                        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.t999999)), str.length() - 15, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        actTitleTv.setText(ss);
                    } else {
                        actTitleTv.setText(carDto.title.content);
                    }
                }
                // One view is inflated per good and added to goodLy. These views are not recycled,
                // so every listener below captures the GoodDto of its own row.
                for (int i = 0; i < carDto.list.size(); i++) {
                    View view = getLayoutInflater().inflate(R.layout.activity_shop_item, null);
                    final GoodDto goodDto = carDto.list.get(i);
                    TextView nameTv = ViewHolder.get(view, R.id.nameTv);
                    TextView promotionTv = ViewHolder.get(view, R.id.promotionTv);
                    TextView priceTv = ViewHolder.get(view, R.id.priceTv);
                    Button minusBtn = ViewHolder.get(view, R.id.minusBtn);
                    Button plusBtn = ViewHolder.get(view, R.id.plusBtn);
                    final EditText numEt = ViewHolder.get(view, R.id.numEt);
                    ImageView goodIv = ViewHolder.get(view, R.id.goodIv);
                    ImageView selectIv = ViewHolder.get(view, R.id.selectIv);
                    LinearLayout sendLy = ViewHolder.get(view, R.id.activity_shop_item_send_ly);
                    TextView sendContentTv = ViewHolder.get(view, R.id.activity_shop_item_send_content_tv);
                    View dividerView = ViewHolder.get(view, R.id.divider);
                    // In a group with no title type, every good except the first gets a divider.
                    // In a group with a title type, no good gets one.
                    if (carDto.title == null || TextUtils.isEmpty(carDto.title.type)) {
                        if (i == 0) {
                            dividerView.setVisibility(View.GONE);
                        } else {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        dividerView.setVisibility(View.GONE);
                    }
                    // The gift row is shown only when the good has buy_gifts.
                    if (goodDto.buy_gifts != null) {
                        sendLy.setVisibility(View.VISIBLE);
                        sendContentTv.setText(goodDto.buy_gifts.content);
                    } else {
                        sendLy.setVisibility(View.GONE);
                    }
                    nameTv.setText(goodDto.goods_name);
                    // The purchase limit label appears only for goods on sale that have a
                    // non-empty promotion_num.
                    if (CommonUtil.judgeGoodIsSale(goodDto) && !TextUtils.isEmpty(goodDto.promotion_num)) {
                        promotionTv.setVisibility(View.VISIBLE);
                        promotionTv.setText("限购数量：" + goodDto.promotion_num);
                    } else {
                        promotionTv.setVisibility(View.GONE);
                    }
                    // The count is set before the watcher is attached, so showing the stored value
                    // does not trigger a reprice.
                    numEt.setText(goodDto.goods_nums);
                    numEt.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Cleared input only warns. goods_nums keeps its previous value until
                            // a valid number is typed.
                            if (TextUtils.isEmpty(s)) {
                                Snackbar.make(ShopCarActivity.this.getView(), "请输入正确的商品数量", Snackbar.LENGTH_LONG).show();
                            } else {
                                int num = Integer.parseInt(s.toString());
                                if (num <= 0) {
                                    Snackbar.make(ShopCarActivity.this.getView(), "请输入正确的商品数量", Snackbar.LENGTH_LONG).show();
                                    // Resetting the text to "1" runs onTextChanged again. That
                                    // second pass takes the num > 0 branch, so it stores "1" and
                                    // reprices.
                                    numEt.setText("1");
                                } else {
                                    // The count is kept as a string, which is how the price and
                                    // update requests read it.
                                    goodDto.goods_nums = "" + num;
                                    calculateGoodsPrice();
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    // Outside edit mode the field is disabled and drawn in a light gray. In edit
                    // mode it is enabled and drawn dark.
                    if (!isEdit) {
                        numEt.setEnabled(false);
                        numEt.setTextColor(getResources().getColor(R.color.tdedede));
                    } else {
                        numEt.setEnabled(true);
                        numEt.setTextColor(getResources().getColor(R.color.t333333));
                    }
                    plusBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both the plus and the minus button are locked outside edit mode.
                            if (!isEdit) {
                                showHint();
                            } else {
                                // The count may not go above stock. With a stock of 5, a count of
                                // 5 is refused, while a count of 4 becomes 5.
                                if (Integer.parseInt(goodDto.stock) <= Integer.parseInt(goodDto.goods_nums)) {
                                    Snackbar.make(ShopCarActivity.this.getView(), "此商品暂无足够库存", Snackbar.LENGTH_LONG).show();
                                } else {
                                    if (CommonUtil.judgeGoodIsSale(goodDto)) {
                                        // For goods on sale the count may rise only up to
                                        // promotion_num. For example, with a limit of 3 and 3 in
                                        // the cart, plus is refused. An empty limit counts as 0,
                                        // as on the goods detail screen.
                                        if (Integer.parseInt(goodDto.goods_nums) >= StrParseUtil.parseInt(goodDto.promotion_num)) {
                                            // The snackbar is attached to this screen when it was
                                            // opened from goods detail. Otherwise it is attached
                                            // to the main activity's content view.
                                            Snackbar snackbar;
                                            if (type == FROM_GOOD_DETAIL_TYPE) {
                                                snackbar = Snackbar.make(ShopCarActivity.this.getView(), "不能超出限购数量哦~", Snackbar.LENGTH_LONG);
                                            } else {
                                                snackbar = Snackbar.make(JinLeBao.getInstance().mainActivity.findViewById(android.R.id.content), "不能超出限购数量哦~", Snackbar.LENGTH_LONG);
                                            }
                                            CommonUtil.setSnackbarMessageTextColor(snackbar,getResources().getColor(R.color.white));
                                            snackbar.show();
                                            return;
                                        }
                                    }
                                    // Increments the count, redraws all rows and reprices the
                                    // selection.
                                    goodDto.goods_nums = "" + (Integer.parseInt(goodDto.goods_nums) + 1);
                                    adapter.notifyDataSetChanged();
                                    calculateGoodsPrice();
                                }
                            }
                        }
                    });
                    minusBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isEdit) {
                                showHint();
                            } else {
                                // At a count of 1, minus asks whether to delete the good instead
                                // of going down to 0.
                                if (Integer.parseInt(goodDto.goods_nums) == 1) {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(ShopCarActivity.this);
                                    builder.setMessage("确认要删除商品吗");
                                    builder.setTitle("提示");
                                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            // The good is deleted on the server first. The local
                                            // list changes only in onResponse, and the dialog
                                            // stays open until then.
                                            HttpClient.getInstance().deleteGoodInCar(JinLeBao.getInstance().getToken(), goodDto.goods_id, ShopCarActivity.this, true, new HttpClient.ResponseListener() {
                                                @Override
                                                public void onResponse(Bean response) {
                                                    // Removes the deleted good from every group holding
                                                    // its goods_id. The first group that is left empty
                                                    // is dropped, and the scan stops there.
                                                    for (int i = 0; i < carDtoArrayList.size(); i++) {
                                                        for (int j = 0; j < carDtoArrayList.get(i).list.size(); j++) {
                                                            if (goodDto.goods_id.equals(carDtoArrayList.get(i).list.get(j).goods_id)) {
                                                                carDtoArrayList.get(i).list.remove(goodDto);
                                                            }
                                                        }
                                                        if (carDtoArrayList.get(i).list.size() == 0) {
                                                            carDtoArrayList.remove(i);
                                                            break;
                                                        }
                                                    }
                                                    // Once no goods remain, the placeholder prompting
                                                    // the user to pick goods is shown.
                                                    if (getCarGoodList() == null || getCarGoodList().size() == 0) {
                                                        showNoDataView("哎呦，赶紧挑选商品", R.mipmap.shopping);
                                                    }
                                                    adapter.notifyDataSetChanged();
                                                    calculateGoodsPrice();
                                                    dialog.dismiss();
                                                }

                                                @Override
                                                public void onErrorResponse(VolleyError response) {
                                                }
                                            });
                                        }
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                } else {
                                    // Counts above 1 simply drop by one, with no server call until
                                    // edit mode is left.
                                    goodDto.goods_nums = "" + (Integer.parseInt(goodDto.goods_nums) - 1);
                                    adapter.notifyDataSetChanged();
                                    calculateGoodsPrice();
                                }
                            }
                        }
                    });
                    selectIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Selection is allowed in both modes. It flips the good's flag and
                            // reprices before the select-all state is synced.
                            goodDto.isSelected = !goodDto.isSelected;
                            calculateGoodsPrice();
                            adapter.notifyDataSetChanged();
                            // Deselecting any good clears select-all. Selecting one sets
                            // select-all only when every good in the cart is selected; the early
                            // return leaves it unset if one is still unselected.
                            if (selectAllBtn.isSelected() && !goodDto.isSelected) {
                                selectAllBtn.setSelected(false);
                            } else if (!selectAllBtn.isSelected() && goodDto.isSelected) {
                                for (GoodDto dto : getCarGoodList()) {
                                    if (!dto.isSelected) {
                                        return;
                                    }
                                }
                                selectAllBtn.setSelected(true);
                            }
                        }
                    });
                    /*商品价格显示****************************************************************/
                    if (!TextUtils.isEmpty(CommonUtil.getSalePrice(goodDto))) {
                        priceTv.setText("￥" + CommonUtil.getSalePrice(goodDto));
                    }
                    // The image path is the fixed host prefix plus the good's thumbnail, with
                    // default_list shown as the placeholder.
                    JinLeBao.getInstance().displayImage("http://img2.storefront.example/" + goodDto.thumbnail, goodIv, R.mipmap.default_list);
                    selectIv.setSelected(goodDto.isSelected);
                    // Tapping a good opens its detail screen, passing goods_id as "extra_id".
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ShopCarActivity.this, GoodDetailActivity.class);
                            intent.putExtra("extra_id", goodDto.goods_id);
                            startActivity(intent);
                        }
                    });
                    // A long press opens a dialog with a delete action and a favorite action.
                    // Returning true consumes the press, so no tap follows it.
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ShopCarLongClickDialog longClickDialog = new ShopCarLongClickDialog(ShopCarActivity.this, new ShopCarLongClickDialog.OnCustomListener() {
                                @Override
                                public void onDeleteAction() {
                                    // Same delete and local removal as the minus path, but there
                                    // is no confirmation dialog to dismiss.
                                    HttpClient.getInstance().deleteGoodInCar(JinLeBao.getInstance().getToken(), goodDto.goods_id, ShopCarActivity.this, true, new HttpClient.ResponseListener() {
                                        @Override
                                        public void onResponse(Bean response) {
                                            for (int i = 0; i < carDtoArrayList.size(); i++) {
                                                for (int j = 0; j < carDtoArrayList.get(i).list.size(); j++) {
                                                    if (goodDto.goods_id.equals(carDtoArrayList.get(i).list.get(j).goods_id)) {
                                                        carDtoArrayList.get(i).list.remove(goodDto);
                                                    }
                                                }
                                                if (carDtoArrayList.get(i).list.size() == 0) {
                                                    carDtoArrayList.remove(i);
                                                    break;
                                                }
                                            }
                                            if (getCarGoodList() == null || getCarGoodList().size() == 0) {
                                                showNoDataView("哎呦，赶紧挑选商品", R.mipmap.shopping);
                                            }
                                            adapter.notifyDataSetChanged();
                                            calculateGoodsPrice();
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError response) {

                                        }
                                    });

                                }

                                @Override
                                public void onCollectAction() {
                                    // Both branches send the same addGoodInCollect request. They
                                    // differ only in the flag written on success: "1" becomes "0",
                                    // and anything else becomes "1".
                                    if ("1".equals(goodDto.favorite)) {
                                        HttpClient.getInstance().addGoodInCollect(JinLeBao.getInstance().getToken(), goodDto.goods_id, ShopCarActivity.this, true, new HttpClient.ResponseListener() {
                                            @Override
                                            public void onResponse(Bean response) {
                                                goodDto.favorite = "0";
                                            }

                                            @Override
                                            public void onErrorResponse(VolleyError response) {

                                            }
                                        });
                                    } else {
                                        HttpClient.getInstance().addGoodInCollect(JinLeBao.getInstance().getToken(), goodDto.goods_id, ShopCarActivity.this, true, new HttpClient.ResponseListener() {
                                            @Override
                                            public void onResponse(Bean response) {
                                                goodDto.favorite = "1";
                                            }

                                            @Override
                                            public void onErrorResponse(VolleyError response) {

                                            }
                                        });
                                    }
                                }
                            });
                            // The label of the favorite action follows the current flag, reading
                            // 取消收藏 when the good is already favorited.
                            if ("1".equals(goodDto.favorite)) {
                                longClickDialog.updateDialogAction("取消收藏");
                            } else {
                                longClickDialog.updateDialogAction("收藏");
                            }
                            longClickDialog.show();
                            return true;
                        }
                    });
                    goodLy.addView(view);
                }
                return parentView;
            }
        });
        // The list stays hidden until the first successful load makes it visible. The total starts
        // at 0.
        shopLv.setVisibility(View.GONE);
        setTotalPriceTvText("0");
        // Makes the list able to show a context menu. The registration is removed again in
        // onDestroy.
        registerForContextMenu(shopLv);
        shopLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v("", "");
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Only a pull down from the top reloads the cart. A pull from the bottom does
                // nothing.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    getShopList();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterForContextMenu(shopLv);
    }

    /**
     * 提示需切换到编辑状态才能修改商品数量
     */
    private void showHint() {
        // The snackbar anchor is chosen the same way as for the purchase limit message: this
        // screen when opened from goods detail, otherwise the main activity's content.
        Snackbar snackbar;

        if (type == FROM_GOOD_DETAIL_TYPE) {
            snackbar = Snackbar.make(getView(), "修改商品数量请切换到编辑状态", Snackbar.LENGTH_LONG);
        } else {
            snackbar = Snackbar.make(JinLeBao.getInstance().mainActivity.findViewById(android.R.id.content), "修改商品数量请切换到编辑状态", Snackbar.LENGTH_LONG);
        }
        CommonUtil.setSnackbarMessageTextColor(snackbar, getResources().getColor(R.color.white));
        snackbar.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a chosen store, only the store prompt is shown and nothing is loaded. With a
        // store, every resume reloads the cart and replaces any quantities that were changed
        // locally but not yet uploaded.
        if (TextUtils.isEmpty(JinLeBao.getInstance().getStore())) {
            showNoDataView("哎呦，请先选择门店区域~", R.mipmap.shopping);
        } else {
            noDataView.setVisibility(View.GONE);
            getShopList();
            isLoad = true;
        }
    }


    private void initFootView() {
        // Inflated once and added as the list's footer. It holds the total, select-all, settle
        // button and the discount summary with its nested list.
        View footView = getLayoutInflater().inflate(R.layout.activity_shop_lv_footer, null);
        settleBtn = footView.findViewById(R.id.settleBtn);
        selectAllBtn = footView.findViewById(R.id.selectAllBtn);
        totalPriceTv = footView.findViewById(R.id.totalPriceTv);
        footCountTv = footView.findViewById(R.id.countTv);
        footFavTv = footView.findViewById(R.id.footFavTv);
        expandActivityIv = footView.findViewById(R.id.expandActivityIv);
        footActLy = footView.findViewById(R.id.footActLy);
        customListView = footView.findViewById(R.id.customListView);
        customListView.setAdapter(footAdapter = new BaseListAdapter<FavourableDto>(favourableDtoList, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View parentView = convertView;
                if (parentView == null) {
                    parentView = getLayoutInflater().inflate(R.layout.activity_shop_foot_item, null);
                }
                FavourableDto favourableDto = getItem(position);
                TextView actTypeTv = ViewHolder.get(parentView, R.id.activity_shop_foot_item_type_tv);
                TextView actPriceTv = ViewHolder.get(parentView, R.id.activity_shop_foot_item_price_tv);
                // A type of "0" is labeled as a reduction (减免). Any other type is labeled as a
                // discount (折扣).
                if ("0".equals(favourableDto.type)) {
                    actTypeTv.setText("减免");
                } else {
                    actTypeTv.setText("折扣");
                }
                actPriceTv.setText("-￥" + favourableDto.counts);
                return parentView;
            }
        });
        selectAllBtn.setOnClickListener(this);
        expandActivityIv.setOnClickListener(this);
        settleBtn.setOnClickListener(this);
        shopLv.addFooterView(footView);
    }

    /**
     * 获取购物车列表数据
     */
    private void getShopList() {
        // The spinner is shown at the start of the request and hidden again in onResponse.
        swipeRefreshLayout.setRefreshing(true);
        HttpClient.getInstance().getShoppingCar(JinLeBao.getInstance().getToken(), ShopCarActivity.this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                // A fresh load resets select-all, hides the discount rows, replaces every group
                // and sets the total back to 0. The total stays 0 until the next selection change
                // reprices.
                selectAllBtn.setSelected(false);
                shopLv.setVisibility(View.VISIBLE);
                footActLy.setVisibility(View.GONE);
                customListView.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                carDtoArrayList.clear();
                // An empty car_list shows the placeholder and leaves carDtoArrayList empty.
                if (response.getData().car_list.size() == 0) {
                    showNoDataView("哎呦，赶紧挑选商品~", R.mipmap.shopping);
                } else {
                    noDataView.setVisibility(View.GONE);
                    carDtoArrayList.addAll(response.getData().car_list);
                }
                adapter.notifyDataSetChanged();
                setTotalPriceTvText("0");
            }

            @Override
            public void onErrorResponse(VolleyError response) {
                showNoNetView();
            }
        });
    }

    /**
     * 计算当前选择的商品价格
     */
    private void calculateGoodsPrice() {
        // An empty cart sends no request and shows the placeholder instead.
        if (carDtoArrayList.size() == 0) {
            showNoDataView("哎呦，赶紧挑选商品", R.mipmap.shopping);
        } else {
            Map<String, String> param = new HashMap<>();
            param.put("token", JinLeBao.getInstance().getToken());
            param.put("store", JinLeBao.getInstance().getStore());
            // Builds a JSON object text that maps each selected goods_id to its count. For
            // example, good 12 with a count of 2 and good 15 with a count of 1 give
            // {"12":2,"15":1}. Counts are inserted unquoted, exactly as stored.
            String goods = "";
            for (CarDto carDto : carDtoArrayList) {
                for (GoodDto goodDto : carDto.list) {
                    if (goodDto.isSelected) {
                        if (TextUtils.isEmpty(goods)) {
                            goods = goods + "{\"" + goodDto.goods_id + "\":" + goodDto.goods_nums;
                        } else {
                            goods = goods + ",\"" + goodDto.goods_id + "\":" + goodDto.goods_nums;
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(goods)) {
                goods = goods + "}";
                param.put("goods", goods);
            }
            // When nothing is selected, param holds only token and store. In that case the total
            // shows 0 and the discount row is hidden without any request.
            if (param.size() <= 2) {
                setTotalPriceTvText("0");
                footActLy.setVisibility(View.GONE);
            } else {
                HttpClient.getInstance().getCarGoodsPrice(param, this, true, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        // Any selected good on sale whose count is above promotion_num disables
                        // settling. For example, a limit of 2 with a count of 3 turns the button
                        // into the unable background and makes it unclickable.
                        boolean canBuy = true;
                        for (CarDto carDto : carDtoArrayList) {
                            for (GoodDto goodDto : carDto.list) {
                                if (goodDto.isSelected) {
                                    if (StrParseUtil.parseDouble(goodDto.promotion_num) < StrParseUtil.parseDouble(goodDto.goods_nums) && CommonUtil.judgeGoodIsSale(goodDto)) {
                                        canBuy =false;
                                        break;
                                    }
                                }
                            }
                        }
                        if(canBuy){
                            settleBtn.setClickable(true);
                            settleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_car_submit_btn_bg));
                        }else{
                            settleBtn.setClickable(false);
                            settleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_car_submit_btn_unable_bg));
                        }
                        // Keeps the reply for the footer and for checkout. amount is shown with
                        // two decimals, so 12.5 displays as 12.50.
                        priceDto = response.data.counts;
                        float total = StrParseUtil.parseFloat(priceDto.amount);
                        DecimalFormat dcmFmt = new DecimalFormat("0.00");
                        setTotalPriceTvText(dcmFmt.format(total));
                        updateFootView();
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {
                        // A failed price request clears every selection and select-all. The total
                        // text is left as it was.
                        for (GoodDto goodDto : getCarGoodList()) {
                            goodDto.isSelected = false;
                        }
                        selectAllBtn.setSelected(false);
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        }
    }

    /**
     * 更新底部FootView
     */
    private void updateFootView() {
        // The nested discount list starts collapsed on each update.
        customListView.setVisibility(View.GONE);
        if (priceDto == null || priceDto.favlist == null || priceDto.favlist.size() == 0) {
            footActLy.setVisibility(View.GONE);
        } else {
            // A single discount shows only the summary count and amount, and the expand arrow is
            // made INVISIBLE so it keeps its space. With several discounts the arrow is shown and
            // the nested list is refilled from favlist.
            if (priceDto.favlist.size() == 1) {
                footActLy.setVisibility(View.VISIBLE);
                footCountTv.setText(priceDto.count);
                footFavTv.setText("-￥" + priceDto.favprice);
                expandActivityIv.setVisibility(View.INVISIBLE);
                customListView.setVisibility(View.GONE);
            } else {
                expandActivityIv.setVisibility(View.VISIBLE);
                footActLy.setVisibility(View.VISIBLE);
                footCountTv.setText(priceDto.count);
                footFavTv.setText("-￥" + priceDto.favprice);
                favourableDtoList.clear();
                for (int i = 0; i < priceDto.favlist.size(); i++) {
                    favourableDtoList.add(priceDto.favlist.get(i));
                }
                footAdapter.notifyDataSetChanged();
                // Runs CommonUtil.setListViewHeightBasedOnChildren on the refilled nested list,
                // which sits inside the main list's footer.
                CommonUtil.setListViewHeightBasedOnChildren(customListView);
            }
        }
    }

    /**
     * 设置购买的商品的总的价格
     */
    private void setTotalPriceTvText(String price) {
        // The total is shown as 合计:￥ followed by the price and 不含邮费, so a price of "0" reads
        // 合计:￥0(不含邮费).
        totalPriceTv.setText("合计:￥" + price + "(不含邮费)");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectAllBtn:
                // Select-all flips every good at once and then requests the price of the new
                // selection. An empty cart has nothing to flip.
                if (getCarGoodList() == null) {
                    break;
                }
                // Select-all works as a toggle. From the selected state it clears every good,
                // otherwise it selects every good.
                if (selectAllBtn.isSelected()) {
                    for (GoodDto goodDto : getCarGoodList()) {
                        goodDto.isSelected = false;
                    }
                    selectAllBtn.setSelected(false);
                } else {
                    for (GoodDto goodDto : getCarGoodList()) {
                        goodDto.isSelected = true;
                    }
                    selectAllBtn.setSelected(true);
                }
                adapter.notifyDataSetChanged();
                calculateGoodsPrice();
                break;
            case R.id.rightTitleTv:
                // Leaving edit mode with an empty cart only switches the mode off. Otherwise all
                // goods are uploaded first, and edit mode ends only after the upload succeeds.
                if (isEdit) {
                    // Only GoodDto fields marked with Gson's @Expose annotation are written into
                    // the upload.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    if(getCarGoodList() == null || getCarGoodList().size() == 0){
                        isEdit = false;
                        rightTitleTv.setText("编辑");
                        adapter.notifyDataSetChanged();
                        calculateGoodsPrice();
                        return;
                    }
                    for (CarDto carDto : carDtoArrayList) {
                        calculateGoodsPrice();
                    }
                    String gsonString = gson.toJson(getCarGoodList());
                    HttpClient.getInstance().updateCarGoods(JinLeBao.getInstance().getToken(), gsonString, this, true, new HttpClient.ResponseListener() {
                        @Override
                        public void onResponse(Bean response) {
                            isEdit = false;
                            rightTitleTv.setText("编辑");
                            adapter.notifyDataSetChanged();
                            calculateGoodsPrice();
                        }

                        @Override
                        public void onErrorResponse(VolleyError response) {
                        }
                    });
                } else {
                    // Edit mode cannot be entered while the cart is empty.
                    if (getCarGoodList() == null || getCarGoodList().size() == 0) {
                        return;
                    }
                    // On entering edit mode, an on-sale good whose count is above a positive limit
                    // is cut down to that limit. For example, a limit of 2 with a count of 5
                    // becomes 2, while a limit of 0 leaves the count unchanged.
                    for (GoodDto goodDto : getCarGoodList()) {
                        if (CommonUtil.judgeGoodIsSale(goodDto)) {
                            if (StrParseUtil.parseDouble(goodDto.promotion_num) < StrParseUtil.parseDouble(goodDto.goods_nums)) {
                                if (StrParseUtil.parseDouble(goodDto.promotion_num) > 0) {
                                    goodDto.goods_nums = goodDto.promotion_num;
                                }
                            }
                        }
                    }
                    isEdit = true;
                    adapter.notifyDataSetChanged();
                    rightTitleTv.setText("完成");
                }

                break;
            case R.id.settleBtn:
                // Gathers the selected goods from every group. If none are selected, a snackbar
                // asks for at least one and nothing is sent.
                final List<GoodDto> intentList = new ArrayList<>();
                for (int i = 0; i < carDtoArrayList.size(); i++) {
                    for (GoodDto goodDto : carDtoArrayList.get(i).list) {
                        if (goodDto.isSelected) {
                            intentList.add(goodDto);
                        }
                    }
                }
                if (intentList.size() == 0) {
                    Snackbar.make(getView(), "请至少选择1个结算的商品", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Sends the same goods JSON format as calculateGoodsPrice, built from the gathered
                // selection.
                Map<String, String> param = new HashMap<>();
                param.put("token", JinLeBao.getInstance().getToken());
                param.put("store", JinLeBao.getInstance().getStore());
                String goods = "";
                for (GoodDto goodDto : intentList) {
                    if (goodDto.isSelected) {
                        if (TextUtils.isEmpty(goods)) {
                            goods = goods + "{\"" + goodDto.goods_id + "\":" + goodDto.goods_nums;
                        } else {
                            goods = goods + ",\"" + goodDto.goods_id + "\":" + goodDto.goods_nums;
                        }
                    }
                }
                if (!TextUtils.isEmpty(goods)) {
                    goods = goods + "}";
                    param.put("goods", goods);
                }
                HttpClient.getInstance().submitCarGetGoodsListRequest(param, this, true, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(final Bean response) {
                        // The order goods from the reply go to WriteOrderActivity as
                        // "extra_content". The last price result, priceDto, goes as "content".
                        Intent intent = new Intent(ShopCarActivity.this, WriteOrderActivity.class);
                        intent.putExtra("extra_content", (Serializable) response.data.order_goods);
                        intent.putExtra("content", priceDto);
                        startActivity(intent);
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {
                    }
                });
                break;
            case R.id.expandActivityIv:
                // Toggles the nested discount list and swaps the arrow icon between the drop and
                // pull images.
                if (isExpand) {
                    customListView.setVisibility(View.GONE);
                    expandActivityIv.setImageDrawable(getResources().getDrawable(R.mipmap.activity_drop));
                } else {
                    customListView.setVisibility(View.VISIBLE);
                    expandActivityIv.setImageDrawable(getResources().getDrawable(R.mipmap.activity_pull));
                }
                isExpand = !isExpand;
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The list's rows are the groups, then the footer: a group's menu is that of its first good,
        // and the footer has none.
        int position = info.position;
        if (position >= carDtoArrayList.size()) {
            return;
        }
        // Picks the menu resource from the first good's favorite flag: the cancel-favorite menu
        // when it is "1", the favorite menu otherwise.
        if ("1".equals(carDtoArrayList.get(position).list.get(0).favorite)) {
            getMenuInflater().inflate(R.menu.menu_car_list_cancel_favour, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_car_list_favour, menu);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rtn = true;
        // When opened from goods detail, any key press finishes the screen and is reported as
        // handled.
        if (type == FROM_GOOD_DETAIL_TYPE) {
            finish();
        } else {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                // For example, presses at 0 ms and 1500 ms exit, but presses at 0 ms and 2500 ms
                // only show the prompt again. exitTime is updated only when the prompt is shown.
                if ((System.currentTimeMillis() - exitTime) > 2000) {  // 2秒内按下返回键，则退出程序
                    exitTime = System.currentTimeMillis();
                    Snackbar snackbar = Snackbar.make(JinLeBao.getInstance().mainActivity.findViewById(android.R.id.content), "再按一次退出程序", Snackbar.LENGTH_SHORT);
                    CommonUtil.setSnackbarMessageTextColor(snackbar, getResources().getColor(R.color.white));
                    snackbar.show();
                } else {
                    onBackPressed();
                }
            } else {
                // Keys other than Back go to the default handling, and its result is returned.
                rtn = super.onKeyDown(keyCode, event);
            }
        }
        return rtn;
    }

    /**
     * Flattens all groups into one list of goods in display order. It returns null rather than an
     * empty list when there are no groups, so callers check for both.
     */
    private List<GoodDto> getCarGoodList() {
        List<GoodDto> tempList = null;
        if (carDtoArrayList == null || carDtoArrayList.size() == 0) {
            return tempList;
        } else {
            tempList = new ArrayList<>();
            for (int i = 0; i < carDtoArrayList.size(); i++) {
                tempList.addAll(carDtoArrayList.get(i).list);
            }
        }
        return tempList;
    }
}
