/*
 * Collects a six-digit payment password in two rounds and submits it with setNewPayPwd. The same
 * activity is started twice: the first instance takes an entry and passes it on as oldPwd,
 * together with phone, authCode and the origin in extra_id, to a second instance that enables
 * confirming only when the new entry matches. On success the password is stored on JinLeBao's
 * current user and control jumps back to the profile screen or the payment screen, chosen by that
 * origin value.
 */
package com.renvomex.jinlebao.ui.mine.person;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.car.PayActivity;
import com.renvomex.jinlebao.ui.start.ForgetPwdStartActivity;
import com.jungly.gridpasswordview.GridPasswordView;

/**
 * 设置支付密码
 */

public class SetPayPwdActivity extends BaseActivity {

    /**
     * Values of extra_type: the first entry round and the confirmation round.
     */
    public static final int ACTIVITY_SET_PAY_PWD_FIRST_TYPE = 0;
    public static final int ACTIVITY_SET_PAY_PWD_SECOND_TYPE = 1;
    private int type;
    /**
     * Origin of the flow, read from extra_id with 0 as default; it is carried unchanged to the
     * second round and decides where success leads.
     */
    private int fromType;
    private String phone, authCode;
    private GridPasswordView gridPasswordView;
    private TextView nameTv;
    private Button actionBtn;
    private String oldPwd;

    public SetPayPwdActivity() {
        super(R.layout.activity_set_paw_pwd);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        type = getIntent().getIntExtra("extra_type", ACTIVITY_SET_PAY_PWD_FIRST_TYPE);
        // phone and authCode are only forwarded in round one and used by the second round's
        // request.
        fromType = getIntent().getIntExtra("extra_id", 0);
        phone = getIntent().getStringExtra("phone");
        authCode = getIntent().getStringExtra("authCode");
        oldPwd = getIntent().getStringExtra("oldPwd");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        gridPasswordView = (GridPasswordView) findViewById(R.id.activity_set_paw_pwd_grid_view);
        nameTv = (TextView) findViewById(R.id.activity_set_paw_pwd_name_tv);
        actionBtn = (Button) findViewById(R.id.activity_set_paw_pwd_action_btn);
        // The button starts disabled and is enabled only by the change listener below.
        actionBtn.setEnabled(false);
        if (type == ACTIVITY_SET_PAY_PWD_FIRST_TYPE) {
            nameTv.setText("请输入6位支付密码");
            actionBtn.setText("下一步");
        } else if (type == ACTIVITY_SET_PAY_PWD_SECOND_TYPE) {
            nameTv.setText("请再次输入以确认");
            actionBtn.setText("确认");
        }
        gridPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {
                // When oldPwd is present, as in the second round, the entry must equal it exactly;
                // after "123456" in round one, typing "12345" keeps the button off and "123456"
                // turns it on. Without oldPwd any 6-character entry enables it.
                if (!TextUtils.isEmpty(oldPwd)) {
                    if (oldPwd.equals(psw)) {
                        actionBtn.setEnabled(true);
                        actionBtn.setTextColor(getResources().getColor(R.color.white));
                        actionBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_enable_bg));
                    } else {
                        actionBtn.setEnabled(false);
                        actionBtn.setTextColor(getResources().getColor(R.color.t999999));
                        actionBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_unenable_bg));
                    }
                } else if (psw.length() == 6) {
                    actionBtn.setEnabled(true);
                    actionBtn.setTextColor(getResources().getColor(R.color.white));
                    actionBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_enable_bg));
                } else {
                    actionBtn.setEnabled(false);
                    actionBtn.setTextColor(getResources().getColor(R.color.t999999));
                    actionBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_btn_unenable_bg));
                }
            }

            @Override
            public void onMaxLength(String psw) {

            }
        });
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == ACTIVITY_SET_PAY_PWD_FIRST_TYPE) {
                    Intent intent = new Intent(SetPayPwdActivity.this, SetPayPwdActivity.class);
                    intent.putExtra("extra_type", ACTIVITY_SET_PAY_PWD_SECOND_TYPE);
                    intent.putExtra("extra_id", fromType);
                    // The first entry travels only inside this intent; nothing is sent to the
                    // server in round one.
                    intent.putExtra("oldPwd", gridPasswordView.getPassWord());
                    intent.putExtra("phone", phone);
                    intent.putExtra("authCode", authCode);
                    startActivity(intent);
                } else if (type == ACTIVITY_SET_PAY_PWD_SECOND_TYPE) {
                    // Only the confirmation round calls the server, sending the confirmed password
                    // with the phone and authCode passed along from round one.
                    HttpClient.getInstance().setNewPayPwd(phone, authCode, gridPasswordView.getPassWord(), SetPayPwdActivity.this, true, new HttpClient.ResponseListener() {
                        @Override
                        public void onResponse(Bean response) {
                            UserDto userDto = JinLeBao.getInstance().getCurrentUser();
                            // The local user gets the new pay_pwd only after success, and
                            // PersonMsgActivity checks that field to show the password as set.
                            userDto.pay_pwd = gridPasswordView.getPassWord();
                            JinLeBao.getInstance().setUser(userDto);
                            Intent intent;
                            // SET_PAY_PWD_FROM_PERSON_ACTIVITY_TYPE is the value PersonMsgActivity
                            // sends; CLEAR_TOP closes this flow's screens above the existing
                            // profile screen.
                            if (fromType == ForgetPwdStartActivity.SET_PAY_PWD_FROM_PERSON_ACTIVITY_TYPE) {
                                intent = new Intent(SetPayPwdActivity.this, PersonMsgActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                Toast.makeText(SetPayPwdActivity.this, "设置支付密码成功", Toast.LENGTH_SHORT).show();
                            } else if (fromType == ForgetPwdStartActivity.SET_PWD_FROM_FROM_PAY_ACTIVITY_TYPE) {
                                intent = new Intent(SetPayPwdActivity.this, PayActivity.class);
                                intent.putExtra("extra_content", ForgetPwdStartActivity.SET_PWD_FROM_FROM_PAY_ACTIVITY_TYPE);
                                intent.putExtra("extra_id", gridPasswordView.getPassWord());
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // With CLEAR_TOP plus SINGLE_TOP an existing PayActivity on the
                                // stack is kept and receives this intent as a new intent instead
                                // of being recreated; it gets the origin in extra_content and the
                                // password in extra_id.
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                Toast.makeText(SetPayPwdActivity.this, "设置支付密码成功", Toast.LENGTH_SHORT).show();
                            } else {
                                // Any other origin, including the default 0, is treated as
                                // recovering a forgotten pay password and reports that instead.
                                intent = new Intent(SetPayPwdActivity.this, PayActivity.class);
                                intent.putExtra("extra_content", ForgetPwdStartActivity.FIND_PAY_PWD_TYPE);
                                intent.putExtra("extra_id", gridPasswordView.getPassWord());
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                Toast.makeText(SetPayPwdActivity.this, "找回支付密码成功", Toast.LENGTH_SHORT).show();
                            }
                            startActivity(intent);
                        }

                        @Override
                        public void onErrorResponse(VolleyError response) {

                        }
                    });
                }
            }
        });
    }
}
