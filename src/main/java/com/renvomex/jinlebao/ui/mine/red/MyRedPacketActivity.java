/*
 * Shows the user's red packets as a pageable list, either still-unused ones or, when the launching
 * intent sets the "extra_content" flag, the history of unusable ones. Two tabs switch the list
 * between discount-coupon packets and cash packets, and each switch, pull-down or pull-up calls
 * getRedList, which fetches a page from HttpClient and merges it into redPacketDtoList. The
 * adapter is created only after the first successful response, so every row is drawn with
 * serverTime already set. The paging counter offset is shared by the refresh listener, the tab
 * switch and getRedList's callback.
 */
package com.renvomex.jinlebao.ui.mine.red;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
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
import com.renvomex.jinlebao.model.dto.RedPacketDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.util.CommonUtil;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

public class MyRedPacketActivity extends BaseActivity implements  View.OnClickListener {
    /**
     * Chooses between the "unused" and "history" server status and between the normal and history
     * row layouts; it is read once from the intent and never changed afterwards.
     */
    private  boolean isHistoryType;
    private ListView redLv;
    private TextView redTv;
    private TextView cashTv;
    private LinearLayout redLy;
    private LinearLayout cashLy;
    private List<RedPacketDto> redPacketDtoList = new ArrayList<>();
    private BaseListAdapter<RedPacketDto> adapter;
    /**
     * True while the cash tab is shown; it selects request type "3" instead of "1" and the cash
     * row layouts, and starts false, so the coupon list loads first.
     */
    private boolean currentListIsCash;
    private SwipyRefreshLayout swipeRefreshLayout;
    /**
     * Server clock from the latest response, compared with each packet's invalid_time to decide
     * whether the 24-hour expiry warning is shown.
     */
    private String serverTime;

