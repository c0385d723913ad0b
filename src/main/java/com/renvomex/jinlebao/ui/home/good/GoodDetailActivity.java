/*
 * Shows one product's detail page. The product is requested by the id passed in the intent, and
 * only after it arrives are the views looked up. The page is then built as a comment list: its
 * header holds the image pager, price, stock, quantity stepper, spec row and promotion rows, its
 * footer links to all comments, and a web view loads the product's content URL. The product
 * response starts the spec request (only when the product has attrs) and the first comment
 * request, and the loading dialog closes once both flags are set or any request fails. All button
 * clicks go through one onClick, and a login that returns RESULT_OK re-fetches the product so the
 * favorite state reflects the signed-in user.
 */
package com.renvomex.jinlebao.ui.home.good;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.CommonSharedPreferences;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.ActivityDto;
import com.renvomex.jinlebao.model.dto.CommentDto;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.model.dto.NormAttDto;
import com.renvomex.jinlebao.model.dto.NormDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.ui.car.ShopCarActivity;
import com.renvomex.jinlebao.ui.home.comment.CommentListActivity;
import com.renvomex.jinlebao.ui.home.good.adapter.GoodDetailImageAdapter;
import com.renvomex.jinlebao.ui.start.LoginActivity;
import com.renvomex.jinlebao.ui.view.ActivityDialog;
import com.renvomex.jinlebao.ui.view.CustListView;
import com.renvomex.jinlebao.ui.view.CustWebView;
import com.renvomex.jinlebao.ui.view.GoodDetailHeadScrollViewPager;
import com.renvomex.jinlebao.ui.view.GoodDetailNormDialog;
import com.renvomex.jinlebao.ui.view.LoadingDialog;
import com.renvomex.jinlebao.ui.view.SlideDetailsLayout;
import com.renvomex.jinlebao.util.CommonUtil;
import com.renvomex.jinlebao.util.StrParseUtil;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class GoodDetailActivity extends BaseActivity implements View.OnClickListener {

    private GoodDetailHeadScrollViewPager viewPager;
    private CustWebView webView;
    private BaseListAdapter commentAdapter;
    private TextView commentTv;
    private TextView lookMoreCommentTv;
    private CircleIndicator indicator;
    private CustListView goodDetailLv;
    private TextView normTv;
    private ImageView select_commodity_specifications;
    private TextView goodNameTv;
    private TextView nowPriceTv;
    private TextView goodDescriptionTv;
    private TextView cityPriceTv;
    private TextView buyNumTv;
    private TextView actFirstIconTv;
    private TextView actFirstTv;
    private TextView actArrowTv;
    private TextView actSecondIconTv;
    private TextView actSecondTv;
    private TextView actThirdTv;
    private TextView actThirdIconTv;
    private TextView stockTv;
    private EditText numEt;
    private ImageButton plusBtn;
    private ImageButton minusBtn;
    private LinearLayout noCommentLy;
    private SlideDetailsLayout slideDetailsLayout;
    private View headView;
    private TextView noGoodsTv;
    private LoadingDialog loadingDialog;
    private LinearLayout activityLy;
    private LinearLayout activitySecondLy;
    private LinearLayout activityThirdLy;
    private Button collectionBtn;
    private Button goCarBtn;
    private Button addCarBtn;

    /**
     * The product currently shown. It is set from the first response, replaced by the spec
     * dialog's choice and replaced again by the re-fetch after login, and updateViewData always
     * reads from it.
     */
    private GoodDto goodDto;
    /**
     * Id read from the intent's "extra_id" extra. Both the first product request and the re-fetch
     * after login use it.
     */
    private String goodId;
    /**
     * The comment adapter holds this exact list instance, so it is cleared and refilled in place
     * rather than reassigned.
     */
    private List<CommentDto> commentDtoList = new ArrayList<>();
    /**
     * Reassigned wholesale when the spec response arrives. The spec dialog receives whatever list
     * this field holds at the moment the spec row is clicked.
     */
    private List<NormDto> normDtoArrayList = new ArrayList<>();
    /**
     * Shared by reference with GoodDetailImageAdapter and refilled in place. It never ends up
     * empty: with no pics it holds a single empty entry, so the pager keeps one page.
     */
    private List<String> goodImageList = new ArrayList<>();

    /**
     * Set by the comment response. The loading dialog closes only when this flag and
     * normLoadSuccess are both true.
     */
    private boolean commentLoadSuccess;
    private boolean normLoadSuccess;
    /**
     * Request code for the login started from add-to-cart. onActivityResult uses it to pick out
     * that return.
     */
    public final static int LOGIN_REQUEST_CODE = 1003;
    private String chooseGoodsId;//当前所选择的规则的该商品的ID
    private CommonSharedPreferences commonSharedPreferences;//是否选择商品规格
    /*
        切换规格
     */
    private GoodDetailNormDialog goodDetailNormDialog;
    /**
     * True only after the pager has settled on its last image. The next drag on that page then
     * scrolls the list down and opens the details layout.
     */
    private boolean isScroll;


    /**
     * Hands the layout resource to BaseActivity, which inflates it.
     */
    public GoodDetailActivity() {
        super(R.layout.activity_good_detail);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("商品详情");
        // getGoodDetail reads goodId, so it must already be set by the time initView starts the
        // request.
        goodId = getIntent().getStringExtra("extra_id");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // No views are looked up here, because every header and list view is found in
        // initViewAfterRequest once the product has arrived. The preferences object is created
        // after the request starts, but it is read only in response and click callbacks.
        getGoodDetail();
        commonSharedPreferences = new CommonSharedPreferences(GoodDetailActivity.this);

    }

    /**
     * Requires goodDto to be non-null. goodDetailLv and slideDetailsLayout must be found before
     * initListHeaderFooter, because the header passes the list to the pager and the page listener
     * scrolls both of them.
     */
    private void initViewAfterRequest() {
        goodDetailLv = (CustListView) findViewById(R.id.goodDetailLv);
        webView = (CustWebView) findViewById(R.id.custWebview);
        slideDetailsLayout = (SlideDetailsLayout) findViewById(R.id.slideDetailsLayout);
        Log.v(JinLeBao.APP_TAG, "webUrl:" + goodDto.content);
        // JavaScript is enabled before the load so the page can run scripts. The product's content
        // field is loaded directly as a URL.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(goodDto.content);
        collectionBtn = (Button) findViewById(R.id.collectionBtn);
        goCarBtn = (Button) findViewById(R.id.goCarBtn);
        addCarBtn = (Button) findViewById(R.id.addCarBtn);
        noGoodsTv = (TextView) findViewById(R.id.noGoodsTv);
        collectionBtn.setOnClickListener(this);
        goCarBtn.setOnClickListener(this);
        addCarBtn.setOnClickListener(this);
        // The image list is filled before initListHeaderFooter creates the pager adapter, so the
        // adapter starts with the real pages. updateViewData refills the same list afterwards.
        goodImageList.clear();
        if (goodDto.pics == null || goodDto.pics.size() == 0) {
            goodImageList.add("");
        } else {
            goodImageList.addAll(goodDto.pics);
        }
        // Must run before updateViewData, which writes into header views and the pager adapter
        // that this call creates.
        initListHeaderFooter();
        updateViewData();

        // The adapter is set only after the header and footer have been added. Older ListView
        // versions reject addHeaderView once an adapter is set.
        goodDetailLv.setAdapter(commentAdapter = new BaseListAdapter<CommentDto>(commentDtoList, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.common_comment_item, null);
                }
                final CommentDto commentDto = getItem(position);
                TextView replyTv = ViewHolder.get(convertView, R.id.replyTv);
                TextView commentTv = ViewHolder.get(convertView, R.id.commentTv);
                TextView nameTimeTv = ViewHolder.get(convertView, R.id.nameTimeTv);
                RatingBar ratingBar = ViewHolder.get(convertView, R.id.ratingBar);
                LinearLayout replyLy = ViewHolder.get(convertView, R.id.replyLy);
                commentTv.setText(commentDto.content);
                // The rating comes from points, so a comment with 4 points fills four of the stars.
                ratingBar.setRating(StrParseUtil.parseInt(commentDto.points));
                // Joins the user name and the formatted creation time with one space.
                nameTimeTv.setText(commentDto.user_name + " " + CommonUtil.getStringTime(commentDto.create_time, "yyyy-MM-dd HH:mm:ss"));
                // The reply row is set both ways on every bind. Otherwise a recycled row would
                // keep showing the reply of an earlier comment.
                if (TextUtils.isEmpty(commentDto.reply_content)) {
                    replyLy.setVisibility(View.GONE);
                } else {
                    replyLy.setVisibility(View.VISIBLE);
                    replyTv.setText(commentDto.reply_content);
                }
                return convertView;
            }
        });
    }

    /**
     * The loading dialog stays up until both the spec and the comment requests have answered, or
     * until one of the requests fails.
     */
    private void getGoodDetail() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTitle("加载中");
        loadingDialog.show();
        HttpClient.getInstance().getGoodDetail(JinLeBao.getInstance().getToken(), goodId, this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                // goodDto must be assigned before initViewAfterRequest, which reads it throughout.
                goodDto = response.data.goods_info;
                initViewAfterRequest();
                // Defaults the cart target to the loaded product, so add-to-cart works even if the
                // spec dialog is never opened.
                chooseGoodsId = goodDto.goods_id;
                // A product without attrs has no spec row. normLoadSuccess is set at once here, so
                // the comment response alone can close the dialog.
                if (goodDto.attrs == null || goodDto.attrs.size() == 0) {
                    normTv.setVisibility(View.GONE);
                    select_commodity_specifications.setVisibility(View.GONE);
                    normLoadSuccess = true;

                } else {
                    // The spec list is fetched by product_id, whereas comments and the cart use
                    // goods_id.
                    getNormRequest(goodDto.product_id);
                }
                // Runs whatever the spec branch did, so both requests can be in flight together.
                // Whichever answers second closes the dialog.
                getComment();
            }

            @Override
            public void onErrorResponse(VolleyError response) {
                // On failure only the dialog closes. The views stay unbound and no spec or comment
                // request is made.
                dismissDialog();
            }
        });
    }

    private void getNormRequest(String productId) {
        HttpClient.getInstance().getGoodsNormRequest(productId, this, true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                // The flag is set before the combined check, so if comments already arrived this
                // response closes the dialog.
                normLoadSuccess = true;
                if (commentLoadSuccess && normLoadSuccess) {
                    dismissDialog();
                }
                normDtoArrayList = response.data.specs;
                normTv.setClickable(true);
                if (response.data.specs == null || response.data.specs.size() == 0) {
                    normTv.setVisibility(View.GONE);
                    select_commodity_specifications.setVisibility(View.GONE);

                } else {
                    normTv.setVisibility(View.VISIBLE);
                    // The hint image shows only while the stored preference is still 0. Clicking
                    // the spec row writes 1, so later loads hide the hint.
                    if(commonSharedPreferences.get("select_commodity_specifications") == 0){
                        select_commodity_specifications.setVisibility(View.VISIBLE);
                    }else{
                        select_commodity_specifications.setVisibility(View.GONE);

                    }

                    // Builds the label from the spec values that match goodDto.attrs, not from any
                    // selection state.
                    normTv.setText(getNormStringFromNormList(normDtoArrayList));
                }


            }

            @Override
            public void onErrorResponse(VolleyError response) {
                // Closes the dialog even when the comment request is still pending.
                dismissDialog();
            }
        });
    }

    private void getComment() {
        HttpClient.getInstance().getGoodsCommentWithGoods(goodDto.goods_id, "3", "1", this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                commentLoadSuccess = true;
                if (commentLoadSuccess && normLoadSuccess) {
                    dismissDialog();
                }
                // With no comments, the empty panel is shown and the footer link to the full
                // comment list is hidden. Otherwise the reverse holds.
                if (response.data.comments == null || response.data.comments.size() == 0) {
                    noCommentLy.setVisibility(View.VISIBLE);
                    lookMoreCommentTv.setVisibility(View.GONE);
                } else {
                    noCommentLy.setVisibility(View.GONE);
                    lookMoreCommentTv.setVisibility(View.VISIBLE);
                }
                commentDtoList.clear();
                if (response.data.comments != null) {
                    commentDtoList.addAll(response.data.comments);
                }
                // The refill happens in the list the adapter holds, so a notify is enough to
                // redraw it.
                commentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError response) {
                dismissDialog();
            }
        });
    }

    private void initListHeaderFooter() {
        // The header is inflated separately, then added to the list. The image area's height is
        // set to the same value used below as the dialog width.
        headView = getLayoutInflater().inflate(R.layout.activity_good_detail_head, null);
        headView.findViewById(R.id.headIvLayout).getLayoutParams().height = JinLeBao.DISPLAY_WID;
        viewPager = headView.findViewById(R.id.activity_home_view_pager);
        indicator = headView.findViewById(R.id.activity_home_view_indicator);
        // The adapter keeps goodImageList itself, so refills in updateViewData appear after
        // notifyDataSetChanged.
        viewPager.setAdapter(new GoodDetailImageAdapter(GoodDetailActivity.this, goodImageList));
        viewPager.setNestedpParent(goodDetailLv);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.v(JinLeBao.APP_TAG, "ttttttttttt"+positionOffset+positionOffsetPixels);
                // The list has the header at position 0, comments from 1 to n and the footer at
                // n+1. With 3 comments this scrolls to position 4, the footer, and then slides
                // open the web details.
                if (position == goodImageList.size() - 1 && isScroll) {
                    goodDetailLv.smoothScrollToPosition(commentDtoList.size() + 1);
                    slideDetailsLayout.smoothOpen(true);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // The idle state is reached after a swipe settles.
                    case ViewPager.SCROLL_STATE_IDLE:
                        // With 4 images the count is 4, so settling on item 3 sets isScroll. With
                        // a single image, item 0 is already the last one.
                        if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                            isScroll = true;
                        } else {
                            isScroll = false;
                        }
                        break;
                }
            }
        });
        // Binds the indicator only after the adapter is set, so it can read the page count.
        indicator.setViewPager(viewPager);
        commentTv = headView.findViewById(R.id.commentTv);
        normTv = headView.findViewById(R.id.normTv);
        select_commodity_specifications = headView.findViewById(R.id.select_commodity_specifications);
        normTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonSharedPreferences.put("select_commodity_specifications",1);// 1代表已选择 不在显示 预览
            }
        });
        goodNameTv = headView.findViewById(R.id.goodNameTv);
        nowPriceTv = headView.findViewById(R.id.nowPriceTv);
        cityPriceTv = headView.findViewById(R.id.cityPriceTv);
        goodDescriptionTv = headView.findViewById(R.id.goodDescriptionTv);
        buyNumTv = headView.findViewById(R.id.buyNumTv);
        actFirstIconTv = headView.findViewById(R.id.actFirstIconTv);
        actFirstTv = headView.findViewById(R.id.actFirstTv);
        actArrowTv = headView.findViewById(R.id.actArrowTv);
        actSecondIconTv = headView.findViewById(R.id.actSecondIconTv);
        actSecondTv = headView.findViewById(R.id.actSecondTv);
        actThirdTv = headView.findViewById(R.id.actThirdTv);
        actThirdIconTv = headView.findViewById(R.id.actThirdIconTv);
        stockTv = headView.findViewById(R.id.stockTv);
        numEt = headView.findViewById(R.id.numEt);
        plusBtn = headView.findViewById(R.id.plusBtn);
        minusBtn = headView.findViewById(R.id.minusBtn);
        noCommentLy = headView.findViewById(R.id.noCommentLy);
        activityLy = headView.findViewById(R.id.activityLy);
        activitySecondLy = headView.findViewById(R.id.activitySecondLy);
        activityThirdLy = headView.findViewById(R.id.activityThirdLy);
        // Added before setAdapter, as the adapter step in initViewAfterRequest requires.
        goodDetailLv.addHeaderView(headView);
        View goodDetailLvFootView = getLayoutInflater().inflate(R.layout.activity_good_detail_footer, null);
        lookMoreCommentTv = goodDetailLvFootView.findViewById(R.id.lookMoreCommentTv);
        lookMoreCommentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoodDetailActivity.this, CommentListActivity.class);
                // Passes the whole product object to the comment list screen, not only its id.
                intent.putExtra("extra_content", goodDto);
                startActivity(intent);
            }
        });
        goodDetailLv.addFooterView(goodDetailLvFootView);
        // These clicks all go to onClick. The normTv listener set here replaces the anonymous one
        // above, and onClick writes the same preference and also opens the spec dialog.
        activityLy.setOnClickListener(this);
        minusBtn.setOnClickListener(this);
        plusBtn.setOnClickListener(this);
        normTv.setOnClickListener(this);
    }

    /**
     * Rebuilds the header from goodDto. It runs after the first load, after a spec choice and
     * after the post-login re-fetch, so every field is set on both branches.
     */
    private void updateViewData() {
        goodImageList.clear();
        if (goodDto.pics == null || goodDto.pics.size() == 0) {
            goodImageList.add("");
        } else {
            goodImageList.addAll(goodDto.pics);
        }
        // Notifies first, then re-binds the indicator so its dot count follows the new number of
        // images.
        viewPager.getAdapter().notifyDataSetChanged();
        indicator.setViewPager(viewPager);
        // Favorite state is only applied when a token exists. When logged out, the button keeps
        // its previous selected state.
        if (!(TextUtils.isEmpty(JinLeBao.getInstance().getToken()))) {
            collectionBtn.setSelected(CommonUtil.goodIsCollect(goodDto));
        }
        // Stock is compared as the string "0". Both branches restore every button property,
        // because switching specs can move between a sold-out product and an in-stock one.
        if ("0".equals(goodDto.stock)) {
            addCarBtn.setEnabled(false);
            addCarBtn.setText("已抢完");
            addCarBtn.setBackgroundColor(getResources().getColor(R.color.te4e4e4));
            addCarBtn.setTextColor(getResources().getColor(R.color.t999999));
            noGoodsTv.setVisibility(View.VISIBLE);
        } else {
            addCarBtn.setText("加入购物车");
            addCarBtn.setEnabled(true);
            addCarBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_enable_bg));
            addCarBtn.setTextColor(getResources().getColor(R.color.white));
            noGoodsTv.setVisibility(View.GONE);
        }
        goodNameTv.setText(goodDto.goods_name);//商品名称
        commentTv.setText("用户评论（" + goodDto.comments + "）");
        nowPriceTv.setText("￥" + CommonUtil.getSalePrice(goodDto));
        cityPriceTv.setText("￥" + goodDto.city_price);//市场价格
        if (TextUtils.isEmpty(goodDto.description)) {
            goodDescriptionTv.setVisibility(View.GONE);
        } else {
            goodDescriptionTv.setVisibility(View.VISIBLE);
            goodDescriptionTv.setText(goodDto.description);//商品简介
        }
        // Draws a line through the market price so it reads as the old price next to the sale
        // price.
        cityPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//字体中间一杠
        buyNumTv.setText(goodDto.sale + "人购买");//购买数量
        // The sales count text is filled in but its view is always hidden.
        buyNumTv.setVisibility(View.GONE);
        // Resets the quantity on every refresh: 0 when sold out, 1 otherwise. A spec switch
        // therefore discards the count that was entered.
        if ("0".equals(goodDto.stock)) {
            numEt.setText("0");
        } else {
            numEt.setText("1");
        }
        stockTv.setText("库存" + goodDto.stock + "件");//商品库存
        initActivityView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A logged-out user is sent to login without a result, so returning from there does
            // not re-fetch anything.
            case R.id.collectionBtn:
                if (TextUtils.isEmpty(JinLeBao.getInstance().getToken())) {
                    startActivity(new Intent(this, LoginActivity.class));
                    return;
                }
                // The same request is sent whether adding or removing. On success the button and
                // the local favorite flag flip from their current state, and nothing is re-read
                // from the server.
                HttpClient.getInstance().addGoodInCollect(JinLeBao.getInstance().getToken(), goodDto.goods_id, GoodDetailActivity.this, true, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        if (CommonUtil.goodIsCollect(goodDto)) {
                            collectionBtn.setSelected(false);
                            goodDto.favorite = "0";
                        } else {
                            collectionBtn.setSelected(true);
                            goodDto.favorite = "1";
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {

                    }
                });
                break;
            case R.id.goCarBtn:
                if (TextUtils.isEmpty(JinLeBao.getInstance().getToken())) {
                    startActivity(new Intent(this, LoginActivity.class));
                    return;
                }
                Intent intent = new Intent(this, ShopCarActivity.class);
                intent.putExtra("extra_type", ShopCarActivity.FROM_GOOD_DETAIL_TYPE);
                startActivity(intent);
                break;
            case R.id.addCarBtn:
                // Started for a result so that onActivityResult can re-fetch the product with the
                // new token.
                if (TextUtils.isEmpty(JinLeBao.getInstance().getToken())) {
                    intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("extra_type", LoginActivity.FROM_GOOD_DETAIL_TYPE);
                    startActivityForResult(intent, LOGIN_REQUEST_CODE);
                    return;
                }
                // chooseGoodsId is set from the product response, so this only blocks when that id
                // came back empty.
                if (TextUtils.isEmpty(chooseGoodsId)) {
                    Snackbar.make(getView(), "请选择商品规格", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Quantity is parsed from the edit text. An entry of 0 is rejected here, and with
                // stock "5" an entry of "6" fails the next check because 6 > 5.
                if (StrParseUtil.parseInt(numEt.getText().toString().trim()) == 0) {
                    Snackbar.make(getView(), "请至少添加1个商品", Snackbar.LENGTH_LONG).show();
                    return;
                }
                if (StrParseUtil.parseInt(numEt.getText().toString().trim()) > StrParseUtil.parseInt(goodDto.stock)) {
                    Snackbar.make(getView(), "超出库存，无法加入购物车", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Sends chooseGoodsId rather than goodDto.goods_id. After a spec choice the two
                // are set together to the same value.
                HttpClient.getInstance().addGoods(JinLeBao.getInstance().getToken(), chooseGoodsId, numEt.getText().toString().trim(), this, true, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        Snackbar.make(getView(), "加入购物车成功", Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {

                    }
                });
                break;
            case R.id.activityLy:
                // The dialog is given the product's promotions and an empty callback. Its window
                // is anchored to the bottom at the display width.
                final ActivityDialog activityDialog = new ActivityDialog(goodDto.activities, this, new ActivityDialog.OnCustomListener() {
                    @Override
                    public void onCustomerListener(int type) {

                    }
                });
                Window dialogwindow = activityDialog.getWindow();
                dialogwindow.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams windowAttributes = getWindow().getAttributes();
                windowAttributes.gravity = Gravity.CENTER_HORIZONTAL;
                dialogwindow.setLayout(JinLeBao.DISPLAY_WID, WindowManager.LayoutParams.WRAP_CONTENT);
                activityDialog.show();
                break;
            case R.id.normTv:
                // Writes 1 so that the hint image is hidden on the next spec response.
                commonSharedPreferences.put("select_commodity_specifications", 1);// 1代表已选择 不在显示 预览
                // The dialog is created once and then reused. Later opens pass it the current spec
                // list and product through updateDialog.
                if (goodDetailNormDialog == null) {
                    goodDetailNormDialog = new GoodDetailNormDialog(this, normDtoArrayList, goodDto, new GoodDetailNormDialog.OnCustomListener() {
                        @Override
                        public void onCustomerListener(GoodDto goodDto) {
                            // The chosen spec's product replaces goodDto, so the price, stock and
                            // images below all switch to it.
                            GoodDetailActivity.this.goodDto = goodDto;
                            chooseGoodsId = goodDto.goods_id;
                            String normString = "";
                            // Collects every value flagged isSelected, each preceded by a space.
                            // Picking "red" and "L" gives the label "已选择： red L".
                            for (NormDto normDto : normDtoArrayList) {
                                for (NormAttDto normAttDto : normDto.vals) {
                                    if (normAttDto.isSelected) {
                                        normString += " " + normAttDto.val_name;
                                    }
                                }
                            }
                            normTv.setText("已选择：" + normString);
                            // The header is refreshed before the dialog closes, which also resets
                            // the quantity.
                            updateViewData();
                            goodDetailNormDialog.cancel();
                        }
                    });
                    dialogwindow = goodDetailNormDialog.getWindow();
                    dialogwindow.setGravity(Gravity.BOTTOM);
                    windowAttributes = getWindow().getAttributes();
                    windowAttributes.gravity = Gravity.CENTER_HORIZONTAL;
                    dialogwindow.setLayout(JinLeBao.DISPLAY_WID, WindowManager.LayoutParams.WRAP_CONTENT);
                } else {
                    goodDetailNormDialog.updateDialog(normDtoArrayList, goodDto);
                }
                goodDetailNormDialog.show();
                break;
            case R.id.minusBtn:
                // The button never lowers the quantity below 1. At 1, a tap does nothing.
                if (StrParseUtil.parseInt(numEt.getText().toString().trim()) > 1) {
                    numEt.setText((StrParseUtil.parseInt(numEt.getText().toString().trim()) - 1) + "");
                }
                break;
            case R.id.plusBtn:
                // A tap adds one only while the stock is above the quantity. When the product is
                // on sale, the quantity is also capped at promotion_num: with stock 10 and
                // promotion_num 2, a quantity of 2 shows the notice instead.
                if (StrParseUtil.parseInt(goodDto.stock) > StrParseUtil.parseInt(numEt.getText().toString().trim())) {
                    if(CommonUtil.judgeGoodIsSale(goodDto)){
                        if(StrParseUtil.parseInt(numEt.getText().toString().trim()) >= StrParseUtil.parseInt(goodDto.promotion_num)){
                            //当前商品处于秒杀中,到达限购总数则,提示！
                            Snackbar snackbar = Snackbar.make(getView(), "不能超出限购数量哦~", Snackbar.LENGTH_LONG);
                            // The notice text is set to white before it is shown.
                            CommonUtil.setSnackbarMessageTextColor(snackbar,getResources().getColor(R.color.white));
                            snackbar.show();
                        }else {
                            numEt.setText((StrParseUtil.parseInt(numEt.getText().toString().trim()) + 1) + "");
                        }
                    }else{
                        numEt.setText((StrParseUtil.parseInt(numEt.getText().toString().trim()) + 1) + "");
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a login started from add-to-cart that returns RESULT_OK triggers this. The re-fetch
        // uses goodId from the intent and refreshes only the header, without repeating the spec or
        // comment requests.
        if (resultCode == RESULT_OK && requestCode == LOGIN_REQUEST_CODE) {
            HttpClient.getInstance().getGoodDetail(JinLeBao.getInstance().getToken(), goodId, this, true, new HttpClient.ResponseListener() {
                @Override
                public void onResponse(Bean response) {
                    goodDto = response.data.goods_info;
                    updateViewData();
                }

                @Override
                public void onErrorResponse(VolleyError response) {
                    // Does nothing when no loading dialog is showing.
                    dismissDialog();
                }
            });
        }
    }

    /**
     * For each spec value, scans goodDto.attrs for the same val_id and appends the value name with
     * no separator, stopping at the first match. Names follow the spec list's order, so matches
     * "red" then "L" give "已选择：redL".
     */
    private String getNormStringFromNormList(List<NormDto> list) {
        String normString = "已选择：";
        for (NormDto normDto : list) {
            for (NormAttDto normAttDto : normDto.vals) {
                for (NormAttDto goodAttDto : goodDto.attrs) {
                    if (normAttDto.val_id.equals(goodAttDto.val_id)) {
                        normString += normAttDto.val_name;
                        break;
                    }
                }
            }
        }
        return normString;
    }

    /**
     * The reference is cleared after cancelling, so later calls from the second response or an
     * error do nothing.
     */
    private void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    /**
     * Up to three promotion rows are filled. With more than three promotions, no case matches and
     * the rows keep whatever visibility they had before.
     */
    private void initActivityView() {
        int activityNum;
        if (goodDto.activities == null) {
            activityNum = 0;
        } else {
            activityNum = goodDto.activities.size();
        }
        // One promotion shows only the first row, two add the second row, and three show all three
        // rows.
        switch (activityNum) {
            case 0:
                activityLy.setVisibility(View.GONE);
                break;
            case 1:
                activityLy.setVisibility(View.VISIBLE);
                activitySecondLy.setVisibility(View.GONE);
                activityThirdLy.setVisibility(View.GONE);
                initActivityTv(actFirstIconTv, actFirstTv, goodDto.activities.get(0));
                break;
            case 2:
                activityLy.setVisibility(View.VISIBLE);
                activitySecondLy.setVisibility(View.VISIBLE);
                activityThirdLy.setVisibility(View.GONE);
                initActivityTv(actFirstIconTv, actFirstTv, goodDto.activities.get(0));
                initActivityTv(actSecondIconTv, actSecondTv, goodDto.activities.get(1));
                break;
            case 3:
                activityLy.setVisibility(View.VISIBLE);
                activitySecondLy.setVisibility(View.VISIBLE);
                activityThirdLy.setVisibility(View.VISIBLE);
                initActivityTv(actFirstIconTv, actFirstTv, goodDto.activities.get(0));
                initActivityTv(actSecondIconTv, actSecondTv, goodDto.activities.get(1));
                initActivityTv(actThirdIconTv, actThirdTv, goodDto.activities.get(2));
                break;
        }
    }

    /**
     * The promotion's type goes into the icon view, and its content strings are joined, each
     * followed by a space. ["A","B"] becomes "A B ".
     */
    private void initActivityTv(TextView iconTv, TextView textTv, ActivityDto activityDto) {
        List<String> contentList = activityDto.content;
        iconTv.setText(activityDto.type);
        String content = "";
        for (String s : contentList) {
            content += s + " ";
        }
        textTv.setText(content);
    }
}
