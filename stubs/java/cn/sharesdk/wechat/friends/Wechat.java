// Stand-in for ShareSDK's WeChat chat platform (cn.sharesdk.wechat.friends).
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Sharing here only ever reports cancel, unlike ShareSDK.
 */
public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    public static class ShareParams extends Platform.ShareParams {
    }

    public Wechat(Context context) {
        super(context);
    }
}
