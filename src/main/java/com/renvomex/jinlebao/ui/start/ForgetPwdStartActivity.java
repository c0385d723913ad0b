/*
 * First step of the password reset and payment-password flows. The caller's extra_type picks the
 * title, decides whether the phone is prefilled from the current user, and sets where the flow
 * continues. A random key ties the captcha image to the SMS code request, and a successful send
 * locks the get-code label behind a 60-second countdown. Next stays disabled until phone, code and
 * captcha answer pass check(). Then the code is verified on the server, and phone, code and type
 * go to ForgetPwdEndActivity or SetPayPwdActivity.
 */
package com.renvomex.jinlebao.ui.start;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.mine.person.SetPayPwdActivity;
import com.renvomex.jinlebao.util.CommonUtil;
import com.renvomex.jinlebao.util.RegularExpressionUtil;

/**
 * Description: 重置密码 / 设置支付密码 第一步
 */
public class ForgetPwdStartActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    // 当前类型
    public static final int SET_PAY_PWD_FROM_PERSON_ACTIVITY_TYPE = 0;

    /**
     * Types 3 and 4 continue to ForgetPwdEndActivity after verification; every other type
     * continues to SetPayPwdActivity.
     */
    public static final int FIND_PWD_FROM_LOGIN_ACTIVITY_TYPE = 3;

    public static final int FIND_PWD_FROM_PERSON_ACTIVITY_TYPE = 4;

    public static final int SET_PWD_FROM_FROM_PAY_ACTIVITY_TYPE = 5;

    public static final int FIND_PAY_PWD_TYPE = 6;

    private EditText phoneEt;
    private EditText codeEt;
    private ImageView imgCodeIv;
    private EditText imgCodeEt;
    private TextView getCodeTv;
    private Button nextBtn;

    /**
     * Countdown length in seconds; multiplied by 1000 to give the timer duration in milliseconds.
     */
    private int NEXT_MESSAGE_TIME = 60;

    /**
     * Seconds left on the get-code label; it starts at NEXT_MESSAGE_TIME and goes back to it when
     * the countdown ends or restarts.
     */
    private int number;

    private CountDownTimer countDownTimer;

    private int type;

    /**
     * The captcha key changes on each image refresh, and the same key is sent with the typed
     * answer in getAuthCodeRequest, so the answer must belong to the image now shown.
     */
    private String randomKey;      // 随机秘钥

    public ForgetPwdStartActivity() {
        super(R.layout.activity_forget_pwd_start);
        number = NEXT_MESSAGE_TIME;
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        // With no extra this is the login path (3), which is how LoginActivity opens this screen.
        type = getIntent().getIntExtra("extra_type", FIND_PWD_FROM_LOGIN_ACTIVITY_TYPE);
        // A type outside the five constants leaves the toolbar title unchanged.
        switch (type) {
            case FIND_PWD_FROM_LOGIN_ACTIVITY_TYPE:
            case FIND_PWD_FROM_PERSON_ACTIVITY_TYPE:
                toolbar.setTitle("忘记密码");
                break;
            case SET_PAY_PWD_FROM_PERSON_ACTIVITY_TYPE:
            case SET_PWD_FROM_FROM_PAY_ACTIVITY_TYPE:
                toolbar.setTitle("设置支付密码");
                break;
            case FIND_PAY_PWD_TYPE:
                toolbar.setTitle("找回支付密码");
                break;
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        phoneEt = (EditText) findViewById(R.id.phoneEt);
        codeEt = (EditText) findViewById(R.id.codeEt);
        getCodeTv = (TextView) findViewById(R.id.getCodeTv);
        nextBtn = (Button) findViewById(R.id.nextBtn);
        imgCodeEt = (EditText) findViewById(R.id.imgCodeEt);
        imgCodeIv = (ImageView) findViewById(R.id.imgCodeIv);

        // Only the enabled flag is set here; the colors switch to the enabled or disabled look on
        // the first text change.
        nextBtn.setEnabled(false);

        nextBtn.setOnClickListener(this);
        getCodeTv.setOnClickListener(this);
        phoneEt.addTextChangedListener(this);
        codeEt.addTextChangedListener(this);
        imgCodeEt.addTextChangedListener(this);
        imgCodeIv.setOnClickListener(this);

        // Sixteen characters from generateString become the captcha key, and the image request
        // carries it as its token.
        randomKey = CommonUtil.generateString(16);
        JinLeBao.getInstance().displayImage("http://api2.example/v2/assist/imgCaptcha?imgToken=" + randomKey, imgCodeIv, R.mipmap.common_empty_bg);

        // 设置支付密码和找回支付密码时，手机号直接为当前用户手机号
        if (type == SET_PAY_PWD_FROM_PERSON_ACTIVITY_TYPE
                || type == SET_PWD_FROM_FROM_PAY_ACTIVITY_TYPE
                || type == FIND_PAY_PWD_TYPE )
        {
            // The text watchers are already attached, so this setText also runs etDidChanged.
            phoneEt.setText(JinLeBao.getInstance().getCurrentUser().phone);
        }

        // The timer runs 60 000 ms in 1 000 ms steps. Each tick takes one from number before
        // showing it, so the first label reads 59s and the count falls from there.
        countDownTimer = new CountDownTimer(NEXT_MESSAGE_TIME * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                number = number - 1;
                getCodeTv.setText(number + "s后重发");
                getCodeTv.setTextColor(getResources().getColor(R.color.t939393));
            }

            @Override
            public void onFinish() {
                // Restores the get-code label: its text, clickability, highlight color, and a full
                // count for the next send.
                getCodeTv.setText(getResources().getString(R.string.get_code));
                getCodeTv.setClickable(true);
                getCodeTv.setTextColor(getResources().getColor(R.color.tfe4a7a));
                number = NEXT_MESSAGE_TIME;
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgCodeIv:
                randomKey = CommonUtil.generateString(16);
                JinLeBao.getInstance().displayImage("http://api2.example/v2/assist/imgCaptcha?imgToken=" + randomKey, imgCodeIv, R.mipmap.common_empty_bg);
                break;
            case R.id.getCodeTv:
                String phoneStr = phoneEt.getText().toString().trim();
                // Checks run in order (empty phone, bad phone format, empty captcha answer); only
                // the first failure is shown and no request is sent.
                if (TextUtils.isEmpty(phoneStr)) {
                    Snackbar.make(getView(), "请输入手机号", Snackbar.LENGTH_LONG).show();
                } else if (!RegularExpressionUtil.isCellphone(phoneStr)) {
                    Snackbar.make(getView(), getResources().getString(R.string.phone_auth_fail), Snackbar.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(imgCodeEt.getText().toString())) {
                    Snackbar.make(getView(), "请输入加法结果", Snackbar.LENGTH_LONG).show();
                } else {
                    // The fixed "pwd" argument is sent for every type this screen handles,
                    // together with the current captcha key and answer.
                    HttpClient.getInstance().getAuthCodeRequest("pwd", phoneEt.getText().toString().trim(),
                            randomKey, imgCodeEt.getText().toString().trim(), this, true, new HttpClient.ResponseListener() {
                                @Override
                                public void onResponse(Bean response) {
                                    // The label is disabled and the countdown started only after
                                    // the server accepts the request. A failed request leaves it
                                    // clickable. A countdown still running from an earlier send
                                    // starts over.
                                    getCodeTv.setClickable(false);
                                    countDownTimer.cancel();
                                    number = NEXT_MESSAGE_TIME;
                                    countDownTimer.start();
                                }

                                @Override
                                public void onErrorResponse(VolleyError response) {

                                }
                            });
                }
                break;
            case R.id.nextBtn:
                // Reachable only once check() has enabled the button; the server verifies the code
                // before the flow moves on.
                HttpClient.getInstance().checkAuthCodeRequest(phoneEt.getText().toString().trim(), codeEt.getText().toString().trim(),
                        this, true, new HttpClient.ResponseListener() {
                            @Override
                            public void onResponse(Bean response) {
                                if (type == FIND_PWD_FROM_LOGIN_ACTIVITY_TYPE || type == FIND_PWD_FROM_PERSON_ACTIVITY_TYPE) {
                                    Intent intent = new Intent(ForgetPwdStartActivity.this, ForgetPwdEndActivity.class);
                                    // The trimmed phone and code are passed on, so the next step
                                    // reuses exactly what was verified here.
                                    intent.putExtra("phone", phoneEt.getText().toString().trim());
                                    intent.putExtra("authCode", codeEt.getText().toString().trim());
                                    intent.putExtra("extra_type", type);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(ForgetPwdStartActivity.this, SetPayPwdActivity.class);
                                    intent.putExtra("phone", phoneEt.getText().toString().trim());
                                    intent.putExtra("authCode", codeEt.getText().toString().trim());
                                    // Payment-password types always reach SetPayPwdActivity as
                                    // type 0, with the real origin kept in extra_id: for
                                    // FIND_PAY_PWD_TYPE, extra_type is 0 and extra_id is 6.
                                    intent.putExtra("extra_type", SET_PAY_PWD_FROM_PERSON_ACTIVITY_TYPE);
                                    intent.putExtra("extra_id", type);
                                    startActivity(intent);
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

    private void etDidChanged() {
        // Called on each text change; it recomputes the whole condition, so deleting a character
        // disables Next again.
        if (check()) {
            nextBtn.setEnabled(true);
            nextBtn.setTextColor(getResources().getColor(R.color.white));
            nextBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_enable_bg));
        } else {
            nextBtn.setEnabled(false);
            nextBtn.setTextColor(getResources().getColor(R.color.t999999));
            nextBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_unenable_bg));
        }
    }

    private boolean check() {
        // All three must hold: the trimmed code has exactly 6 characters, the untrimmed phone text
        // passes isCellphone, and the captcha answer is not empty. A code of "12345" keeps Next
        // disabled.
        return codeEt.getText().toString().trim().length() == 6
                && RegularExpressionUtil.isCellphone(phoneEt.getText().toString())
                && !TextUtils.isEmpty(imgCodeEt.getText().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires for the phone, code and captcha fields alike.
        etDidChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running countdown so it no longer updates the label after the activity is gone.
        countDownTimer.cancel();
    }
}
