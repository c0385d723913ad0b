// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves. No payment is
// made: there is no WeChat client here, so sendReq() hands nothing to WeChat and returns false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(PayReq req) {
                return false;
            }
        };
    }
}
