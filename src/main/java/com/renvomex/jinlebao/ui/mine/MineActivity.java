/*
 * Account screen that shows the signed-in user's name, balance, order counts and expiring red
 * packets, and routes taps to the related screens. initView binds views and sets this activity as
 * the click listener. onResume fills the views from the cached user and then starts three requests
 * that update them when they return, so the data is refreshed each time the screen comes to the
 * front. Without a token, onResume shows placeholder values and onClick sends every tap to login.
 * onKeyDown needs two back presses within two seconds to leave.
 */
package com.renvomex.jinlebao.ui.mine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.OrderNumDto;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.mine.account.AccountManageActivity;
import com.renvomex.jinlebao.ui.mine.collect.CollectListActivity;
import com.renvomex.jinlebao.ui.mine.comment.MyCommentListActivity;
import com.renvomex.jinlebao.ui.mine.comment.NoCommentListActivity;
import com.renvomex.jinlebao.ui.mine.invite.InviteActivity;
import com.renvomex.jinlebao.ui.mine.order.OrderActivity;
import com.renvomex.jinlebao.ui.mine.person.PersonMsgActivity;
import com.renvomex.jinlebao.ui.mine.red.RedPacketManagerActivity;
import com.renvomex.jinlebao.ui.start.LoginActivity;
import com.renvomex.jinlebao.util.CommonUtil;

/**
 * 我的
 */
