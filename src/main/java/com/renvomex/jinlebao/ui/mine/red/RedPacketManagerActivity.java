/*
 * Menu screen with two entries, one opening the user's red packet list and the other opening the
 * red packet exchange screen.
 */
package com.renvomex.jinlebao.ui.mine.red;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.BaseActivity;

public class RedPacketManagerActivity extends BaseActivity implements View.OnClickListener {
    private TextView exchangeRedPacketTv;
    private TextView myRedPacketTv;
    public RedPacketManagerActivity() {
        super(R.layout.activity_redpacket_manager);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {

    }

    /**
     * Both entries share this activity as their click listener, so onClick tells them apart by
     * view id.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        exchangeRedPacketTv=(TextView)findViewById(R.id.exchangeRedPacketTv);
        myRedPacketTv=(TextView)findViewById(R.id.myRedPacketTv);
        exchangeRedPacketTv.setOnClickListener(this);
        myRedPacketTv.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The target screen is chosen by the id of the tapped view and then started with the same
        // startActivity call.
        Intent intent=null;
        switch (v.getId()) {
            case R.id.myRedPacketTv:
                intent=new Intent(this, MyRedPacketActivity.class);
                break;
            case R.id.exchangeRedPacketTv:
                intent=new Intent(this, ExchangeRedPacketActivity.class);
                break;
        }
        startActivity(intent);
    }
}
