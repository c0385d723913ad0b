/*
 * Shows the invite-reward page: it loads share info from the server and uses it for the header
 * image, the rules text and two share buttons. Both buttons read shareDto and shareUrl, which stay
 * null until getShareUrlRequest answers, so the buttons start unclickable and are enabled only in
 * onResponse. The right-hand title opens InviteRecordActivity. The rules text fills in the reward
 * amount and the invite limit from red_info; for example, red_amount 20 and invite_times 10 put
 * "20" into the first point and "10" into the third.
 */
package com.renvomex.jinlebao.ui.mine.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.ShareDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.ShareFunction;

public class InviteActivity extends BaseActivity {

    private ImageView topIv;
    private TextView wechatTv, wechatFriendsTv, contentTv;
    private TextView titleTv, rightTitleTv;
    /**
     * Link passed to both share calls, taken from the response's info.url.
     */
    private String shareUrl;
    /**
     * Share info from the server, null until the request succeeds. Its red_info supplies the share
     * title, share image, reward amount and invite limit.
     */
    private ShareDto shareDto;

    public InviteActivity() {
        super(R.layout.activity_invite);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        wechatTv = (TextView) findViewById(R.id.activity_invite_wechat_tv);
        wechatFriendsTv = (TextView) findViewById(R.id.activity_invite_wechat_friends_tv);
        contentTv = (TextView) findViewById(R.id.activity_invite_content_tv);
        titleTv = (TextView) findViewById(R.id.titleTv);
        rightTitleTv = (TextView) findViewById(R.id.rightTitleTv);

        titleTv.setText("邀请奖励");
        topIv = (ImageView) findViewById(R.id.activity_invite_top_iv);
        rightTitleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(InviteActivity.this, InviteRecordActivity.class));
            }
        });
        wechatTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares red_info's title and image with a fixed description and shareUrl. The
                // success callback does nothing.
                ShareFunction.shareToWeixin(InviteActivity.this, shareDto.red_info.title,
                        "进乐宝，全城30分钟内送达每天还可以领红包~",
                        shareUrl, shareDto.red_info.img,
                        new ShareFunction.ShareCallback() {
                            @Override
                            public void successCallback() {
                            }
                        });
            }
        });

        wechatFriendsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same content as the other button, but passed to shareToWeixinFriends.
                ShareFunction.shareToWeixinFriends(InviteActivity.this, shareDto.red_info.title,
                        "进乐宝，全城30分钟内送达每天还可以领红包~",
                        shareUrl, shareDto.red_info.img,
                        new ShareFunction.ShareCallback() {
                            @Override
                            public void successCallback() {
                            }
                        });
            }
        });

        // Sharing stays disabled until the share info has been loaded
        wechatTv.setClickable(false);
        // These calls must come after setOnClickListener, because attaching a click listener makes
        // a view clickable again and would undo the disabling.
        wechatFriendsTv.setClickable(false);

        HttpClient.getInstance().getShareUrlRequest(this, true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {

                // Both fields are stored before the buttons are enabled below, so a tap after this
                // point finds them set.
                shareDto = response.data.info;
                shareUrl = response.data.info.url;

                // The header image comes from red_info.ihimg, with common_empty_bg as the
                // placeholder.
                JinLeBao.getInstance().displayImage("http://img.shop-cdn.example/" + response.data.info.red_info.ihimg,
                        topIv, R.mipmap.common_empty_bg);
                wechatTv.setClickable(true);
                wechatFriendsTv.setClickable(true);
                contentTv.setText("1. 邀请好友成为进乐宝新用户并完成首单，您将获得" +
                        shareDto.red_info.red_amount +
                        "元无条件红包，好友将获得100元注册红包。\n" +
                        "2. 奖励红包将会在订单完成的24小时后发送到您的账户中，您可去进乐宝客户端“我的-我的红包-红包银行-代金券”中查询，红包可用于购买进乐宝的任何商品。\n" +
                        "3. 每个用户最多可邀请" + shareDto.red_info.invite_times + "位好友。您的好友必须是从未使用过进乐宝的新用户。");
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
    }
}
