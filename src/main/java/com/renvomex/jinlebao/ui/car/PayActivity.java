/*
 * Takes one order, shows the amount due, lists four pay ways with any server discount and runs the
 * one the user taps. getData reads the amount from the intent, initView builds the pay list and
 * fetches the discounts, and a row click calls pay with the row index, which must follow the order
 * BALANCE_PAY to YL_PAY. Balance pay goes through the password dialog, or a password setup that
 * returns through onNewIntent, to overPay. Alipay answers through mHandler and UnionPay through
 * onActivityResult, and each success ends in paySuccessAction. ylMode is shared between starting a
 * UnionPay payment and checking its signed result.
 */
package com.renvomex.jinlebao.ui.car;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.CommonDto;
import com.renvomex.jinlebao.model.dto.OrderInfoDto;
import com.renvomex.jinlebao.model.dto.PayDiscountDto;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.model.dto.WxPayDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.pay.RSAUtil;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.ui.mine.order.OrderDetailActivity;
import com.renvomex.jinlebao.ui.start.ForgetPwdStartActivity;
import com.renvomex.jinlebao.ui.view.PwdInputDialog;
import com.renvomex.jinlebao.util.CommonUtil;
import com.renvomex.jinlebao.util.PayResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Pays one order (extra_content = OrderInfoDto) from the balance, with Alipay, WeChat or UnionPay.
 *
 * extra_type tells where it came from and is passed on to OrderDetailActivity once the order is
 * paid: 0 WriteOrderActivity (the default), 1 OrderActivity, 3 OrderDetailActivity. A paid order
 * also gives RESULT_OK to a caller that asked for a result. SetPayPwdActivity comes back through
 * onNewIntent with extra_content 5 (pay password set) or 6 (recovered) and extra_id = the password.
 */
public class PayActivity extends BaseActivity {

    /**
     * These are both the row indexes of the pay list and the indexes of the keys in getDiscount,
     * which holds only while initView adds the rows in this same order.
     */
    private static final int BALANCE_PAY = 0;
    private static final int ALI_PAY = 1;
    private static final int WX_PAY = 2;
    private static final int YL_PAY = 3;

    private OrderInfoDto orderInfoDto;
    private int type;
    /**
     * The total due before any pay-way discount, set once in getData and used for the shown price
     * and for the balance price.
     */
    private BigDecimal amount;
    /**
     * Replaced whole by the discount reply and empty until it arrives, so until then every pay way
     * shows no discount and the balance costs the full amount.
     */
    private List<PayDiscountDto> payDiscountDtoList = new ArrayList<>();
    private List<CommonDto> payTypeList = new ArrayList<>();
    private BaseListAdapter<CommonDto> adapter;
    private ListView payLv;
    private PwdInputDialog pwdInputDialog;
    /**
     * Stays "00" unless a UnionPay parameter reply names a mode; onActivityResult verifies with
     * the key for this mode, so it must be the mode the payment was started with.
     */
    private String ylMode = "00";

