/*
 * Walks the customer's order screens against the test shop. Orders are placed and paid through the
 * server API, some are pushed along their status with server.advance, and then they are opened
 * from the Mine tab. The checks cover the per-status list with paging and paying from a row, the
 * detail page with share, pay and logistics, reviewing signed goods, and a very large total kept
 * exact to the cent. paid places and pays an order, total reads an order row's own total line, and
 * loaded waits until a detail has bound its data.
 */
package com.renvomex.jinlebao.ui.mine.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.car.PayActivity;
import com.renvomex.jinlebao.ui.car.ShopTest;
import com.renvomex.jinlebao.ui.mine.MineActivity;
import com.renvomex.jinlebao.ui.mine.comment.MyCommentListActivity;
import com.renvomex.jinlebao.ui.mine.comment.NoCommentListActivity;
import com.renvomex.jinlebao.ui.mine.comment.PublishCommentActivity;
import com.renvomex.jinlebao.ui.view.OrderShareDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** My orders from the Mine tab: the list by status, the detail with pay and share, logistics, reviews. */
public class OrderTest extends ShopTest {

    @Test
    public void theMineTabOpensOrdersByStatusWithTabsPagingAndPayFromTheList() {
        shopIn();
        // Eleven unpaid orders, one more than a page of ten, so the pull from the bottom must load
        // the eleventh.
        for (int i = 0; i < 11; i++) order("{\"8\":1}", "o" + i);
        // One paid order advanced once; it is the only row the awaiting-receipt tab shows later.
        String shipped = paid("{\"3\":1}");
        server.advance(shipped);
        MineActivity mine = start(MineActivity.class, null);
        mine.findViewById(R.id.waitPayBtn).performClick();
        OrderActivity orders = next(mine, OrderActivity.class);
        waitFor(() -> rows(orders, R.id.orderLv).getCount() == 10);
        pull(orders, SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> rows(orders, R.id.orderLv).getCount() == 11);
        ListView lv = rows(orders, R.id.orderLv);
        // The row's total must survive a redraw, so the adapter is told to rebind and the line is
        // read again.
        assertEquals("实付：￥41.00", total(lv.getChildAt(0)));
        ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
        assertEquals("实付：￥41.00", total(rows(orders, R.id.orderLv).getChildAt(0)));

        rows(orders, R.id.orderLv).getChildAt(0).findViewById(R.id.bottomRightBtn).performClick();
        // The row's pay button starts payment for a result with request code 1132, which differs
        // from the detail's 1004 below.
        assertEquals(1132, shadowOf(orders).peekNextStartedActivityForResult().requestCode);
        PayActivity pay = next(orders, PayActivity.class);
        // The list starts payment with extra_type 1, and the detail starts it with 3.
        assertEquals(1, pay.getIntent().getIntExtra("extra_type", 0));
        assertEquals("￥41.00", text(pay, R.id.payPriceTv));

        // Switching tabs reloads the list. Only the shipped order awaits receipt, at 44.00, and
        // its right button changes to the logistics text.
        orders.findViewById(R.id.waitReceiveBtn).performClick();
        waitFor(() -> rows(orders, R.id.orderLv).getCount() == 1);
        assertEquals("实付：￥44.00", total(rows(orders, R.id.orderLv).getChildAt(0)));
        assertEquals("查看物流", text(rows(orders, R.id.orderLv).getChildAt(0), R.id.bottomRightBtn));
        orders.findViewById(R.id.allBtn).performClick();
        // Back on all, the first page again holds ten of the twelve orders: 11 unpaid plus 1
        // shipped.
        waitFor(() -> rows(orders, R.id.orderLv).getCount() == 10);
    }

