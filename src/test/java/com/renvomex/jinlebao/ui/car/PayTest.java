/*
 * Drives PayActivity end to end against the test server: an order is created through the API,
 * handed to PayActivity as an OrderInfoDto under "extra_content", and then paid or refused. Each
 * test checks the screen (price, snackbar, dialogs, next activity) and then the server's view of
 * the order status and the user's balance. Status "1" is checked after a successful payment and
 * "0" after every refused one. The third test registers a fresh user with no pay password, so
 * paying by balance first runs the password-setting screens and then returns to the same
 * PayActivity.
 */
package com.renvomex.jinlebao.ui.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.jungly.gridpasswordview.GridPasswordView;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.mine.order.OrderDetailActivity;
import com.renvomex.jinlebao.ui.mine.person.SetPayPwdActivity;
import com.renvomex.jinlebao.ui.start.ForgetPwdStartActivity;
import com.renvomex.jinlebao.ui.start.LoginActivity;
import com.renvomex.jinlebao.ui.view.PaySuccessShareDialog;
import com.renvomex.jinlebao.ui.view.PwdInputDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** PayActivity: the balance with the pay password, setting one first, and the outside pay ways (stand-ins). */
public class PayTest extends ShopTest {

    @Test
    public void theBalancePaysTheNewOrderWithThePayPasswordAndTheDetailOpensWithTheSuccessDialog() {
        // The seed user's balance starts at 500.00 (the second test reads it back unchanged), so a
        // 41.00 order leaves 459.00 in the local user at the end.
        shopIn();
        JsonObject order = order("{\"8\":1}", "");
        PayActivity pay = start(PayActivity.class, new Intent().putExtra("extra_content", dto(order)));
        assertEquals("￥41.00", text(pay, R.id.payPriceTv));
        // The list has four pay ways, and row 0 is the balance. Clicking it opens PwdInputDialog
        // with the same price as the page.
        ListView ways = rows(pay, R.id.payLv);
        assertEquals(4, ways.getCount());
        assertEquals("余额支付", text(ways.getChildAt(0), R.id.nameTv));
        ways.performItemClick(ways.getChildAt(0), 0, 0);
        PwdInputDialog dialog = (PwdInputDialog) ShadowDialog.getLatestDialog();
        assertEquals("￥41.00", text(dialog.getWindow().getDecorView(), R.id.pwd_input_dialog_price_tv));
        ((GridPasswordView) dialog.findViewById(R.id.pwd_input_dialog_gird_pwd)).setPassword("123456");

        // The payment request runs off the main thread, so the test waits until PayActivity has
        // started its next activity before reading it.
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        OrderDetailActivity detail = next(pay, OrderDetailActivity.class);
        assertTrue(pay.isFinishing());
        boolean success = false;
        // Every shown dialog is scanned rather than only the latest one. The success dialog only
        // has to be among them and still showing.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) success |= d instanceof PaySuccessShareDialog && d.isShowing();
        assertTrue(success);
        // OrderDetailActivity loads the order asynchronously, so the describe row only exists once
        // its list has been filled.
        waitFor(() -> rows(detail, R.id.goodLv).findViewById(R.id.orderDescribeTv) != null);
        assertEquals("已支付，我们会尽快为您备货并发货", text(detail, R.id.orderDescribeTv));
        // The server marks the order as status "1", and the cached user's balance drops from
        // 500.00 by 41.00 to 459.00.
        assertEquals("1", orderOnServer(order.get("order_id").getAsString()).get("status").getAsString());
        assertEquals("459.00", JinLeBao.getInstance().getCurrentUser().over);
    }

    @Test
    public void aWrongPayPasswordALowBalanceAndAlipayWeChatAndUnionPayLeaveTheOrderUnpaid() {
        // All five failures act on the same order in turn. Each one only shows a snackbar, and
        // none starts an activity or changes the order.
        shopIn();
        JsonObject order = order("{\"8\":1}", "");
        PayActivity pay = start(PayActivity.class, new Intent().putExtra("extra_content", dto(order)));
        payByBalance(pay, "111111");
        snackShows(pay, "支付密码错误");
        payWay(pay, 1);
        snackShows(pay, "支付失败");
        payWay(pay, 3);
        snackShows(pay, "用户取消");
        // The WeChat way is refused while its package is missing. Installing the package into the
        // shadow PackageManager lets the attempt go on, and then it fails as a payment.
        payWay(pay, 2);
        snackShows(pay, "请先安装微信");
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app().getPackageManager()).installPackage(weChat);
        payWay(pay, 2);
        snackShows(pay, "支付失败");
        assertTrue(shadowOf(pay).getNextStartedActivity() == null);
        // After the five failed attempts the order is still status "0" on the server.
        assertEquals("0", orderOnServer(order.get("order_id").getAsString()).get("status").getAsString());

