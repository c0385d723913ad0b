/*
 * Shows a cancelable dialog with two controls: the red button closes it and then calls the
 * caller's getRedAction, while the close icon only closes it.
 */
package com.renvomex.jinlebao.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.renvomex.jinlebao.R;

public class PaySuccessShareDialog extends Dialog {
    public PaySuccessShareDialog(Context context,
                                 OnCustomListener onCustomListener) {
        super(context, R.style.Theme_Dialog);

        setContentView(R.layout.pay_success_share_dialog);

        // Back and outside taps also close the dialog, but neither of them calls the listener.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        findViewById(R.id.pay_success_share_dialog_get_red_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the listener runs, so the callback runs
                        // with the dialog already closing.
                        dismiss();
                        onCustomListener.getRedAction();
                    }
                });

        findViewById(R.id.pay_success_share_dialog_close_iv)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
    }

    public interface OnCustomListener {
        void getRedAction();
    }
}
