// Stand-in for the Alipay SDK (com.alipay.sdk), which no registry serves. No payment is made:
// pay() answers with Alipay's user-cancel result, so the order stays unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static final String USER_CANCEL = "resultStatus={6001};memo={用户取消};result={}";

    public PayTask(Activity activity) {
    }

    /** Blocks in the real SDK while Alipay runs; called off the main thread. */
    public String pay(String orderInfo) {
        return USER_CANCEL;
    }
}
