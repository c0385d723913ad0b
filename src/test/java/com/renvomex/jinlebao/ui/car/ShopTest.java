package com.renvomex.jinlebao.ui.car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jungly.gridpasswordview.GridPasswordView;
import com.renvomex.jinlebao.AppTest;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.dto.OrderInfoDto;

import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

/** What the cart, order and pay tests share: the seed user in store 1, orders made on the server, view look-ups. */
public abstract class ShopTest extends AppTest {
    protected static final String A = "http://api.shop-app.example/v2/";
    protected static final String W = "http://www.shop-app.example/app/";

    /** The seed user logged in, store 1 chosen, MainActivity and home up with the fences. */
    protected void shopIn() {
        logIn();
        chooseStore();
        openHome();
        waitFor(() -> JinLeBao.getInstance().getFenceDtoList() != null);
    }

    protected static String token() {
        return JinLeBao.getInstance().getToken();
    }

    protected static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    protected void addToCart(String goods, int count) {
        api(A + "shop/add?store=1&token=" + token() + "&goods=" + goods + "&count=" + count);
    }

    /** A new unpaid order in store 1 to the seed user's default address 4, e.g. goods {"8":1}. */
    protected JsonObject order(String goods, String remark) {
        return api(W + "orderadd?store=1&addr=4&sendtype=1&paytype=0&token=" + token() + "&goods=" + enc(goods)
                + "&remark=" + enc(remark)).getAsJsonObject("order_info");
    }

    protected JsonObject orderOnServer(String id) {
        return api(A + "order/info?token=" + token() + "&order=" + id).getAsJsonObject("order_info");
    }

    protected static OrderInfoDto dto(JsonObject order) {
        return new Gson().fromJson(order, OrderInfoDto.class);
    }

    /** Taps pay way n (0 balance, 1 Alipay, 2 WeChat, 3 UnionPay) in PayActivity. */
    protected static void payWay(PayActivity pay, int n) {
        ListView ways = rows(pay, R.id.payLv);
        ways.performItemClick(ways.getChildAt(n), n, n);
    }

    /** The balance pay way, with the pay password typed into PwdInputDialog. */
    protected static void payByBalance(PayActivity pay, String password) {
        payWay(pay, 0);
        ((GridPasswordView) ShadowDialog.getLatestDialog().findViewById(R.id.pwd_input_dialog_gird_pwd)).setPassword(password);
    }

    /** The ListView's rows (headers and footers too), laid out. */
    protected static ListView rows(Activity activity, int id) {
        ListView lv = (ListView) activity.findViewById(id);
        shadowOf(lv).populateItems();
        return lv;
    }
}
