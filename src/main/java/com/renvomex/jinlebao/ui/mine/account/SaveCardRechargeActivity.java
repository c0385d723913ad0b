/*
 * Loads the recharge amount options from the server, adds a custom-amount entry, then builds a
 * grid of amounts and a list of three payment channels. Tapping a channel checks the selected
 * amount, asks the server for channel-specific payment data using the login token and amount, and
 * hands off to Alipay's PayTask on a worker thread, WeChat's sendReq, or UnionPay's startPay.
 * Results come back three ways: Alipay through mHandler, WeChat through onNewIntent and UnionPay
 * through onActivityResult. Success on any route shows paySuccessAction's dialog. The shared state
 * is rechargePrimeDtoList, whose isSelected flags record the chosen amount; the views are built
 * only after it arrives because both the grid and the amount lookup read it.
 */
package com.renvomex.jinlebao.ui.mine.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.CommonDto;
import com.renvomex.jinlebao.model.dto.PayDiscountDto;
import com.renvomex.jinlebao.model.dto.RechargePrimeDto;
import com.renvomex.jinlebao.model.dto.WxPayDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.pay.RSAUtil;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.util.CommonUtil;
import com.renvomex.jinlebao.util.PayResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveCardRechargeActivity extends BaseActivity {

    private ListView rechargeLv;
    /**
     * Holds the payment channel rows; each CommonDto pairs a label with a drawable resource id,
     * which getView uses as an image.
     */
    private List<CommonDto> commonDtoList = new ArrayList<>();
    private BaseListAdapter<CommonDto> adapter;
    private GridView rechargeGv;
    private RechargeGvAdapter gvAdapter;
    /**
     * Null until the recharge-options response arrives in getRechargePrime. The grid adapter and
     * getChooseRechargeMoney both read it, so neither may run before that response. Its last
     * element is the custom-amount entry with type 1.
     */
    private List<RechargePrimeDto> rechargePrimeDtoList;
    private List<PayDiscountDto> payDiscountDtoList;
    /**
     * Reassigned each time the custom-amount dialog is inflated; that dialog's OK listener reads
     * it.
     */
    private EditText numEt;

    public SaveCardRechargeActivity() {
        super(R.layout.activity_savecard_recharge);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // View setup waits for the recharge options. If the request fails, onErrorResponse does
        // nothing, so the grid and channel list are never built.
        getRechargePrime();
    }

    /**
     * Runs only from the recharge-options response, after the custom entry has been appended, so
     * the grid sees the full list.
     */
    private void initViewAfterRequest() {
        rechargeLv = (ListView) findViewById(R.id.rechargeLv);
        initGridView();
        // Insertion order fixes the positions the click switch relies on: 0 is Alipay, 1 WeChat, 2
        // UnionPay.
        commonDtoList.add(new CommonDto("支付宝充值", R.mipmap.zhifubao));
        commonDtoList.add(new CommonDto("微信充值", R.mipmap.weixin));
        commonDtoList.add(new CommonDto("银联充值", R.mipmap.yl));
        rechargeLv.setAdapter(adapter = new BaseListAdapter<CommonDto>(commonDtoList, this) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.activity_pay_item, null);
                }
                CommonDto commonDto = getItem(position);
                ImageView payIv = ViewHolder.get(convertView, R.id.payIv);
                TextView nameTv = ViewHolder.get(convertView, R.id.nameTv);
                nameTv.setText(commonDto.name);
                payIv.setImageDrawable(getResources().getDrawable(commonDto.id));
                return convertView;
            }
        });
        rechargeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // getChooseRechargeMoney returns an empty string when nothing is selected. The
                // custom entry starts at "0", so picking it without typing an amount is also
                // rejected here.
                if (TextUtils.isEmpty(getChooseRechargeMoney()) || Double.parseDouble(getChooseRechargeMoney()) <= 0) {
                    Snackbar.make(getView(), "请先输入充值钱数", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Enforces a minimum of 200 per recharge. For example, a custom amount of 150
                // passes the positive check above but stops here.
                if (Double.parseDouble(getChooseRechargeMoney()) < 200) {
                    Snackbar.make(getView(), "每次充值钱数不得小于200", Snackbar.LENGTH_LONG).show();
                    return;
                }
                switch (position) {
                    case 0:
                        // The amount goes to the server as the selected entry's string, unchanged;
                        // the reply carries the signed Alipay order string in data.sign.
                        HttpClient.getInstance().getAliRechargeMessage(JinLeBao.getInstance().getToken(), getChooseRechargeMoney(),
                                SaveCardRechargeActivity.this, true, new HttpClient.ResponseListener() {
                                    @Override
                                    public void onResponse(final Bean response) {
                                        // PayTask.pay blocks until the user leaves the Alipay
                                        // screen, so it runs on its own thread. The raw result
                                        // goes back through mHandler so the UI is updated on the
                                        // main thread.
                                        Runnable payRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                PayTask alipay = new PayTask(SaveCardRechargeActivity.this);
                                                String result = alipay.pay(response.data.sign);

                                                Message msg = new Message();
                                                msg.obj = result;
                                                mHandler.sendMessage(msg);
                                            }
                                        };
                                        //启动线程开始执行
                                        Thread payThread = new Thread(payRunnable);
                                        payThread.start();
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError response) {

                                    }
                                });

                        break;
                    case 1:
                        // Checks that WeChat is installed before any server request, so no order
                        // parameters are fetched when WeChat cannot handle them.
                        if (!CommonUtil.isWeixinAvilible(SaveCardRechargeActivity.this)) {
                            Snackbar.make(getView(), "请先安装微信", Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        HttpClient.getInstance().getWxRechargeParam(JinLeBao.getInstance().getToken(), getChooseRechargeMoney(), SaveCardRechargeActivity.this,
                                true, new HttpClient.ResponseListener() {
                                    @Override
                                    public void onResponse(final Bean response) {
                                        // pay_info supplies the prepay id, nonce, timestamp and
                                        // signature. The app id and partner id are constants in
                                        // this code.
                                        WxPayDto wxPayDto = response.data.pay_info;

                                        //生成对象
                                        PayReq req = new PayReq();
                                        req.appId = "WX_APP_ID_PLACEHOLDER";
                                        req.partnerId = "WX_PARTNER_ID_PLACEHOLDER";
                                        req.prepayId = wxPayDto.prepayid;
                                        // The package value is the fixed string the WeChat SDK
                                        // expects for app payments.
                                        req.packageValue = "Sign=WXPay";
                                        req.nonceStr = wxPayDto.noncestr;
                                        req.timeStamp = wxPayDto.timestamp;
                                        req.sign = wxPayDto.sign;

                                        JinLeBao.isWxPay = false;
                                        // The API is created and registered with the app id before
                                        // sendReq. The outcome is not returned here; it arrives
                                        // later as an intent handled in onNewIntent.
                                        IWXAPI msgApi = WXAPIFactory.createWXAPI(SaveCardRechargeActivity.this, "WX_APP_ID_PLACEHOLDER");
                                        msgApi.registerApp("WX_APP_ID_PLACEHOLDER");
                                        //发送请求
                                        msgApi.sendReq(req);
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError response) {
                                        Snackbar.make(getView(), "超时", Snackbar.LENGTH_LONG).show();
                                    }
                                });
                        break;
                    case 2:
                        HttpClient.getInstance().getYlRechargeParam(JinLeBao.getInstance().getToken(), getChooseRechargeMoney(), SaveCardRechargeActivity.this,
                                true, new HttpClient.ResponseListener() {
                                    @Override
                                    public void onResponse(final Bean response) {
                                        // The UnionPay reply reuses WxPayDto, but only its tn
                                        // field is read. startPay launches the UnionPay flow,
                                        // whose outcome returns through onActivityResult.
                                        WxPayDto wxPayDto = response.data.pay_info;
                                        UPPayAssistEx.startPay(SaveCardRechargeActivity.this, null, null, wxPayDto.tn, "00");
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError response) {
                                        Snackbar.make(getView(), "超时", Snackbar.LENGTH_LONG).show();
                                    }
                                });

                        break;
                }
            }
        });
    }

    /**
     * Returns the recharge string of the first entry whose isSelected is true, whether it is a
     * preset or the custom entry, or "" when none is selected.
     */
    private String getChooseRechargeMoney() {
        String money = "";
        for (RechargePrimeDto rechargePrimeDto : rechargePrimeDtoList) {
            if (rechargePrimeDto.isSelected) {
                if (rechargePrimeDto.type == 1) {
                    money = rechargePrimeDto.recharge;

                } else {
                    money = rechargePrimeDto.recharge;
                }
                break;
            }
        }
        return money;
    }

    /**
     * Fetches the preset amounts, then appends the custom entry and builds the views.
     */
    private void getRechargePrime() {
        HttpClient.getInstance().getRechargePrime(this, true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                rechargePrimeDtoList = response.data.recharge;
                // Synthetic custom entry: type 1 with recharge "0", so the grid shows it as
                // "other" with 0 chosen until the user enters an amount.
                RechargePrimeDto rechargePrimeDto = new RechargePrimeDto();
                rechargePrimeDto.recharge = "0";
                rechargePrimeDto.type = 1;
                // Appended last, so the custom entry is always the final grid cell.
                rechargePrimeDtoList.add(rechargePrimeDto);
                initViewAfterRequest();
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
    }

    private void initGridView() {
        rechargeGv = (GridView) findViewById(R.id.rechargeGv);
        gvAdapter = new RechargeGvAdapter();
        rechargeGv.setAdapter(gvAdapter);
    }

    /**
     * Reads rechargePrimeDtoList directly and keeps no copy. Every change to isSelected or
     * recharge is followed by notifyDataSetChanged so the cells redraw.
     */
    private class RechargeGvAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rechargePrimeDtoList.size();
        }

        @Override
        public Object getItem(int position) {
            return rechargePrimeDtoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.activity_card_recharge_gv_item, null);
            }

            final RechargePrimeDto rechargePrimeDto = (RechargePrimeDto) getItem(position);
            LinearLayout rechargeLy = ViewHolder.get(convertView, R.id.rechargeLy);
            TextView priceTv = ViewHolder.get(convertView, R.id.activity_card_recharge_gv_item_tv_price);
            TextView primeTv = ViewHolder.get(convertView, R.id.activity_card_recharge_gv_item_tv_prime);
            // The selected flag is pushed onto the container and both texts so their state-based
            // backgrounds and colours highlight the chosen cell.
            rechargeLy.setSelected(rechargePrimeDto.isSelected);
            priceTv.setSelected(rechargePrimeDto.isSelected);
            primeTv.setSelected(rechargePrimeDto.isSelected);
            // Type 1 marks the custom entry; it shows a fixed label plus the amount currently
            // entered.
            if (rechargePrimeDto.type == 1) {
                priceTv.setText("其他");
                primeTv.setText("已选择" + rechargePrimeDto.recharge + "元");
            } else {
                priceTv.setText(rechargePrimeDto.recharge + "元");
                // A bonus label appears only when giveaway parses to a positive number. For
                // example, "20" shows a 20-yuan bonus, while empty or "0" shows the one-tap label.
                if (TextUtils.isEmpty(rechargePrimeDto.giveaway) || Double.parseDouble(rechargePrimeDto.giveaway) <= 0) {
                    primeTv.setText("一键充值");
                } else {
                    primeTv.setText("赠送" + rechargePrimeDto.giveaway + "元");
                }
            }

            // The listener is reattached on every bind and captures this position's item, so a
            // recycled cell acts on the item it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every flag first, so at most one entry is selected. For the custom
                    // entry this happens before the dialog opens, so cancelling leaves nothing
                    // selected.
                    for (RechargePrimeDto rechargePrimeDto : rechargePrimeDtoList) {
                        rechargePrimeDto.isSelected = false;
                    }
                    //点击为自定义金额输入
                    if (rechargePrimeDto.type == 1) {
                        final View view = getLayoutInflater().inflate(R.layout.activity_savecard_recharge_et, null);
                        numEt = view.findViewById(R.id.numEt);

                        new AlertDialog.Builder(SaveCardRechargeActivity.this)
                                .setTitle("输入充值的金额")
                                .setView(view)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only emptiness is checked here; the positive-amount and
                                        // 200 minimum checks happen later, when a payment channel
                                        // is tapped.
                                        if (TextUtils.isEmpty(numEt.getText().toString())) {
                                            Snackbar.make(SaveCardRechargeActivity.this.getView(), "请输入正确的金额", Snackbar.LENGTH_LONG).show();
                                        } else {
                                            // The typed text becomes the custom entry's recharge,
                                            // so the cell shows it and getChooseRechargeMoney
                                            // returns it.
                                            rechargePrimeDto.recharge = numEt.getText().toString();
                                            rechargePrimeDto.isSelected = true;
                                            gvAdapter.notifyDataSetChanged();
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Redraws so the cleared selection from the click handler
                                        // becomes visible after cancelling.
                                        gvAdapter.notifyDataSetChanged();
                                    }
                                }).create().show();
                    } else {
                        rechargePrimeDto.isSelected = true;
                        gvAdapter.notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Created with the Activity on the main thread, so handleMessage runs there. It receives the
     * raw Alipay result string posted by the pay thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String rawResult = (String) msg.obj;
            
            // An empty result shows no message at all.
            if (!TextUtils.isEmpty(rawResult)){
                
                PayResult result = new PayResult(rawResult);

                result.getResult();
                String resultStatus = result.getResultStatus();

                // resultStatus 为“9000”代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    paySuccessAction();
                } else {
                    // “8000”代表支付结果还在等待确认
                    if (TextUtils.equals(resultStatus, "8000")) {
                        Snackbar.make(getView(), "充值中", Snackbar.LENGTH_LONG).show();

                    } else {
                        Snackbar.make(getView(), "充值失败", Snackbar.LENGTH_LONG).show();
                    }
                }

            }
        }
    };

    /**
     * Shared by all three payment routes. The dialog cannot be dismissed by back or an outside
     * tap; only its button closes it, and that also finishes the Activity.
     */
    private void paySuccessAction() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("充值成功");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * The WeChat result arrives as a new intent carrying an integer in extra_content. When the
     * extra is missing, the value is -1, which falls through to the failure message. For example,
     * 0 leads to the success dialog and -2 to the cancelled message.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int code = intent.getIntExtra("extra_content", -1);
        switch (code) {
            case 0:
                paySuccessAction();
                break;
            case -2:
                Snackbar.make(getView(), "用户取消", Snackbar.LENGTH_LONG).show();
                break;
            default:
                Snackbar.make(getView(), "充值失败", Snackbar.LENGTH_LONG).show();
                break;
        }

    }

    /**
     * The UnionPay result arrives in the pay_result string extra. A null intent shows nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // The codes mirror onNewIntent: 0 means success, -2 cancelled, and any other value
            // failure.
            int code = 0;
            String str = data.getExtras().getString("pay_result");
            if (str.equalsIgnoreCase("success")) {
                code = 0;
                // When result_data is present, RSAUtil checks its sign field against its data
                // field, and a failed check turns the outcome into a failure. If the JSON cannot
                // be parsed, the exception is caught and code keeps the value set above.
                if (data.hasExtra("result_data")) {
                    String result = data.getExtras().getString(
                            "result_data");
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        String sign = resultJson.getString("sign");
                        String dataOrg = resultJson.getString("data");
                        boolean ret = RSAUtil.verify(dataOrg, sign, "01");
                        if (ret) {
                            // 验证通过后，显示支付结果
                            code = 0;
                        } else {
                            // 验证不过视为支付失败
                            code = 1;
                        }
                    } catch (JSONException e) {
                    }
                }
            } else if (str.equalsIgnoreCase("fail")) {
                code = 1;
            } else if (str.equalsIgnoreCase("cancel")) {
                code = -2;
            }

            // Uses the same outcome messages as onNewIntent, so UnionPay and WeChat report results
            // alike.
            switch (code) {
                case 0:
                    paySuccessAction();
                    break;
                case -2:
                    Snackbar.make(getView(), "用户取消", Snackbar.LENGTH_LONG).show();
                    break;
                default:
                    Snackbar.make(getView(), "充值失败", Snackbar.LENGTH_LONG).show();
                    break;
            }
        }

    }
}