    @Test
    public void theDetailShowsTheOrderPaysSharesAndLeadsToTheRecordsOfTheOperatorShippingIt() {
        shopIn();
        // Two units of goods 3 with a remark. The id is kept so the order can be advanced after
        // payment.
        String id = order("{\"3\":2}", "请敲门").get("order_id").getAsString();
        MineActivity mine = start(MineActivity.class, null);
        mine.findViewById(R.id.activity_account_order_layout).performClick();
        OrderActivity orders = next(mine, OrderActivity.class);
        waitFor(() -> rows(orders, R.id.orderLv).getCount() == 1);
        rows(orders, R.id.orderLv).getChildAt(0).performClick();
        OrderDetailActivity detail = loaded(next(orders, OrderDetailActivity.class));
        assertEquals("待付款", text(detail, R.id.orderTypeTv));
        assertEquals("备注:请敲门", text(detail, R.id.remarkTv));
        assertEquals("合计：￥73.00", text(detail, R.id.bottomTotalPriceTv));
        // The goods list holds more than the goods: one line of goods gives three rows here, and
        // the status line is inside the list too.
        assertEquals(3, ((ListView) detail.findViewById(R.id.goodLv)).getCount());

        detail.findViewById(R.id.rightTitleBtn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof OrderShareDialog);
        Dialog share = ShadowDialog.getLatestDialog();
        // Sharing leaves the dialog showing, so it is dismissed by hand before paying.
        share.findViewById(R.id.dialog_order_share_wechat_btn).performClick();
        settle();
        assertTrue(share.isShowing());
        share.dismiss();

        detail.findViewById(R.id.payBtn).performClick();
        // The detail starts payment with request code 1004.
        assertEquals(1004, shadowOf(detail).peekNextStartedActivityForResult().requestCode);
        PayActivity pay = next(detail, PayActivity.class);
        assertEquals(3, pay.getIntent().getIntExtra("extra_type", 0));
        assertEquals("￥73.00", text(pay, R.id.payPriceTv));
        // Pays from the balance with the same pay password that paid() sends to the API.
        payByBalance(pay, "123456");
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        // advance returns the status it moved to, here 5, after which the new detail shows the
        // awaiting-receipt text.
        assertEquals("5", server.advance(id));

        // Paying opens a new detail rather than returning to the old one.
        OrderDetailActivity shipped = loaded(next(pay, OrderDetailActivity.class));
        assertEquals("待收货", text(shipped, R.id.orderTypeTv));
        rows(shipped, R.id.goodLv).findViewById(R.id.logisticsLy).performClick();
        LogisticsActivity logistics = next(shipped, LogisticsActivity.class);
        // Four logistics records, with the submission record last (index 3) and the shipping
        // record second.
        waitFor(() -> rows(logistics, R.id.logisticsLv).getCount() == 4);
        ListView records = rows(logistics, R.id.logisticsLv);
        assertEquals("商品已出库，配送员正在配送中", text(records.getChildAt(1), R.id.contentTv));
        assertEquals("订单已提交，等待付款", text(records.getChildAt(3), R.id.contentTv));
    }

