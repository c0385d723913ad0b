/*
 * Shows the account screen, with the balance and the recharge and spending totals in a list header
 * and the user's money records below it. On creation two requests go out, one for the records and
 * one for the balance. Each success sets its own flag, and whichever answers second builds the
 * list, because the build needs both. When the screen is restarted both requests run again and
 * update the built views in place, or build them if the first pass never finished.
 */
package com.renvomex.jinlebao.ui.mine.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.RecordDto;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.util.CommonUtil;
import com.renvomex.jinlebao.util.StrParseUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountManageActivity extends BaseActivity implements View.OnClickListener {


    private Button rechargeBtn;
    private TextView overTv;
    private TextView rechargeTv;
    private TextView consumeTv;
    private ListView accountLv;
    private BaseListAdapter<RecordDto> adapter;
    /**
     * Starts empty. The first records response replaces it, and after the adapter is built it is
     * only refilled in place.
     */
    private List<RecordDto> recordDtoList = new ArrayList<>();
    /**
     * These two flags are set by the records and balance callbacks, and initViewAfterRequest
     * builds views only when both are true. No shown code resets them to false.
     */
    private boolean overListRequestSuccess;
    private boolean overRequestSuccess;
    /**
     * Latest user data from the balance request. updateHeadView reads over, recharge_money and
     * cost_money from it.
     */
    private UserDto userDto;



    public AccountManageActivity() {
        super(R.layout.activity_account_manage);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("账户管理");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        HttpClient.getInstance().getRecord(JinLeBao.getInstance().getToken(), AccountManageActivity.this, true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                // Reassigning here comes before any adapter is given the list, since the adapter
                // is only created once both flags are true.
                recordDtoList = response.data.cost_record;
                overListRequestSuccess = true;
                initViewAfterRequest();
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
        HttpClient.getInstance().getOver(JinLeBao.getInstance().getToken(), AccountManageActivity.this, true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                overRequestSuccess = true;
                userDto = response.data.user;
                // Either callback may arrive first. Calling initViewAfterRequest from both lets
                // the later one do the build.
                initViewAfterRequest();

            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });

    }

    /**
     * Runs when the screen comes back after being stopped, such as after the recharge screens. It
     * refreshes the records and balance, and builds the views if they were not built yet (a first
     * request failed or had not answered).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        HttpClient.getInstance().getRecord(JinLeBao.getInstance().getToken(), AccountManageActivity.this, true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                // The same list object that was passed to the adapter at build time is refilled
                // rather than replaced, so it holds the new rows when notifyDataSetChanged runs.
                recordDtoList.clear();
                recordDtoList.addAll(response.data.cost_record);
                overListRequestSuccess = true;
                // A null adapter means the first build never happened. It is tried again here, and
                // it still waits for the balance flag.
                if (adapter == null) {
                    initViewAfterRequest();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
        HttpClient.getInstance().getOver(JinLeBao.getInstance().getToken(), AccountManageActivity.this, true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                overRequestSuccess = true;
                userDto = response.data.user;
                // Only the over field of the app-wide stored user is overwritten, and its other
                // fields keep their values. The refreshed totals on screen come from userDto.
                UserDto oldDto = JinLeBao.getInstance().getCurrentUser();
                oldDto.over = userDto.over;
                JinLeBao.getInstance().setUser(oldDto);
                // overTv is assigned only in initHeadView, so null means the header was never
                // built.
                if (overTv == null) {
                    initViewAfterRequest();
                } else {
                    updateHeadView();
                }
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
    }

    /**
     * Returns at once until both request flags are true. It then looks up the list and the button,
     * attaches the header, and sets an adapter over recordDtoList.
     */
    private void initViewAfterRequest() {
        if (overListRequestSuccess && overRequestSuccess) {
            accountLv = (ListView) findViewById(R.id.accountLv);
            rechargeBtn = (Button) findViewById(R.id.rechargeBtn);
            rechargeBtn.setOnClickListener(AccountManageActivity.this);
            // The header is added before setAdapter, because ListView on older platform releases
            // rejects headers added after an adapter is set.
            initHeadView();
            accountLv.setAdapter(adapter = new BaseListAdapter<RecordDto>(recordDtoList, AccountManageActivity.this) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A row is inflated only when no recycled view is passed in; a recycled row is
                    // rewritten by the lines below.
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.activity_account_manage_item, null);
                    }
                    RecordDto dto = getItem(position);
                    TextView typeTv = ViewHolder.get(convertView, R.id.typeTv);
                    TextView payTypeTv = ViewHolder.get(convertView, R.id.payTypeTv);
                    TextView timeTv = ViewHolder.get(convertView, R.id.timeTv);
                    TextView moneyTv = ViewHolder.get(convertView, R.id.moneyTv);
                    timeTv.setText(CommonUtil.getStringTime(dto.add_time, "yyyy-MM-dd HH:mm:ss"));
                    payTypeTv.setText(dto.pay_type);
                    // opty picks the row style. 0 is a spend, shown with a minus sign; 1 is a
                    // recharge and 2 a refund, both shown without a sign. For example opty "0"
                    // with money "12.00" shows "-￥12.00". Any other value sets neither the type
                    // label nor the amount.
                    switch (StrParseUtil.parseInt(dto.opty)) {
                        case 0:
                            typeTv.setText("消费");
                            moneyTv.setText("-￥" + dto.money);
                            typeTv.setBackgroundColor(getResources().getColor(R.color.tfe4a7a));
                            break;
                        case 1:
                            typeTv.setText("充值");
                            moneyTv.setText("￥" + dto.money);
                            typeTv.setBackgroundColor(getResources().getColor(R.color.t00dad2));
                            break;
                        case 2:
                            typeTv.setText("退款");
                            moneyTv.setText("￥" + dto.money);
                            typeTv.setBackgroundColor(getResources().getColor(R.color.t00dad2));
                            break;
                        default:
                            break;
                    }
                    return convertView;
                }
            });
        }
    }

    private void initHeadView() {
        View headView = getLayoutInflater().inflate(R.layout.activity_account_manage_head, null);
        overTv = headView.findViewById(R.id.overTv);
        rechargeTv = headView.findViewById(R.id.rechargeTv);
        consumeTv = headView.findViewById(R.id.consumeTv);
        updateHeadView();
        accountLv.addHeaderView(headView);
    }

    private void updateHeadView() {
        // The currency sign is appended after the balance, and the span covers only the last
        // character, so just the sign is drawn at half size. For example, over "60.50" gives
        // "60.50￥" with the span over index 5 to 6.
        SpannableString msp = new SpannableString(userDto.over + "￥");
        msp.setSpan(new RelativeSizeSpan(0.5f), msp.length() - 1, msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        overTv.setText(msp);
        rechargeTv.setText("充值总额：" + userDto.recharge_money);
        consumeTv.setText("消费总额：" + userDto.cost_money);
    }

    @Override
    public void onClick(View v) {
        // Only the recharge button registers this listener. Coming back from the recharge screens
        // triggers onRestart, which refreshes the balance and the records.
        switch (v.getId()) {
            case R.id.rechargeBtn:
                startActivity(new Intent(AccountManageActivity.this, RechargeTypeActivity.class));
                break;
            default:
                break;
        }
    }
}
