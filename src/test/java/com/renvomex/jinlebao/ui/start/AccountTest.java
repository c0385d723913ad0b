/*
 * Exercises the account screens against the test server: logging in, the two-screen registration
 * with its image captcha and SMS code, the forgotten-password and pay-password flows that share
 * the phone-verification screen, the profile editor, and the order in which bad input is refused.
 * Codes are never guessed. The captcha answer and the last SMS are read back from the server, and
 * the captcha key is read from the activity by reflection. verifyPhone, newPassword and
 * requestCode chain the common steps, and each waits for the next activity or the countdown before
 * the test goes on. Success is judged by the token and current user stored on the app singleton.
 */
package com.renvomex.jinlebao.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.error.VolleyError;
import com.jungly.gridpasswordview.GridPasswordView;
import com.renvomex.jinlebao.AppTest;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.home.article.WebActivity;
import com.renvomex.jinlebao.ui.mine.MineActivity;
import com.renvomex.jinlebao.ui.mine.address.AddressActivity;
import com.renvomex.jinlebao.ui.mine.person.PersonMsgActivity;
import com.renvomex.jinlebao.ui.mine.person.PersonMsgDetailActivity;
import com.renvomex.jinlebao.ui.mine.person.SetPayPwdActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The account jobs: log in, register (two screens), forgotten and pay passwords, the profile. */
public class AccountTest extends AppTest {
    /**
     * A phone absent from the seed, so registration accepts it and the reset flow refuses it as
     * unregistered.
     */
    private static final String NEW_PHONE = "13900139000";

