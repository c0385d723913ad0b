/*
 * Checks the Mine tab without and with a logged-in user. A visitor's tab shows a placeholder name
 * and a zero balance, and every entry in ENTRIES opens login instead of its target. A user first
 * places one unpaid order through HttpClient so the pending-payment badge has something to count.
 * The tab must then show the badges, the expiring-packet note and the balance from the server, and
 * each entry must start its activity with the right order filter.
 */
package com.renvomex.jinlebao.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.mine.account.AccountManageActivity;
import com.renvomex.jinlebao.ui.mine.collect.CollectListActivity;
import com.renvomex.jinlebao.ui.mine.comment.MyCommentListActivity;
import com.renvomex.jinlebao.ui.mine.comment.NoCommentListActivity;
import com.renvomex.jinlebao.ui.mine.invite.InviteActivity;
import com.renvomex.jinlebao.ui.mine.order.OrderActivity;
import com.renvomex.jinlebao.ui.mine.person.PersonMsgActivity;
import com.renvomex.jinlebao.ui.mine.red.RedPacketManagerActivity;
import com.renvomex.jinlebao.ui.start.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** The Mine tab: a visitor is sent to login, a user sees the server's numbers and opens each entry. */
public class MineTabTest extends MineTestBase {

    /**
     * Every tappable entry of the tab, the name line included. All of them must send a visitor to
     * login, while for a user the name line opens nothing.
     */
    private static final int[] ENTRIES = {R.id.activity_account_name, R.id.waitPayBtn, R.id.waitSendBtn,
            R.id.waitReceiveBtn, R.id.waitCommendBtn, R.id.activity_account_order_layout, R.id.activity_account_red_layout,
            R.id.activity_account_money_layout, R.id.activity_account_collect_layout, R.id.activity_account_comment_layout,
            R.id.activity_account_service_layout, R.id.activity_account_set, R.id.activity_account_invite_tv};

    @Test
    public void aVisitorIsSentToLoginFromEveryEntry() {
        start(MainActivity.class, null);
        MineActivity mine = start(MineActivity.class, null);
        assertEquals("请登录", text(mine, R.id.activity_account_name));
        assertEquals("0.00￥", text(mine, R.id.activity_account_money));
        assertEquals(View.GONE, mine.findViewById(R.id.waitPayBadgeTv).getVisibility());
        // Each entry is checked in turn against the login screen it must start.
        for (int id : ENTRIES) {
            mine.findViewById(id).performClick();
            next(mine, LoginActivity.class);
        }
    }

    @Test
    public void aUserSeesBadgesBalanceAndExpiringPacketsAndOpensEachEntry() {
        logIn();
        MainActivity main = start(MainActivity.class, null);
        // Order parameters: store 1, address 4, and one unit of goods 2, written as a JSON map
        // from goods id to quantity.
        Map<String, String> order = new HashMap<>();
        order.put("token", JinLeBao.getInstance().getToken());
        order.put("store", "1");
        order.put("addr", "4");
        order.put("goods", "{\"2\":1}");
        // A one-element array, because the anonymous listener can only change state through an
        // effectively final reference. The wait below polls it.
        boolean[] ordered = {false};
        // Errors are ignored: a failed order leaves ordered false, and the wait below never
        // succeeds.
        HttpClient.getInstance().submitOrder(order, main, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                ordered[0] = true;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        waitFor(() -> ordered[0]);
        // Opened after the order so that its first load already counts it.
        MineActivity mine = start(MineActivity.class, null);
        assertEquals("测试用户", text(mine, R.id.activity_account_name));
        waitFor(() -> mine.findViewById(R.id.waitPayBadgeTv).getVisibility() == View.VISIBLE);
        // One unpaid order gives a badge of 1, while the ship badge stays hidden.
        assertEquals("1", text(mine, R.id.waitPayBadgeTv));
        assertEquals(View.GONE, mine.findViewById(R.id.waitSendBadgeTv).getVisibility());
        waitFor(() -> mine.findViewById(R.id.overdueRedNumTv).getVisibility() == View.VISIBLE);
        assertEquals("1个红包将要过期", text(mine, R.id.overdueRedNumTv));
        waitFor(() -> text(mine, R.id.activity_account_money).equals("500.00￥"));

        // Each row holds the entry id, the expected activity and the extra_type value its intent
        // must carry, where null means no such extra. The four order entries differ only in that
        // filter.
        Object[][] entries = {{R.id.waitPayBtn, OrderActivity.class, "pay"}, {R.id.waitSendBtn, OrderActivity.class, "ship"},
                {R.id.waitReceiveBtn, OrderActivity.class, "sign"}, {R.id.activity_account_order_layout, OrderActivity.class, "all"},
                {R.id.waitCommendBtn, NoCommentListActivity.class, null},
                {R.id.activity_account_red_layout, RedPacketManagerActivity.class, null},
                {R.id.activity_account_money_layout, AccountManageActivity.class, null},
                {R.id.activity_account_collect_layout, CollectListActivity.class, null},
                {R.id.activity_account_comment_layout, MyCommentListActivity.class, null},
                {R.id.activity_account_set, PersonMsgActivity.class, null},
                {R.id.activity_account_invite_tv, InviteActivity.class, null}};
        for (Object[] e : entries) {
            mine.findViewById((Integer) e[0]).performClick();
            // getNextStartedActivity removes the intent from Robolectric's queue, so each loop
            // step sees only the intent its own click started.
            Intent intent = shadowOf(mine).getNextStartedActivity();
            assertEquals(((Class<?>) e[1]).getName(), intent.getComponent().getClassName());
            assertEquals(e[2], intent.getStringExtra("extra_type"));
        }
        mine.findViewById(R.id.activity_account_name).performClick();
        // For a user, the name line starts nothing.
        assertEquals(null, shadowOf(mine).getNextStartedActivity());

        mine.findViewById(R.id.activity_account_service_layout).performClick();
        // The service entry asks first, and only the positive button places the call.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开始拨打电话400-0000-000吗", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's work is posted, so the looper is drained before the started intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent call = shadowOf(mine).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:400-0000-000", call.getDataString());
    }
}
