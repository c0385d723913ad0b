/*
 * Shows a cancelable dialog with an image sized to two thirds of the display width. Tapping the
 * image dismisses the dialog and calls onClickBgAction, while the close icon only dismisses it.
 * The picture is supplied afterwards through setBgIv.
 */
package com.renvomex.jinlebao.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;

public class ShowRedDialog extends Dialog {


    private ImageView bgIv;

    public ShowRedDialog(Context context,
                         final OnCustomListener onCustomListener) {
        super(context, R.style.Theme_Dialog);

        setContentView(R.layout.show_red_dialog);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        bgIv = findViewById(R.id.show_red_dialog_bg_iv);


        // Integer division runs before the multiplication, so a width of 1080 gives 360 * 2 = 720
        // and a width of 1000 gives 333 * 2 = 666. Height follows the image content.
        bgIv.setLayoutParams(new LinearLayout.LayoutParams(JinLeBao.DISPLAY_WID / 3 * 2, ViewGroup.LayoutParams.WRAP_CONTENT));


        findViewById(R.id.show_red_dialog_bg_close_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Only a tap on the image itself reaches the listener; back, outside taps and the close
        // icon just dismiss the dialog.
        bgIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onCustomListener.onClickBgAction();
            }
        });
    }

    /**
     * bgIv is assigned in the constructor, so this can be called any time after construction.
     */
    public void setBgIv(Bitmap bitmap) {
        bgIv.setImageBitmap(bitmap);
    }

    public interface OnCustomListener {
        void onClickBgAction();
    }

}
