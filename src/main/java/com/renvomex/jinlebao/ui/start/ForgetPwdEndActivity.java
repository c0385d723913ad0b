/*
 * Final step of a password reset: it reads the phone, verification code and origin type passed on
 * by ForgetPwdStartActivity, and keeps submit enabled only while the new password passes the
 * password rule and both fields match. Submit sends the reset request. On success the origin type
 * picks the next screen: back to LoginActivity, or, on the profile path, the stored user token is
 * replaced before PersonMsgActivity opens. Both password fields use this activity as their text
 * watcher, so every keystroke reruns the check.
 */
package com.renvomex.jinlebao.ui.start;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.mine.person.PersonMsgActivity;
import com.renvomex.jinlebao.util.RegularExpressionUtil;

/**
 * Description:  重置密码最后一步
 */
public class ForgetPwdEndActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private Button submitBtn;

    private EditText pwdEt;

    private TextView pwdTv;

    private TextView confirmPwdTv;

    private EditText confirmPwdEt;

    private String phone, authCode;       // 手机号  验证码

    /**
     * Origin screen constant from ForgetPwdStartActivity; only FIND_PWD_FROM_LOGIN_ACTIVITY_TYPE
     * (3) and FIND_PWD_FROM_PERSON_ACTIVITY_TYPE (4) lead to another screen after success.
     */
    private int type; // 来源界面类型

    public ForgetPwdEndActivity() {
        super(R.layout.activity_forget_pwd_end);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("忘记密码");
        phone = getIntent().getStringExtra("phone");
        authCode = getIntent().getStringExtra("authCode");
        // A missing extra falls back to 3, the login path, so a reset started without a type
        // returns to LoginActivity.
        type = getIntent().getIntExtra("extra_type", ForgetPwdStartActivity.FIND_PWD_FROM_LOGIN_ACTIVITY_TYPE);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        submitBtn = (Button) findViewById(R.id.submitBtn);
        pwdEt = (EditText) findViewById(R.id.pwdEt);
        pwdTv = (TextView) findViewById(R.id.pwdTv);
        confirmPwdTv = (TextView) findViewById(R.id.confirmPwdTv);
        confirmPwdEt = (EditText) findViewById(R.id.confirmPwdEt);

        submitBtn.setOnClickListener(this);
        pwdEt.addTextChangedListener(this);
        confirmPwdEt.addTextChangedListener(this);

        // 两个标签宽度保持一致
        confirmPwdTv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The label width is only known after layout, so it is copied inside the first
                // layout pass rather than in initView.
                pwdTv.setWidth(confirmPwdTv.getWidth());
                // Removing the listener at once makes the copy happen a single time; left in
                // place, it would run again on every later layout change.
                confirmPwdTv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * The enabled flag, text color and background change together so the button always looks the
     * way it behaves; this runs after each text change in either field.
     */
    private void etDidChanged ()
    {
        if (check())
        {
            submitBtn.setEnabled(true);
            submitBtn.setTextColor(getResources().getColor(R.color.white));
            submitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_enable_bg));
        }
        else
        {
            submitBtn.setEnabled(false);
            submitBtn.setTextColor(getResources().getColor(R.color.t999999));
            submitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_unenable_bg));
        }
    }

    private boolean check ()
    {
        // The rule is checked on the raw first field, but the match compares trimmed text: "abc123
        // " and "abc123" count as equal as long as the raw value passes isPassword.
        return RegularExpressionUtil.isPassword(pwdEt.getText().toString()) && pwdEt.getText().toString().trim().equals(confirmPwdEt.getText().toString().trim());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitBtn:
                // The trimmed password is sent along with the phone and code that were verified on
                // the previous screen.
                HttpClient.getInstance().forgetPwdRequest(phone, authCode, pwdEt.getText().toString().trim(),
                        this, true, new HttpClient.ResponseListener() {
                            @Override
                            public void onResponse(Bean response) {
                                switch (ForgetPwdEndActivity.this.type) {
                                    case ForgetPwdStartActivity.FIND_PWD_FROM_LOGIN_ACTIVITY_TYPE:
                                        Intent intent = new Intent(ForgetPwdEndActivity.this, LoginActivity.class);
                                        // If a LoginActivity is already in the task, CLEAR_TOP
                                        // drops the activities above it, including the reset
                                        // screens.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        break;
                                    case ForgetPwdStartActivity.FIND_PWD_FROM_PERSON_ACTIVITY_TYPE:

                                        UserDto userDto = JinLeBao.getInstance().getCurrentUser();
                                        // This path needs a logged-in user: the stored user keeps
                                        // its other fields, takes only the new token from the
                                        // reset response, and is saved back.
                                        userDto.token = response.getData().user.token;
                                        JinLeBao.getInstance().setUser(userDto);

                                        Intent intent1 = new Intent(ForgetPwdEndActivity.this, PersonMsgActivity.class);
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent1);
                                        break;
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError response) {

                            }
                        });
                break;
            default:
                break;

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on each change to either password field, since both register this activity as their
        // watcher.
        etDidChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
