/*
 * Logs a user in with phone and password: both are checked locally, then the server is called, the
 * returned user is stored, and the screen closes. The extra_type read in getData decides whether
 * RESULT_OK is set when the screen closes, both after a successful login and when a new intent
 * reaches this activity. The register and forgot-password buttons open the other start screens.
 */
package com.renvomex.jinlebao.ui.start;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.util.RegularExpressionUtil;

/**
 * Description: 登陆界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    // 来源界面 根据来源界面结束界面返回状态
    public static final int FROM_GOOD_DETAIL_TYPE = 1;

    private EditText phoneEt, passwordEt;

    private int type;

    /**
     * Equal to FROM_GOOD_DETAIL_TYPE, so the default type also reports RESULT_OK.
     */
    public static final int FROM_OTHER_TYPE = FROM_GOOD_DETAIL_TYPE;

    public LoginActivity() {
        super(R.layout.activity_login, false);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        // Without the extra, type is 1.
        type = getIntent().getIntExtra("extra_type", FROM_OTHER_TYPE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent closes this instance; callers that opened it with type 1 get RESULT_OK,
        // just as after a login.
        if (type == FROM_GOOD_DETAIL_TYPE) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        phoneEt = (EditText) findViewById(R.id.activity_login_input_phone);
        passwordEt = (EditText) findViewById(R.id.activity_login_input_password);
        findViewById(R.id.activity_login_btn_login).setOnClickListener(this);
        findViewById(R.id.activity_login_btn_register).setOnClickListener(this);
        findViewById(R.id.activity_login_btn_forget_pwd).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_btn_login:
                String phoneStr = phoneEt.getText().toString().trim();
                String passwordStr = passwordEt.getText().toString().trim();

                // Checks run in order and stop at the first failure: empty phone, bad phone
                // format, empty password, then the password rule; only then is a request sent.
                if (TextUtils.isEmpty(phoneStr)) {
                    Snackbar.make(getView(), "请输入手机号", Snackbar.LENGTH_LONG).show();
                } else if (!RegularExpressionUtil.isCellphone(phoneStr)) {
                    Snackbar.make(getView(), getResources().getString(R.string.phone_auth_fail), Snackbar.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(passwordStr)) {
                    Snackbar.make(getView(), "请输入密码", Snackbar.LENGTH_LONG).show();
                } else if (!RegularExpressionUtil.isPassword(passwordStr)) {
                    Snackbar.make(getView(), getResources().getString(R.string.pwd_auth_fail), Snackbar.LENGTH_LONG).show();
                } else {
                    HttpClient.getInstance().loginRequest(phoneStr, passwordStr, this, true, new HttpClient.ResponseListener() {
                        @Override
                        public void onResponse(Bean response) {
                            // The user object from the response becomes the stored current user
                            // before the screen closes.
                            UserDto dto = response.getData().user;
                            JinLeBao.getInstance().setUser(dto);
                            if (type == FROM_GOOD_DETAIL_TYPE) {
                                setResult(RESULT_OK);
                            }
                            finish();
                        }

                        @Override
                        public void onErrorResponse(VolleyError response) {

                        }
                    });
                }
                break;
            case R.id.activity_login_btn_register:
                // Registration opens on top of this screen, which stays on the back stack.
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.activity_login_btn_forget_pwd:
                // No extra_type is passed, so ForgetPwdStartActivity takes its default login path
                // (type 3) and later returns here through ForgetPwdEndActivity.
                startActivity(new Intent(this, ForgetPwdStartActivity.class));
                break;
        }
    }
}