        // Six of goods 7 cost more than the balance, so the correct password "123456" is refused
        // with the low-balance message.
        JsonObject big = order("{\"7\":6}", "");
        PayActivity pay2 = start(PayActivity.class, new Intent().putExtra("extra_content", dto(big)));
        payByBalance(pay2, "123456");
        snackShows(pay2, "余额不足");
        assertEquals("0", orderOnServer(big.get("order_id").getAsString()).get("status").getAsString());
        // The balance read straight from the server is still 500.00, which shows no failed attempt
        // in this test took money.
        assertEquals("500.00", api(A + "account/over?token=" + token()).getAsJsonObject("user").get("over").getAsString());
    }

    @Test
    public void aUserWithoutAPayPasswordSetsOneThroughForgetPwdStartAndSetPayPwdAndThePaymentGoesOn() {
        // A fresh phone number gives a user with no pay password, which drives PayActivity into
        // the password-setting flow.
        String phone = "13700137000";
        api(A + "assist/captchav?type=register&phone=" + phone);
        api(A + "account/register?pwd=b123456&phone=" + phone + "&captcha=" + server.lastSms(phone));
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.activity_login_input_phone, phone);
        type(login, R.id.activity_login_input_password, "b123456");
        click(login, R.id.activity_login_btn_login);
        waitFor(() -> !token().isEmpty());
        chooseStore();
        start(MainActivity.class, null);
        String addr = api(A + "address/add?token=" + token() + "&point=" + enc("[121.4737,31.2304]") + "&areaid=310101&address="
                + enc("上海市黄浦区") + "&ainfo=" + enc("人民大道1号") + "&contact=" + enc("王五") + "&isdefault=1&phone=" + phone)
                .getAsJsonArray("address_list").get(0).getAsJsonObject().get("address_id").getAsString();
        // The recharge request gives the new account a balance; after this order is paid it ends
        // at 59.00.
        api("http://www.shop-app.example/public/rechargeapi?card_no=JLB0001&password=123456&auth_token=" + token());
        JsonObject order = api(W + "orderadd?store=1&addr=" + addr + "&token=" + token() + "&goods=" + enc("{\"8\":1}"))
                .getAsJsonObject("order_info");

        // PayActivity is built through an ActivityController rather than start(). Keeping the
        // controller is what lets newIntent deliver the intent that comes back from
        // SetPayPwdActivity.
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class,
                new Intent(app(), PayActivity.class).putExtra("extra_content", dto(order))).setup();
        PayActivity pay = controller.get();
        payWay(pay, 0);
        ForgetPwdStartActivity forget = next(pay, ForgetPwdStartActivity.class);
        // ForgetPwdStartActivity is opened with type 5, and the user's phone is already filled in.
        assertEquals(5, forget.getIntent().getIntExtra("extra_type", 0));
        assertEquals(phone, text(forget, R.id.phoneEt));
        // The image-code answer comes from the test server, keyed by the activity's private
        // randomKey, which is read by reflection.
        type(forget, R.id.imgCodeEt, server.captchaAnswer((String) ReflectionHelpers.getField(forget, "randomKey")));
        forget.findViewById(R.id.getCodeTv).performClick();
        waitFor(() -> server.lastSms(phone) != null);
        type(forget, R.id.codeEt, server.lastSms(phone));
        click(forget, R.id.nextBtn);
        waitFor(() -> shadowOf(forget).peekNextStartedActivity() != null);
        SetPayPwdActivity first = next(forget, SetPayPwdActivity.class);
        ((GridPasswordView) first.findViewById(R.id.activity_set_paw_pwd_grid_view)).setPassword("654321");
        click(first, R.id.activity_set_paw_pwd_action_btn);
        // The first SetPayPwdActivity only collects the password and opens a second one, where the
        // same "654321" must be typed again to confirm it.
        SetPayPwdActivity second = next(first, SetPayPwdActivity.class);
        ((GridPasswordView) second.findViewById(R.id.activity_set_paw_pwd_grid_view)).setPassword("654321");
        click(second, R.id.activity_set_paw_pwd_action_btn);
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        // The confirm screen goes back to PayActivity with FLAG_ACTIVITY_SINGLE_TOP, so the
        // existing instance receives the intent instead of a new one being created.
        Intent back = shadowOf(second).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // The intent is delivered to the PayActivity that is already running, and the payment then
        // continues there without another tap. The order turns to status "1".
        controller.newIntent(back);
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        next(pay, OrderDetailActivity.class);
        assertEquals("1", orderOnServer(order.get("order_id").getAsString()).get("status").getAsString());
        assertEquals("59.00", api(A + "account/over?token=" + token()).getAsJsonObject("user").get("over").getAsString());
    }
}