public class MineActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shows the user's name, or the phone number when the name is empty; it is also clickable.
     */
    private TextView nameTv;

    /**
     * Shows the balance with a half-size currency sign after the amount.
     */
    private TextView priceTv;


    /**
     * Count badges over the four order-status buttons; each is hidden when its count is zero or
     * when no one is logged in.
     */
    private TextView waitPayBadgeTv, waitSendBadgeTv, waitReceiveBadgeTv, waitCommendBadgeTv;


    /**
     * Buttons that open the order list filtered by status, or the list of items not yet reviewed.
     */
    private Button waitPayBtn, waitSendBtn, waitReceiveBtn, waitCommendBtn;


    /**
     * Notice of how many red packets are about to expire, hidden when the count is empty or "0".
     */
    private TextView overdueRedNumTv;

    /**
     * Gives the layout to the base class; the false flag is interpreted there.
     */
    public MineActivity() {
        super(R.layout.activity_account, false);
    }

    /**
     * Reads no incoming data, because everything shown is loaded in onResume.
     */
    @Override
    protected void getData(Bundle savedInstanceState) {
    }

    /**
     * Every view is looked up here, so the fields are non-null only after this runs; onResume and
     * onClick depend on that.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        waitPayBadgeTv = (TextView) findViewById(R.id.waitPayBadgeTv);
        waitSendBadgeTv = (TextView) findViewById(R.id.waitSendBadgeTv);
        waitReceiveBadgeTv = (TextView) findViewById(R.id.waitReceiveBadgeTv);
        waitCommendBadgeTv = (TextView) findViewById(R.id.waitCommendBadgeTv);

        waitPayBtn = (Button) findViewById(R.id.waitPayBtn);
        waitSendBtn = (Button) findViewById(R.id.waitSendBtn);
        waitReceiveBtn = (Button) findViewById(R.id.waitReceiveBtn);
        waitCommendBtn = (Button) findViewById(R.id.waitCommendBtn);

        nameTv = (TextView) findViewById(R.id.activity_account_name);
        priceTv = (TextView) findViewById(R.id.activity_account_money);


        overdueRedNumTv = (TextView) findViewById(R.id.overdueRedNumTv);


        // Only these views get click handlers; the badge and overdue texts do not respond to taps.
        waitPayBtn.setOnClickListener(this);
        nameTv.setOnClickListener(this);
        waitSendBtn.setOnClickListener(this);
        waitReceiveBtn.setOnClickListener(this);
        waitCommendBtn.setOnClickListener(this);
        findViewById(R.id.activity_account_set).setOnClickListener(this);
        findViewById(R.id.activity_account_red_layout).setOnClickListener(this);
        findViewById(R.id.activity_account_order_layout).setOnClickListener(this);
        findViewById(R.id.activity_account_money_layout).setOnClickListener(this);
        findViewById(R.id.activity_account_collect_layout).setOnClickListener(this);
        findViewById(R.id.activity_account_comment_layout).setOnClickListener(this);
        findViewById(R.id.activity_account_service_layout).setOnClickListener(this);
        findViewById(R.id.activity_account_invite_tv).setOnClickListener(this);
    }


    /**
     * Runs on every return to this screen, so the counts and balance are refreshed after actions
     * taken on other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A non-empty token is the only login check; getCurrentUser is assumed to return a user
        // whenever a token exists.
        if (!TextUtils.isEmpty(JinLeBao.getInstance().getToken())) {
            UserDto user = JinLeBao.getInstance().getCurrentUser();
            String over;
            if (TextUtils.isEmpty(user.name)) {
                nameTv.setText(user.phone);
            } else {
                nameTv.setText(user.name);
            }


            // An empty balance is shown as "0.00" rather than an empty amount.
            if (TextUtils.isEmpty(user.over)) {
                over = "0.00";
            } else {
                over = user.over;
            }
            // The sign is appended, so the span covers just the last character: "12.50" becomes
            // "12.50￥", length 6, and the span runs from 5 to 6.
            SpannableString msp = new SpannableString(over + ("￥"));
            msp.setSpan(new RelativeSizeSpan(0.5f), msp.length() - 1, msp.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This cached balance appears at once and is replaced when getOver returns.
            priceTv.setText(msp);

            // The three requests run independently and may finish in any order; each updates its
            // own views, and failures are ignored so the cached values stay.
            HttpClient.getInstance().getOrderNum(user.token, MineActivity.this, false, new HttpClient.ResponseListener() {
                @Override
                public void onResponse(Bean response) {
                    // When no order block comes back, the badges keep whatever they showed before.
                    if (response.data.order != null) {
                        updateOrderBadge(response.data.order);
                    }

                }

                @Override
                public void onErrorResponse(VolleyError response) {

                }
            });

            /**
             * 更新金额
             */
            HttpClient.getInstance().getOver(JinLeBao.getInstance().getToken(), this, false, new HttpClient.ResponseListener() {

                @Override
                public void onResponse(Bean response) {
                    // Copies only the balance into the cached user and saves it, so the next
                    // onResume starts from this value before any reply.
                    UserDto userDto = response.data.user;
                    UserDto oldDto = JinLeBao.getInstance().getCurrentUser();
                    oldDto.over = userDto.over;
                    JinLeBao.getInstance().setUser(oldDto);
                    // The amount is used as the server sends it; unlike the cached path, there is
                    // no "0.00" fallback here.
                    SpannableString msp = new SpannableString(userDto.over + ("￥"));
                    msp.setSpan(new RelativeSizeSpan(0.5f), msp.length() - 1, msp.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    priceTv.setText(msp);
                }

                @Override
                public void onErrorResponse(VolleyError response) {

                }
            });

            /**
             * 获取即将过期的红包，显示提示
             */
            HttpClient.getInstance().getOverdueRed(MineActivity.this, false, new HttpClient.ResponseListener() {
                @Override
                public void onResponse(Bean response) {
                    // A missing block leaves the notice as it was; a present block either shows it
                    // or hides it.
                    if (response.data.expire_red != null) {
                        if (!TextUtils.isEmpty(response.data.expire_red.count) && !"0".equals(response.data.expire_red.count)) {
                            overdueRedNumTv.setVisibility(View.VISIBLE);
                            // A count of "3" displays as "3个红包将要过期".
                            overdueRedNumTv.setText(response.data.expire_red.count + "个红包将要过期");
                        } else {
                            overdueRedNumTv.setVisibility(View.GONE);
                        }

                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } else {
            // Logged-out state: placeholder name, a zero balance in the same style, and every
            // badge hidden, since no order request is made.
            nameTv.setText("请登录");
            SpannableString msp = new SpannableString("0.00" + ("￥"));
            msp.setSpan(new RelativeSizeSpan(0.5f), msp.length() - 1, msp.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceTv.setText(msp);
            waitCommendBadgeTv.setVisibility(View.GONE);
            waitPayBadgeTv.setVisibility(View.GONE);
            waitReceiveBadgeTv.setVisibility(View.GONE);
            waitSendBadgeTv.setVisibility(View.GONE);
        }

    }

    /**
     * Applies the same rule to each of the four counts: zero hides the badge, 1 to 99 show the
     * number, and larger values are capped, so 7 shows "7" and 150 shows "99+".
     */
    private void updateOrderBadge(OrderNumDto dto) {
        if (dto.un_comment != 0) {
            waitCommendBadgeTv.setVisibility(View.VISIBLE);
            if (dto.un_comment > 99) {
                waitCommendBadgeTv.setText("99+");
            } else {
                waitCommendBadgeTv.setText("" + dto.un_comment);
            }
        } else {
            waitCommendBadgeTv.setVisibility(View.GONE);
        }
        if (dto.un_pay != 0) {
            waitPayBadgeTv.setVisibility(View.VISIBLE);
            if (dto.un_pay > 99) {
                waitPayBadgeTv.setText("99+");
            } else {
                waitPayBadgeTv.setText("" + dto.un_pay);
            }
        } else {
            waitPayBadgeTv.setVisibility(View.GONE);
        }
        if (dto.un_ship != 0) {
            waitSendBadgeTv.setVisibility(View.VISIBLE);
            if (dto.un_ship > 99) {
                waitSendBadgeTv.setText("99+");
            } else {
                waitSendBadgeTv.setText("" + dto.un_ship);
            }
        } else {
            waitSendBadgeTv.setVisibility(View.GONE);
        }
        if (dto.un_sign != 0) {
            waitReceiveBadgeTv.setVisibility(View.VISIBLE);
            if (dto.un_sign > 99) {
                waitReceiveBadgeTv.setText("99+");
            } else {
                waitReceiveBadgeTv.setText("" + dto.un_sign);
            }
        } else {
            waitReceiveBadgeTv.setVisibility(View.GONE);
        }
    }

    /**
     * One handler for every bound view, dispatched on the view id.
     */
    @Override
    public void onClick(View view) {
        // Any tap without a token opens login and stops here, so the cases below run only for a
        // logged-in user.
        if (TextUtils.isEmpty(JinLeBao.getInstance().getToken())) {
            startActivity(new Intent(MineActivity.this, LoginActivity.class));
            return;
        }
        Intent intent;
        switch (view.getId()) {
            case R.id.activity_account_invite_tv:
                Intent inviteIntent = new Intent(this, InviteActivity.class);
                startActivity(inviteIntent);
                break;
            case R.id.waitPayBtn:
                Intent payIntent = new Intent(MineActivity.this, OrderActivity.class);
                // The order screen reads "extra_type" to choose which status tab to open; each
                // button passes its own OrderType value.
                payIntent.putExtra("extra_type", JinLeBao.OrderType.Pay.getType());
                startActivity(payIntent);
                break;
            case R.id.waitSendBtn:
                Intent sendIntent = new Intent(MineActivity.this, OrderActivity.class);
                sendIntent.putExtra("extra_type", JinLeBao.OrderType.Ship.getType());
                startActivity(sendIntent);
                break;
            case R.id.waitReceiveBtn:
                Intent receiveIntent = new Intent(MineActivity.this, OrderActivity.class);
                receiveIntent.putExtra("extra_type", JinLeBao.OrderType.Sign.getType());
                startActivity(receiveIntent);
                break;
            // Waiting-for-review opens a separate list instead of an order tab.
            case R.id.waitCommendBtn:
                Intent commentIntent = new Intent(MineActivity.this, NoCommentListActivity.class);
                startActivity(commentIntent);
                break;
            case R.id.activity_account_order_layout: // 我的订单
                // The order row opens the same screen with the All type.
                intent = new Intent(this, OrderActivity.class);
                intent.putExtra("extra_type", JinLeBao.OrderType.All.getType());
                startActivity(intent);
                break;
            case R.id.activity_account_red_layout: // 红包
                startActivity(new Intent(this, RedPacketManagerActivity.class));
                break;
            case R.id.activity_account_money_layout: // 金额
                startActivity(new Intent(this, AccountManageActivity.class));
                break;
            case R.id.activity_account_collect_layout: // 收藏
                startActivity(new Intent(this, CollectListActivity.class));
                break;
            case R.id.activity_account_comment_layout: // 评论
                startActivity(new Intent(this, MyCommentListActivity.class));
                break;
            case R.id.activity_account_service_layout: // 客服

                // Asks for confirmation first; the call starts only from the positive button.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("开始拨打电话400-0000-000吗");
                builder.setTitle("提示");
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton("确定",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // ACTION_CALL dials straight away instead of opening the dialer
                                // with the number filled in.
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                Uri data = Uri.parse("tel:400-0000-000");
                                intent.setData(data);
                                startActivity(intent);
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            case R.id.activity_account_set: // 设置
                // Because of the earlier token check this always opens the profile screen.
                if (TextUtils.isEmpty(JinLeBao.getInstance().getToken())) {
                    startActivity(new Intent(MineActivity.this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, PersonMsgActivity.class));
                }

                break;
            // The name only leads to login, and login always happens in the early return, so for a
            // logged-in user this case starts nothing.
            case R.id.activity_account_name:
                if (TextUtils.isEmpty(JinLeBao.getInstance().getToken())) {
                    startActivity(new Intent(MineActivity.this, LoginActivity.class));
                }
                break;
        }
    }

    /**
     * Only back key-down events are handled here; all other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按两次返回键退出程序
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // exitTime holds the time of the last warned press; a second press 1500 ms later gives
            // 1500, which is not over 2000, so the screen exits.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                // The Snackbar is attached to the content view of the activity held in JinLeBao's
                // mainActivity, not to this screen's own view.
                Snackbar snackbar = Snackbar.make(
                        JinLeBao.getInstance().mainActivity
                                .findViewById(android.R.id.content),
                        "再按一次退出程序", Snackbar.LENGTH_SHORT);
                CommonUtil.setSnackbarMessageTextColor(snackbar,
                        getResources().getColor(R.color.white));
                snackbar.show();
                // Resets the window, so a third press more than 2000 ms after the warning only
                // warns again.
                exitTime = System.currentTimeMillis();
            } else {
                onBackPressed();
            }
            // Returning true consumes the event, so the first press does not go back by default.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
