/*
 * Presents a payment password sheet that shows the price and the discount, both formatted to two
 * decimals, and collects a six-character entry through a grid view. Once exactly six characters
 * are typed, the dialog cancels itself and passes the text to the listener. The close icon only
 * cancels. The forget-password text calls the listener and leaves the dialog open. setPwd fills
 * the grid and reports the value directly.
 */
package com.renvomex.jinlebao.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvomex.jinlebao.R;
import com.jungly.gridpasswordview.GridPasswordView;

import java.text.DecimalFormat;

public class PwdInputDialog extends Dialog {

    private OnCustomListener onCustomListener;
    private TextView forgetPwdTv;

    private TextView payPriceTv;
    private TextView payFavPriceTv;

    private ImageView backIv;
    private GridPasswordView gridPasswordView;

    public PwdInputDialog(float price, float favPrice,
                          final Context context, final OnCustomListener onCustomListener) {

        super(context, R.style.ActionSheetDialogStyleWhiteBg);

        setContentView(R.layout.pwd_input_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Pattern "0.00" always shows two decimals. For example, 12.5f is shown as "12.50" and 3f
        // as "3.00".
        DecimalFormat dcmFmt = new DecimalFormat("0.00");

        this.onCustomListener = onCustomListener;

        forgetPwdTv = (TextView) findViewById(R.id.pwd_input_dialog_pwd_tv);
        payPriceTv = (TextView) findViewById(R.id.pwd_input_dialog_price_tv);
        payFavPriceTv = (TextView) findViewById(R.id.pwd_input_dialog_favprice_tv);
        backIv = (ImageView) findViewById(R.id.pwd_input_dialog_close_iv);


        payPriceTv.setText("￥" + dcmFmt.format(price));

        SpannableString dispatchString = new SpannableString("(已优惠￥" + dcmFmt.format(favPrice) + ")");
        // Start index 4 is the currency sign and the end is length - 1, so only the sign and the
        // amount are colored. For favPrice 5, "(已优惠￥5.00)" has length 10, and the span 4..9 covers
        // "￥5.00" but leaves "(已优惠" and ")" plain.
        dispatchString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.teb2d5a)), 4,
                dispatchString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        payFavPriceTv.setText(dispatchString);


        gridPasswordView = (GridPasswordView) findViewById(R.id.pwd_input_dialog_gird_pwd);
        gridPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {
                // Only a length of exactly six triggers submission. Shorter entries do nothing,
                // and onMaxLength is empty.
                if (psw.length() == 6) {
                    // cancel(), unlike dismiss(), also runs any OnCancelListener set on the
                    // dialog, so submitting and closing both go through the same cancel path.
                    cancel();
                    onCustomListener.onCustomerListener(psw);
                }
            }

            @Override
            public void onMaxLength(String psw) {

            }
        });


        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        forgetPwdTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCustomListener.onForgetPwdListener();
            }
        });
    }

    /**
     * Returns whatever the grid currently holds, which may have fewer than six characters.
     */
    public String getPwd() {
        return gridPasswordView.getPassWord();
    }

    /**
     * Unlike typed input, this path checks no length and does not close the dialog; the listener
     * receives pwd exactly as given.
     */
    public void setPwd(String pwd) {
        gridPasswordView.setPassword(pwd);
        onCustomListener.onCustomerListener(pwd);
    }

    public interface OnCustomListener {
        void onCustomerListener(String psw);

        void onForgetPwdListener();
    }
}
