/*
 * Shows the signed-in user's profile settings and sends each tap to the screen or request that
 * edits that field. initView binds the labels and click targets once, while onResume reloads every
 * shown value from JinLeBao's current user, so changes saved by PersonMsgDetailActivity or
 * SetPayPwdActivity appear when the user comes back. The birthday is edited in place through a
 * date picker and a repairPerMsgRequest, and its timestamp is kept in birthdayDate so the picker
 * reopens on the stored day. The exit button replaces the current user with an empty UserDto
 * before closing.
 */
package com.renvomex.jinlebao.ui.mine.person;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.mine.address.AddressActivity;
import com.renvomex.jinlebao.ui.start.ForgetPwdStartActivity;
import com.renvomex.jinlebao.ui.view.MyDatePickerDialog;
import com.renvomex.jinlebao.util.CommonUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人信息
 */

public class PersonMsgActivity extends BaseActivity implements View.OnClickListener {
    private TextView nickNameTv,
            birthdayTv,
            phoneTv,
            sexTv,
            nameFrontTv,
            payPwdFrontTv,
            phoneFrontTv,
            birthdayFrontTv,
            sexFrontTv,
            payPwdTv;
    private Button exitBtn;
    /**
     * Last known birthday as a Date, used only to seed the date picker; it stays null until a
     * birthday has been loaded or saved.
     */
    private Date birthdayDate;