    public PayActivity() {
        super(R.layout.activity_pay);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("订单支付");
        orderInfoDto = (OrderInfoDto) getIntent().getSerializableExtra("extra_content");
        type = getIntent().getIntExtra("extra_type", 0);
        // OrderActivity and OrderDetailActivity pass real_amount with the postage already added; a
        // new order from WriteOrderActivity still has them apart.
        amount = parseMoney(orderInfoDto.real_amount);
        // Example: real_amount "98.5" and postage "10" with type 0 give 108.5, shown as "￥108.50";
        // with type 1 or 3 the amount stays 98.5.
        if (type == 0) {
            amount = amount.add(parseMoney(orderInfoDto.postage));
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TextView) findViewById(R.id.orderNoTv)).setText(orderInfoDto.order_no);
        ((TextView) findViewById(R.id.payPriceTv)).setText("￥" + amount.setScale(2, BigDecimal.ROUND_HALF_UP));
        payLv = (ListView) findViewById(R.id.payLv);
        // The rows are added in the order of the pay constants, so a row's position is its pay
        // way.
        payTypeList.add(new CommonDto("余额支付", R.mipmap.hb_money));
        payTypeList.add(new CommonDto("支付宝支付", R.mipmap.zhifubao));
        payTypeList.add(new CommonDto("微信支付", R.mipmap.weixin));
        payTypeList.add(new CommonDto("银联支付", R.mipmap.yl));
        payLv.setAdapter(adapter = new BaseListAdapter<CommonDto>(payTypeList, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.activity_pay_item, null);
                }
                CommonDto commonDto = getItem(position);
                // ViewHolder caches the children in the row's tag, so a recycled row skips
                // findViewById.
                ImageView payIv = ViewHolder.get(convertView, R.id.payIv);
                TextView nameTv = ViewHolder.get(convertView, R.id.nameTv);
                TextView discountTv = ViewHolder.get(convertView, R.id.discountTv);
                nameTv.setText(commonDto.name);
                payIv.setImageDrawable(getResources().getDrawable(commonDto.id));
                float discount = getDiscount(position);
                // Only a discount strictly between 0 and 1 is shown, in tenths: 0.8 becomes 8.0,
                // stripped to "8折", and 0.85 becomes "8.5折"; 1 (no discount) or 0 shows nothing.
                if (discount > 0 && discount < 1) {
                    discountTv.setText(new BigDecimal(Float.toString(discount * 10)).stripTrailingZeros().toPlainString() + "折");
                } else {
                    discountTv.setText("");
                }
                return convertView;
            }
        });
        payLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pay(position);
            }
        });
        // The discounts come after the list is already shown; a reply with a payment list redraws
        // the rows with them, and any other reply leaves every row without a discount.
        HttpClient.getInstance().getPayDiscount(this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                if (response.data != null && response.data.payment != null) {
                    payDiscountDtoList = response.data.payment;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * The discount the server gives for a pay way (payment_type names it, e.g. "余额支付", "支付宝",
     * "微信支付"), or 1 when it names none.
     */
    private float getDiscount(int payWay) {
        // Keys are matched by containment in the order of the pay constants, and the first server
        // entry that contains the key wins; payWay must be 0 to 3 or the array index throws.
        String[] keys = {"余额", "支付宝", "微信", "银联"};
        for (PayDiscountDto dto : payDiscountDtoList) {
            if (dto.payment_type != null && dto.payment_type.contains(keys[payWay])) {
                return dto.payment_discount;
            }
        }
        return 1f;
    }

    private void pay(int payWay) {
        switch (payWay) {
            case BALANCE_PAY:
                if (TextUtils.isEmpty(JinLeBao.getInstance().getCurrentUser().pay_pwd)) {
                    // No pay password yet: set one first; SetPayPwdActivity brings it back here.
                    Intent intent = new Intent(this, ForgetPwdStartActivity.class);
                    intent.putExtra("extra_type", ForgetPwdStartActivity.SET_PWD_FROM_FROM_PAY_ACTIVITY_TYPE);
                    startActivity(intent);
                } else {
                    showPwdInputDialog();
                }
                break;
            case ALI_PAY:
                // The server returns the signed Alipay order string in data.sign, and PayTask
                // takes it as it is.
                HttpClient.getInstance().getAliPayMessage(orderInfoDto.order_id, this, true, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(final Bean response) {
                        // PayTask.pay blocks until the user leaves Alipay, so it runs off the main
                        // thread and the result comes back through mHandler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(PayActivity.this);
                                String result = alipay.pay(response.data.sign);
                                Message msg = new Message();
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        }).start();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                break;
            case WX_PAY:
                // Without WeChat installed, nothing is requested from the server.
                if (!CommonUtil.isWeixinAvilible(this)) {
                    Snackbar.make(getView(), "请先安装微信", Snackbar.LENGTH_LONG).show();
                    return;
                }
                HttpClient.getInstance().getWxPayParam(orderInfoDto.order_id, this, true, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        WxPayDto wxPayDto = response.data.pay_info;
                        PayReq req = new PayReq();
                        req.appId = JinLeBao.WX_APP_ID;
                        req.partnerId = JinLeBao.WX_MCH_ID;
                        req.prepayId = wxPayDto.prepayid;
                        // The fixed package value WeChat's app pay request uses; the prepay id,
                        // nonce, timestamp and sign are copied unchanged from the server reply.
                        req.packageValue = "Sign=WXPay";
                        req.nonceStr = wxPayDto.noncestr;
                        req.timeStamp = wxPayDto.timestamp;
                        req.sign = wxPayDto.sign;
                        // Marks the WeChat result as one for an order, not for a recharge.
                        JinLeBao.isWxPay = true;
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(PayActivity.this, JinLeBao.WX_APP_ID);
                        msgApi.registerApp(JinLeBao.WX_APP_ID);
                        if (!msgApi.sendReq(req)) {
                            // WeChat did not take the request: nothing is paid.
                            payFailAction(1);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                break;
            case YL_PAY:
                HttpClient.getInstance().getYlPayParam(orderInfoDto.order_id, this, true, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        WxPayDto wxPayDto = response.data.pay_info;
                        // The mode is stored before the payment starts, so the later verification
                        // uses the matching key; an empty mode keeps the previous one.
                        if (!TextUtils.isEmpty(wxPayDto.mode)) {
                            ylMode = wxPayDto.mode;
                        }
                        UPPayAssistEx.startPay(PayActivity.this, null, null, wxPayDto.tn, ylMode);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                break;
        }
    }

    private void showPwdInputDialog() {
        // The balance price is the amount times the balance discount, rounded to cents;
        // Float.toString keeps the discount as written, e.g. 0.9 and not its binary float value.
        // Example: 100 at 0.9 gives 90.00, and 10.00 is passed as the difference.
        BigDecimal price = amount.multiply(new BigDecimal(Float.toString(getDiscount(BALANCE_PAY))))
                .setScale(2, BigDecimal.ROUND_HALF_UP);
        pwdInputDialog = new PwdInputDialog(price.floatValue(), amount.subtract(price).floatValue(), this,
                new PwdInputDialog.OnCustomListener() {
                    @Override
                    public void onCustomerListener(String psw) {
                        // Dismissed only while it is still showing, then the typed password is
                        // sent.
                        if (pwdInputDialog.isShowing()) {
                            pwdInputDialog.dismiss();
                        }
                        overPay(psw);
                    }

                    @Override
                    public void onForgetPwdListener() {
                        // Recovering the password comes back through onNewIntent, which pays with
                        // the recovered password.
                        pwdInputDialog.dismiss();
                        Intent intent = new Intent(PayActivity.this, ForgetPwdStartActivity.class);
                        intent.putExtra("extra_type", ForgetPwdStartActivity.FIND_PAY_PWD_TYPE);
                        startActivity(intent);
                    }
                });
        // The window is set to the bottom of the screen at full display width before show.
        Window window = pwdInputDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(JinLeBao.DISPLAY_WID, ViewGroup.LayoutParams.WRAP_CONTENT);
        pwdInputDialog.show();
    }

    private void overPay(String payPwd) {
        HttpClient.getInstance().overPay(JinLeBao.getInstance().getToken(), orderInfoDto.order_id, payPwd, this, true,
                new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        // The reply carries the balance left after paying.
                        if (response.data != null && response.data.user != null
                                && !TextUtils.isEmpty(response.data.user.over)) {
                            // The cached current user is stored again with the new balance; a
                            // reply without one leaves it as it was but still counts as paid.
                            UserDto userDto = JinLeBao.getInstance().getCurrentUser();
                            userDto.over = response.data.user.over;
                            JinLeBao.getInstance().setUser(userDto);
                        }
                        paySuccessAction();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    /**
     * The order is paid: OrderDetailActivity shows it (with the pay-success dialog) and this
     * screen closes, giving RESULT_OK to a caller that waits for a result.
     */
    private void paySuccessAction() {
        // The order and the entry type go on so OrderDetailActivity knows where the payment began.
        Intent intent = new Intent(this, OrderDetailActivity.class);
        intent.putExtra("extra_content", orderInfoDto);
        intent.putExtra("extra_type", type);
        startActivity(intent);
        // getCallingActivity is non-null only when this screen was started for a result.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void payFailAction(int code) {
        // -2 is the cancel code set in onActivityResult; every other code shows the failure
        // message.
        if (code == -2) {
            Snackbar.make(getView(), "用户取消", Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(getView(), "支付失败", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch
     * views; the Alipay worker thread posts its result here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // PayResult reads the raw Alipay result string; any status other than the two below
            // counts as failed.
            PayResult result = new PayResult((String) msg.obj);
            String resultStatus = result.getResultStatus();
            // "9000" means paid, "8000" that Alipay is still confirming it.
            if (TextUtils.equals(resultStatus, "9000")) {
                paySuccessAction();
            } else if (TextUtils.equals(resultStatus, "8000")) {
                Snackbar.make(getView(), "支付结果确认中", Snackbar.LENGTH_LONG).show();
            } else {
                payFailAction(1);
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent that carries extra_id is a payment return, and any other new intent is
        // ignored. Example: extra_content 5 with a non-empty extra_id pays at once, while an empty
        // password or another code does nothing.
        if (intent.hasExtra("extra_id")) {
            // Back from SetPayPwdActivity with the pay password just set (5) or recovered (6):
            // the balance payment goes on with it, once.
            int code = intent.getIntExtra("extra_content", 0);
            String payPwd = intent.getStringExtra("extra_id");
            if ((code == ForgetPwdStartActivity.SET_PWD_FROM_FROM_PAY_ACTIVITY_TYPE
                    || code == ForgetPwdStartActivity.FIND_PAY_PWD_TYPE) && !TextUtils.isEmpty(payPwd)) {
                overPay(payPwd);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UnionPay's result: pay_result is success, fail or cancel. A success counts only when
        // its signed result_data passes RSAUtil.verify; otherwise the order stays unpaid.
        if (data == null || data.getExtras() == null) {
            return;
        }
        String str = data.getExtras().getString("pay_result");
        // 1 is failed, 0 paid and -2 cancelled; it starts as failed so any result not proven paid
        // shows as a failure.
        int code = 1;
        if ("success".equalsIgnoreCase(str) && data.hasExtra("result_data")) {
            try {
                // result_data must be JSON holding "data" and "sign"; a missing key throws
                // JSONException and leaves code at 1.
                JSONObject resultJson = new JSONObject(data.getExtras().getString("result_data"));
                if (RSAUtil.verify(resultJson.getString("data"), resultJson.getString("sign"), ylMode)) {
                    code = 0;
                }
            } catch (JSONException e) {
                // Not a signed result: the order stays unpaid.
            }
        } else if ("cancel".equalsIgnoreCase(str)) {
            code = -2;
        }
        if (code == 0) {
            paySuccessAction();
        } else {
            payFailAction(code);
        }
    }

    /**
     * Missing, blank or non-numeric money is read as zero, and surrounding spaces are trimmed: "
     * 12.30 " gives 12.30 and "abc" gives 0.
     */
    private static BigDecimal parseMoney(String money) {
        try {
            return TextUtils.isEmpty(money) ? BigDecimal.ZERO : new BigDecimal(money.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
