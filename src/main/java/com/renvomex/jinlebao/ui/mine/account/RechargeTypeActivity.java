/*
 * Offers the recharge options: one button opens the card recharge form and another opens
 * SaveCardRechargeActivity. Tapping a question text shows a hidden prompt, and tapping the prompt
 * hides it again. All four views share this activity as click listener, and onClick picks the
 * action by view id.
 */
package com.renvomex.jinlebao.ui.mine.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.BaseActivity;

public class RechargeTypeActivity extends BaseActivity implements View.OnClickListener {




    private Button rechargeBtn;
    private Button saveBtn;
    private TextView problemTv;
    private TextView promptTv;

    public RechargeTypeActivity() {
        super(R.layout.activity_recharge_type);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("充值");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        rechargeBtn = (Button) findViewById(R.id.rechargeBtn);
        saveBtn = (Button) findViewById(R.id.saveBtn);
        problemTv = (TextView) findViewById(R.id.problemTv);
        promptTv = (TextView) findViewById(R.id.promptTv);
        saveBtn.setOnClickListener(RechargeTypeActivity.this);
        rechargeBtn.setOnClickListener(RechargeTypeActivity.this);
        problemTv.setOnClickListener(RechargeTypeActivity.this);
        promptTv.setOnClickListener(RechargeTypeActivity.this);
    }

    @Override
    public void onClick(View v) {
        // Ids with no case do nothing. GONE also frees the prompt's layout space, unlike
        // INVISIBLE.
        switch (v.getId()){
            case R.id.rechargeBtn:
                startActivity(new Intent(RechargeTypeActivity.this, RechargeActivity.class));
                break;
            case R.id.saveBtn:
                startActivity(new Intent(RechargeTypeActivity.this, SaveCardRechargeActivity.class));
                break;
            case R.id.problemTv:
                promptTv.setVisibility(View.VISIBLE);
                break;
            case R.id.promptTv:
                promptTv.setVisibility(View.GONE);
                break;
        }
    }

}
