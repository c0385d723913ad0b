/*
 * Shows one order's details. It takes the order passed in the launching intent, reloads the full
 * order from the server by its order_id, and builds a scrolling screen from the reply. The reply
 * fills a header view with prices, address, payment and status text, and flattens each good
 * together with its gifts into the list under that header. The page source kept in type decides
 * where back navigation goes and whether a pay-success dialog opens. Share data is fetched on the
 * first share tap and cached for later taps, and the pay and logistics actions hand the current
 * order to other screens.
 */
package com.renvomex.jinlebao.ui.mine.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.model.dto.OrderInfoDto;
import com.renvomex.jinlebao.model.dto.ShareDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ShareFunction;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.ui.car.PayActivity;
import com.renvomex.jinlebao.ui.home.good.GoodDetailActivity;
import com.renvomex.jinlebao.ui.view.OrderShareDialog;
import com.renvomex.jinlebao.ui.view.PaySuccessShareDialog;
import com.renvomex.jinlebao.util.CommonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 订单详情页面
 */
public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Starts as the order from the launching intent, of which only order_id is read before the
     * detail reply arrives. The reply then replaces it with the server's order, and that copy is
     * what the payment and logistics screens receive.
     */
    private OrderInfoDto orderInfoDto;
    // 页面来源，决定返回时跳转的页面；不为4时弹出支付成功分享框
    private int type;
    private ListView goodLv;
    private BaseListAdapter<GoodDto> adapter;
    /**
     * Flattened list rows: each good followed by its gifts, filled in the detail response handler
     * and backing the adapter.
     */
    private List<GoodDto> goodDtoList = new ArrayList<>();
    private TextView titleTv;
    private ImageButton rightTitleBtn;
    private TextView bottomTotalPriceTv;
    private LinearLayout payBottomLy;
    private Button payBtn;
    private Button commentBtn;

    private LinearLayout payPromptLy;

    private LinearLayout noticeLy;
    private TextView addOrderTimeTv;
    private TextView totalPriceTv;
    private TextView orderNumTv;
    private TextView payFavTv;
    private TextView favoredPriceTv;
    private TextView redTv;
    private TextView freightTv;
    private TextView totalPayTv;
    private TextView sendTypeTv;
    private TextView payTypeTv;
    private TextView remarkTv;

    private TextView consigneeTv;
    private TextView addressTv;
    private TextView orderDetailTv;
    private TextView orderDescribeTv;
    private TextView orderTypeTv;
    private LinearLayout logisticsLy;

    /**
     * Share payload cached after the first successful share-url request; while it is null, the
     * share button requests it.
     */
    private ShareDto shareDto;

    public OrderDetailActivity() {
        super(R.layout.activity_order_detail);
    }


    @Override
    public void onBackPressed() {
        // Hardware back follows the same source-dependent route as the toolbar home button.
        backAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superState;
        // The toolbar up arrow is consumed here and routed through backAction; other items go to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            backAction();
            superState = true;
        } else {
            superState = super.onOptionsItemSelected(item);
        }
        return superState;
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        // The order and the page source arrive under these extra keys. A missing extra_type
        // defaults to 4, which shows no dialog and just finishes on back.
        orderInfoDto = (OrderInfoDto) getIntent().getSerializableExtra("extra_content");
        type = getIntent().getIntExtra("extra_type", 4);
        if (type != 4) {
            // The dialog's red-packet action clicks rightTitleBtn, so that button must already be
            // found in initView by the time the user taps it.
            showPaySuccessDialog();
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Requests the full order by order_id with the stored token. Error replies are ignored,
        // which leaves the header and list empty.
        HttpClient.getInstance().getOrderDetail(JinLeBao.getInstance().getToken(), orderInfoDto.order_id, this, true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                // The reply's order replaces the intent copy, so every later read sees server
                // values.
                orderInfoDto = response.data.order_info;
                if ("0".equals(orderInfoDto.status)) {
                    BigDecimal realAmount = new BigDecimal(orderInfoDto.real_amount);
                    BigDecimal postage = new BigDecimal(orderInfoDto.postage);

                    // For unpaid orders (status "0") the postage is added into real_amount and
                    // written back into orderInfoDto. The header's "实付" line and the order passed
                    // to PayActivity both carry this sum. For example, "10.50" plus "5" becomes
                    // "15.50". Both fields must parse as decimals or the BigDecimal constructor
                    // throws.
                    orderInfoDto.real_amount = "" + realAmount.add(postage);
                    bottomTotalPriceTv.setText("合计：￥" + orderInfoDto.real_amount);
                } else {
                    // For any status other than "0", real_amount is shown as returned. It must
                    // still parse as a decimal for the BigDecimal constructor.
                    BigDecimal realAmount = new BigDecimal(orderInfoDto.real_amount);
                    bottomTotalPriceTv.setText("合计：￥" + realAmount);
                }

                // The header is built and attached before setAdapter below, which keeps the header
                // ahead of the adapter as older Android versions require.
                initHeadView();

                // Each good is added, then its gifts right after it, each flagged isGift. Example:
                // good A with gifts g1 and g2, then good B, give rows A, g1, g2, B, while the
                // header's item count still reads 2.
                for (int i = 0; i < orderInfoDto.goods.size(); i++) {
                    goodDtoList.add(orderInfoDto.goods.get(i));
                    if (orderInfoDto.goods.get(i).gifts != null && orderInfoDto.goods.get(i).gifts.size() != 0) {
                        for (int j = 0; j < orderInfoDto.goods.get(i).gifts.size(); j++) {
                            GoodDto tempDto = orderInfoDto.goods.get(i).gifts.get(j);
                            tempDto.isGift = true;
                            goodDtoList.add(tempDto);
                        }
                    }
                }
                goodLv.setAdapter(adapter = new BaseListAdapter<GoodDto>(goodDtoList, OrderDetailActivity.this) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // Recycled rows are reused as they are; only a null convertView inflates a
                        // new row.
                        if (convertView == null) {
                            convertView = getLayoutInflater().inflate(R.layout.activity_write_order_item, null);
                        }
                        GoodDto goodDto = getItem(position);

                        TextView nameTv = ViewHolder.get(convertView, R.id.nameTv);
                        TextView priceTv = ViewHolder.get(convertView, R.id.priceTv);
                        TextView numTv = ViewHolder.get(convertView, R.id.numTv);
                        TextView sendGoodTv = ViewHolder.get(convertView, R.id.sendGoodTv);
                        ImageView goodIv = ViewHolder.get(convertView, R.id.goodIv);

                        nameTv.setText(goodDto.goods_name);
                        numTv.setText("x" + goodDto.goods_nums);
                        priceTv.setText("￥" + goodDto.goods_price);
                        // The gift badge is set in both directions because a recycled row keeps
                        // its previous visibility.
                        if (goodDto.isGift) {
                            sendGoodTv.setVisibility(View.VISIBLE);
                        } else {
                            sendGoodTv.setVisibility(View.GONE);
                        }
                        // thumbnail is a path appended to a fixed image host;
                        // R.mipmap.default_list is passed as the fallback image.
                        JinLeBao.getInstance().displayImage("http://img2.shop.example/" + goodDto.thumbnail, goodIv, R.mipmap.default_list);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(OrderDetailActivity.this, GoodDetailActivity.class);
                                // ListView hands the wrapped adapter a position that skips the
                                // header, so this indexes goodDtoList directly, and a tapped gift
                                // opens its own goods_id.
                                intent.putExtra("extra_id", goodDtoList.get(position).goods_id);
                                startActivity(intent);
                            }
                        });

                        return convertView;
                    }
                });
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });

        // These lookups run right after the request is issued. The reply handler above reads
        // goodLv, bottomTotalPriceTv, payBottomLy and commentBtn.
        titleTv = (TextView) findViewById(R.id.titleTv);
        titleTv.setText("订单详情");
        rightTitleBtn = (ImageButton) findViewById(R.id.rightTitleBtn);
        rightTitleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share info is fetched at most once per page and then reused. On an error nothing
                // is cached, so the next tap retries.
                if (shareDto == null) {
                    HttpClient.getInstance().getOrderShareUrlRequest(orderInfoDto.order_id, OrderDetailActivity.this, true, new HttpClient.ResponseListener() {
                        @Override
                        public void onResponse(Bean response) {
                            shareDto = response.data.info;
                            shareFunction();
                        }

                        @Override
                        public void onErrorResponse(VolleyError response) {

                        }
                    });
                } else {
                    shareFunction();
                }

            }
        });
        goodLv = (ListView) findViewById(R.id.goodLv);
        bottomTotalPriceTv = (TextView) findViewById(R.id.bottomTotalPriceTv);
        payBottomLy = (LinearLayout) findViewById(R.id.payBottomLy);
        payBtn = (Button) findViewById(R.id.payBtn);
        commentBtn = (Button) findViewById(R.id.commentBtn);

        // Only payBtn is wired here; logisticsLy gets this listener when the header is built.
        payBtn.setOnClickListener(this);
    }

    private void initHeadView() {
        View headView = getLayoutInflater().inflate(R.layout.activity_order_detail_head, null);
        payPromptLy = headView.findViewById(R.id.payPromptLy);
        noticeLy = headView.findViewById(R.id.noticeLy);
        addOrderTimeTv = headView.findViewById(R.id.addOrderTimeTv);
        totalPriceTv = headView.findViewById(R.id.totalPriceTv);
        orderNumTv = headView.findViewById(R.id.orderNumTv);
        payFavTv = headView.findViewById(R.id.payFavTv);
        favoredPriceTv = headView.findViewById(R.id.favoredPriceTv);
        freightTv = headView.findViewById(R.id.freightTv);
        redTv = headView.findViewById(R.id.redTv);
        totalPayTv = headView.findViewById(R.id.totalPayTv);
        sendTypeTv = headView.findViewById(R.id.sendTypeTv);
        payTypeTv = headView.findViewById(R.id.payTypeTv);
        remarkTv = headView.findViewById(R.id.remarkTv);
        addressTv = headView.findViewById(R.id.addressTv);
        consigneeTv = headView.findViewById(R.id.consigneeTv);
        orderDetailTv = headView.findViewById(R.id.orderDetailTv);
        // Counts top-level goods only; the gifts listed below them are not included.
        orderDetailTv.setText("商品清单（" + orderInfoDto.goods.size() + "）");

        totalPriceTv.setText("￥" + orderInfoDto.order_amount);
        // Discount amounts are printed unchanged after a fixed "￥-" prefix, so the stored values
        // are expected without their own sign.
        redTv.setText("￥-" + orderInfoDto.use_red_amount);
        favoredPriceTv.setText("￥-" + orderInfoDto.promotions);
        payFavTv.setText("￥-" + orderInfoDto.pay_discount);
        freightTv.setText("￥" + orderInfoDto.postage);
        orderNumTv.setText("订单号：" + orderInfoDto.order_no);

        // create_time is turned into text by CommonUtil using the given date pattern.
        addOrderTimeTv.setText("下单时间" + CommonUtil.getStringTime(orderInfoDto.create_time, "yyyy-MM-dd HH:mm:ss"));

        SpannableString spannableString = new SpannableString("实付￥" + orderInfoDto.real_amount);
        // The span starts at index 2, past the two-character 实付 label, so only the currency sign
        // and amount are colored. For 实付￥15.50 that is ￥15.50.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tff517a)), 2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        totalPayTv.setText(spannableString);
        // A null or empty remark shows 无.
        if (TextUtils.isEmpty(orderInfoDto.remark)) {
            remarkTv.setText("备注:无");
        } else {
            remarkTv.setText("备注:" + orderInfoDto.remark);
        }
        String payType = "支付方式：";
        String sendType = "配送方式：";
        // Integer.parseInt throws on a null or non-numeric sendtype or pay_type. Codes outside
        // these cases leave only the bare label.
        switch (Integer.parseInt(orderInfoDto.sendtype)) {
            case 1:
                sendType += "默认配送";
                break;
            case 2:
                sendType += "指定配送";
                break;
        }
        switch (Integer.parseInt(orderInfoDto.pay_type)) {
            case 0:
                payType += "在线支付";
                break;
            case 1:
                payType += "支付宝支付";
                break;
            case 2:
                payType += "微信支付";
                break;
            case 3:
                payType += "尧都支付";
                break;
            case 4:
                payType += "余额支付";
                break;
            case 5:
                payType += "货到付款";
                break;
        }
        sendTypeTv.setText(sendType);
        payTypeTv.setText(payType);

        consigneeTv.setText(orderInfoDto.accept_name + "     " + orderInfoDto.mobile);
        addressTv.setText("收货地址：" + orderInfoDto.address);

        orderDescribeTv = headView.findViewById(R.id.orderDescribeTv);
        logisticsLy = headView.findViewById(R.id.logisticsLy);
        logisticsLy.setOnClickListener(this);
        orderTypeTv = headView.findViewById(R.id.orderTypeTv);

        // Status codes pick the header text and which blocks show. "0" (unpaid) shows the pay
        // prompt, notice and bottom pay bar and hides logistics. "5" and "6" show logistics, and
        // "6" also hides the comment button. "7" and "-1" hide logistics, and "7" keeps the
        // layout's description text. Any other code is treated as paid and awaiting shipment. Only
        // "0" reveals payBottomLy.
        if ("0".equals(orderInfoDto.status)) {
            payPromptLy.setVisibility(View.VISIBLE);
            payBottomLy.setVisibility(View.VISIBLE);
            orderDescribeTv.setText("已提交订单，等待支付");
            logisticsLy.setVisibility(View.GONE);
            noticeLy.setVisibility(View.VISIBLE);
            orderTypeTv.setText(getResources().getString(R.string.wait_pay));
        } else if ("5".equals(orderInfoDto.status)) {
            orderDescribeTv.setText("已发货，请等待收货");
            logisticsLy.setVisibility(View.VISIBLE);
            orderTypeTv.setText(getResources().getString(R.string.wait_receive));
        } else if ("6".equals(orderInfoDto.status)) {
            logisticsLy.setVisibility(View.VISIBLE);
            orderDescribeTv.setText("已签收，感谢您对优选汇的支持");
            orderTypeTv.setText("已完成");
            commentBtn.setVisibility(View.GONE);
        } else if ("7".equals(orderInfoDto.status)) {
            logisticsLy.setVisibility(View.GONE);
            orderTypeTv.setText("已完成");
        } else if ("-1".equals(orderInfoDto.status)) {
            logisticsLy.setVisibility(View.GONE);
            orderTypeTv.setText("订单超时");
            orderDescribeTv.setText("订单超时啦,请重新购买");
        } else {
            orderDescribeTv.setText("已支付，我们会尽快为您备货并发货");
            logisticsLy.setVisibility(View.VISIBLE);
            orderTypeTv.setText(getResources().getString(R.string.wait_send));
        }
        // The header scrolls with the list as its first row.
        goodLv.addHeaderView(headView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logisticsLy:
                Intent intent = new Intent(this, LogisticsActivity.class);
                // Both targets receive the server order. For unpaid orders, the pay screen gets
                // the real_amount that already includes postage.
                intent.putExtra("extra_content", orderInfoDto);
                startActivity(intent);
                break;
            case R.id.payBtn:
                Intent payIntent = new Intent(this, PayActivity.class);
                payIntent.putExtra("extra_content", orderInfoDto);
                // extra_type 3 tags this launch for PayActivity, and its result returns under
                // request code 1004.
                payIntent.putExtra("extra_type", 3);
                startActivityForResult(payIntent, 1004);
                break;

        }
    }

    /**
     * Builds a new share sheet on each call. It reads shareDto, so it is only reached once
     * shareDto has been set.
     */
    private void shareFunction() {
        OrderShareDialog orderShareDialog = new OrderShareDialog(this, new OrderShareDialog.OnCustomListener() {
            @Override
            public void onCustomerListener(int type) {
                // Code 0 calls shareToWeixin and 1 calls shareToWeixinFriends, both with the
                // cached title, image and url. Other codes do nothing, and both success callbacks
                // are empty.
                switch (type) {
                    case 0:
                        ShareFunction.shareToWeixin(OrderDetailActivity.this, shareDto.red_info.title, getResources().getString(R.string.share_content)
                                , shareDto.url, shareDto.red_info.img, new ShareFunction.ShareCallback() {
                            @Override
                            public void successCallback() {
                            }
                        });
                        break;
                    case 1:
                        ShareFunction.shareToWeixinFriends(OrderDetailActivity.this, shareDto.red_info.title, getResources().getString(R.string.share_content), shareDto.url, shareDto.red_info.img, new ShareFunction.ShareCallback() {
                            @Override
                            public void successCallback() {
                            }
                        });
                        break;
                }
            }
        });
        // The dialog sits at the bottom at the width in JinLeBao.DISPLAY_WID. The line after this
        // one sets gravity on the activity's own window, not the dialog's.
        Window dialogwindow = orderShareDialog.getWindow();
        dialogwindow.setGravity(Gravity.BOTTOM);
        getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
        dialogwindow.setLayout(JinLeBao.DISPLAY_WID, ViewGroup.LayoutParams.WRAP_CONTENT);
        orderShareDialog.show();
    }

    private void showPaySuccessDialog() {
        PaySuccessShareDialog paySuccessShareDialog = new PaySuccessShareDialog(this, new PaySuccessShareDialog.OnCustomListener() {
            @Override
            public void getRedAction() {
                // Reuses the share button's path, including the lazy fetch of shareDto.
                rightTitleBtn.performClick();
            }
        });
        paySuccessShareDialog.show();
    }

    private void backAction() {
        // Source 0 returns to MainActivity with CLEAR_TOP and does not call finish here. Sources 1
        // and 3 both reopen OrderActivity with CLEAR_TOP and report RESULT_OK before finishing.
        // Any other value, including the default 4, just finishes.
        switch (type) {
            case 0:
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case 1:
                Intent orderIntent = new Intent(this, OrderActivity.class);
                orderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(orderIntent);
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case 3:
                Intent orderDetailIntent = new Intent(this, OrderActivity.class);
                orderDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(orderDetailIntent);
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                finish();
                break;
        }
    }
}
