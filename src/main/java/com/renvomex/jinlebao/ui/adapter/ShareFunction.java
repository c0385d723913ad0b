/*
 * Shares a webpage card through ShareSDK to WeChat chat or WeChat Moments. Each helper fills
 * platform-specific ShareParams with a title, text, link and thumbnail URL, the thumbnail built by
 * prefixing the image path with a fixed host. It starts the share and registers a listener whose
 * completion calls the caller's callback. Errors and cancellations are ignored, so the caller
 * hears only about success.
 */
package com.renvomex.jinlebao.ui.adapter;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class ShareFunction {
    private static final int MSG_TOAST = 3;
    private static final int MSG_ACTION_CALLBACK = 1;
    private static final int MSG_CANCEL_NOTIFY = 2;

    protected static String TEST_IMAGE = "";
    public final static String FILE_NAME = "logo.jpg";

    /**
     * This is called only from onComplete, and no failure is ever reported through it.
     */
    public interface ShareCallback {
        void successCallback();
    }

    /**
     * 微信分享
     */
    public static void shareToWeixin(Context context, String title, String content, String url, String imgPath, ShareCallback shareCallback) {
        Platform weixin = ShareSDK.getPlatform(context, Wechat.NAME);
        // The params type matches the platform fetched above.
        Platform.ShareParams sp = new Wechat.ShareParams();
        sp.setImageUrl("http://img.cdn.example/"+imgPath);
        sp.text = content;
        sp.setTitle(title);

        sp.setUrl(url);

        // SHARE_WEBPAGE makes the card open url, with the image used as its thumbnail.
        sp.setShareType(Platform.SHARE_WEBPAGE);
        weixin.share(sp);

        weixin.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                // shareCallback must be non-null, or completion throws here.
                shareCallback.successCallback();

            }

            // Failures are dropped silently.
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
            }

            @Override
            public void onCancel(Platform platform, int i) {
            }
        });

    }

    /**
     * 微信朋友圈分享
     */
    public static void shareToWeixinFriends(Context context, String title, String content, String url, String img, ShareCallback shareCallback) {
        // This follows the same steps as shareToWeixin, but targets the Moments timeline.
        Platform weixinFriend = ShareSDK.getPlatform(context, WechatMoments.NAME);
        Platform.ShareParams sp = new WechatMoments.ShareParams();
        sp.setImageUrl("http://img.cdn.example/"+img);
        sp.text = content;
        sp.setTitle(title);

        sp.setUrl(url);

        // As above, this shares a link card rather than a bare image.
        sp.setShareType(Platform.SHARE_WEBPAGE);
        weixinFriend.share(sp);

        weixinFriend.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                // Success reaches the caller only through this callback.
                shareCallback.successCallback();

            }

            // Errors and cancels leave the caller uninformed.
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {
            }
        });

    }




}