    public MyRedPacketActivity() {
        super(R.layout.activity_my_redpacket);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        // Defaults to false, so a plain launch shows unused packets and only the intent sent from
        // the right title button opens history mode.
        isHistoryType=getIntent().getBooleanExtra("extra_content", false);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        initNoDataView();
        TextView titleTv = (TextView) findViewById(R.id.titleTv);
        TextView rightTitleTv = (TextView) findViewById(R.id.rightTitleTv);
        rightTitleTv.setOnClickListener(this);
        // The right title button opens the history screen, so it is hidden when this screen
        // already is the history screen.
        if (isHistoryType)
        {
            titleTv.setText("历史红包");
            rightTitleTv.setVisibility(View.GONE);
        }
        else {
            titleTv.setText("我的红包");
            rightTitleTv.setVisibility(View.VISIBLE);
        }
        redLy = (LinearLayout) findViewById(R.id.redLy);
        cashLy = (LinearLayout) findViewById(R.id.cashLy);
        redTv = (TextView) findViewById(R.id.redTv);
        cashTv = (TextView) findViewById(R.id.cashTv);
        redLv = (ListView) findViewById(R.id.redLv);
        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The empty-state view stays hidden until a non-paging response comes back with an empty
        // list.
        noDataView.setVisibility(View.GONE);

        redLy.setOnClickListener(this);
        cashLy.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Pulling down restarts from page 1 and replaces the list, while pulling up keeps
                // offset so that the next page is appended.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    offset = 1;
                    getRedList(false, false);
                } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    getRedList(true, false);
                }
            }
        });
        // Initial load of the coupon tab; it is made without a loading dialog because the list is
        // shown behind it.
        getRedList(false, false);
    }

    /**
     * Binds redPacketDtoList to the list view; it is called only once, on the first successful
     * response, and later loads just notify the stored adapter.
     */
    private void initAdapter() {
        redLv.setAdapter(adapter=new BaseListAdapter<RedPacketDto>(redPacketDtoList, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are, so each branch below sets the visibility
                // of the views it relies on.
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.activity_my_red_item, null);

                final TextView moneyTv=convertView.findViewById(R.id.moneyTv);
                TextView cashMoneyTv=convertView.findViewById(R.id.cashMoneyTv);
                TextView nameTv=convertView.findViewById(R.id.nameTv);
                TextView describeTv=convertView.findViewById(R.id.describeTv);
                TextView hintTv=convertView.findViewById(R.id.hintTv);
                ImageView usedIv=convertView.findViewById(R.id.usedIv);
                ImageView selectIv=convertView.findViewById(R.id.selectIv);
                ImageButton activateBtn=convertView.findViewById(R.id.activateBtn);
                RelativeLayout leftLy=convertView.findViewById(R.id.leftLy);
                LinearLayout cashLeftLy=convertView.findViewById(R.id.cashLeftLy);

                final RedPacketDto redPacketDto=getItem(position);
                // Seconds left before the packet expires, measured against the server's clock
                // rather than the device's; for example, an invalid_time of 1000000 and a
                // serverTime of 950000 give 50000, which is at most 86400 and shows the warning.
                double time= Double.parseDouble(redPacketDto.invalid_time)-Double.parseDouble(serverTime);
                JinLeBao.RED_PACKET_TYPE type;
                // The row layout depends on the screen mode and the active tab, not on any field
                // of the packet itself.
                if (isHistoryType){
                    if (currentListIsCash)
                        type= JinLeBao.RED_PACKET_TYPE.HISTORY_CASH_CELL_TYPE;
                    else
                        type= JinLeBao.RED_PACKET_TYPE.HISTORY_RED_CELL_TYPE;
                }
                else
                {
                    if (currentListIsCash)
                        type= JinLeBao.RED_PACKET_TYPE.CASH_CELL_TYPE;
                    else
                        type= JinLeBao.RED_PACKET_TYPE.RED_CELL_TYPE;
                }
                switch (type)
                {
                    case RED_CELL_TYPE:
                        moneyTv.setVisibility(View.VISIBLE);
                        cashLeftLy.setVisibility(View.GONE);
                        selectIv.setVisibility(View.GONE);
                        usedIv.setVisibility(View.GONE);
                        leftLy.setBackgroundDrawable(getResources().getDrawable(R.mipmap.hb_quan));
                        // 86400 seconds is one day, which matches the 24-hour wording of the
                        // warning text.
                        if (time<=86400)
                        {
                            hintTv.setText("注:代金券红包将在24小时内过期咯~");
                            hintTv.setTextColor(getResources().getColor(R.color.teb2d5a));
                        }
                        else {
                            hintTv.setText("注:代金券红包请尽快使用哦~");
                            hintTv.setTextColor(getResources().getColor(R.color.t999999));
                        }
                        break;
                    case CASH_CELL_TYPE:
                        moneyTv.setVisibility(View.GONE);
                        cashLeftLy.setVisibility(View.VISIBLE);
                        selectIv.setVisibility(View.GONE);
                        usedIv.setVisibility(View.GONE);
                        // A new listener is set on each bind so that a recycled row activates the
                        // packet it currently shows.
                        activateBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Asks the server to activate this cash packet by its record_id,
                                // showing a dialog while waiting; a failed request leaves the row
                                // in place.
                                HttpClient.getInstance().activateCash(redPacketDto.record_id, MyRedPacketActivity.this, true, new HttpClient.ResponseListener() {
                                    @Override
                                    public void onResponse(Bean response) {
                                        Snackbar.make(MyRedPacketActivity.this.getView(), "激活成功", Snackbar.LENGTH_LONG).show();
                                        // An activated packet is no longer unused, so it is
                                        // removed from the shared list locally instead of
                                        // reloading the page.
                                        redPacketDtoList.remove(redPacketDto);
                                        adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                    }
                                });
                            }
                        });
                        leftLy.setBackgroundDrawable(getResources().getDrawable(R.mipmap.hb_money));
                        if (time<=86400)
                        {
                            hintTv.setText("注:现金红包将在24小时内过期咯~");
                            hintTv.setTextColor(getResources().getColor(R.color.teb2d5a));
                        }
                        else {
                            hintTv.setText("注:现金红包请尽快激活哦~");
                            hintTv.setTextColor(getResources().getColor(R.color.t999999));
                        }
                        break;
                    // Both history layouts look the same; the only difference is the description
                    // line chosen further down.
                    case HISTORY_RED_CELL_TYPE:
                    case  HISTORY_CASH_CELL_TYPE:
                        hintTv.setText("注:已经是不可用的咯~");
                        hintTv.setTextColor(getResources().getColor(R.color.t999999));
                        moneyTv.setVisibility(View.VISIBLE);
                        cashLeftLy.setVisibility(View.GONE);
                        selectIv.setVisibility(View.GONE);
                        leftLy.setBackgroundDrawable(getResources().getDrawable(R.mipmap.hb_use));
                        break;
                }
                // Appends the currency sign and halves its size, so an amount of 50 shows "50￥"
                // with a small "￥"; the same text goes to both the coupon and the cash amount
                // views, whichever one is visible.
                SpannableString msp = new SpannableString(redPacketDto.amount+"￥");
                msp.setSpan(new RelativeSizeSpan(0.5f), msp.length() - 1, msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                moneyTv.setText(msp);
                cashMoneyTv.setText(msp);
                // An is_used value of "1" shows the "used" stamp, and any other value shows the
                // "overdue" stamp.
                if ("1".equals(redPacketDto.is_used))
                {
                    usedIv.setImageDrawable(getResources().getDrawable(R.mipmap.use));
                }
                else {
                    usedIv.setImageDrawable(getResources().getDrawable(R.mipmap.overdue));
                }
                nameTv.setText(redPacketDto.red_name);
                // Cash rows show only the validity period, while coupon rows also show the "spend
                // use_limit, get amount off" rule above it.
                if (type== JinLeBao.RED_PACKET_TYPE.CASH_CELL_TYPE ||type== JinLeBao.RED_PACKET_TYPE.HISTORY_CASH_CELL_TYPE)
                    describeTv.setText("•"+ CommonUtil.getStringTime(redPacketDto.create_time,"yyyy.MM.dd")+"-"+
                            CommonUtil.getStringTime(redPacketDto.invalid_time,"yyyy.MM.dd"));
                else
                    describeTv.setText("•满"+redPacketDto.use_limit+"减"+redPacketDto.amount+"\n•"+ CommonUtil.getStringTime(redPacketDto.create_time,"yyyy.MM.dd")+"-"+
                            CommonUtil.getStringTime(redPacketDto.invalid_time,"yyyy.MM.dd"));

                return convertView;
            }
        });
    }


    /**
     * Fetches one page of packets of the current tab and mode; offset and limit are inherited
     * paging fields, and isLoadMore decides whether the page is appended or replaces the list.
     */
    private void getRedList(final boolean isLoadMore, boolean isShowDialog)
    {
        // A fresh load always asks for page 1, whichever caller reached this point.
        if (!isLoadMore)
            offset = 1;
        // The server type code is "3" for cash packets and "1" for coupon packets.
        String type;
        if (currentListIsCash)
            type="3";
        else
            type="1";
        String status ;
        if (isHistoryType)
            status="history";
        else
            status="unused";
        HttpClient.getInstance().getRedPacketList(type,status,""+limit,""+offset,this,isShowDialog,new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                // Stored before the adapter is notified so that rows are drawn against this
                // response's clock.
                serverTime=response.data.server_time;
                swipeRefreshLayout.setRefreshing(false);
                // Advances the page only on success; for example, after the first load offset is
                // 2, so the next pull-up asks for page 2 and then moves it to 3.
                offset++;
                if (isLoadMore) {
                    // An empty page while paging only shows a "no more data" message and keeps the
                    // rows already loaded.
                    if (response.getData().red_list == null || response.getData().red_list.size() == 0) {
                        Snackbar.make(getView(), getResources().getString(R.string.no_more_data), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // A fresh load clears the old rows first, so switching tabs or pulling down
                    // never mixes two lists.
                    redPacketDtoList.clear();
                    if (response.getData().red_list == null || response.getData().red_list.size() == 0){
                        showNoDataView("还没有红包哦~", R.mipmap.empty_red);
                    }else {
                        noDataView.setVisibility(View.GONE);
                    }
                }
                // A null red_list is skipped, so the list is just left empty or unchanged.
                if (response.getData().red_list != null)
                    redPacketDtoList.addAll(response.getData().red_list);
                // The first success creates the adapter, which is what makes serverTime non-null
                // for every getView call.
                if (adapter==null)
                    initAdapter();
                else
                    adapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Stops the spinner on failure as well, otherwise a pull or a tab switch would
                // keep spinning.
                swipeRefreshLayout.setRefreshing(false);
                //如果加载失败，显示重新加载提示
                showNoNetView();
            }
        });
    }
    /**
     * Handles the history button and the two tab headers of this screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens a new instance of this screen in history mode instead of switching this one.
            case R.id.rightTitleTv:
                Intent intent=new Intent(this, MyRedPacketActivity.class);
                intent.putExtra("extra_content",true);
                startActivity(intent);
                break;
            case R.id.redLy:
                changeListAction(true);
                break;
            case R.id.cashLy:
                changeListAction(false);
                break;
            default:
                break;
        }
    }

    /**
     * Switches the tab, swaps the highlighted icons and reloads from page 1; tapping the tab that
     * is already shown returns early with no request.
     */
    private void changeListAction(boolean isRequestRed) {
        if (isRequestRed){
            // The red tab is already active, so nothing changes.
            if (!currentListIsCash)
                return;
            currentListIsCash=false;

            Drawable drawable = getResources().getDrawable(R.mipmap.hbquan_hover);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            redTv.setCompoundDrawables(drawable,null,null,null);
            Drawable cashDrawable = getResources().getDrawable(R.mipmap.hbmoney);
            cashDrawable.setBounds(0, 0, cashDrawable.getMinimumWidth(), cashDrawable.getMinimumHeight());
            cashTv.setCompoundDrawables(cashDrawable,null,null,null);
        }
        else {
            if (currentListIsCash)
                return;
            currentListIsCash=true;

            Drawable drawable = getResources().getDrawable(R.mipmap.hbquan);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            redTv.setCompoundDrawables(drawable, null, null, null);
            Drawable cashDrawable = getResources().getDrawable(R.mipmap.hbmoney_hover);
            cashDrawable.setBounds(0, 0, cashDrawable.getMinimumWidth(), cashDrawable.getMinimumHeight());
            cashTv.setCompoundDrawables(cashDrawable, null, null, null);
        }
        // Resets paging before the reload, because the page number of the old tab does not apply
        // to the new one.
        offset = 1;
        // Shows the spinner by hand because this reload is not started by a swipe; the response or
        // the error turns it off.
        swipeRefreshLayout.setRefreshing(true);
        getRedList(false, false);
    }

}
