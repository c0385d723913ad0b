/*
 * A dialog with no title bar and a transparent window background that shows the dialog_loading
 * layout. setTitle is redirected to that layout's message text, and a touch outside the dialog
 * does not close it.
 */
package com.renvomex.jinlebao.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.renvomex.jinlebao.R;

/**
 * A small spinner with a message, shown while a request runs. setTitle sets the message.
 */
public class LoadingDialog extends Dialog {

    private TextView messageTv;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(false);
        // This view exists only after setContentView has inflated the layout, and setTitle writes
        // to it.
        messageTv = findViewById(R.id.dialog_loading_tv);
    }

    @Override
    public void setTitle(CharSequence title) {
        messageTv.setText(title);
    }
}