    @Test
    public void logInFromMainStoresTheUserAndAnswersOk() {
        MainActivity main = start(MainActivity.class, null);
        // For a visitor, the red-packet button leads to login.
        main.findViewById(R.id.redPacketBtn).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.activity_login_input_phone, PHONE);
        type(login, R.id.activity_login_input_password, PASSWORD);
        click(login, R.id.activity_login_btn_login);
        waitFor(login::isFinishing);
        // The login screen was started for a result, and it answers OK.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertFalse(JinLeBao.getInstance().getToken().isEmpty());
        assertEquals("测试用户", JinLeBao.getInstance().getCurrentUser().name);
    }

    @Test
    public void registerWithImageAndSmsCodesShowsTheRedPacketThenHome() {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.activity_login_btn_register);
        RegisterActivity reg = next(login, RegisterActivity.class);
        ImageView img = (ImageView) reg.findViewById(R.id.imgCodeIv);
        waitFor(() -> showsCaptcha(img));
        // The key ties the picture to its answer on the server. It is read again after the tap to
        // show that a new picture was requested.
        String firstKey = key(reg);
        // A tap must change the key and drop the old picture at once, before the new picture
        // loads.
        img.performClick();
        assertFalse(firstKey.equals(key(reg)) || showsCaptcha(img));
        waitFor(() -> showsCaptcha(img));

        type(reg, R.id.activity_register_start_phone, NEW_PHONE);
        // The answer is looked up by key, so it must be read after the last refresh.
        type(reg, R.id.imgCodeEt, server.captchaAnswer(key(reg)));
        requestCode(reg, R.id.activity_register_end_get_code);
        type(reg, R.id.activity_register_end_input_captcha, server.lastSms(NEW_PHONE));
        type(reg, R.id.activity_register_end_input_pwd, "b123456");

        // The terms link opens the web screen on a bundled asset. The box must then be ticked, or
        // submit stays disabled.
        click(reg, R.id.dealLy);
        Intent deal = shadowOf(reg).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), deal.getComponent().getClassName());
        assertEquals("file:///android_asset/deal.html", deal.getStringExtra("extra_content"));
        click(reg, R.id.dealSelectBtn);
        click(reg, R.id.activity_register_end_btn_submit);
        // A new user gets a welcome packet on the same screen, worth 10 in this seed.
        waitFor(() -> reg.findViewById(R.id.redLy).getVisibility() == View.VISIBLE);
        assertEquals(NEW_PHONE, JinLeBao.getInstance().getCurrentUser().phone);
        assertEquals("10￥", text(reg, R.id.redMoneyTv));
        click(reg, R.id.useRedBtn);
        next(reg, MainActivity.class);
    }

    @Test
    public void registerSecondStepCountsDownResendsAndRegisters() {
        // Started directly with the phone, as the first screen passes it. The code counts as
        // already sent, so the button starts locked.
        RegisterEndActivity reg = start(RegisterEndActivity.class,
                new Intent().putExtra("extra_content", NEW_PHONE));
        assertEquals("验证码已发送至" + NEW_PHONE, text(reg, R.id.activity_register_end_hint));
        assertFalse(reg.findViewById(R.id.activity_register_end_get_code).isClickable());
        // 61 s of looper time runs past the 60 s countdown (59s is shown first, see requestCode)
        // and unlocks the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", text(reg, R.id.activity_register_end_get_code));
        requestCode(reg, R.id.activity_register_end_get_code);
        type(reg, R.id.activity_register_end_input_captcha, server.lastSms(NEW_PHONE));
        type(reg, R.id.activity_register_end_input_pwd, "b123456");
        click(reg, R.id.activity_register_end_btn_submit);
        // Unlike the full flow, this screen sends the new user to login.
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        assertEquals(NEW_PHONE, JinLeBao.getInstance().getCurrentUser().phone);
        next(reg, LoginActivity.class);
    }

    @Test
    public void forgottenPasswordFromLoginSetsANewOneThatLogsIn() {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.activity_login_btn_forget_pwd);
        ForgetPwdStartActivity start = next(login, ForgetPwdStartActivity.class);
        // The same verification screen serves reset, password change and pay password, and its
        // title tells which one.
        assertEquals("忘记密码", title(start));
        ForgetPwdEndActivity end = verifyPhone(start, PHONE, ForgetPwdEndActivity.class);
        newPassword(end, "b654321");
        // After a reset the user must log in again with the new password.
        LoginActivity again = next(end, LoginActivity.class);
        type(again, R.id.activity_login_input_phone, PHONE);
        type(again, R.id.activity_login_input_password, "b654321");
        click(again, R.id.activity_login_btn_login);
        waitFor(again::isFinishing);
        assertFalse(JinLeBao.getInstance().getToken().isEmpty());
    }

    @Test
    public void changingThePasswordFromTheProfileReturnsThereWithANewToken() {
        logIn();
        String oldToken = JinLeBao.getInstance().getToken();
        PersonMsgActivity person = openProfile().get();
        click(person, R.id.activity_set_user_password);
        ForgetPwdStartActivity start = next(person, ForgetPwdStartActivity.class);
        ForgetPwdEndActivity end = verifyPhone(start, PHONE, ForgetPwdEndActivity.class);
        newPassword(end, "b654321");
        next(end, PersonMsgActivity.class);
        String token = JinLeBao.getInstance().getToken();
        // The profile flow keeps the user logged in under a new token, which must differ from the
        // old one.
        assertFalse(token.isEmpty() || token.equals(oldToken));
        assertEquals("测试用户", JinLeBao.getInstance().getCurrentUser().name);
    }

    @Test
    public void payPasswordIsSetInTwoStepsAndThenShownAsSet() {
        // A fresh account, so no pay password is set yet.
        registerDirectly(NEW_PHONE);
        PersonMsgActivity person = openProfile().get();
        assertEquals("未设置", text(person, R.id.payPwdTv));
        click(person, R.id.payPwdTv);
        ForgetPwdStartActivity start = next(person, ForgetPwdStartActivity.class);
        assertEquals("设置支付密码", title(start));
        // The phone field is filled in from the current user.
        assertEquals(NEW_PHONE, text(start, R.id.phoneEt));
        SetPayPwdActivity first = verifyPhone(start, NEW_PHONE, SetPayPwdActivity.class);
        ((GridPasswordView) first.findViewById(R.id.activity_set_paw_pwd_grid_view)).setPassword("246810");
        // The first entry is confirmed on a second screen, where a mismatch keeps the button
        // disabled.
        click(first, R.id.activity_set_paw_pwd_action_btn);
        SetPayPwdActivity second = next(first, SetPayPwdActivity.class);
        GridPasswordView grid = (GridPasswordView) second.findViewById(R.id.activity_set_paw_pwd_grid_view);
        grid.setPassword("246811");
        assertFalse(second.findViewById(R.id.activity_set_paw_pwd_action_btn).isEnabled());
        grid.setPassword("246810");
        click(second, R.id.activity_set_paw_pwd_action_btn);
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertEquals("设置支付密码成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已设置", text(next(second, PersonMsgActivity.class), R.id.payPwdTv));
    }

    @Test
    public void profileSavesNicknameGenderAndBirthdayOpensAddressesAndLogsOut() {
        logIn();
        ActivityController<PersonMsgActivity> controller = openProfile();
        PersonMsgActivity person = controller.get();

        click(person, R.id.nickNameTv);
        PersonMsgDetailActivity nick = next(person, PersonMsgDetailActivity.class);
        type(nick, R.id.nameEt, "小乐");
        click(nick, R.id.saveBtn);
        waitFor(nick::isFinishing);

        click(person, R.id.sexTv);
        PersonMsgDetailActivity gender = next(person, PersonMsgDetailActivity.class);
        assertEquals("性别", title(gender));
        ListView list = (ListView) gender.findViewById(R.id.genderLv);
        // populateItems lays out the rows so a first child exists to click; without it
        // getChildAt(0) is null.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        click(gender, R.id.saveBtn);
        waitFor(gender::isFinishing);
        // Pausing and resuming reloads the profile, so the saved nickname and gender must come
        // back from the stored user.
        controller.pause().resume();
        assertEquals("小乐", text(person, R.id.nickNameTv));
        assertEquals("男", text(person, R.id.sexTv));

        click(person, R.id.birthdayTv);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 0 is January and this picks 5 January 2000.
        picker.updateDate(2000, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker's date is written unpadded at once. After a resume it is shown with a
        // two-digit month and day.
        waitFor(() -> "2000年1月5日".equals(text(person, R.id.birthdayTv)));
        controller.pause().resume();
        assertEquals("2000年01月05日", text(person, R.id.birthdayTv));

        click(person, R.id.activity_set_user_address);
        next(person, AddressActivity.class);
        // Logout finishes the profile and leaves an empty token.
        click(person, R.id.exitBtn);
        assertTrue(person.isFinishing());
        assertEquals("", JinLeBao.getInstance().getToken());
    }

    @Test
    public void dealOpensWithItsTitle() {
        assertEquals("进乐宝协议", title(start(DealActivity.class, null)));
    }

    @Test
    public void loginAndRegisterRefuseBadInputInTheirOrder() {
        LoginActivity login = start(LoginActivity.class, null);
        // Cases and refusals pair by index and run in the order the checks fire: an empty phone, a
        // ten-digit phone, no password, a three-character password, then a well-formed but wrong
        // password.
        String[][] cases = {{"", ""}, {"1380013800", "a123456"}, {PHONE, ""}, {PHONE, "a12"},
                {PHONE, "a1234567"}};
        String[] refusals = {"请输入手机号", "请输入正确的手机号", "请输入密码", "密码为6到16位字母或数字", "手机号或密码错误"};
        for (int i = 0; i < cases.length; i++) {
            type(login, R.id.activity_login_input_phone, cases[i][0]);
            type(login, R.id.activity_login_input_password, cases[i][1]);
            click(login, R.id.activity_login_btn_login);
            snackShows(login, refusals[i]);
        }
        assertFalse(login.isFinishing());
        assertEquals("", JinLeBao.getInstance().getToken());

        click(login, R.id.activity_login_btn_register);
        RegisterActivity reg = next(login, RegisterActivity.class);
        type(reg, R.id.activity_register_start_phone, PHONE);
        // Asking for a code is refused first without a captcha answer, then with a wrong answer,
        // then for a phone already registered. None of these sends an SMS.
        click(reg, R.id.activity_register_end_get_code);
        snackShows(reg, "请输入加法结果");
        String answer = server.captchaAnswer(key(reg));
        // Appending a digit makes the answer wrong, whatever it is.
        type(reg, R.id.imgCodeEt, answer + "1");
        click(reg, R.id.activity_register_end_get_code);
        snackShows(reg, "图形验证码错误");
        type(reg, R.id.imgCodeEt, answer);
        click(reg, R.id.activity_register_end_get_code);
        snackShows(reg, "该手机号已注册");
        assertNull(server.lastSms(PHONE));

        type(reg, R.id.activity_register_start_phone, NEW_PHONE);
        requestCode(reg, R.id.activity_register_end_get_code);
        String code = server.lastSms(NEW_PHONE);
        // Changes only the first digit (1 becomes 2, anything else becomes 1), so the code cannot
        // match.
        type(reg, R.id.activity_register_end_input_captcha, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        type(reg, R.id.activity_register_end_input_pwd, "b123456");
        // Submit stays disabled until the terms box is ticked.
        assertFalse(reg.findViewById(R.id.activity_register_end_btn_submit).isEnabled());
        click(reg, R.id.dealSelectBtn);
        click(reg, R.id.activity_register_end_btn_submit);
        snackShows(reg, "验证码错误");
        assertEquals("", JinLeBao.getInstance().getToken());

        click(reg, R.id.loginTv);
        assertTrue(reg.isFinishing());
        // The login link finishes registration and opens login with CLEAR_TOP as the only flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next(reg, LoginActivity.class).getIntent().getFlags());
    }

    @Test
    public void resetAndNicknameRefuseBadInput() {
        ForgetPwdStartActivity start = start(ForgetPwdStartActivity.class, null);
        click(start, R.id.getCodeTv);
        snackShows(start, "请输入手机号");
        type(start, R.id.phoneEt, "12345");
        click(start, R.id.getCodeTv);
        snackShows(start, "请输入正确的手机号");
        type(start, R.id.phoneEt, NEW_PHONE);
        type(start, R.id.imgCodeEt, server.captchaAnswer(key(start)));
        click(start, R.id.getCodeTv);
        snackShows(start, "该手机号未注册");
        type(start, R.id.phoneEt, PHONE);
        requestCode(start, R.id.getCodeTv);
        String code = server.lastSms(PHONE);
        // The same first-digit change yields a wrong code, and no next screen may start.
        type(start, R.id.codeEt, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        click(start, R.id.nextBtn);
        snackShows(start, "验证码错误");
        assertNull(shadowOf(start).peekNextStartedActivity());

        // Started directly with a phone and code. Mismatched or too short passwords keep submit
        // disabled.
        ForgetPwdEndActivity end = start(ForgetPwdEndActivity.class,
                new Intent().putExtra("phone", PHONE).putExtra("authCode", code));
        type(end, R.id.pwdEt, "b654321");
        type(end, R.id.confirmPwdEt, "b654322");
        assertFalse(end.findViewById(R.id.submitBtn).isEnabled());
        type(end, R.id.pwdEt, "b65");
        type(end, R.id.confirmPwdEt, "b65");
        assertFalse(end.findViewById(R.id.submitBtn).isEnabled());

        logIn();
        PersonMsgDetailActivity nick = start(PersonMsgDetailActivity.class,
                new Intent().putExtra("extra_content", "测试用户"));
        assertEquals("测试用户", title(nick));
        // Blank spaces count as empty, and the stored name stays unchanged.
        type(nick, R.id.nameEt, "   ");
        click(nick, R.id.saveBtn);
        snackShows(nick, "昵称不能为空");
        assertEquals("测试用户", JinLeBao.getInstance().getCurrentUser().name);
    }

    /** Fills in the captcha and SMS code for the phone and goes on to the next step. */
    private <T extends Activity> T verifyPhone(ForgetPwdStartActivity start, String phone, Class<T> nextType) {
        // The phone is typed before the captcha answer is read, using the key current at that
        // moment.
        type(start, R.id.phoneEt, phone);
        type(start, R.id.imgCodeEt, server.captchaAnswer(key(start)));
        requestCode(start, R.id.getCodeTv);
        type(start, R.id.codeEt, server.lastSms(phone));
        click(start, R.id.nextBtn);
        // The check runs asynchronously, so the next screen is awaited before next() takes it.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        return next(start, nextType);
    }

    private void newPassword(ForgetPwdEndActivity end, String pwd) {
        type(end, R.id.pwdEt, pwd);
        type(end, R.id.confirmPwdEt, pwd);
        click(end, R.id.submitBtn);
        waitFor(() -> shadowOf(end).peekNextStartedActivity() != null);
    }

    /** Taps "get code" and waits for the countdown the accepted request starts. */
    private void requestCode(Activity activity, int id) {
        click(activity, id);
        // Accepted means the text gains the resend suffix. A refused request never shows it, so
        // this wait would not finish.
        waitFor(() -> text(activity, id).endsWith("s后重发"));
        // The first value seen is 59s, not 60s, and the button is locked while the countdown runs.
        assertEquals("59s后重发", text(activity, id));
        assertFalse(activity.findViewById(id).isClickable());
    }

    /** The profile as the app opens it: the mine tab's settings entry. */
    private ActivityController<PersonMsgActivity> openProfile() {
        start(MainActivity.class, null);
        MineActivity mine = start(MineActivity.class, null);
        click(mine, R.id.activity_account_set);
        Intent intent = shadowOf(mine).getNextStartedActivity();
        assertEquals(PersonMsgActivity.class.getName(), intent.getComponent().getClassName());
        // The checked intent is built into a controller so tests can pause and resume the profile.
        return Robolectric.buildActivity(PersonMsgActivity.class, intent).setup();
    }

    /** A new account (no pay password) made through the app's requests, stored as the user. */
    private void registerDirectly(String phone) {
        // Stores the user from any reply that carries one. Errors are dropped, so a failure shows
        // up as the token wait never ending.
        HttpClient.ResponseListener store = new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                if (response.getData().user != null) {
                    JinLeBao.getInstance().setUser(response.getData().user);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // Asks for a register SMS with empty captcha fields, through the request directly rather
        // than the screen.
        HttpClient.getInstance().getAuthCodeRequest("register", phone, "", "", null, false, store);
        waitFor(() -> server.lastSms(phone) != null);
        HttpClient.getInstance().registerRequest(phone, server.lastSms(phone), "b123456", "", null, false, store);
        // Done once the stored token is non-empty.
        waitFor(() -> !JinLeBao.getInstance().getToken().isEmpty());
    }

    /** True when the view shows the server's captcha picture (120 x 40), not the placeholder. */
    private static boolean showsCaptcha(ImageView view) {
        // A width of 120 pixels marks the server's picture; a drawable of any other type or width
        // counts as the placeholder.
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 120;
    }

    private static String key(Activity activity) {
        try {
            // randomKey is private, so it is read by reflection, and any reflective failure
            // becomes an AssertionError.
            Field field = activity.getClass().getDeclaredField("randomKey");
            field.setAccessible(true);
            return (String) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String title(Activity activity) {
        // String.valueOf turns a null title into "null" rather than throwing.
        return String.valueOf(((Toolbar) activity.findViewById(R.id.activity_common_toolbar)).getTitle());
    }
}
