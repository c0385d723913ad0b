/*
 * Offers delete and collect actions in a cancelable dialog. Each action dismisses the dialog first
 * and then calls the matching listener method. The collect entry's label can be replaced after
 * construction through updateDialogAction.
 */
package com.renvomex.jinlebao.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renvomex.jinlebao.R;

public class ShopCarLongClickDialog extends Dialog {

    private TextView deleteTv;
    private TextView collectTv;

    public ShopCarLongClickDialog(Context context,
                                  final OnCustomListener onCustomListener) {
        super(context, R.style.Theme_Dialog);

        setContentView(R.layout.car_long_click_dialog);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Both views are looked up once here and kept in fields, because updateDialogAction needs
        // collectTv later.
        this.deleteTv = findViewById(R.id.car_long_click_dialog_delete_tv);
        this.collectTv = findViewById(R.id.car_long_click_dialog_collect_tv);


        deleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onCustomListener.onDeleteAction();
            }
        });

        collectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onCustomListener.onCollectAction();
            }
        });

    }

    /**
     * Changes only the collect entry's text; tapping it still calls onCollectAction.
     */
    public void updateDialogAction(String action) {
        collectTv.setText(action);
    }

    public interface OnCustomListener {
        void onDeleteAction();

        void onCollectAction();
    }
}
