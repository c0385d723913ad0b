/*
 * Tests of the cart screen that drive ShopCarActivity against the stub shop server. Each test
 * fills the cart through addToCart and starts the activity. It then waits for a known goods row,
 * since the list arrives in a background reply, and acts through clicks and typed text. It checks
 * both the views and the server's own cart, which cartOnServer reads back as a sorted map from
 * goods id to quantity. The private row helper finds a goods row by name inside the group lists.
 */
package com.renvomex.jinlebao.ui.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.model.dto.PriceDto;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** The cart tab: groups, selection priced by the server, edit mode, delete, collect, settle. */
public class CartTest extends ShopTest {

    @Test
    public void cartTabShowsTheGroupsPricesTheSelectionOnTheServerAndSettlesToWriteOrder() {
        shopIn();
        addToCart("1", 1);
        addToCart("3", 1);
        addToCart("8", 2);
        ShopCarActivity car = start(ShopCarActivity.class, null);
        // The row helper returns null until the server's list has been bound, so the test polls
        // instead of asserting at once.
        waitFor(() -> row(car, "农夫山泉") != null);
        List<String> titles = new ArrayList<>();
        // Titles are gathered in tree order, so the assertion also fixes the order of the two
        // groups.
        for (View t : all(rows(car, R.id.shopLv), R.id.activity_shop_parent_item_title_tv)) titles.add(((TextView) t).getText().toString());
        assertEquals("[水果满50减5, 酒水饮料满100享9折]", titles.toString());
        assertEquals("￥19.90", text(row(car, "红富士"), R.id.priceTv));

        // Selecting a goods sends the selection to the server for pricing, and the total changes
        // only when that reply is handled.
        row(car, "赣南脐橙").findViewById(R.id.selectIv).performClick();
        waitFor(() -> text(rows(car, R.id.shopLv), R.id.totalPriceTv).equals("合计:￥39.00(不含邮费)"));
        rows(car, R.id.shopLv).findViewById(R.id.selectAllBtn).performClick();
        waitFor(() -> text(rows(car, R.id.shopLv), R.id.totalPriceTv).equals("合计:￥125.90(不含邮费)"));
        ListView lv = rows(car, R.id.shopLv);
        // 130.90 before the group discount of 5.00 gives the 125.90 total checked above.
        assertEquals("130.90", text(lv, R.id.countTv));
        assertEquals("-￥5.00", text(lv, R.id.footFavTv));

        // a quantity typed in edit mode is priced before settling, without 完成
        car.findViewById(R.id.rightTitleTv).performClick();
        ((EditText) row(car, "农夫山泉").findViewById(R.id.numEt)).setText("3");
        // The pricing request for the typed quantity must have answered before settling, or the
        // settled amount would still use quantity 1.
        waitForReplies();
        lv.findViewById(R.id.settleBtn).performClick();
        waitFor(() -> shadowOf(car).peekNextStartedActivity() != null);
        Intent intent = shadowOf(car).getNextStartedActivity();
        assertEquals(WriteOrderActivity.class.getName(), intent.getComponent().getClassName());
        // All three selected lines are passed on, and the third carries the typed quantity 3.
        assertEquals(3, ((List<?>) intent.getSerializableExtra("extra_content")).size());
        assertEquals("3", ((List<GoodDto>) intent.getSerializableExtra("extra_content")).get(2).goods_nums);
        assertEquals("151.10", ((PriceDto) intent.getSerializableExtra("content")).amount);
    }

