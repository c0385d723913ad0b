/*
 * Runs the second registration step: the user types an SMS code and a password for a phone number
 * handed over by the previous screen, then submits them to register. On startup it does not
 * request a code itself. It shows the number the code was sent to and starts a 60-second countdown
 * that locks the resend link. Tapping the link asks the server for a new code and restarts the
 * countdown on success. Each edit in either field rechecks the form to enable or grey out the
 * submit button. A successful registration stores the returned user and goes back to the login
 * screen.
 */
package com.renvomex.jinlebao.ui.start;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.util.RegularExpressionUtil;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.ui.BaseActivity;

public class RegisterEndActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * Countdown length in seconds. It is used both for the timer duration and as the value
     * remainingSeconds is reset to.
     */
    int codeWaitSeconds = 60;
    /**
     * Counted down by hand in onTick rather than derived from millisUntilFinished. The first tick
     * turns 60 into 59, so the label first reads "59s".
     */
    int remainingSeconds = codeWaitSeconds;
    String phone;
    CountDownTimer codeTimer;

    TextView hintView, getCodeView;
    private EditText pwdInput, captchaInput;
    private Button submitButton;


    public RegisterEndActivity() {
        super(R.layout.activity_register_end);
    }


    /**
     * Called once from initView and then on every text change, so with empty fields the button
     * starts disabled.
     */
    private void refreshSubmitButton() {

        if (isFormValid()) {
            submitButton.setEnabled(true);
            submitButton.setTextColor(getResources().getColor(R.color.white));
            submitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_enable_bg));
        } else {
            submitButton.setEnabled(false);
            submitButton.setTextColor(getResources().getColor(R.color.t999999));
            submitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_unenable_bg));
        }
    }

    /**
     * Valid only when the trimmed code has exactly 6 characters and the password passes
     * isPassword. The password is checked as typed here, while submission sends it trimmed.
     */
    private boolean isFormValid() {
        if (captchaInput.getText().toString().trim().length() != 6) {
            return false;
        }
        String pwd = pwdInput.getText().toString();
        if (!RegularExpressionUtil.isPassword(pwd)) {
            return false;
        }

        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("注册");
        // The phone number arrives under the "extra_content" extra and is used in the hint and in
        // both requests.
        phone = getIntent().getStringExtra("extra_content");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        hintView = (TextView) findViewById(R.id.activity_register_end_hint);
        captchaInput = (EditText) findViewById(R.id.activity_register_end_input_captcha);
        pwdInput = (EditText) findViewById(R.id.activity_register_end_input_pwd);
        getCodeView = (TextView) findViewById(R.id.activity_register_end_get_code);
        submitButton = (Button) findViewById(R.id.activity_register_end_btn_submit);

        pwdInput.addTextChangedListener(this);
        captchaInput.addTextChangedListener(this);
        submitButton.setOnClickListener(this);
        getCodeView.setOnClickListener(this);

        hintView.setVisibility(View.GONE);
        refreshSubmitButton();

        // Runs for codeWaitSeconds * 1000 ms with one tick per second. onFinish restores the link
        // text, colour and clickability and resets the counter for the next run.
        codeTimer = new CountDownTimer(codeWaitSeconds * 1000, 1000) {
            @Override
            public void onFinish() {
                getCodeView.setText(getResources().getString(R.string.get_code));
                getCodeView.setClickable(true);
                getCodeView.setTextColor(getResources().getColor(R.color.tfe4a7a));
                remainingSeconds = codeWaitSeconds;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                remainingSeconds -= 1;
                getCodeView.setText(remainingSeconds + "s后重发");
                getCodeView.setTextColor(getResources().getColor(R.color.t939393));
            }
        };

        // Locks the link for the first countdown. Only onFinish makes it clickable again.
        getCodeView.setClickable(false);
        codeTimer.start();
        hintView.setVisibility(View.VISIBLE);
        hintView.setText("验证码已发送至" + phone);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_register_end_get_code:
                requestCode();
                break;
            case R.id.activity_register_end_btn_submit:
                // Reachable only while isFormValid holds, because the button is otherwise
                // disabled. Sends the phone, the trimmed code, the trimmed password and a fixed
                // address string. Errors are ignored and leave the screen unchanged.
                HttpClient.getInstance().registerRequest(phone, captchaInput.getText().toString().trim(), pwdInput.getText().toString().trim(), "192.168.1.1", RegisterEndActivity.this, true, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean bean) {
                        UserDto returnUser = bean.getData().user;
                        JinLeBao.getInstance().setUser(returnUser);
                        // With CLEAR_TOP and SINGLE_TOP, an existing LoginActivity in the task is
                        // brought forward and the activities above it, this one included, are
                        // finished.
                        Intent intent = new Intent(RegisterEndActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                break;
        }
    }

    private void requestCode() {
        // Asks for a "register" code for the same phone, with the two other arguments left empty.
        HttpClient.getInstance().getAuthCodeRequest("register", phone, "", "", RegisterEndActivity.this, true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean bean) {
                // The countdown restarts only after the server accepts the send. On error, the
                // link stays as it was. A countdown still running from an earlier send starts over.
                getCodeView.setClickable(false);
                codeTimer.cancel();
                // onTick decrements this field, so without the reset a resend in mid-countdown
                // would keep counting from the old value.
                remainingSeconds = codeWaitSeconds;
                codeTimer.start();
                hintView.setVisibility(View.VISIBLE);
                hintView.setText("验证码已发送至" + phone);
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        refreshSubmitButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so no further ticks update the views of a destroyed activity.
        codeTimer.cancel();
    }
}
