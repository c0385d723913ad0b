/*
 * Tests goods detail under Robolectric with a store chosen before each test. It covers the head
 * row with pictures, price, stock and promotions, comment rows and the paged comment list. It also
 * covers the spec dialog, which turns a value combination into a goods id and rolls back when
 * there is no goods or a request fails. Cart and favourite actions that need a login, and quantity
 * limits, are checked too. Helpers open a detail and wait for its list, take row 0 as the head,
 * and open goods 4's spec dialog. They also lay out the dialog's list to reach a tag by attribute
 * row and value index, and check that no loading dialog stays up after a failure.
 */
package com.renvomex.jinlebao.ui.home.good;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.renvomex.jinlebao.AppTest;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.ui.car.ShopCarActivity;
import com.renvomex.jinlebao.ui.classify.SearchGoodsActivity;
import com.renvomex.jinlebao.ui.home.comment.CommentListActivity;
import com.renvomex.jinlebao.ui.start.LoginActivity;
import com.renvomex.jinlebao.ui.view.ActivityDialog;
import com.renvomex.jinlebao.ui.view.GoodDetailNormDialog;
import com.renvomex.jinlebao.ui.view.LoadingDialog;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Goods detail with its spec and promotion dialogs, and the comments list. */
public class GoodDetailTest extends AppTest {

    @Before
    public void inStoreOne() {
        // `chooseStore` runs before each test, so every detail opens with a store already set.
        chooseStore();
    }

    @Test
    public void detailShowsPicturesPriceStockPromotionsAndThreeComments() {
        SearchGoodsActivity goods = start(SearchGoodsActivity.class, new Intent().putExtra("extra_content", "苹果"));
        RecyclerView rv = (RecyclerView) goods.findViewById(R.id.recycleView);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        // The single search result becomes a child view only after measure and layout, and is then
        // clicked as a user would.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).performClick();
        GoodDetailActivity detail = next(goods, GoodDetailActivity.class);
        View head = head(detail);
        waitFor(() -> list(detail).getAdapter().getCount() == 5); // head, 3 comments, footer
        assertEquals("红富士苹果 5斤装", text(head, R.id.goodNameTv));
        assertEquals(2, ((ViewPager) head.findViewById(R.id.activity_home_view_pager)).getAdapter().getCount());
        assertEquals("￥19.90", text(head, R.id.nowPriceTv)); // the flash sale price
        assertEquals("￥39.90", text(head, R.id.cityPriceTv));
        assertEquals("库存100件", text(head, R.id.stockTv));
        assertEquals("用户评论（4）", text(head, R.id.commentTv));
        assertEquals("限购", text(head, R.id.actFirstIconTv));
        assertEquals("满减", text(head, R.id.actSecondIconTv));
        assertEquals(View.GONE, head.findViewById(R.id.normTv).getVisibility()); // no specs

        // The three comments carry 5, 4 and 3 stars, in rows 1 to 3 after the head.
        int[] points = {5, 4, 3};
        for (int i = 0; i < 3; i++) {
            RatingBar stars = (RatingBar) row(list(detail), i + 1).findViewById(R.id.ratingBar);
            assertEquals(5, stars.getNumStars());
            assertEquals(points[i], stars.getRating(), 0.01);
        }
        assertEquals("新鲜好吃", text(row(list(detail), 1), R.id.commentTv));

        // Tapping the promotions row opens an ActivityDialog with both promotion texts. The
        // trailing space in the second text is part of the expected value.
        head.findViewById(R.id.activityLy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ActivityDialog && dialog.isShowing());
        assertEquals("限时抢购￥19.90，每人限购2件", text(dialog.getWindow().getDecorView(), R.id.dialog_good_activity_first_content_tv));
        assertEquals("水果满50减5 ", text(dialog.getWindow().getDecorView(), R.id.dialog_good_activity_second_content_tv));
    }

