/*
 * Drives a sign-up screen: the user enters a phone number, answers an image captcha to request an
 * SMS code, types the six-digit code and a password, ticks the terms box, then submits. Every edit
 * or tick reruns check() through etDidChanged(), so the submit button is enabled only while all
 * four conditions hold. The captcha image and the SMS request share randomKey, so a code request
 * carries the key of the image currently shown. After a successful registration the returned user
 * is stored on the JinLeBao instance, and the screen either reveals the redLy panel or opens
 * LoginActivity. A 60-second CountDownTimer built in initView throttles resends and is cancelled
 * in onDestroy.
 */
package com.renvomex.jinlebao.ui.start;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.home.article.WebActivity;
import com.renvomex.jinlebao.util.CommonUtil;
import com.renvomex.jinlebao.util.RegularExpressionUtil;

/**
 * @ClassName: RegisterActivity
 * @Description: 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private EditText codeEt;
    private EditText imgCodeEt;
    private TextView getCodeTv;
    private EditText phoneEt;
    private EditText pwdEt;
    private Button submitBtn;
    private RelativeLayout redLy;
    private Button useRedBtn;
    private TextView redMoneyTv;
    private ImageView imgCodeIv;
    private TextView dealTv;
    private LinearLayout dealLy;
    private ImageButton dealSelectBtn;


    /**
     * Resend wait in seconds; it sets both the timer length (60 × 1000 ms) and the value number
     * goes back to.
     */
    private int NEXT_MESSAGE_TIME = 60;        // 重发时间
    /**
     * Seconds shown on the resend link; decremented in onTick and restored to NEXT_MESSAGE_TIME on
     * finish or on a new send.
     */
    private int number = NEXT_MESSAGE_TIME;
    /**
     * Sixteen-character token tied to the captcha image on screen; passed to getAuthCodeRequest
     * with the typed answer and replaced whenever the image is reloaded.
     */
    private String randomKey;

    private CountDownTimer countDownTimer;

    private TextView loginTv;

    public RegisterActivity() {
        super(R.layout.activity_register_end);
    }

    @Override
    protected void getData(final Bundle savedInstanceState) {
        toolbar.setTitle("注册");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        redMoneyTv = (TextView) findViewById(R.id.redMoneyTv);
        loginTv = (TextView) findViewById(R.id.loginTv);
        codeEt = (EditText) findViewById(R.id.activity_register_end_input_captcha);
        pwdEt = (EditText) findViewById(R.id.activity_register_end_input_pwd);
        getCodeTv = (TextView) findViewById(R.id.activity_register_end_get_code);
        submitBtn = (Button) findViewById(R.id.activity_register_end_btn_submit);
        useRedBtn = (Button) findViewById(R.id.useRedBtn);
        redLy = (RelativeLayout) findViewById(R.id.redLy);

        imgCodeEt = (EditText) findViewById(R.id.imgCodeEt);
        imgCodeIv = (ImageView) findViewById(R.id.imgCodeIv);

        phoneEt = (EditText) findViewById(R.id.activity_register_start_phone);

        dealTv = (TextView) findViewById(R.id.dealTv);

        dealLy = (LinearLayout) findViewById(R.id.dealLy);
        dealSelectBtn = (ImageButton) findViewById(R.id.dealSelectBtn);

        // The tick button toggles agreement, while a tap elsewhere on dealLy opens the terms page;
        // both go through onClick.
        dealSelectBtn.setOnClickListener(this);
        dealLy.setOnClickListener(this);

        loginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                // CLEAR_TOP removes activities above an existing LoginActivity, and finish() drops
                // this screen so Back does not return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        SpannableString dispatchString = new SpannableString("我已阅读并同意《优选商城服务条款》");
        // Colours from index 7 to the end, which is the bracketed title after the seven-character
        // lead-in "我已阅读并同意".
        dispatchString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tf71212)), 7, dispatchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dealTv.setText(dispatchString);

        // The phone field gets its own watcher, but its effect matches the activity's: every
        // change recomputes the submit button state.
        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                etDidChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        pwdEt.addTextChangedListener(this);
        codeEt.addTextChangedListener(this);
        submitBtn.setOnClickListener(this);
        getCodeTv.setOnClickListener(this);
        useRedBtn.setOnClickListener(this);
        imgCodeIv.setOnClickListener(this);


        // Sets the initial button state before any typing; with the terms box unticked, check()
        // fails and the button starts disabled.
        etDidChanged();

        // A fresh key is generated before the image is requested, so the loaded captcha and
        // randomKey match from the start.
        randomKey = CommonUtil.generateString(16);
        JinLeBao.getInstance().displayImage("http://api.shop.example/v2/assist/imgCaptcha?imgToken=" + randomKey, imgCodeIv, R.mipmap.common_empty_bg);

        // Runs 60000 ms with a tick every 1000 ms; since number is decremented on each tick, after
        // a reset to 60 the label counts down from 59.
        countDownTimer = new CountDownTimer(NEXT_MESSAGE_TIME * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                number--;
                getCodeTv.setText(number + "s后重发");
                getCodeTv.setTextColor(getResources().getColor(R.color.t939393));
            }

            @Override
            public void onFinish() {
                getCodeTv.setText(getResources().getString(R.string.get_code));
                getCodeTv.setClickable(true);
                getCodeTv.setTextColor(getResources().getColor(R.color.tfe4a7a));
                number = NEXT_MESSAGE_TIME;
            }
        };
    }


    /**
     * Enables or disables submit from check() and switches the text colour and background to
     * match, so the look always follows the enabled state.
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

    /**
     * All four must hold, checked left to right with short-circuit: agreement ticked, phone
     * accepted by isCellphone, trimmed code exactly six characters (" 123456 " passes, "12345"
     * fails), and the untrimmed password accepted by isPassword.
     */
    private boolean check() {

        return dealSelectBtn.isSelected()&&RegularExpressionUtil.isCellphone(phoneEt.getText().toString())&&
                codeEt.getText().toString().trim().length()==6&&RegularExpressionUtil.isPassword(pwdEt.getText().toString());
    }

    /**
     * Stops with a Snackbar asking for the addition result when the captcha answer is empty;
     * otherwise sends purpose "register", the trimmed phone, randomKey and the trimmed answer. The
     * phone number is not validated here.
     */
    private void getCode(){
        if (TextUtils.isEmpty(imgCodeEt.getText().toString())){
            Snackbar.make(getView(),"请输入加法结果",Snackbar.LENGTH_LONG).show();
            return;
        }
        HttpClient.getInstance().getAuthCodeRequest("register", phoneEt.getText().toString().trim(), randomKey, imgCodeEt.getText().toString().trim(), this, true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                // The resend link is disabled only after the server accepts the request; onFinish
                // makes it clickable again. A countdown still running from an earlier send starts
                // over.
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

    /**
     * Shows redLy and writes the current user's red_money followed by "￥", with only that last
     * character at half size and in white; for red_money 10 the text is "10￥" and both spans cover
     * index 2 to 3.
     */
    private void registerSuccessHasRedAction(){
        redLy.setVisibility(View.VISIBLE);
        SpannableString msp = new SpannableString(JinLeBao.getInstance().getCurrentUser().red_money+"￥");
        msp.setSpan(new RelativeSizeSpan(0.5f), msp.length()-1, msp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new ForegroundColorSpan(Color.WHITE), msp.length() - 1, msp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        redMoneyTv.setText(msp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Reloading the image issues a new key, so an answer typed for the previous image no
            // longer matches randomKey.
            case R.id.imgCodeIv:
                randomKey = CommonUtil.generateString(16);
                JinLeBao.getInstance().displayImage("http://api.shop.example/v2/assist/imgCaptcha?imgToken=" + randomKey, imgCodeIv, R.mipmap.common_empty_bg);
                break;
            case R.id.useRedBtn:
                // Without a stored token the user goes to login instead of the main screen;
                // SINGLE_TOP plus CLEAR_TOP reuse an existing instance and drop activities above
                // it.
                if (TextUtils.isEmpty(JinLeBao.getInstance().getToken())){
                    Intent intent = new Intent(this,LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return;
                }
                Intent intent = new Intent(this,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.activity_register_end_get_code:
                getCode();
                break;
            case R.id.dealLy:
                Intent dealIntent = new Intent(this,WebActivity.class);
                // Opens the bundled terms page from the app assets in WebActivity, with type 1 and
                // a title.
                dealIntent.putExtra("extra_content", "file:///android_asset/deal.html");
		        dealIntent.putExtra("extra_type", 1);
                dealIntent.putExtra("title","用户协议");
                startActivity(dealIntent);
                break;
            case R.id.dealSelectBtn:
                // Toggles agreement and rechecks at once, since ticking does not fire a text
                // watcher.
                dealSelectBtn.setSelected(!dealSelectBtn.isSelected());
                etDidChanged();
                break;
            case R.id.activity_register_end_btn_submit:
                // Reachable only while the button is enabled, that is, while check() passes;
                // phone, code and password are all sent trimmed.
                HttpClient.getInstance().registerRequest(phoneEt.getText().toString().trim(),codeEt.getText().toString().trim(),pwdEt.getText().toString().trim(),"192.168.1.1",this,true,new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {

                        // The returned user is stored before branching; its red flag chooses
                        // between showing the redLy panel and going to LoginActivity.
                        UserDto userDto = response.getData().user;
                        JinLeBao.getInstance().setUser(userDto);
                        if(userDto.red){
                            registerSuccessHasRedAction();
                        }else{
                            Intent intent1 = new Intent(RegisterActivity.this, LoginActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            RegisterActivity.this.startActivity(intent1);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {

                    }
                });

                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        etDidChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops onTick and onFinish from touching views after the activity is
        // gone.
        countDownTimer.cancel();
    }
}
