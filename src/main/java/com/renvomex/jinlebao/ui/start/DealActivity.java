/*
 * Shows the agreement screen: the base constructor gets the activity_deal layout, getData only
 * sets the toolbar title, and initView adds nothing.
 */
package com.renvomex.jinlebao.ui.start;

import android.os.Bundle;

import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.BaseActivity;

public class DealActivity extends BaseActivity{
    public DealActivity() {
        super(R.layout.activity_deal);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("进乐宝协议");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

    }
}
