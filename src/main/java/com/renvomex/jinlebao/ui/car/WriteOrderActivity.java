/*
 * Builds an order-confirmation screen from a PriceDto and a goods list passed in the launching
 * Intent, then submits the order. Gifts are flattened into the goods list. The screen then fetches
 * the address list and, from inside that callback, the usable red packets. Views, header, footer
 * and delivery-time rows are built only after the second request succeeds, because they need its
 * server time. Taps on the address, red-packet and delivery-time rows change the shared fields
 * addressDto, redPacketDto, sendType and sendTime, which feed the displayed totals and the submit
 * parameters. On success the user goes to PayActivity, or back to MainActivity for
 * pay-on-delivery.
 */
package com.renvomex.jinlebao.ui.car;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.CommonSharedPreferences;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.ConsigneeAddressDto;
import com.renvomex.jinlebao.model.dto.FenceDto;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.model.dto.PointDto;
import com.renvomex.jinlebao.model.dto.PriceDto;
import com.renvomex.jinlebao.model.dto.RedPacketDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.ui.home.good.GoodDetailActivity;
import com.renvomex.jinlebao.ui.mine.address.AddressActivity;
import com.renvomex.jinlebao.ui.mine.red.ChooseRedPacketActivity;
import com.renvomex.jinlebao.ui.view.LoadingDialog;
import com.renvomex.jinlebao.util.CommonUtil;
import com.renvomex.jinlebao.util.PointUtil;
import com.renvomex.jinlebao.util.StrParseUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 填写订单
 */
