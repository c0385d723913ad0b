/*
 * Tests the collection list: paging, removing selected goods, select all, removing by long press,
 * and opening a goods. `collectionOf` collects goods with ids 1 to n through the app's own request
 * and counts the replies. It then opens the collection from the mine screen, so the list loads
 * with exactly those goods. Removals are checked both on the shown list and, after a pull from the
 * top, against what the server sends back.
 */
package com.renvomex.jinlebao.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.volley.error.VolleyError;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.home.good.GoodDetailActivity;
import com.renvomex.jinlebao.ui.mine.collect.CollectListActivity;

import org.junit.Test;

/** The collection: paged list, select one or all and remove, remove from the long-press menu, open a goods. */
public class MineCollectTest extends MineTestBase {

    /** Collects the goods through the app's call, as the goods page does. */
    private CollectListActivity collectionOf(int goods) {
        // The replies are counted in a one-element array. The wait below passes only once every
        // goods has been confirmed, which can take as long as the slowest request.
        MineActivity mine = openMine();
        int[] done = {0};
        for (int id = 1; id <= goods; id++) {
            HttpClient.getInstance().addGoodInCollect(JinLeBao.getInstance().getToken(), String.valueOf(id), mine, false,
                    new HttpClient.ResponseListener() {
                        @Override
                        public void onResponse(Bean response) {
                            done[0]++;
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
        }
        waitFor(() -> done[0] == goods);
        click(mine, R.id.activity_account_collect_layout);
        return next(mine, CollectListActivity.class);
    }

    private static int count(ListView list) {
        return list.getAdapter().getCount();
    }

    @Test
    public void theCollectionPagesRemovesSelectedAndLongPressedGoodsAndOpensOne() {
        CollectListActivity collect = collectionOf(10);
        ListView list = (ListView) collect.findViewById(R.id.collectLv);
        waitFor(() -> count(list) == 10);
        // A pull from the bottom after all 10 goods have loaded reports that there is no more data
        // and adds no rows.
        pull(collect, SwipyRefreshLayoutDirection.BOTTOM);
        snackShows(collect, collect.getString(R.string.no_more_data));
        assertEquals(10, count(list));

        GoodDto first = (GoodDto) list.getAdapter().getItem(0);
        clickRow(list, 0);
        // Tapping a row opens the goods page, with that goods id passed as `extra_id`.
        Intent open = shadowOf(collect).getNextStartedActivity();
        assertEquals(GoodDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(first.goods_id, open.getStringExtra("extra_id"));

        // Selecting two rows and removing them leaves 8 rows, and the empty view stays hidden.
        row(list, 0).findViewById(R.id.selectIv).performClick();
        row(list, 1).findViewById(R.id.selectIv).performClick();
        click(collect, R.id.removeBtn);
        waitFor(() -> count(list) == 8);
        assertEquals(View.GONE, collect.findViewById(R.id.noDataView).getVisibility());

        GoodDto pressed = (GoodDto) list.getAdapter().getItem(3);
        // The long-press delete removes row 3. The reload after the pull from the top shows that
        // the server dropped it too, not just the shown list.
        menu(collect, R.id.delete_collect, list, 3);
        waitFor(() -> count(list) == 7);
        pull(collect, SwipyRefreshLayoutDirection.TOP);
        settle();
        assertEquals(7, count(list));
        for (int i = 0; i < 7; i++) {
            assertTrue(!pressed.goods_id.equals(((GoodDto) list.getAdapter().getItem(i)).goods_id));
        }

        // Select all marks every row, and removing then empties the list and shows the empty view
        // with its message.
        click(collect, R.id.selectAllBtn);
        assertTrue(collect.findViewById(R.id.selectAllBtn).isSelected());
        click(collect, R.id.removeBtn);
        waitFor(() -> count(list) == 0);
        assertEquals(View.VISIBLE, collect.findViewById(R.id.noDataView).getVisibility());
        assertEquals("还没收藏任何商品哦~", text(collect, R.id.common_no_data_view_tv));
    }

    @Test
    public void removingNeedsASelectionAndSelectAllFollowsTheRows() {
        CollectListActivity collect = collectionOf(2);
        ListView list = (ListView) collect.findViewById(R.id.collectLv);
        waitFor(() -> count(list) == 2);
        // Removing with nothing selected only shows a prompt.
        click(collect, R.id.removeBtn);
        snackShows(collect, "请选择至少一个收藏进行移除");
        row(list, 0).findViewById(R.id.selectIv).performClick();
        // The select-all button follows the rows: it turns on only when every row is selected.
        // Tapping it again clears the selection of every row without removing any.
        assertTrue(!collect.findViewById(R.id.selectAllBtn).isSelected());
        row(list, 1).findViewById(R.id.selectIv).performClick();
        assertTrue(collect.findViewById(R.id.selectAllBtn).isSelected());
        click(collect, R.id.selectAllBtn);
        assertTrue(!((GoodDto) list.getAdapter().getItem(0)).isSelected);
        assertEquals(2, count(list));

        // both removed elsewhere: a pull from the top empties the shown list
        api("http://api.shop-app.example/v2/collect/del?goods=1,2&token=" + JinLeBao.getInstance().getToken());
        pull(collect, SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> text(collect, R.id.common_no_data_view_tv).equals("还没收藏任何商品哦~"));
        settle();
        // Once the list has settled, no row views are left from before the reload.
        assertEquals(0, list.getChildCount());
    }
}