    @Test
    public void commentsShowTheScoreSummaryAndComeInPages() {
        GoodDetailActivity detail = start(GoodDetailActivity.class, new Intent().putExtra("extra_id", "1"));
        waitFor(() -> list(detail).getAdapter() != null && list(detail).getAdapter().getCount() == 5);
        // Row 4 is the footer holding the look-more link: head, three comments, footer.
        row(list(detail), 4).findViewById(R.id.lookMoreCommentTv).performClick();
        CommentListActivity comments = next(detail, CommentListActivity.class);
        assertEquals("用户评论（4）", ((Toolbar) comments.findViewById(R.id.activity_common_toolbar)).getTitle().toString());
        ListView lv = (ListView) comments.findViewById(R.id.commentLv);
        waitFor(() -> lv.getAdapter().getCount() == 5); // the summary and 4 comments
        View summary = row(lv, 0);
        assertEquals("4.25", text(summary, R.id.scoreTv)); // 17 points over 4 comments
        // The percentage is 4.25 out of 5, i.e. 85.0%, and the progress bar shows 85.
        assertEquals("85.0%", text(summary, R.id.percentTv));
        assertEquals(85, ((ProgressBar) summary.findViewById(R.id.progressBar)).getProgress());
        RatingBar last = (RatingBar) row(lv, 4).findViewById(R.id.ratingBar);
        assertEquals(5, last.getNumStars());
        assertEquals(5, last.getRating(), 0.01);
        assertEquals("感谢支持", text(row(lv, 4), R.id.replyTv));

        // Pulling from the bottom asks for the next page. None comes, so a no-more-data snackbar
        // shows and the count stays 5.
        pull(comments, SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> comments.getString(R.string.no_more_data).equals(snack(comments)));
        assertEquals(5, lv.getAdapter().getCount());

        GoodDto uncommented = new GoodDto(); // a spec's goods with no comments yet
        uncommented.goods_id = "5";
        uncommented.comments = "0";
        uncommented.points = "0";
        CommentListActivity none = start(CommentListActivity.class, new Intent().putExtra("extra_content", uncommented));
        View noScore = row((ListView) none.findViewById(R.id.commentLv), 0);
        // With zero comments and zero points, score and percent must read 0.0.
        assertEquals("0.0", text(noScore, R.id.scoreTv));
        assertEquals("0.0%", text(noScore, R.id.percentTv));
    }

    @Test
    public void theSpecDialogResolvesACombinationToItsGoodsAndTheHintGoesAway() {
        GoodDetailActivity detail = open("4");
        View head = head(detail);
        // Goods 4 opens preselected as 5kg with 五常 and shows the select-specification hint.
        waitFor(() -> "已选择：5kg五常".equals(text(head, R.id.normTv)));
        assertEquals(View.VISIBLE, head.findViewById(R.id.select_commodity_specifications).getVisibility());
        head.findViewById(R.id.normTv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GoodDetailNormDialog && dialog.isShowing());
        assertEquals("￥49.90", text(dialog.getWindow().getDecorView(), R.id.dialog_good_detail_norm_price_tv));

        tag(dialog, 0, 1).performClick(); // 10kg with 五常: goods 5
        waitFor(() -> "￥95.00".equals(text(dialog.getWindow().getDecorView(), R.id.dialog_good_detail_norm_price_tv)));
        assertEquals("已选择：10kg五常", text(dialog.getWindow().getDecorView(), R.id.dialog_good_detail_norm_norm_tv));
        dialog.findViewById(R.id.dialog_good_detail_norm_submit_btn).performClick();
        assertFalse(dialog.isShowing());
        // The head joins the chosen values with spaces, unlike the dialog's label, and takes goods
        // 5's price and stock.
        assertEquals("已选择： 10kg 五常", text(head, R.id.normTv));
        assertEquals("￥95.00", text(head, R.id.nowPriceTv));
        assertEquals("库存30件", text(head, R.id.stockTv));
        ViewPager pictures = (ViewPager) head.findViewById(R.id.activity_home_view_pager);
        pictures.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        assertEquals(3, pictures.getAdapter().getCount()); // goods 5 has a third picture

        // Reopening goods 4 hides the hint, so it shows only until a spec has been chosen once.
        View again = head(open("4"));
        waitFor(() -> text(again, R.id.normTv).startsWith("已选择"));
        assertEquals(View.GONE, again.findViewById(R.id.select_commodity_specifications).getVisibility());
    }

    @Test
    public void aFailedSpecRequestStillEndsTheLoading() {
        // With the spec request failing, the loading dialog must still be closed once all replies
        // are in.
        server.fail("/v2/goods/norm");
        GoodDetailActivity detail = start(GoodDetailActivity.class, new Intent().putExtra("extra_id", "4"));
        waitFor(() -> list(detail).getAdapter() != null);
        waitForReplies();
        assertNoLoadingDialog();
    }