public class WriteOrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes pair startActivityForResult calls with onActivityResult branches; only the
     * address and red-packet codes are used to start an activity here, while the pay-type,
     * send-type and remark branches just handle results carrying those codes.
     */
    private final int requestAddressCode = 1801;
    private final int requestPayTypeCode = 1802;
    private final int requestSendTypeCode = 1803;
    private final int requestRedTypeCode = 1804;
    private final int requestRemarkCode = 1805;

    /**
     * Sent as the "sendtype" parameter; with ASSIGN_SEND_TYPE the chosen slot text in sendTime is
     * also sent as "sendtime".
     */
    public static final int DEFAULT_SEND_TYPE = 1;
    public static final int ASSIGN_SEND_TYPE = 2;
    private int sendType = DEFAULT_SEND_TYPE;

    /**
     * Sent as the "paytype" parameter; payType stays ONLINE_PAY_TYPE unless a pay-type result
     * arrives, and DELIVERY_PAY_TYPE changes where a successful submit navigates.
     */
    public static final int ONLINE_PAY_TYPE = 0;
    public static final int ALI_PAY_TYPE = 1;
    public static final int WX_PAY_TYPE = 2;
    public static final int YD_PAY_TYPE = 3;
    public static final int BALANCE_PAY_TYPE = 4;
    public static final int DELIVERY_PAY_TYPE = 5;
    private int payType = ONLINE_PAY_TYPE;

    private RelativeLayout addressLy;
    private LinearLayout payTypeLy;
    private LinearLayout sendTypeLy;
    private LinearLayout redLy;
    private LinearLayout remarkLy;
    private TextView addressTv;
    private TextView nameTv;
    private TextView payTypeTv;
    private TextView sendTypeTv;
    private TextView redTv;
    private TextView orderDetailTv;

    private TextView redPriceTv;
    private TextView sendDetailTv;
    private EditText remarkTv;
    private ImageView deleteIv;
    private TextView totalPriceTv;

    private TextView switchTv;

    private ImageView switchIv;

    private TextView totalTv;
    private TextView favoredPriceTv;
    private TextView freightTv;
    private ListView goodLv;
    private Button submitOrderBtn;

    /**
     * Rows of the delivery-time dialog, appended by initTimeDialogData and read directly by
     * ListViewAdapter by position.
     */
    private List<String> timeList;         //时间列表
    private ImageView timeIv;

    /**
     * Carries the amount, count, favprice, postage and postage_count strings used for the footer
     * figures and for the total computed in calculatePrice.
     */
    private PriceDto priceDto;

    private BaseListAdapter<GoodDto> adapter;

    private String remark;
    /**
     * Each bought item followed by its gifts, in intent order; it backs both the goods list and
     * the "goods" submit parameter, which skips gifts.
     */
    private List<GoodDto> goodDtoList;
    private List<GoodDto> tempList ;
    /**
     * Null until a default address is found or one is picked; whether it can be used for the order
     * is tracked separately in isChooseAddress.
     */
    private ConsigneeAddressDto addressDto;
    private List<ConsigneeAddressDto> addressDtoList;
    private List<RedPacketDto> redPacketDtoList;

    /**
     * Selected red packet or null; it drives calculatePrice, calculatePriceBackBoolean, the
     * red-packet texts and the optional "red" parameter.
     */
    private RedPacketDto redPacketDto;
    /**
     * Taken from the red-packet response and parsed as epoch seconds in initTimeDialogData; it is
     * also passed to ChooseRedPacketActivity.
     */
    private String serverTime;
    private String sendTime;

    /**
     * True only when updateAddress found addressDto inside the store fence; submit is refused
     * while it is false.
     */
    private boolean isChooseAddress;
    private  CommonSharedPreferences commonSharedPreferences;


    /**
     * Lists are created here so getData and initTimeDialogData can append to them without null
     * checks.
     */
    public WriteOrderActivity() {
        super(R.layout.activity_write_order);
        timeList =  new ArrayList<>();
        goodDtoList = new ArrayList<>();
    }

    /**
     * Copies each intent good into goodDtoList followed by its gifts, marking those gift objects
     * with isGift. Example: [A with gifts g1, g2; B] becomes [A, g1, g2, B], with only g1 and g2
     * flagged.
     */
    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("填写订单");
        priceDto = (PriceDto)getIntent().getSerializableExtra("content");
        tempList = (List<GoodDto>) getIntent().getSerializableExtra("extra_content");

        for (int i = 0; i < tempList.size(); i++) {
            goodDtoList.add(tempList.get(i));
            if (tempList.get(i).gifts != null && tempList.get(i).gifts.size() != 0) {
                for (int j = 0; j < tempList.get(i).gifts.size(); j++) {
                    GoodDto tempDto = tempList.get(i).gifts.get(j);
                    tempDto.isGift = true;//isGift,为真则为赠品
                    goodDtoList.add(tempDto);
                }
            }
        }
    }



    /**
     * Only starts the network loading; every view except the toolbar is found later in
     * initViewAfterRequest. initHeadAndFoot reads commonSharedPreferences, so it must be assigned
     * before the response callbacks reach that method.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        requestAddressAndTime();
        commonSharedPreferences = new CommonSharedPreferences(this);
    }



    /**
     * Fills timeList with hourly slots starting at the estimated arrival hour. Before
     * LOGISTICS_START_TIME the slots start at that hour today; at or after LOGISTICS_REST_TIME
     * they start at LOGISTICS_START_TIME tomorrow; otherwise they start at the arrival hour
     * itself. Example: an arrival at 14:25 between those hours gives a first slot of 14:00-15:00,
     * an hour already partly gone.
     */
    private void initTimeDialogData() {
        // serverTime is read as seconds and GOOD_ARRIVE_TIME as minutes; the sum is multiplied by
        // 1000 to give the milliseconds Date expects. A null or non-numeric serverTime makes
        // Long.parseLong throw NumberFormatException.
        long arriveTime = (Long.parseLong(serverTime) + JinLeBao.GOOD_ARRIVE_TIME*60)*1000;
        String data;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(arriveTime));
        int startHour;
        boolean isToday = true;
        if(calendar.get(Calendar.HOUR_OF_DAY) < JinLeBao.LOGISTICS_START_TIME){
            isToday = true;
            startHour = JinLeBao.LOGISTICS_START_TIME;
        }else if(calendar.get(Calendar.HOUR_OF_DAY) >= JinLeBao.LOGISTICS_REST_TIME){
            isToday = false;
            startHour = JinLeBao.LOGISTICS_START_TIME;
        }else{
            isToday = true;
            startHour = calendar.get(Calendar.HOUR_OF_DAY);
        }
        // The default-delivery row is added only for start hours 8 to 19, so the row count and
        // what row 0 holds depend on startHour.
        if(startHour >= 8 && startHour<=19) {
            timeList.add("默认配送|下单后30分钟送达");
        }
        // One row per whole hour up to LOGISTICS_REST_TIME. With startHour 17 and a rest hour of 20
        // this gives 17:00-18:00, 18:00-19:00 and 19:00-20:00, each prefixed with 明天 when the slots
        // fall on the next day. Rows are appended to timeList, which is filled once per successful
        // load.
        for (int i = startHour; i < JinLeBao.LOGISTICS_REST_TIME; i++) {
            // Appends 明天 to tomorrow's slots; the hour arithmetic does not wrap, so the last slot
            // can end at hour 24 or beyond.
            if (isToday) {
                data = i + ":00" + "-" + (i + 1) + ":00";
            } else {
                data = "明天" + i + ":00" + "-" + (i + 1) + ":00";
            }
            timeList.add(data);
        }
    }

    /**
     * A new CommonSharedPreferences helper replaces the previous one on every resume; onClick
     * writes through whichever instance is current.
     */
    @Override
    protected void onResume() {
        super.onResume();
        commonSharedPreferences = new CommonSharedPreferences(this);
    }

    /**
     * Two requests run in sequence: the address list first, then the red packets usable for
     * priceDto.amount. The loading dialog closes on the second success or on either error. If
     * either fails, initViewAfterRequest never runs, so the list stays empty and the view fields
     * stay null.
     */
    private void requestAddressAndTime(){
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.setTitle("加载中");
        loadingDialog.show();
        HttpClient.getInstance().getAddressList(JinLeBao.getInstance().getToken(), this, true, new HttpClient.ResponseListener() {

            // The red-packet request is issued before the default-address loop below runs.
            // initViewAfterRequest later reads addressDto through updateAddress, so the address is
            // expected to be chosen by the time the red-packet response is handled.
            @Override
            public void onResponse(Bean response) {
                addressDtoList = response.data.address_list;
                HttpClient.getInstance().getRedUseList(priceDto.amount, WriteOrderActivity.this, false, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        // serverTime arrives with the red-packet data, which is why the time rows
                        // and arrival text are built only after this response.
                        serverTime = response.data.server_time;
                        redPacketDtoList = response.data.use_red;

                        // Only the first packet is considered for automatic selection, and only
                        // when its used field equals "1"; otherwise nothing is preselected. The
                        // constant-first equals keeps a null used field from throwing.
                        if(redPacketDtoList!=null&&redPacketDtoList.size()>0){
                            RedPacketDto firstPacket = redPacketDtoList.get(0);
                            if(("1").equals(firstPacket.used)){
                                firstPacket.isSelected = true;
                                redPacketDto = firstPacket;
                            }
                        }
                        loadingDialog.dismiss();
                        initViewAfterRequest();
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {
                        loadingDialog.dismiss();
                    }
                });
                //选择默认收货地址
                for(ConsigneeAddressDto address : addressDtoList){
                    // The first address that CommonUtil judges default wins; if none qualifies,
                    // addressDto stays null and the header asks the user to choose.
                    if(CommonUtil.judgeAddressIsDefault(address)){
                        addressDto = address;
                        break;
                    }
                }

            }

            @Override
            public void onErrorResponse(VolleyError response) {
                loadingDialog.dismiss();
            }

        });



    }

    /**
     * Finds the submit button, list and total label, shows the computed total, then adds the
     * header and footer before setAdapter. goodLv must be found before initHeadAndFoot uses it,
     * and older ListView versions reject headers added after an adapter is set.
     */
    private void initViewAfterRequest() {
        submitOrderBtn = (Button) findViewById(R.id.submitOrderBtn);
        submitOrderBtn.setOnClickListener(this);
        goodLv = (ListView) findViewById(R.id.goodLv);
        totalPriceTv = (TextView) findViewById(R.id.totalPriceTv);
        totalPriceTv.setOnClickListener(this);
        totalPriceTv.setText("合计：￥" + calculatePrice());

        initHeadAndFoot();
        goodLv.setAdapter(adapter = new BaseListAdapter<GoodDto>(goodDtoList, this) {
            // Positions here index goodDtoList directly, so the click handler's
            // goodDtoList.get(position) and getItem(position) refer to the same good, gift rows
            // included.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A row layout is inflated only when there is no recycled view; the name, quantity
                // and gift badge are then set on every bind.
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
                if (goodDto.isGift == true) {
                    sendGoodTv.setVisibility(View.VISIBLE);
                }else {
                    sendGoodTv.setVisibility(View.GONE);
                }
                // The price text is written only when CommonUtil.getSalePrice returns a non-empty
                // string.
                if(!TextUtils.isEmpty(CommonUtil.getSalePrice(goodDto))){
                    priceTv.setText("￥" + CommonUtil.getSalePrice(goodDto));
                }
                // The image address is a fixed prefix followed by the thumbnail path;
                // R.mipmap.default_list is passed along as the third argument.
                JinLeBao.getInstance().displayImage("http://img.example/"+goodDto.thumbnail,goodIv, R.mipmap.default_list);

                // Tapping any row, including a gift, opens GoodDetailActivity for that row's
                // goods_id under the "extra_id" key.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(WriteOrderActivity.this, GoodDetailActivity.class);
                        intent.putExtra("extra_id", goodDtoList.get(position).goods_id);
                        startActivity(intent);
                    }
                });

                return convertView;
            }
        });
    }

    /**
     * The header shows the address and a hint icon; the footer shows the delivery time, red
     * packet, remark and price breakdown. Each hint icon is visible while its preference flag is
     * 0, and onClick sets that flag to 1 on the first tap. timeList is also filled here, and rows
     * are appended rather than replaced, so calling this again would duplicate them.
     */
    private void initHeadAndFoot(){
        /**
         * 头部代码开始
         */
        View headView = getLayoutInflater().inflate(R.layout.activity_write_order_head,null);
        // The pointer icon stays visible until the user first opens the address picker.
        switchTv = headView.findViewById(R.id.switch_tv);
        switchIv = headView.findViewById(R.id.switch_iv);
        if(commonSharedPreferences.get("select_delivery_address")==0) {
            switchIv.setVisibility(View.VISIBLE);
        }else {
            switchIv.setVisibility(View.GONE);
        }
        nameTv = headView.findViewById(R.id.nameTv);
        addressTv = headView.findViewById(R.id.addressTv);
        orderDetailTv = headView.findViewById(R.id.orderDetailTv);
        addressLy = headView.findViewById(R.id.addressLy);
        addressLy.setOnClickListener(this);
        // updateAddress writes nameTv, addressTv and orderDetailTv, so they must be found before
        // this call.
        updateAddress();
        goodLv.addHeaderView(headView);
        /**
         * 头部代码结束
         */

        /**
         * 底部代码开始
         */
        View footView = getLayoutInflater().inflate(R.layout.activity_write_order_foot,null);
        // Footer views are looked up on the inflated footer, not through findViewById on the
        // activity.
        remarkLy = footView.findViewById(R.id.remarkLy);
        sendTypeLy = footView.findViewById(R.id.sendTypeLy);
        redLy = footView.findViewById(R.id.redLy);

        payTypeTv = footView.findViewById(R.id.payTypeTv);
        sendTypeTv = footView.findViewById(R.id.sendTypeTv);
        timeIv = footView.findViewById(R.id.time_iv);
        // The same first-use rule as the address hint, keyed on "select_delivery_time", which the
        // send-type case of onClick sets to 1.
        if(commonSharedPreferences.get("select_delivery_time")==0) {
            timeIv.setVisibility(View.VISIBLE);
        }else {
            timeIv.setVisibility(View.GONE);
        }
        redTv = footView.findViewById(R.id.redTv);
        redPriceTv = footView.findViewById(R.id.redPriceTv);
        sendDetailTv = footView.findViewById(R.id.sendDetailTv);
        totalTv = footView.findViewById(R.id.totalTv);
        favoredPriceTv = footView.findViewById(R.id.favoredPriceTv);
        freightTv = footView.findViewById(R.id.freightTv);
        remarkTv = footView.findViewById(R.id.remarkTv);
        deleteIv = footView.findViewById(R.id.delete_iv);
        // Needs serverTime, so it can only run after the red-packet response; it appends to
        // timeList.
        initTimeDialogData();
        // Caps the remark at 24 characters. temp holds the sequence passed to beforeTextChanged,
        // and its length is checked after the change. When the limit is exceeded, a toast is shown
        // and the character just before the cursor, normally the one just typed, is deleted.
        TextWatcher textWatcher = new TextWatcher() {
            private CharSequence temp;
            private int editStart;
            private int editEnd;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                temp = charSequence;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                editStart = remarkTv.getSelectionStart();
                editEnd = remarkTv.getSelectionEnd();

                if(temp.length() > 24){
                    Toast.makeText(WriteOrderActivity.this, "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT).show();
                    editable.delete(editStart - 1, editEnd);
                    int tempSelection = editStart;
                    remarkTv.setText(editable);
                    remarkTv.setSelection(tempSelection);
                }

                // The clear icon is shown while there is text; tapping it empties the remark,
                // which runs this watcher again with no text and hides the icon. Its click
                // listener is set again on each edit.
                if(temp.length() > 0) {
                    deleteIv.setVisibility(View.VISIBLE);
                    deleteIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            remarkTv.setText("");
                            deleteIv.setVisibility(View.GONE);
                        }
                    });
                }else {
                    deleteIv.setVisibility(View.GONE);
                }
            }
        };


        remarkTv.addTextChangedListener(textWatcher);



        sendTypeLy.setOnClickListener(this);
        remarkLy.setOnClickListener(this);
        redLy.setOnClickListener(this);

        // The footer figures are shown as given: goods total from count, discount from favprice,
        // red-packet reduction from redPacketDto, and freight from the same threshold test used by
        // calculatePrice.
        totalTv.setText("￥" + priceDto.count);

        if(redPacketDto!=null){
            redTv.setText("红包已减免" + redPacketDto.amount + "元");
            redPriceTv.setText("-￥" + redPacketDto.amount);
        }else{
            redTv.setText("当前没有选择红包");
            redPriceTv.setText("-￥0" );
        }
        favoredPriceTv.setText("-￥" + priceDto.favprice);
        // Freight is shown as zero when calculatePriceBackBoolean reports that the amount after
        // the red packet reaches postage_count.
        if(calculatePriceBackBoolean()){
            freightTv.setText("￥0");
        }else{
            freightTv.setText("￥" + priceDto.postage);
        }
        sendDetailTv.setText("预计" + CommonUtil.getGoodArriveTime(serverTime) + "送达");
        goodLv.addFooterView(footView);
    }

    /**
     * Three cases leave the header asking for an address and isChooseAddress false: no address, no
     * fence for the current store, or an address point outside the fence polygon. Only an address
     * inside the fence fills in contact, phone, full address and the goods count, and that count
     * includes gifts. Example: two goods plus one gift shows 订单详情（3）.
     */
    private void updateAddress() {
        if(addressDto == null){
            isChooseAddress = false;
            nameTv.setText("");
            addressTv.setText("请选择收货地址");
        }else{
            FenceDto fenceDto = CommonUtil.getFenceAccordingStore();
            if(fenceDto == null){
                isChooseAddress = false;
                nameTv.setText("");
                addressTv.setText("请选择收货地址");
            }else{
                List<LatLng> lngList = new ArrayList<>();//围栏顶点列表
                // The fence polygon is built from the points in their listed order, each as a
                // latitude/longitude vertex.
                for(PointDto pointDto : fenceDto.points){
                    lngList.add(new LatLng(pointDto.lat, pointDto.lng));
                }
                LatLng latLng = new LatLng(addressDto.point.lat, addressDto.point.lng);
                boolean isInFence = PointUtil.PtInPolygon(latLng, lngList);
                if(isInFence){
                    isChooseAddress = true;
                    nameTv.setText(addressDto.contact + "    " + addressDto.telephone);
                    addressTv.setText(addressDto.address + addressDto.ainfo);
                    orderDetailTv.setText("订单详情（" + goodDtoList.size() + "）");
                }else{
                    isChooseAddress = false;
                    nameTv.setText("");
                    addressTv.setText("请选择收货地址");
                }
            }
        }
    }

    /**
     * Each case depends on views bound in initViewAfterRequest, so clicks only come from views
     * that exist after both requests have succeeded.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {

            // Marks the address hint as used, hides it, and opens AddressActivity in order mode;
            // the chosen address comes back under requestAddressCode.
            case R.id.addressLy:
                commonSharedPreferences.put("select_delivery_address",1);
                switchIv.setVisibility(View.GONE);
                intent = new Intent(this, AddressActivity.class);
                intent.putExtra("extra_type", AddressActivity.ORDER_IN_TYPE);
                startActivityForResult(intent, requestAddressCode);
                break;
            // Passes serverTime and the current packet list, with its isSelected flags, to the
            // chooser; the selection comes back under requestRedTypeCode.
            case R.id.redLy:
                intent = new Intent(this, ChooseRedPacketActivity.class);
                intent.putExtra("extra_id", serverTime);
                intent.putExtra("extra_content", (Serializable) redPacketDtoList);
                startActivityForResult(intent, requestRedTypeCode);
                break;
            case R.id.submitOrderBtn:
                // addressDto is non-null whenever isChooseAddress is true, so the "addr" lookup
                // below cannot meet a null address.
                if(isChooseAddress == false){
                    Snackbar.make(getView(),"请先选择1个收货地址", Snackbar.LENGTH_LONG).show();
                    return;
                }
                //submitOrder
                Map<String,String> param = new HashMap<>();
                // Parameters are collected as strings; "red" and "sendtime" are added only when a
                // packet is selected or a slot is assigned.
                param.put("token", JinLeBao.getInstance().getToken());
                param.put("store", JinLeBao.getInstance().getStore());
                param.put("sendtype", "" + sendType);
                param.put("paytype", "" + payType);
                param.put("addr", addressDto.address_id);
                param.put("device", "android");
                param.put("version", "21");
                param.put("remark", remarkTv.getText().toString());
                if(redPacketDto!=null){
                    param.put("red",redPacketDto.record_id);
                }
                if(sendType == ASSIGN_SEND_TYPE) {
                    param.put("sendtime", sendTime);
                }
                // Builds an object text mapping each non-gift goods_id to its quantity. Example: A
                // "12" x2, a gift, then B "7" x1 gives {"12":2,"7":1}. If every row is a gift,
                // goods stays "" and is sent empty.
                String goods = "";
                for (GoodDto dto : goodDtoList) {

                    if(dto.isGift==false) {
                        if (TextUtils.isEmpty(goods)) {
                            goods = goods + "{" + "\"" + dto.goods_id + "\"" + ":" + dto.goods_nums;
                        } else {
                            goods = goods + "," + "\"" + dto.goods_id + "\"" + ":" + dto.goods_nums;
                        }
                    }
                }
                if(!TextUtils.isEmpty(goods)){
                    goods = goods + "}";
                }
                param.put("goods", goods);
                // On success, pay-on-delivery returns to the existing MainActivity and clears the
                // activities above it; every other pay type opens PayActivity with the returned
                // order_info. The error callback leaves the screen unchanged.
                HttpClient.getInstance().submitOrder(param, WriteOrderActivity.this, true, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        if(payType==DELIVERY_PAY_TYPE){
                            Intent intent = new Intent(WriteOrderActivity.this, MainActivity.class);
                            //清除MainActivity之上的activity
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }else{
                            Intent intent = new Intent(WriteOrderActivity.this, PayActivity.class);
                            intent.putExtra("extra_content", response.data.order_info);
                            startActivity(intent);
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {

                    }
                });
                break;
            // Hides the time hint, then shows a bottom dialog as wide as the screen and 0.45 of
            // its height. Example: a 1920-pixel-high display gives 864 pixels. The layout
            // parameters are applied after show.
            case R.id.sendTypeLy:
                commonSharedPreferences.put("select_delivery_time",1);
                timeIv.setVisibility(View.GONE);
                LinearLayout dialog_layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_header,null);
                final Dialog dialog = new AlertDialog.Builder(this, R.style.Dialog_style).create();
                dialog.show();
                Window window = dialog.getWindow();
                window.setGravity(Gravity.BOTTOM);

                dialog.setContentView(dialog_layout);

                Display display = this.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高

                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值

                lp.width  = display.getWidth();       // 宽度设置为屏幕宽度
                lp.height = (int) (display.getHeight()*0.45);        // 高度设置为屏幕的0.45

                dialog.getWindow().setAttributes(lp);

                ImageView imageView = dialog_layout.findViewById(R.id.dialog_delete_iv);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // A new adapter is made each time the dialog opens, so the highlighted row is
                // restored from the footer text below, not from earlier adapter state.
                ListView listView = dialog_layout.findViewById(R.id.list_view);
                final ListViewAdapter adapter = new ListViewAdapter();
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Row 0 always shows the estimated arrival text rather than its own label,
                        // whatever that row holds. As in the SendTypeActivity result, row 0 is the
                        // default type and a later row the assigned type with its slot as sendTime.
                        if(position>0) {
                            // A slot row stores its own text both as the footer text plus 送达 and
                            // as sendTime; that footer text is what the matching loop below looks
                            // for the next time the dialog opens.
                            sendDetailTv.setText(timeList.get(position) + "送达");
                            sendType = ASSIGN_SEND_TYPE;
                            sendTime = timeList.get(position);
                        }else {
                            sendDetailTv.setText("预计" + CommonUtil.getGoodArriveTime(serverTime) + "送达");
                            sendType = DEFAULT_SEND_TYPE;
                        }
                        adapter.setCurrentItem(position);
                        adapter.setClick(true);
                        dialog.dismiss();
                    }
                });

                // Finds the row whose text plus 送达 equals the footer text, keeping the last match.
                // The default text starts with 预计, so it matches no row and pos stays 0. Example:
                // a footer of 15:00-16:00送达 selects the row 15:00-16:00.
                int pos = 0;
                for (int i=0; i<timeList.size(); i++) {
                    if (sendDetailTv.getText().toString().equals(timeList.get(i) + "送达")) {
                        pos = i;
                        System.out.print(pos + "");
                    }
                }
                adapter.setCurrentItem(pos);
                adapter.setClick(true);
                adapter.notifyDataSetChanged();
                // Scrolls so the selected row sits one pixel below the list's top edge.
                listView.setSelectionFromTop(pos,1);

                break;


        }

    }

    /**
     * Only RESULT_OK results are handled; any other result leaves the order state unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A returned address replaces the current one only when present; isHasAddress
                // defaults to true, and false clears the address. updateAddress then repeats the
                // fence check for whatever remains.
                case requestAddressCode:
                    if(null != data.getSerializableExtra("extra_content")){
                        addressDto = (ConsigneeAddressDto) data.getSerializableExtra("extra_content");
                    }
                    boolean isHasAddress = data.getBooleanExtra("isHasAddress",true);
                    if(!isHasAddress){
                        addressDto = null;
                    }
                    updateAddress();
                    break;
                // Any returned code becomes payType, but only ONLINE_PAY_TYPE and
                // DELIVERY_PAY_TYPE update the label.
                case requestPayTypeCode:
                    payType = data.getIntExtra("extra_content", ONLINE_PAY_TYPE);
                    switch (payType) {
                        case ONLINE_PAY_TYPE:
                            payTypeTv.setText(getResources().getString(R.string.online_pay_type));
                            break;
                        case DELIVERY_PAY_TYPE:
                            payTypeTv.setText(getResources().getString(R.string.delivery_pay_type));
                            break;
                    }
                    break;
                // The assigned-slot text is shown with 预计 before it, so the dialog's matching loop
                // later finds no row for it and highlights row 0.
                case requestSendTypeCode:
                    sendType = data.getIntExtra("extra_type",DEFAULT_SEND_TYPE);
                    sendTime = data.getStringExtra("extra_content");
                    switch (sendType) {
                        case DEFAULT_SEND_TYPE:
                            sendDetailTv.setText("预计" + CommonUtil.getGoodArriveTime(serverTime) + "送达");
                            break;
                        case ASSIGN_SEND_TYPE:
                            sendDetailTv.setText("预计" + sendTime + "送达");
                            break;
                    }
                    break;
                // A null result clears every packet's selection flag; otherwise only the packet
                // with the same record_id stays selected. The red-packet texts, freight and total
                // are then recomputed, because the packet changes the amount tested against the
                // free-freight threshold.
                case requestRedTypeCode:
                    redPacketDto = (RedPacketDto) data.getSerializableExtra("extra_content");
                    if (redPacketDto == null) {
                        for (RedPacketDto dto : redPacketDtoList) {
                            dto.isSelected = false;
                        }
                    } else {
                        for (RedPacketDto dto : redPacketDtoList) {
                            if (redPacketDto.record_id.equals(dto.record_id)) {
                                dto.isSelected = true;
                            } else {
                                dto.isSelected = false;
                            }
                        }
                    }

                    if(redPacketDto!=null){
                        redTv.setText("红包已减免" + redPacketDto.amount + "元");
                        redPriceTv.setText("-￥" + redPacketDto.amount);
                    }else{
                        redTv.setText("当前没有红包可用");
                        redPriceTv.setText("-￥0");
                    }
                    if(calculatePriceBackBoolean()){
                        freightTv.setText("￥0");
                    }else{
                        freightTv.setText("￥" + priceDto.postage);
                    }
                    totalPriceTv.setText("合计：￥" + calculatePrice());

                    break;
                // The remark field is filled from the result, which runs its length watcher.
                case requestRemarkCode:
                    remark = data.getStringExtra("remark");
                    remarkTv.setText(data.getStringExtra("remark"));
                    break;
            }
        }
    }
    /**
     * Adds postage when the amount after any red packet is below postage_count, and formats the
     * result to two decimals. Example: amount 30, threshold 39, postage 5 gives 35.00; amount 45
     * with a 10 red packet gives 35 below 39, so 40.00. A non-numeric amount string makes the
     * BigDecimal constructor throw.
     */
    private String calculatePrice(){


        DecimalFormat dcmFmt = new DecimalFormat("0.00");

        Log.v(JinLeBao.APP_TAG,priceDto.amount + "!!!!!!!!!" + priceDto.postage_count + "######"+priceDto.postage);

        float total;
        if(StrParseUtil.parseFloat(priceDto.amount) < StrParseUtil.parseFloat(priceDto.postage_count)){
            total = StrParseUtil.parseFloat(priceDto.amount) + StrParseUtil.parseFloat(priceDto.postage);
        }else{
            total = StrParseUtil.parseFloat(priceDto.amount);
        }
        if(redPacketDto == null){
            return dcmFmt.format(total);
        }

        BigDecimal redAmount = new BigDecimal(redPacketDto.amount);
        BigDecimal amount = new BigDecimal(priceDto.amount);
        // Subtracting in BigDecimal before the float conversion avoids float rounding in the
        // difference itself; the result is still formatted as a float.
        float afterRed =amount.subtract(redAmount).floatValue();

        if(afterRed < StrParseUtil.parseFloat(priceDto.postage_count)){
            afterRed += StrParseUtil.parseFloat(priceDto.postage);
        }
        return dcmFmt.format(afterRed);
    }

    /**
     * Returns true when freight is waived, using the same test as calculatePrice: the amount, less
     * any red packet, compared with postage_count. Example: amount 45, red 10, threshold 39 gives
     * 35, so the result is false and postage is shown.
     */
    private boolean calculatePriceBackBoolean(){
        if(redPacketDto == null){
            Log.v(JinLeBao.APP_TAG,priceDto.amount + "||||!" + priceDto.postage_count);
            if(StrParseUtil.parseFloat(priceDto.amount) < StrParseUtil.parseFloat(priceDto.postage_count)){
                return false;
            }else{
                return true;
            }

        }else{

            BigDecimal redAmount = new BigDecimal(redPacketDto.amount);
            BigDecimal amount = new BigDecimal(priceDto.amount);
            float afterRed =amount.subtract(redAmount).floatValue();

            if(afterRed < StrParseUtil.parseFloat(priceDto.postage_count)){
                return false;
            }else{
                return true;
            }
        }
    }

    /**
     * Rows come straight from timeList. A row is highlighted in pink with a tick only when it is
     * mCurrentItem and isClick is true; all others are gray with no tick.
     */
    class ListViewAdapter extends BaseAdapter {
        private int mCurrentItem=0;
        private boolean isClick=false;
        @Override
        public int getCount() {
            return timeList.size();
        }

        @Override
        public Object getItem(int position) {
            return timeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A ListViewHolder is stored in the tag of each newly inflated row, so recycled rows skip
         * the view lookups.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewHolder listViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_send_type_item, null);
                listViewHolder = new ListViewHolder();
                listViewHolder.textView = convertView.findViewById(R.id.contentTv);
                listViewHolder.imageView = convertView.findViewById(R.id.is_selected);
                convertView.setTag(listViewHolder);
            } else {
                listViewHolder = (ListViewHolder) convertView.getTag();
            }
            listViewHolder.textView.setText(timeList.get(position));

            if (mCurrentItem == position&&isClick) {
                listViewHolder.textView.setTextColor(Color.parseColor("#f06183"));
                listViewHolder.imageView.setVisibility(View.VISIBLE);
                this.notifyDataSetChanged();
            }else {
                listViewHolder.textView.setTextColor(Color.parseColor("#545454"));
                listViewHolder.imageView.setVisibility(View.GONE);
                this.notifyDataSetChanged();
            }
            return convertView;
        }

        /**
         * Only records the index; the row highlight changes on the next getView pass.
         */
        public void setCurrentItem(int currentItem) {
            mCurrentItem = currentItem;
        }
        /**
         * The highlight needs this flag as well as the index; it starts false, and the dialog code
         * sets it to true.
         */
        public void setClick(boolean click){
            isClick = click;
        }

        public boolean getClick(){
            return isClick;
        }
    }

    /**
     * Holds the text and tick views of one time row.
     */
    class ListViewHolder {
        private TextView textView;
        private ImageView imageView;
    }
    /**
     * An ArrayAdapter that inflates a new row from mResourceId on every call, with no recycling,
     * and writes the time string into its contentTv view.
     */
    class TimeAdapter extends ArrayAdapter<String> {
        private int mResourceId;

        public TimeAdapter(Context context, int textViewResourceId,
                           List<String> objects) {
            super(context, textViewResourceId, objects);
            mResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String time = getItem(position);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(mResourceId, null);
            TextView text = view.findViewById(R.id.contentTv);
            text.setText(time);
            return view;
        }
    }
}
