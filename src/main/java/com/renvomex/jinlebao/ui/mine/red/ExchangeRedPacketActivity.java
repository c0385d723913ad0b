/*
 * Redeems a red packet from a code typed by the user. Views and the click handler are set up in
 * initView; getData has nothing to load. On submit, an empty field only shows a prompt; otherwise
 * the text is sent through HttpClient.exchangeRedPacket, and a success response shows a
 * confirmation and empties the field.
 */
package com.renvomex.jinlebao.ui.mine.red;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;

/**
 * 兑换红包
 */
public class ExchangeRedPacketActivity extends BaseActivity {

    private EditText numEt;

    private Button submitBtn;

    public ExchangeRedPacketActivity() {
        super(R.layout.activity_exchange_redpacket);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        this.numEt = (EditText) findViewById(R.id.numEt);
        this.submitBtn = (Button) findViewById(R.id.submitBtn);
        this.submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty rejects only a null or zero-length entry, so a code of spaces
                // is still sent to the server.
                if (TextUtils.isEmpty(ExchangeRedPacketActivity.this.numEt.getText())){
                    Snackbar.make(getView(),"请输入兑换码",Snackbar.LENGTH_LONG).show();
                }else{
                    HttpClient.getInstance().exchangeRedPacket(ExchangeRedPacketActivity.this.numEt.getText().toString(), ExchangeRedPacketActivity.this, true, new HttpClient.ResponseListener() {
                        @Override
                        public void onResponse(Bean response) {
                            Snackbar.make(getView(),"红包兑换成功,请在我的红包下查看",Snackbar.LENGTH_LONG).show();
                            // Clearing the field after success means the same code is not sent
                            // again by a second tap.
                            ExchangeRedPacketActivity.this.numEt.setText("");
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
                }
            }
        });

    }
}
