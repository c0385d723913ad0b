/*
 * Tests the account screens end to end against the stub server whose port the base class holds:
 * the balance screen, recharge by card and online, and the invite pages. Most tests log in or open
 * the mine screen, then walk from screen to screen with the base helpers. The user kept by
 * `JinLeBao` is the shared state, and assertions on the balance read it directly as well as from
 * the screen. Screens that load data asynchronously are read only after a `waitFor` has seen their
 * adapter.
 */
package com.renvomex.jinlebao.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.ui.mine.account.AccountManageActivity;
import com.renvomex.jinlebao.ui.mine.account.RechargeActivity;
import com.renvomex.jinlebao.ui.mine.account.RechargeTypeActivity;
import com.renvomex.jinlebao.ui.mine.account.SaveCardRechargeActivity;
import com.renvomex.jinlebao.ui.mine.invite.InviteActivity;
import com.renvomex.jinlebao.ui.mine.invite.InviteRecordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Balance and recharge (by card and online), and invites. */
public class MineAccountTest extends MineTestBase {

    /**
     * Row 0 of the account list is the head row that carries the balance and the recharge total.
     * Records start at row 1, so a count of 1 means there are no records.
     */
    private static String headText(ListView list, int id) {
        return ((TextView) row(list, 0).findViewById(id)).getText().toString();
    }

    /**
     * Reaches the online recharge screen the way a user does, through the recharge type screen. It
     * returns only once the pay-way list has an adapter, so callers can click its rows straight
     * away.
     */
    private SaveCardRechargeActivity onlineRecharge() {
        logIn();
        RechargeTypeActivity type = start(RechargeTypeActivity.class, null);
        click(type, R.id.saveBtn);
        SaveCardRechargeActivity online = next(type, SaveCardRechargeActivity.class);
        waitFor(() -> online.findViewById(R.id.rechargeLv) != null
                && ((ListView) online.findViewById(R.id.rechargeLv)).getAdapter() != null);
        return online;
    }

    /** Taps an amount tile; the last one, "其他", asks for an amount in a dialog. */
    private static View tile(SaveCardRechargeActivity online, int position, String custom) {
        // Each view is built with `getView(position, null, grid)`, so it is fresh and never
        // attached. The click runs whatever listener the adapter set on it.
        GridView grid = (GridView) online.findViewById(R.id.rechargeGv);
        View tile = grid.getAdapter().getView(position, null, grid);
        tile.performClick();
        // When an amount is given, the tap is expected to have opened a dialog. The amount is
        // typed into it and confirmed, and `idle` lets the main looper handle the result before
        // the tile is rebuilt.
        if (custom != null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.numEt)).setText(custom);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // A second fresh view is built so the caller sees the adapter's state after the click,
        // such as the selection or the custom amount text, not the view that was clicked.
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void aCardRechargeRaisesTheBalanceShownWithTheRecords() {
        MineActivity mine = openMine();
        click(mine, R.id.activity_account_money_layout);
        Intent intent = shadowOf(mine).getNextStartedActivity();
        ActivityController<AccountManageActivity> controller = Robolectric.buildActivity(AccountManageActivity.class, intent).setup();
        AccountManageActivity account = controller.get();
        waitFor(() -> account.findViewById(R.id.accountLv) != null && ((ListView) account.findViewById(R.id.accountLv)).getAdapter() != null);
        ListView list = (ListView) account.findViewById(R.id.accountLv);
        // The user starts with 500 and no recharges, and the list holds only the head row.
        assertEquals("500.00￥", headText(list, R.id.overTv));
        assertEquals("充值总额：0.00", headText(list, R.id.rechargeTv));
        assertEquals(1, list.getAdapter().getCount());

        click(account, R.id.rechargeBtn);
        RechargeTypeActivity type = next(account, RechargeTypeActivity.class);
        click(type, R.id.rechargeBtn);
        RechargeActivity card = next(type, RechargeActivity.class);
        type(card, R.id.numEt, "JLB0002");
        type(card, R.id.pwdEt, "654321");
        click(card, R.id.submitBtn);
        snackShows(card, "充值成功");
        assertEquals("", text(card, R.id.numEt));
        // Card JLB0002 adds 200, so the balance goes from 500 to 700. It is parsed as a float,
        // hence the 0.001 tolerance.
        assertEquals(700f, Float.parseFloat(JinLeBao.getInstance().getCurrentUser().over), 0.001f);

        // The lifecycle cycle stands in for returning from the recharge screens, which the account
        // screen answers by loading again. The wait needs both the new balance and a second row,
        // the one record.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> headText(list, R.id.overTv).equals("700.00￥") && list.getAdapter().getCount() == 2);
        // The total recharged equals the new balance minus the starting balance: 700 − 500 = 200.
        assertEquals("充值总额：200.00", headText(list, R.id.rechargeTv));
        View record = row(list, 1);
        assertEquals("充值", ((TextView) record.findViewById(R.id.typeTv)).getText().toString());
        assertEquals("充值卡", ((TextView) record.findViewById(R.id.payTypeTv)).getText().toString());
        assertEquals("￥200.00", ((TextView) record.findViewById(R.id.moneyTv)).getText().toString());
    }