    @Test
    public void aSignedOrdersGoodsAreReviewedWithStarsAndTextAnEmptyTextRefusedAndShowInMyComments() {
        shopIn();
        // Paid, then advanced twice, which makes its goods show as waiting for review.
        String id = paid("{\"8\":1}");
        server.advance(id);
        server.advance(id);
        MineActivity mine = start(MineActivity.class, null);
        mine.findViewById(R.id.waitCommendBtn).performClick();
        NoCommentListActivity waiting = next(mine, NoCommentListActivity.class);
        waitFor(() -> rows(waiting, R.id.commentLv).getCount() == 1);
        assertEquals("农夫山泉 550ml*24瓶", text(waiting, R.id.nameTv));
        rows(waiting, R.id.commentLv).findViewById(R.id.commentBtn).performClick();
        PublishCommentActivity publish = next(waiting, PublishCommentActivity.class);
        // Submitting with no text is refused and the screen stays open.
        click(publish, R.id.submitBtn);
        snackShows(publish, "评论不能为空");
        assertTrue(!publish.isFinishing());
        ((RatingBar) publish.findViewById(R.id.ratingBar)).setRating(4);
        // Four stars and a text. The server must store the rating as the string "4", which is
        // checked below through the comment list API.
        type(publish, R.id.commentEt, "水很好喝");
        click(publish, R.id.submitBtn);
        waitFor(publish::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());

        // Reopening the waiting list gives its empty state, since the only good has been reviewed.
        mine.findViewById(R.id.waitCommendBtn).performClick();
        NoCommentListActivity none = next(mine, NoCommentListActivity.class);
        waitFor(() -> text(none, R.id.common_no_data_view_tv).equals("暂无无评价商品哦~"));
        mine.findViewById(R.id.activity_account_comment_layout).performClick();
        MyCommentListActivity mineComments = next(mine, MyCommentListActivity.class);
        waitFor(() -> rows(mineComments, R.id.commentLv).findViewById(R.id.commentTv) != null);
        assertEquals("水很好喝", text(mineComments, R.id.commentTv));
        // Reads the first page straight from the API to see the stored points value.
        assertTrue(api(A + "comment/list?limit=10&offset=1&token=" + token()).toString().contains("\"points\":\"4\""));

        // the comments gone from the server, a pull from the top empties the shown list
        ((List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(server, "shop"), "comments")).clear();
        pull(mineComments, SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> text(mineComments, R.id.common_no_data_view_tv).equals("还没发表过评论哦~"));
        // No row views remain, not just the empty-state text.
        assertEquals(0, rows(mineComments, R.id.commentLv).getChildCount());
    }

    @Test
    public void anUnpaidOrderOfMillionsShowsAndPaysItsTotalToTheCent() {
        shopIn();
        // Stock of goods 7 is raised to 30000 so that 22247 units can be ordered at once.
        Map<String, Integer> stock = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "shop"), "stock");
        stock.put("7", 30000);
        JsonObject order = order("{\"7\":22247}", "");
        // The expected total is summed with BigDecimal from the server's own amount and postage,
        // so no float rounding enters. Every screen must print exactly this string.
        String sum = new BigDecimal(order.get("real_amount").getAsString()).add(new BigDecimal(order.get("postage").getAsString())).toString();
        MineActivity mine = start(MineActivity.class, null);
        mine.findViewById(R.id.waitPayBtn).performClick();
        OrderActivity orders = next(mine, OrderActivity.class);
        waitFor(() -> rows(orders, R.id.orderLv).getCount() == 1);
        assertEquals("实付：￥" + sum, total(rows(orders, R.id.orderLv).getChildAt(0)));
        rows(orders, R.id.orderLv).getChildAt(0).performClick();
        OrderDetailActivity detail = loaded(next(orders, OrderDetailActivity.class));
        assertEquals("合计：￥" + sum, text(detail, R.id.bottomTotalPriceTv));
        detail.findViewById(R.id.payBtn).performClick();
        assertEquals("￥" + sum, text(next(detail, PayActivity.class), R.id.payPriceTv));
    }

    /** A new order of the seed user paid from the balance; its id. */
    private String paid(String goods) {
        // Places the order with an empty remark, then pays it through the balance-pay API
        // directly, without the pay screen.
        String id = order(goods, "").get("order_id").getAsString();
        api(A + "order/balancepay?payPwd=123456&token=" + token() + "&order=" + id);
        return id;
    }

    /** The order row's own price line (its goods rows come first and have a priceTv too). */
    private static String total(View row) {
        // prices.get throws an index error if the row holds no priceTv at all.
        java.util.List<View> prices = all(row, R.id.priceTv);
        return ((android.widget.TextView) prices.get(prices.size() - 1)).getText().toString();
    }

    private OrderDetailActivity loaded(OrderDetailActivity detail) {
        // The status line lives inside the goods list, so its presence means the detail's reply
        // has been bound.
        waitFor(() -> rows(detail, R.id.goodLv).findViewById(R.id.orderTypeTv) != null);
        return detail;
    }
}
