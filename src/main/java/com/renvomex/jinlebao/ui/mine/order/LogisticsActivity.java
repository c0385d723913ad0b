/*
 * Shows the delivery timeline for the one order passed in the launching intent. getData reads that
 * order, initView asks the server for its status entries, and the list is built only when the
 * response arrives: a header with the order number and pay time, then one row per entry in
 * logisticsDtoList. An order with no entries gets one locally built entry dated at the order's
 * creation time, so the list is never empty once it is shown. If the request fails, no list is
 * built.
 */
package com.renvomex.jinlebao.ui.mine.order;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.LogisticsDto;
import com.renvomex.jinlebao.model.dto.OrderInfoDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class LogisticsActivity extends BaseActivity {
    private TextView orderTv;
    private TextView timeTv;
    private ListView logisticsLv;


    /**
     * Filled only in onResponse, before initViewAfterRequest binds the adapter to it, so the
     * adapter never sees a half-filled list.
     */
    private List<LogisticsDto> logisticsDtoList = new ArrayList<>();
    private BaseListAdapter<LogisticsDto> adapter;
    private OrderInfoDto orderInfoDto;

    public LogisticsActivity() {
        super(R.layout.activity_logistics);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("订单跟踪");
        // Must be set here before initView runs, because getLogistics reads order_id from it and
        // initLvHead reads order_no and pay_time.
        orderInfoDto = (OrderInfoDto) getIntent().getSerializableExtra("extra_content");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        getLogistics();
    }

    private void initViewAfterRequest() {
        logisticsLv = (ListView) findViewById(R.id.logisticsLv);
        // The header goes in before setAdapter; older ListView versions reject a header added
        // after the adapter is set.
        initLvHead();
        logisticsLv.setAdapter(adapter = new BaseListAdapter<LogisticsDto>(logisticsDtoList, this) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.activity_logistics_item, null);
                }
                final LogisticsDto logisticsDto = getItem(position);
                TextView timeTv = ViewHolder.get(convertView, R.id.timeTv);
                TextView contentTv = ViewHolder.get(convertView, R.id.contentTv);
                ImageView chooseIv = ViewHolder.get(convertView, R.id.chooseIv);
                View lineView = ViewHolder.get(convertView, R.id.lineView);

                timeTv.setText(CommonUtil.getStringTime(logisticsDto.create_time, ""));

                // Positions here count entries only, because ListView shifts them past the header.
                // The last entry hides its connecting line so the timeline stops at the final dot;
                // with one entry, that row is both first and last.
                if (position == logisticsDtoList.size() - 1) {
                    lineView.setVisibility(View.GONE);

                } else {
                    lineView.setVisibility(View.VISIBLE);
                }


                // Only the first entry gets the highlight colour and dot; every other row is set
                // back to grey because recycled rows keep their old styling.
                if (position == 0) {
                    contentTv.setTextColor(getResources().getColor(R.color.teb2d5a));
                    chooseIv.setImageDrawable(getResources().getDrawable(R.mipmap.time_axis));
                } else {
                    contentTv.setTextColor(getResources().getColor(R.color.t333333));
                    chooseIv.setImageDrawable(getResources().getDrawable(R.mipmap.time_axis_grey));
                }


                contentTv.setText(logisticsDto.content);


                return convertView;
            }
        });
    }

    private void initLvHead() {
        View headView = getLayoutInflater().inflate(R.layout.activity_logistics_head, null);
        orderTv = headView.findViewById(R.id.orderTv);
        timeTv = headView.findViewById(R.id.timeTv);


        orderTv.setText("订单号：" + orderInfoDto.order_no);
        timeTv.setText(CommonUtil.getStringTime(orderInfoDto.pay_time, ""));
        logisticsLv.addHeaderView(headView);
    }

    private void getLogistics() {
        HttpClient.getInstance().getLogistics(JinLeBao.getInstance().getToken(), orderInfoDto.order_id, this, true,
                new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        // Both a null and an empty status list fall back to the single built
                        // entry. Its time comes from the order itself, not from the server
                        // response.
                        if (response.getData().order_status == null || response.getData().order_status.size() == 0) {
                            //没有物流信息，自己构造一条数据
                            LogisticsDto logisticsDto = new LogisticsDto();
                            logisticsDto.content = "商品准备中";
                            logisticsDto.create_time = orderInfoDto.create_time;
                            logisticsDtoList.add(logisticsDto);
                        } else {
                            logisticsDtoList.addAll(response.getData().order_status);
                        }
                        // Built only here, after the list is filled, so the header and rows are
                        // created once with data present.
                        initViewAfterRequest();
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {

                    }
                });
    }
}