    public PersonMsgActivity() {
        super(R.layout.activity_set_user);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("设置");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        nickNameTv = (TextView) findViewById(R.id.nickNameTv);
        birthdayTv = (TextView) findViewById(R.id.birthdayTv);
        phoneTv = (TextView) findViewById(R.id.phoneTv);
        sexTv = (TextView) findViewById(R.id.sexTv);
        payPwdTv = (TextView) findViewById(R.id.payPwdTv);

        nameFrontTv = (TextView) findViewById(R.id.nameFrontTv);
        payPwdFrontTv = (TextView) findViewById(R.id.payPwdFrontTv);
        phoneFrontTv = (TextView) findViewById(R.id.phoneFrontTv);
        birthdayFrontTv = (TextView) findViewById(R.id.birthdayFrontTv);
        sexFrontTv = (TextView) findViewById(R.id.sexFrontTv);
        exitBtn = (Button) findViewById(R.id.exitBtn);

        exitBtn.setOnClickListener(this);
        nickNameTv.setOnClickListener(this);
        birthdayTv.setOnClickListener(this);
        sexTv.setOnClickListener(this);
        payPwdTv.setOnClickListener(this);
        findViewById(R.id.activity_set_user_address).setOnClickListener(this);
        findViewById(R.id.activity_set_user_password).setOnClickListener(this);

        // The phone label's width is only known after layout, so this waits for the first global
        // layout pass and copies that width to the other four front labels so their values line up
        // in one column.
        phoneFrontTv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                nameFrontTv.setWidth(phoneFrontTv.getWidth());
                sexFrontTv.setWidth(phoneFrontTv.getWidth());
                birthdayFrontTv.setWidth(phoneFrontTv.getWidth());
                payPwdFrontTv.setWidth(phoneFrontTv.getWidth());
                // Removing the listener makes the width copy run once; left attached it would fire
                // again on every later layout pass.
                phoneFrontTv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume rather than in initView so the values reflect edits made on
        // the screens this one starts.
        UserDto userDto = JinLeBao.getInstance().getCurrentUser();
        nickNameTv.setText(userDto.name);
        phoneTv.setText(userDto.phone);

        // A null gender means the user never set one; otherwise the Integer is turned into a
        // string and mapped by getGender to the label shown.
        if (userDto.gender == null) {
            sexTv.setText("未设置");
        } else {
            sexTv.setText(JinLeBao.getInstance().getGender(userDto.gender.toString()));
        }

        // Only whether pay_pwd is empty is shown, never its value.
        if (TextUtils.isEmpty(JinLeBao.getInstance().getCurrentUser().pay_pwd))
            payPwdTv.setText("未设置");
        else payPwdTv.setText("已设置");

        // birthday is a string of seconds since the epoch, and the multiply by 1000 gives the
        // milliseconds Date expects, e.g. "1500000000" becomes 1500000000000.
        if (!TextUtils.isEmpty(userDto.birthday)) {
            birthdayTv.setText(CommonUtil.getStringTime(userDto.birthday, "yyyy年MM月dd日"));
            birthdayDate = new Date(Long.parseLong(userDto.birthday) * 1000);
        } else {
            birthdayTv.setText("未设置");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nickNameTv:
                //昵称
                Intent nickNameIntent = new Intent(this, PersonMsgDetailActivity.class);
                // PersonMsgDetailActivity reads extra_type to choose between the nickname editor
                // and the gender list, and extra_content as the name to prefill.
                nickNameIntent.putExtra("extra_type", PersonMsgDetailActivity.REPAIR_NICK_TYPE);
                nickNameIntent.putExtra("extra_content", JinLeBao.getInstance().getCurrentUser().name);
                startActivity(nickNameIntent);
                break;
            case R.id.sexTv:
                //性别
                Intent genderIntent = new Intent(this, PersonMsgDetailActivity.class);
                genderIntent.putExtra("extra_type", PersonMsgDetailActivity.REPAIR_GENDER);
                startActivity(genderIntent);
                break;
            case R.id.birthdayTv: {
                // With no stored birthday the picker opens on today's date.
                Calendar calendar = Calendar.getInstance();
                if (birthdayDate != null)
                    calendar.setTime(birthdayDate);
                MyDatePickerDialog myDatePickerDialog = new MyDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, hence the +1; picking 5 March 2020 gives year
                        // 2020, monthOfYear 2, dayOfMonth 5 and the text "2020年3月5日", which is
                        // both parsed into the timestamp and shown on success.
                        final String time = year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日";
                        Long stampTime = CommonUtil.getStampTime(time, "yyyy年MM月dd日");
                        final Map<String, String> param = new HashMap<>();
                        param.put("token", JinLeBao.getInstance().getToken());
                        // The timestamp is sent as its decimal string and kept under the same key,
                        // so the success callback can read it back from param.
                        param.put("birthday", stampTime.toString());
                        HttpClient.getInstance().repairPerMsgRequest(param, PersonMsgActivity.this, true, new HttpClient.ResponseListener() {
                            @Override
                            public void onResponse(Bean response) {
                                // The cached user and birthdayDate change only after the server
                                // accepts the request, so a failed request leaves the screen
                                // showing the old value.
                                UserDto userDto = JinLeBao.getInstance().getCurrentUser();
                                userDto.birthday = param.get("birthday");
                                birthdayDate = new Date(Long.parseLong(param.get("birthday")) * 1000);
                                JinLeBao.getInstance().setUser(userDto);
                                birthdayTv.setText(time);
                            }

                            @Override
                            public void onErrorResponse(VolleyError response) {

                            }
                        });
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                myDatePickerDialog.show();
            }
            break;
            case R.id.activity_set_user_address:
                startActivity(new Intent(this, AddressActivity.class));
                break;
            case R.id.activity_set_user_password:
                Intent intent = new Intent(this, ForgetPwdStartActivity.class);
                intent.putExtra("extra_type", ForgetPwdStartActivity.FIND_PWD_FROM_PERSON_ACTIVITY_TYPE);
                startActivity(intent);
                break;
            // Only a user with no pay password is sent to set one; tapping when one is set does
            // nothing.
            case R.id.payPwdTv:
                if (TextUtils.isEmpty(JinLeBao.getInstance().getCurrentUser().pay_pwd)) {
                    Intent pawPwdIntent = new Intent(this, ForgetPwdStartActivity.class);
                    // This is the same constant SetPayPwdActivity compares its fromType against to
                    // route back to this screen after success.
                    pawPwdIntent.putExtra("extra_type", ForgetPwdStartActivity.SET_PAY_PWD_FROM_PERSON_ACTIVITY_TYPE);
                    startActivity(pawPwdIntent);
                }
                break;
            case R.id.exitBtn:
                // Signing out is done by storing a blank UserDto as the current user, then closing
                // this screen.
                JinLeBao.getInstance().setUser(new UserDto());
                finish();
                break;
        }

    }
}