    @Test
    public void aCombinationWithoutGoodsOrWhoseRequestsFailIsTakenBackToTheOneBefore() {
        GoodDetailActivity detail = open("4");
        View head = head(detail);
        Dialog dialog = specDialog(head);
        View shown = dialog.getWindow().getDecorView();
        tag(dialog, 0, 1).performClick();
        waitFor(() -> "￥95.00".equals(text(shown, R.id.dialog_good_detail_norm_price_tv)));
        tag(dialog, 1, 1).performClick(); // 10kg with 盘锦: [[1,12],[2,22]] has no goods
        waitFor(() -> "该规格暂时无法选择，请重新选择".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已选择：10kg五常", text(shown, R.id.dialog_good_detail_norm_norm_tv));
        // The rejected tag is unselected and row 1 goes back to its earlier value 0.
        assertFalse(tag(dialog, 1, 1).isSelected());
        assertTrue(tag(dialog, 1, 0).isSelected());

        // The combination resolves to goods 4 but its detail request fails, so the dialog keeps
        // 10kg五常 and no loading dialog remains.
        server.fail("/v2/goods/info");
        tag(dialog, 0, 0).performClick(); // 5kg with 五常 is goods 4, whose detail fails
        waitForReplies();
        assertEquals("已选择：10kg五常", text(shown, R.id.dialog_good_detail_norm_norm_tv));
        assertNoLoadingDialog();
        // This time the combination search itself fails, with the same rollback.
        server.fail("/v2/goods/normsearch");
        tag(dialog, 0, 0).performClick(); // the search itself fails
        waitForReplies();
        assertEquals("已选择：10kg五常", text(shown, R.id.dialog_good_detail_norm_norm_tv));
        assertNoLoadingDialog();

        // Submitting after the failures applies the last good selection, goods 5 at 95.00.
        dialog.findViewById(R.id.dialog_good_detail_norm_submit_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("已选择： 10kg 五常", text(head, R.id.normTv));
        assertEquals("￥95.00", text(head, R.id.nowPriceTv));
    }

    @Test
    public void theSpecDialogSubmitsItsPreselectionAndRedrawsEveryRowWhoseValuesTheServerDisables() {
        GoodDetailActivity detail = open("4");
        View head = head(detail);
        Dialog dialog = specDialog(head);
        // Submitting without changes applies the preselection, 5kg 五常.
        dialog.findViewById(R.id.dialog_good_detail_norm_submit_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("已选择： 5kg 五常", text(head, R.id.normTv));

        // The canned search reply has no goods and marks value 22 of attribute 2 as disabled.
        JsonObject disabled = new JsonObject();
        disabled.addProperty("attr_id", "2");
        disabled.addProperty("val_id", "22");
        disabled.addProperty("disabled", "1");
        JsonObject reply = new JsonObject();
        reply.addProperty("goods", "");
        reply.add("can_use", new JsonArray());
        reply.getAsJsonArray("can_use").add(disabled);
        server.answer("/v2/goods/normsearch", reply);
        // The same dialog object is shown again, so `dialog` still reaches its rows.
        head.findViewById(R.id.normTv).performClick();
        tag(dialog, 0, 1).performClick(); // 10kg: 盘锦, in the other row, is no longer available
        waitForReplies();
        ListView rows = (ListView) dialog.findViewById(R.id.dialog_good_detail_norm_lv);
        // Row 1's flow child 1 (盘锦) must be redrawn in the t999999 colour after choosing 10kg.
        TextView panjin = (TextView) ((ViewGroup) rows.getChildAt(1).findViewById(R.id.dialog_good_detail_norm_flow)).getChildAt(1);
        assertEquals(detail.getResources().getColor(R.color.t999999), panjin.getCurrentTextColor());
    }

    @Test
    public void aVisitorAddingToTheCartLogsInFirstThenAddsFavouritesAndGoesToTheCart() {
        GoodDetailActivity detail = open("2");
        detail.findViewById(R.id.addCarBtn).performClick();
        // A visitor's add-to-cart starts login for a result with `LOGIN_REQUEST_CODE`. The test
        // starts LoginActivity from that intent itself, logs in, and hands RESULT_OK back to the
        // detail.
        ShadowActivity.IntentForResult asked = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(GoodDetailActivity.LOGIN_REQUEST_CODE, asked.requestCode);
        Intent login = asked.intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginActivity = start(LoginActivity.class, login);
        type(loginActivity, R.id.activity_login_input_phone, PHONE);
        type(loginActivity, R.id.activity_login_input_password, PASSWORD);
        click(loginActivity, R.id.activity_login_btn_login);
        waitFor(loginActivity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
        shadowOf(detail).receiveResult(login, Activity.RESULT_OK, null);
        settle();

        click(detail, R.id.addCarBtn);
        waitFor(() -> "加入购物车成功".equals(snack(detail)));

        // The favourite state persists: a fresh detail of goods 2 shows it selected, and a second
        // click clears it.
        View favourite = detail.findViewById(R.id.collectionBtn);
        assertFalse(favourite.isSelected());
        favourite.performClick();
        waitFor(favourite::isSelected);
        View reopened = open("2").findViewById(R.id.collectionBtn);
        assertTrue(reopened.isSelected());
        favourite.performClick();
        waitFor(() -> !favourite.isSelected());

        click(detail, R.id.goCarBtn);
        ShopCarActivity car = next(detail, ShopCarActivity.class);
        // The cart is opened with extra_type 1.
        assertEquals(1, car.getIntent().getIntExtra("extra_type", 0));
    }

    @Test
    public void theQuantityStaysWithinStockAndTheSaleLimit() {
        GoodDetailActivity sale = open("1"); // flash sale, at most 2 each
        View head = head(sale);
        EditText num = (EditText) head.findViewById(R.id.numEt);
        // Minus at 1 stays at 1. Two plus presses stop at the sale limit of 2 and show the limit
        // snackbar.
        head.findViewById(R.id.minusBtn).performClick();
        assertEquals("1", num.getText().toString());
        head.findViewById(R.id.plusBtn).performClick();
        head.findViewById(R.id.plusBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", num.getText().toString());
        assertEquals("不能超出限购数量哦~", snack(sale));

        logIn();
        GoodDetailActivity oil = open("7"); // stock 20
        EditText oilNum = (EditText) head(oil).findViewById(R.id.numEt);
        oilNum.setText("20");
        // Plus at the stock of 20 leaves 20. A typed 21 is refused only when adding to the cart,
        // and a typed 0 asks for at least one.
        head(oil).findViewById(R.id.plusBtn).performClick();
        assertEquals("20", oilNum.getText().toString());
        oilNum.setText("21");
        click(oil, R.id.addCarBtn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("超出库存，无法加入购物车", snack(oil));
        oilNum.setText("0");
        click(oil, R.id.addCarBtn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请至少添加1个商品", snack(oil));

        // Goods 9 is sold out: add is disabled and relabelled, the no-goods view shows, and plus
        // leaves the quantity at 0.
        GoodDetailActivity soldOut = open("9");
        assertFalse(soldOut.findViewById(R.id.addCarBtn).isEnabled());
        assertEquals("已抢完", text(soldOut, R.id.addCarBtn));
        assertEquals(View.VISIBLE, soldOut.findViewById(R.id.noGoodsTv).getVisibility());
        head(soldOut).findViewById(R.id.plusBtn).performClick();
        assertEquals("0", text(head(soldOut), R.id.numEt));
    }

    // ------------------------------------------------------------------ helpers

    /** The detail of a goods, opened as every list opens it, once its reply is in. */
    private GoodDetailActivity open(String goodsId) {
        GoodDetailActivity detail = start(GoodDetailActivity.class, new Intent().putExtra("extra_id", goodsId));
        waitFor(() -> list(detail).getAdapter() != null);
        // `settle` runs after the adapter appears so the remaining detail replies are in before
        // callers assert.
        settle();
        return detail;
    }

    private static ListView list(Activity detail) {
        return (ListView) detail.findViewById(R.id.goodDetailLv);
    }

    private View head(GoodDetailActivity detail) {
        waitFor(() -> list(detail).getAdapter() != null);
        // Row 0 of the detail list is the head holding name, pictures, price, spec and quantity
        // controls.
        return row(list(detail), 0);
    }

    /** The spec dialog of goods 4 (5kg 五常), opened from its head row. */
    private Dialog specDialog(View head) {
        // The dialog is opened only after the preselection shows, so it starts from goods 4's
        // values.
        waitFor(() -> "已选择：5kg五常".equals(text(head, R.id.normTv)));
        head.findViewById(R.id.normTv).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** No loading dialog is left on the screen. */
    private static void assertNoLoadingDialog() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof LoadingDialog && shown.isShowing());
        }
    }

    /** A tag of the spec dialog: attribute row, value. */
    private static View tag(Dialog dialog, int attr, int value) {
        ListView lv = (ListView) dialog.findViewById(R.id.dialog_good_detail_norm_lv);
        // The dialog's list has no child rows until laid out. Measuring with 0 (UNSPECIFIED) and
        // laying out at 1080 by 1920 on every call makes `getChildAt(attr)` return the current,
        // possibly redrawn, attribute row.
        lv.measure(0, 0);
        lv.layout(0, 0, 1080, 1920);
        TagFlowLayout flow = (TagFlowLayout) ((ViewGroup) lv.getChildAt(attr)).findViewById(R.id.dialog_good_detail_norm_flow);
        return flow.getChildAt(value);
    }
}