    @Test
    public void quantitiesChangeInEditModeAndAreSavedOnDoneLinesAreDeletedAndCollectedAndAnEmptySelectionIsNotSettled() {
        shopIn();
        addToCart("2", 1);
        addToCart("3", 1);
        addToCart("8", 1);
        ShopCarActivity car = start(ShopCarActivity.class, null);
        waitFor(() -> row(car, "农夫山泉") != null);
        // With nothing selected, settling only shows a Snackbar and starts no activity.
        rows(car, R.id.shopLv).findViewById(R.id.settleBtn).performClick();
        snackShows(car, "请至少选择1个结算的商品");
        assertNull(shadowOf(car).getNextStartedActivity());

        // Outside edit mode, plus is refused and the quantity stays 1. The Snackbar appears in the
        // main activity's window, not the cart's.
        row(car, "赣南脐橙").findViewById(R.id.plusBtn).performClick();
        snackShows(JinLeBao.getInstance().mainActivity, "修改商品数量请切换到编辑状态");
        assertEquals("1", text(row(car, "赣南脐橙"), R.id.numEt));

        TextView edit = (TextView) car.findViewById(R.id.rightTitleTv);
        edit.performClick();
        assertEquals("完成", edit.getText().toString());
        row(car, "赣南脐橙").findViewById(R.id.plusBtn).performClick();
        assertEquals("2", text(row(car, "赣南脐橙"), R.id.numEt));
        ((EditText) row(car, "农夫山泉").findViewById(R.id.numEt)).setText("5");
        // Tapping 完成 saves the quantities on the server, and the title returns to 编辑 only after
        // that. The map shows goods 2 unchanged, goods 3 raised by plus from 1 to 2, and goods 8
        // set to the typed 5.
        edit.performClick();
        waitFor(() -> edit.getText().toString().equals("编辑"));
        assertEquals("{2=1, 3=2, 8=5}", cartOnServer().toString());

        edit.performClick();
        // Minus on a quantity of 1 asks to delete the line instead of lowering it.
        row(car, "砀山酥梨").findViewById(R.id.minusBtn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认要删除商品吗", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(car, "砀山酥梨") == null);
        assertEquals("{3=2, 8=5}", cartOnServer().toString());

        // A long click opens a menu whose collect entry reads 收藏 or 取消收藏, depending on whether the
        // goods is collected.
        row(car, "农夫山泉").performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals("收藏", text(menu.getWindow().getDecorView(), R.id.car_long_click_dialog_collect_tv));
        menu.findViewById(R.id.car_long_click_dialog_collect_tv).performClick();
        // The collect request is checked on the server's collect list, polled until goods 8
        // appears.
        waitFor(() -> api(A + "collect/list?limit=10&offset=1&token=" + token()).toString().contains("\"goods_id\":\"8\""));
        waitForReplies();
        row(car, "农夫山泉").performLongClick();
        menu = ShadowDialog.getLatestDialog();
        assertEquals("取消收藏", text(menu.getWindow().getDecorView(), R.id.car_long_click_dialog_collect_tv));
        menu.findViewById(R.id.car_long_click_dialog_delete_tv).performClick();
        waitFor(() -> row(car, "农夫山泉") == null);
        assertEquals("{3=2}", cartOnServer().toString());

        // the last goods deleted in edit mode, 完成 leaves edit mode on the empty cart
        row(car, "赣南脐橙").findViewById(R.id.minusBtn).performClick();
        // Goods 3 stands at 2, so the first minus lowers it to 1 and this second one asks to
        // delete it.
        row(car, "赣南脐橙").findViewById(R.id.minusBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(car, "赣南脐橙") == null);
        // Tapping 完成 on an empty cart still leaves edit mode.
        edit.performClick();
        assertEquals("编辑", edit.getText().toString());
        assertEquals("{}", cartOnServer().toString());
    }

    @Test
    public void groupsWithoutATitleShowNoneAndPlusOnASaleWithAnEmptyLimitIsRefused() {
        shopIn();
        addToCart("1", 1);
        addToCart("8", 1);
        // The server's real list is fetched and altered. The first group loses its title, the
        // second group's title loses its content, and the first goods gets an empty promotion_num.
        JsonObject list = api(A + "shop/list?store=1&token=" + token());
        JsonArray groups = list.getAsJsonArray("car_list");
        groups.get(0).getAsJsonObject().remove("title");
        groups.get(1).getAsJsonObject().getAsJsonObject("title").remove("content");
        groups.get(0).getAsJsonObject().getAsJsonArray("list").get(0).getAsJsonObject().addProperty("promotion_num", "");
        // From here the stub server answers the cart list request with the altered list.
        server.answer("/v2/shop/list", list);
        ShopCarActivity car = start(ShopCarActivity.class, null);
        waitFor(() -> row(car, "农夫山泉") != null);
        for (View title : all(rows(car, R.id.shopLv), R.id.activity_shop_parent_item_title_ly)) assertEquals(View.GONE, title.getVisibility());

        car.findViewById(R.id.rightTitleTv).performClick();
        // The goods with an empty promotion_num is in edit mode, yet plus is refused as over the
        // purchase limit.
        row(car, "红富士").findViewById(R.id.plusBtn).performClick();
        snackShows(JinLeBao.getInstance().mainActivity, "不能超出限购数量哦~");
        assertEquals("1", text(row(car, "红富士"), R.id.numEt));
    }

    @Test
    public void aCartEmptiedElsewhereReloadsEmptyWithATotalOfNothingAndNeitherTheFooterNorSelectAllFail() {
        shopIn();
        addToCart("3", 1);
        addToCart("8", 1);
        ShopCarActivity car = start(ShopCarActivity.class, null);
        waitFor(() -> row(car, "农夫山泉") != null);
        ListView lv = rows(car, R.id.shopLv);
        // The last child of the list is the footer. A long click on it opens no menu and must not
        // fail.
        lv.getChildAt(lv.getChildCount() - 1).performLongClick(); // the footer: no goods, no menu
        lv.findViewById(R.id.selectAllBtn).performClick();
        // Waiting for the total to leave zero shows that the select-all pricing reply has arrived.
        waitFor(() -> !text(lv, R.id.totalPriceTv).equals("合计:￥0(不含邮费)"));

        // The cart is emptied directly through the server's API, so the app learns of it only on
        // reload.
        api(A + "shop/del?store=1&token=" + token() + "&goods=3");
        api(A + "shop/del?store=1&token=" + token() + "&goods=8");
        // A pull from the top reloads the cart, which now comes back empty.
        pull(car, SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> row(car, "农夫山泉") == null);
        assertEquals("合计:￥0(不含邮费)", text(rows(car, R.id.shopLv), R.id.totalPriceTv));
        rows(car, R.id.shopLv).findViewById(R.id.selectAllBtn).performClick();
        waitForReplies();
        // With no goods left, select all sends nothing that fails, and the empty-cart view shows.
        assertEquals(View.VISIBLE, car.findViewById(R.id.noDataView).getVisibility());
    }

    /** The cart row of the good whose name holds this text, or null. */
    private static View row(ShopCarActivity car, String name) {
        // Each group holds its own goods list, and every child of that list is one goods row.
        for (View goods : all(rows(car, R.id.shopLv), R.id.activity_shop_parent_item_good_lv)) {
            for (int i = 0; i < ((ViewGroup) goods).getChildCount(); i++) {
                View row = ((ViewGroup) goods).getChildAt(i);
                // The name only has to contain the text, so a partial name matches, and the first
                // match in tree order is returned.
                if (text(row, R.id.nameTv).contains(name)) return row;
            }
        }
        return null;
    }

    /**
     * A TreeMap keeps the goods ids sorted, so its toString is stable enough to compare with an
     * expected string.
     */
    private TreeMap<String, String> cartOnServer() {
        TreeMap<String, String> lines = new TreeMap<>();
        for (JsonElement group : api(A + "shop/list?store=1&token=" + token()).getAsJsonArray("car_list")) {
            for (JsonElement g : group.getAsJsonObject().getAsJsonArray("list")) {
                lines.put(g.getAsJsonObject().get("goods_id").getAsString(), g.getAsJsonObject().get("goods_nums").getAsString());
            }
        }
        return lines;
    }
}