    @Test
    public void theAccountScreenIsBuiltOnItsRestartAfterItsFirstRequestsFailed() throws Exception {
        logIn();
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening on it.
        // Requests sent through that proxy port therefore fail.
        java.net.ServerSocket closed = new java.net.ServerSocket(0); // a port nobody answers: the first requests fail
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        ActivityController<AccountManageActivity> controller = Robolectric.buildActivity(AccountManageActivity.class).setup();
        // Lets the failing replies arrive before the proxy port is restored, so none of them can
        // land after the switch.
        waitForReplies();
        // The proxy port has to point back at the stub server before the restart, or the reload
        // that the restart triggers fails as well.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        controller.pause().stop().restart().start().resume();
        ListView list = (ListView) controller.get().findViewById(R.id.accountLv);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("500.00￥", headText(list, R.id.overTv));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void onlineRechargeOffersAmountsAndEveryPayWayAnswersUnpaid() {
        SaveCardRechargeActivity online = onlineRecharge();
        ListView ways = (ListView) online.findViewById(R.id.rechargeLv);
        GridView grid = (GridView) online.findViewById(R.id.rechargeGv);
        // There are four amount tiles, and the last one, position 3, is the custom "other" tile.
        assertEquals(4, grid.getAdapter().getCount());
        View offer = tile(online, 0, null);
        assertEquals("200元", ((TextView) offer.findViewById(R.id.activity_card_recharge_gv_item_tv_price)).getText().toString());
        assertEquals("赠送20元", ((TextView) offer.findViewById(R.id.activity_card_recharge_gv_item_tv_prime)).getText().toString());
        // Tapping a priced tile marks its layout as selected, and the rebuilt view shows that
        // state.
        assertTrue(offer.findViewById(R.id.rechargeLy).isSelected());
        clickRow(ways, 0);
        snackShows(online, "充值失败");

        // After a custom 300 is confirmed, tile 3 shows the chosen amount instead of a bonus.
        View other = tile(online, 3, "300");
        assertEquals("已选择300元", ((TextView) other.findViewById(R.id.activity_card_recharge_gv_item_tv_prime)).getText().toString());
        clickRow(ways, 1);
        snackShows(online, "请先安装微信");
        clickRow(ways, 2);
        snackShows(online, "用户取消");
        // None of the three pay ways, rows 0 to 2, closes the screen, whatever message it shows.
        assertTrue(!online.isFinishing());
    }

    @Test
    public void aRechargeNeedsAnAmountOfAtLeast200AndAValidUnusedCard() {
        SaveCardRechargeActivity online = onlineRecharge();
        ListView ways = (ListView) online.findViewById(R.id.rechargeLv);
        // Paying with no tile chosen asks for an amount first.
        clickRow(ways, 0);
        snackShows(online, "请先输入充值钱数");
        // An empty custom amount is rejected when it is confirmed in the dialog, before any pay
        // way is tried.
        tile(online, 3, "");
        snackShows(online, "请输入正确的金额");
        // A custom 199 passes the dialog but is refused at payment, because the minimum is 200.
        tile(online, 3, "199");
        clickRow(ways, 0);
        snackShows(online, "每次充值钱数不得小于200");

        RechargeActivity card = start(RechargeActivity.class, null);
        type(card, R.id.numEt, "JLB0001");
        // Submit stays disabled while only the card number is filled in.
        assertTrue(!card.findViewById(R.id.submitBtn).isEnabled());
        type(card, R.id.pwdEt, "000000");
        click(card, R.id.submitBtn);
        snackShows(card, "卡号或密码错误");
        UserDto user = JinLeBao.getInstance().getCurrentUser();
        // Setting a large balance and storing it with `setUser` makes the next recharge add to
        // 1234567.89. The expected string then checks that the sum, 1234567.89 + 100 = 1234667.89,
        // keeps two decimals with no rounding or exponent.
        user.over = "1234567.89";
        JinLeBao.getInstance().setUser(user);
        type(card, R.id.pwdEt, "123456");
        click(card, R.id.submitBtn);
        snackShows(card, "充值成功");
        assertEquals("1234667.89", JinLeBao.getInstance().getCurrentUser().over);
        // The same card with the right password a second time is refused as already used.
        type(card, R.id.numEt, "JLB0001");
        type(card, R.id.pwdEt, "123456");
        click(card, R.id.submitBtn);
        snackShows(card, "该充值卡已被使用");
    }

    @Test
    public void theInvitePageComesFromTheServerSharesAndListsTheRecords() {
        MineActivity mine = openMine();
        click(mine, R.id.activity_account_invite_tv);
        InviteActivity invite = next(mine, InviteActivity.class);
        // The invite text comes from the server. The wait is for the reward amount, and the limit
        // of one friend is checked next.
        waitFor(() -> text(invite, R.id.activity_invite_content_tv).contains("您将获得5.00元无条件红包"));
        assertTrue(text(invite, R.id.activity_invite_content_tv).contains("每个用户最多可邀请1位好友"));
        // Both share buttons are tapped in turn, and the only requirement is that the page stays
        // open afterwards.
        click(invite, R.id.activity_invite_wechat_tv);
        click(invite, R.id.activity_invite_wechat_friends_tv);
        idle();
        assertTrue(!invite.isFinishing());

        click(invite, R.id.rightTitleTv);
        InviteRecordActivity records = next(invite, InviteRecordActivity.class);
        ListView list = (ListView) records.findViewById(R.id.activity_invite_record_lv);
        waitFor(() -> list.getAdapter() != null);
        // The record screen sums up one invite and a 5.0 reward. Its single row shows the
        // invitee's phone number masked in the middle.
        assertEquals("成功邀请\n1人", text(records, R.id.activity_invite_record_num_tv));
        assertEquals("获得奖励\n5.0元", text(records, R.id.activity_invite_record_price_tv));
        View row = row(list, 0);
        assertEquals("139****0000", ((TextView) row.findViewById(R.id.activity_invite_record_item_name_tv)).getText().toString());
        assertEquals("获得5.0元红包", ((TextView) row.findViewById(R.id.activity_invite_record_item_num_tv)).getText().toString());
    }
}
