package com.renvomex.jinlebao.ui.car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jungly.gridpasswordview.GridPasswordView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.renvomex.jinlebao.AppTest;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.dto.OrderInfoDto;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** What the cart, order and pay tests share: the seed user in store 1, orders made on the server, view look-ups. */
public abstract class ShopTest extends AppTest {
    protected static final String A = "http://api.shop-app.example/v2/";
    protected static final String W = "http://www.shop-app.example/app/";

    /** The seed user logged in, store 1 set as HomeActivity sets it, MainActivity and home up with the fences. */
    protected void shopIn() {
        logIn();
        JinLeBao.getInstance().setStore("1");
        JinLeBao.getInstance().setStoreAddress("人民广场");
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

    /** The views with this id under root, in tree order. */
    protected static List<View> all(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), id));
        }
        return found;
    }

    /** The ListView's rows (headers and footers too), laid out. */
    protected static ListView rows(Activity activity, int id) {
        ListView lv = (ListView) activity.findViewById(id);
        shadowOf(lv).populateItems();
        return lv;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of the newest Snackbar in the activity's window, or "". */
    protected static String snack(Activity activity) {
        List<View> bars = all(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return bars.isEmpty() ? "" : ((TextView) bars.get(bars.size() - 1)).getText().toString();
    }

    /** Waits for the Snackbar with this text, then lets its time run out so that the next one can show. */
    protected void snackShows(Activity activity, String text) {
        waitFor(() -> snack(activity).equals(text));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
    }

    /** A pull on the SwipyRefreshLayout, as the user's gesture ends. */
    protected static void pull(Activity activity, int id, SwipyRefreshLayoutDirection direction) {
        SwipyRefreshLayout layout = (SwipyRefreshLayout) activity.findViewById(id);
        ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh(direction);
    }
}
