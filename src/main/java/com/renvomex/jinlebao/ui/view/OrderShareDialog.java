/*
 * A share sheet with two buttons that report a choice to the listener: one passes 0 and the other
 * 1. Taps do not dismiss the dialog, and the listener receives only the number.
 */
package com.renvomex.jinlebao.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.renvomex.jinlebao.R;

public class OrderShareDialog extends Dialog {

    private Activity context;

    /**
     * onCustomListener must be non-null; both click handlers capture it and call it on each tap.
     */
    public OrderShareDialog(Activity context, OnCustomListener onCustomListener) {
        super(context, R.style.ActionSheetDialogStyle);
        this.context = context;

        setContentView(R.layout.dialog_order_share);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        findViewById(R.id.dialog_order_share_wechat_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCustomListener.onCustomerListener(0);
            }
        });

        findViewById(R.id.dialog_order_share_friends_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCustomListener.onCustomerListener(1);
            }
        });
    }

    public interface OnCustomListener {
        void onCustomerListener(int shareType);
    }
}
