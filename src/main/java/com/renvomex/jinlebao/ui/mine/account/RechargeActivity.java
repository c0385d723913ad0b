/*
 * Lets the user recharge with a card number and password. Both fields report their edits to this
 * activity, which enables the submit button only while both hold non-blank text. Submitting sends
 * the trimmed values. On success the amount returned by the server is added to the app-wide stored
 * balance, a message is shown and both fields are cleared.
 */
package com.renvomex.jinlebao.ui.mine.account;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;

import java.math.BigDecimal;

public class RechargeActivity extends BaseActivity implements TextWatcher {


    private EditText numEt;
    private EditText pwdEt;
    private Button submitBtn;

    public RechargeActivity() {
        super(R.layout.activity_recharge);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("充值卡");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        numEt = (EditText) findViewById(R.id.numEt);
        pwdEt = (EditText) findViewById(R.id.pwdEt);
        submitBtn = (Button) findViewById(R.id.submitBtn);

        // Both fields share one watcher, so an edit in either one rechecks the pair.
        numEt.addTextChangedListener(RechargeActivity.this);
        pwdEt.addTextChangedListener(RechargeActivity.this);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are trimmed the same way check() trims them, so what is sent matches
                // what enabled the button.
                HttpClient.getInstance().rechargeByCard(JinLeBao.getInstance().getToken(), numEt.getText().toString().trim(), pwdEt.getText().toString().trim(), RechargeActivity.this, true, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        UserDto userDto = JinLeBao.getInstance().getCurrentUser();
                        // The balance is kept as a string, so it is parsed, added as decimals and
                        // turned back into text. For example, "10.50" plus "50.00" gives "60.50".
                        userDto.over = "" + new BigDecimal(userDto.over).add(new BigDecimal(response.data.recharge_money));
                        JinLeBao.getInstance().setUser(userDto);
                        Snackbar.make(getView(), "充值成功", Snackbar.LENGTH_LONG).show();
                        // Clearing the fields fires onTextChanged, which disables the button again
                        // until new input is typed.
                        numEt.setText("");
                        pwdEt.setText("");
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {

                    }
                });
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reacts on every change; the before and after callbacks stay empty.
        etDidChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Sets the enabled state, text colour and background together, so the button's look matches
     * whether it can be pressed.
     */
    private void etDidChanged() {
        if (check()) {
            submitBtn.setEnabled(true);
            submitBtn.setTextColor(getResources().getColor(R.color.white));
            submitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_enable_bg));
        } else {
            submitBtn.setEnabled(false);
            submitBtn.setTextColor(getResources().getColor(R.color.t999999));
            submitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_unenable_bg));
        }
    }

    private boolean check() {
        // Trimming first means input of only spaces counts as empty.
        return !TextUtils.isEmpty(numEt.getText().toString().trim()) && !TextUtils.isEmpty(pwdEt.getText().toString().trim());
    }
}
