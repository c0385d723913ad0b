/*
 * Lists the user's orders one page at a time, filtered by a type string that comes from the intent
 * and is changed by four tab buttons. getOrderList is the only path to the server. A fresh load
 * resets the page counter and replaces orderInfoDtoList, a load-more appends to it, and both
 * advance offset after each successful response. Each row rebuilds its goods views and chooses its
 * action button from the order status, leading to payment, tracking, comment or detail screens. A
 * RESULT_OK return from payment or commenting reloads the first page, and so does a new intent
 * while the Pay or All tab is current.
 */
package com.renvomex.jinlebao.ui.mine.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.model.dto.OrderInfoDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.ui.car.PayActivity;
import com.renvomex.jinlebao.ui.mine.comment.PublishCommentActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends BaseActivity implements View.OnClickListener {
    private SwipyRefreshLayout swipeRefreshLayout;
    private ListView orderLv;
    private Button allBtn;
    private Button waitPayBtn;
    private Button waitSendBtn;
    private Button waitReceiveBtn;
    private BaseListAdapter<OrderInfoDto> adapter;


    /**
     * Backing list of the adapter. It is cleared only by a successful fresh load and grows with
     * each load-more, so it holds every page fetched since the last reset.
     */
    private List<OrderInfoDto> orderInfoDtoList = new ArrayList<>();
    /**
     * Request codes that tell the two results apart in onActivityResult. They are compile-time
     * constants, which lets them serve as case labels there.
     */
    private final int payRequestCode = 1132;
    private final int commentRequestCode = 1133;

    /**
     * The type string sent with every list request. getData replaces it with the intent extra and
     * the tab buttons change it later. If the extra is missing or matches no type, initView
     * highlights no tab.
     */
    private String currentType = "";

    public OrderActivity() {
        super(R.layout.activity_order);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        currentType = getIntent().getStringExtra("extra_type");
        toolbar.setTitle("我的订单");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        initNoDataView();
        // Stays hidden until a fresh load comes back with no orders.
        noDataView.setVisibility(View.GONE);
        allBtn = (Button) findViewById(R.id.allBtn);
        waitPayBtn = (Button) findViewById(R.id.waitPayBtn);
        waitSendBtn = (Button) findViewById(R.id.waitSendBtn);
        waitReceiveBtn = (Button) findViewById(R.id.waitReceiveBtn);
        allBtn.setOnClickListener(this);
        waitPayBtn.setOnClickListener(this);
        waitSendBtn.setOnClickListener(this);
        waitReceiveBtn.setOnClickListener(this);

        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayout);


        orderLv = (ListView) findViewById(R.id.orderLv);
        orderLv.setAdapter(adapter = new BaseListAdapter<OrderInfoDto>(orderInfoDtoList, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every view set below must be reset on each bind, or the
                // previous order's values and listeners would show through.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.activity_order_item, null);
                }
                final OrderInfoDto orderInfoDto = getItem(position);
                LinearLayout goodLy = ViewHolder.get(convertView, R.id.goodLy);
                TextView priceTv = ViewHolder.get(convertView, R.id.priceTv);
                // A recycled row still holds the goods views of the order it last showed. Without
                // this clear, goods from several orders would pile up in one row.
                goodLy.removeAllViews();
                Button bottomRightBtn = ViewHolder.get(convertView, R.id.bottomRightBtn);

                // Status "0" gets the pay button, "5" and any status not listed get the tracking
                // button, and "6", "7" and "-1" hide it. The listener is replaced on every bind so
                // it acts on this row's order, not the one the recycled button last served.
                if ("0".equals(orderInfoDto.status)) {
                    bottomRightBtn.setVisibility(View.VISIBLE);
                    bottomRightBtn.setText("立即支付");
                    bottomRightBtn.setTextColor(getResources().getColor(R.color.white));
                    bottomRightBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.teb2d5a_radius2_shape));

                    bottomRightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(OrderActivity.this, PayActivity.class);
                            // Hands over the order whose real_amount already includes postage.
                            intent.putExtra("extra_content", orderInfoDto);
                            intent.putExtra("extra_type", 1);
                            // Returns under payRequestCode, and onActivityResult reloads the list
                            // on RESULT_OK.
                            startActivityForResult(intent, payRequestCode);
                        }
                    });
                } else if ("5".equals(orderInfoDto.status)) {
                    bottomRightBtn.setVisibility(View.VISIBLE);
                    bottomRightBtn.setText("查看物流");
                    bottomRightBtn.setTextColor(getResources().getColor(R.color.t6c6c6c));
                    bottomRightBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.t828282_radius5_shape));

                    bottomRightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(OrderActivity.this, LogisticsActivity.class);
                            intent.putExtra("extra_content", orderInfoDto);
                            startActivity(intent);
                        }
                    });
                } else if ("6".equals(orderInfoDto.status) || "7".equals(orderInfoDto.status)) {
                    bottomRightBtn.setVisibility(View.GONE);
                } else if ("-1".equals(orderInfoDto.status)) {
                    bottomRightBtn.setVisibility(View.GONE);
                } else {
                    bottomRightBtn.setVisibility(View.VISIBLE);
                    bottomRightBtn.setText("查看物流");
                    bottomRightBtn.setTextColor(getResources().getColor(R.color.t6c6c6c));
                    bottomRightBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.t828282_radius5_shape));

                    bottomRightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(OrderActivity.this, LogisticsActivity.class);
                            intent.putExtra("extra_content", orderInfoDto);
                            startActivity(intent);
                        }
                    });
                }

                // For unpaid orders real_amount already holds the postage, added once as the page
                // arrived (getOrderList), so a row drawn again shows the same total.
                BigDecimal realDecimal = new BigDecimal(orderInfoDto.real_amount);
                priceTv.setText("实付：￥" + realDecimal);

                // Inflates a fresh view for each good on every bind, none reused. An order with
                // three goods adds three child views after the clear above.
                for (final GoodDto goodDto : orderInfoDto.goods) {
                    View view = getLayoutInflater().inflate(R.layout.activity_order_good_item, null);
                    TextView nameTv = view.findViewById(R.id.nameTv);
                    TextView goodPriceTv = view.findViewById(R.id.priceTv);
                    TextView numTv = view.findViewById(R.id.numTv);
                    ImageView goodIv = view.findViewById(R.id.goodIv);
                    Button commentBtn = view.findViewById(R.id.commentBtn);
                    // The comment button shows only for goods with is_comment "0" in a status "6"
                    // order. Once a comment is sent and RESULT_OK comes back, the reload redraws
                    // the row from server data.
                    if ("6".equals(orderInfoDto.status) && "0".equals(goodDto.is_comment)) {
                        commentBtn.setVisibility(View.VISIBLE);
                        commentBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(OrderActivity.this, PublishCommentActivity.class);
                                intent.putExtra("extra_content", goodDto);
                                intent.putExtra("extra_id", orderInfoDto.order_id);
                                startActivityForResult(intent, commentRequestCode);
                            }
                        });
                    } else {
                        commentBtn.setVisibility(View.GONE);
                    }

                    nameTv.setText(goodDto.goods_name);
                    numTv.setText("x" + goodDto.goods_nums);
                    goodPriceTv.setText("￥" + goodDto.goods_price);
                    JinLeBao.getInstance().displayImage("http://img.shop.example/" + goodDto.thumbnail, goodIv, R.mipmap.default_list);
                    goodLy.addView(view);
                }

                // A tap anywhere else on the row opens the order detail screen with the same order
                // object.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(OrderActivity.this, OrderDetailActivity.class);
                        intent.putExtra("extra_content", orderInfoDto);
                        startActivity(intent);
                    }
                });

                return convertView;
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Pulling down reloads page one and replaces the list. Pulling up appends the next
                // page at the current offset. Neither shows the request dialog, because the swipe
                // spinner is already showing.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    offset = 1;
                    getOrderList(false, false, currentType);
                } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) { // 上拉加载数据
                    getOrderList(true, false, currentType);
                }
            }
        });

        // Highlights the tab matching the type the screen opened with. The Comment type has no
        // tab, so it highlights nothing here.
        if (JinLeBao.OrderType.All.getType().equals(currentType)) {
            changeBtnTextColor(allBtn);
        } else if (JinLeBao.OrderType.Pay.getType().equals(currentType)) {
            changeBtnTextColor(waitPayBtn);
        } else if (JinLeBao.OrderType.Ship.getType().equals(currentType)) {
            changeBtnTextColor(waitSendBtn);
        } else if (JinLeBao.OrderType.Sign.getType().equals(currentType)) {
            changeBtnTextColor(waitReceiveBtn);
        }

        // The first load shows the request dialog, since no swipe spinner is visible yet.
        getOrderList(false, true, currentType);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // currentType is not read from the new intent. The current filter is reloaded only when it
        // is Pay or All.
        if (JinLeBao.OrderType.Pay.getType().equals(currentType) || JinLeBao.OrderType.All.getType().equals(currentType)) {
            getOrderList(false, true, currentType);
        }
    }

    private void getOrderList(final boolean isLoadMore, boolean isShowDialog, final String type) {
        // A fresh load always starts from page one, whatever pages were fetched before.
        if (!isLoadMore) {
            offset = 1;
        }
        HttpClient.getInstance().getOrderList(JinLeBao.getInstance().getToken(), type, limit + "", offset + "", this, isShowDialog, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                // Stops the spinner whether it came from a swipe or from a tab tap in onClick.
                swipeRefreshLayout.setRefreshing(false);
                // Advances on every successful response. Example: a fresh load asks for page 1 and
                // leaves offset at 2, and the next pull-up asks for page 2 and leaves it at 3. A
                // failed request leaves offset where it was.
                offset++;
                if (isLoadMore) {
                    // An empty load-more only shows a notice and leaves the list as it was.
                    if (response.getData().order_list == null || response.getData().order_list.size() == 0) {
                        Snackbar.make(getView(), getResources().getString(R.string.no_more_data), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // Cleared before the empty check, so an empty result never shows stale rows
                    // behind the empty view.
                    orderInfoDtoList.clear();

                    if (response.getData().order_list == null || response.getData().order_list.size() == 0) {
                        // Picks the empty message and image for the type. The Comment type is
                        // reached only through the intent extra, because no tab sets it. A type
                        // matching none of these shows no empty view.
                        if (JinLeBao.OrderType.All.getType().equals(type)) {
                            showNoDataView("还没有订单哦~", R.mipmap.empty_order);
                        } else if (JinLeBao.OrderType.Pay.getType().equals(type)) {
                            showNoDataView("没有待支付订单哦~", R.mipmap.empty_money);
                        } else if (JinLeBao.OrderType.Comment.getType().equals(type)) {
                            showNoDataView("没有待评价订单哦~", R.mipmap.empty_comments);
                        } else if (JinLeBao.OrderType.Ship.getType().equals(type)) {
                            showNoDataView("没有待发货订单哦~", R.mipmap.empty_car);
                        } else if (JinLeBao.OrderType.Sign.getType().equals(type)) {
                            showNoDataView("没有待签收订单哦~", R.mipmap.empty_sign);
                        }
                    } else {
                        noDataView.setVisibility(View.GONE);
                    }
                }

                if (response.getData().order_list != null) {
                    // For unpaid orders real_amount is overwritten once with real_amount plus
                    // postage, so the row and PayActivity get it. For example, "10.50" plus "8.00"
                    // stores "18.50". Both fields must be numeric strings.
                    for (OrderInfoDto dto : response.getData().order_list) {
                        if ("0".equals(dto.status)) {
                            dto.real_amount = new BigDecimal(dto.real_amount).add(new BigDecimal(dto.postage)) + "";
                        }
                    }
                    orderInfoDtoList.addAll(response.getData().order_list);
                }
                // Runs on both paths, so appended pages and replaced lists both redraw.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError response) {
                // On failure the list and offset stay as they were, and the no-network view is
                // shown over them.
                swipeRefreshLayout.setRefreshing(false);
                showNoNetView();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the four tab buttons are registered with this listener. Each tap sets the highlight
        // and the new filter, then reloads page one below.
        switch (v.getId()) {
            case R.id.waitPayBtn:
                changeBtnTextColor(waitPayBtn);
                currentType = JinLeBao.OrderType.Pay.getType();
                break;
            case R.id.waitSendBtn:
                changeBtnTextColor(waitSendBtn);
                currentType = JinLeBao.OrderType.Ship.getType();
                break;
            case R.id.waitReceiveBtn:
                changeBtnTextColor(waitReceiveBtn);
                currentType = JinLeBao.OrderType.Sign.getType();
                break;
            case R.id.allBtn:
                changeBtnTextColor(allBtn);
                currentType = JinLeBao.OrderType.All.getType();
                break;
        }

        // Started by hand because a tab tap is not a swipe. The response or error handler in
        // getOrderList turns it off.
        swipeRefreshLayout.setRefreshing(true);
        getOrderList(false, false, currentType);
    }

    /**
     * Resets all four tabs to the default colour, then highlights one. selectBtn must be one of
     * the four buttons looked up in initView, which must run first.
     */
    private void changeBtnTextColor(Button selectBtn) {
        allBtn.setTextColor(getResources().getColor(R.color.t333333));
        waitPayBtn.setTextColor(getResources().getColor(R.color.t333333));
        waitSendBtn.setTextColor(getResources().getColor(R.color.t333333));
        waitReceiveBtn.setTextColor(getResources().getColor(R.color.t333333));

        selectBtn.setTextColor(getResources().getColor(R.color.tfe4a7a));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as a cancelled payment or comment, trigger no reload.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case payRequestCode:
                    // After payment, the list is reloaded only when the Pay or All tab is current.
                    // Other tabs keep their list as it is.
                    if (JinLeBao.OrderType.Pay.getType().equals(currentType) || JinLeBao.OrderType.All.getType().equals(currentType)) {
                        getOrderList(false, true, currentType);
                    }
                    break;

                case commentRequestCode:
                    // After a comment, the current filter is reloaded whatever tab is selected, so
                    // the comment button can disappear.
                    getOrderList(false, true, currentType);
                    break;
            }
        }
    }
}
