/*
 * Tests the catalogue screens against the test server with store 1 chosen before each test: search
 * history and its entry points, goods lists with their sort tabs, brand panel, layouts and paging,
 * the category tree, and article lists. Most screens load asynchronously, so the tests wait for a
 * condition rather than asserting at once. The goods list is read through names(), which lays the
 * RecyclerView out so that its rows exist. Sliding panels are advanced with animate() before their
 * visibility is checked.
 */
package com.renvomex.jinlebao.ui.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.renvomex.jinlebao.AppTest;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.home.HomeActivity;
import com.renvomex.jinlebao.ui.home.article.ArticleListActivity;
import com.renvomex.jinlebao.ui.home.article.WebActivity;
import com.renvomex.jinlebao.ui.home.good.GoodDetailActivity;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The catalogue: search history, goods lists, categories and articles. */
public class CatalogueTest extends AppTest {

    @Before
    public void inStoreOne() {
        chooseStore();
    }

    @Test
    public void searchFromHomeSavesTheTermListsItNextTimeAndClearsIt() {
        // The first history screen is empty. The typed term " 苹果 " is trimmed before it is
        // searched and saved, so a single apple item is found and the next history shows "苹果" at
        // row 1, below the header in row 0.
        HomeActivity home = openHome();
        click(home, R.id.searchTv);
        HistorySearchActivity history = next(home, HistorySearchActivity.class);
        assertEquals(View.VISIBLE, history.findViewById(R.id.noDataView).getVisibility());
        type(history, R.id.searchEt, " 苹果 ");
        click(history, R.id.searchTv);
        assertTrue(history.isFinishing());
        SearchGoodsActivity goods = next(history, SearchGoodsActivity.class);
        waitFor(() -> names(goods).size() == 1);
        assertEquals(Arrays.asList("红富士苹果 5斤装"), names(goods));

        click(home, R.id.searchTv);
        history = next(home, HistorySearchActivity.class);
        ListView list = (ListView) history.findViewById(R.id.searchLv);
        assertEquals(View.GONE, history.findViewById(R.id.noDataView).getVisibility());
        assertEquals("苹果", text(row(list, 1), R.id.contentTv));
        row(list, 1).performClick();
        assertEquals("苹果", next(history, SearchGoodsActivity.class).getIntent().getStringExtra("extra_content"));

        click(home, R.id.searchTv);
        history = next(home, HistorySearchActivity.class);
        list = (ListView) history.findViewById(R.id.searchLv);
        // The clear button sits in the header row. After it is pressed only that header is left,
        // the empty view shows again, and the app's saved list is empty.
        row(list, 0).findViewById(R.id.clearHistoryBtn).performClick();
        assertEquals(1, list.getAdapter().getCount()); // the header only
        assertEquals(View.VISIBLE, history.findViewById(R.id.noDataView).getVisibility());
        assertTrue(JinLeBao.getInstance().getHistorySearchList().isEmpty());
    }

    @Test
    public void anEmptyTermIsRefusedAndTheSearchKeySavesANewTermOnce() {
        HistorySearchActivity history = start(HistorySearchActivity.class, null);
        type(history, R.id.searchEt, "   ");
        click(history, R.id.searchTv);
        // The main looper is idled first so that the snackbar refusing the blank term has been
        // shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("搜索内容不能为空", snack(history));
        assertNull(shadowOf(history).getNextStartedActivity());
        assertFalse(history.isFinishing());

        // The same term is searched twice through the keyboard's search action, but it is saved
        // only once.
        for (int i = 0; i < 2; i++) {
            history = start(HistorySearchActivity.class, null);
            type(history, R.id.searchEt, "大米");
            ((EditText) history.findViewById(R.id.searchEt)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            assertEquals("大米", next(history, SearchGoodsActivity.class).getIntent().getStringExtra("extra_content"));
        }
        assertEquals(Arrays.asList("大米"), JinLeBao.getInstance().getHistorySearchList());
    }

    @Test
    public void categoriesShowTheTopLevelAndTheFirstOnesChildrenWhichOpenTheirGoods() {
        start(MainActivity.class, null);
        ClassifyActivity classify = start(ClassifyActivity.class, null);
        ListView first = (ListView) classify.findViewById(R.id.firstClassifyLv);
        ListView second = (ListView) classify.findViewById(R.id.secondClassifyLv);
        // The second-level list is filled asynchronously with the first top category's two
        // children, and there are three top categories.
        waitFor(() -> second.getAdapter().getCount() == 2);
        assertEquals(3, first.getAdapter().getCount());
        assertEquals("水果生鲜", text(row(first, 0), R.id.nameTv));
        assertEquals("苹果梨", text(row(second, 0), R.id.typeTv));

        row(first, 1).performClick(); // 粮油副食
        waitFor(() -> "大米".equals(text(row(second, 0), R.id.typeTv)));
        // Opening a child category passes its id "21" and its parent "2" as string extras, and the
        // list then shows three rice goods.
        second.performItemClick(row(second, 0), 0, 0);
        SearchGoodsActivity goods = next(classify, SearchGoodsActivity.class);
        assertEquals("21", goods.getIntent().getStringExtra("extra_type"));
        assertEquals("2", goods.getIntent().getStringExtra("parent"));
        waitFor(() -> names(goods).size() == 3);
        assertEquals(Arrays.asList("东北大米 5kg 盘锦", "东北大米 5kg 五常", "东北大米 10kg 五常"), names(goods));

        classify.findViewById(R.id.searchTv).performClick();
        next(classify, HistorySearchActivity.class);
    }

    @Test
    public void aGoodsListOpensItsGoodsAndItsSearchEntryComesBackWithANewTerm() {
        HistorySearchActivity search = start(HistorySearchActivity.class, null); // as home opens it
        type(search, R.id.searchEt, "水果");
        click(search, R.id.searchTv);
        SearchGoodsActivity goods = next(search, SearchGoodsActivity.class);
        waitFor(() -> names(goods).size() == 3);
        ListView brands = (ListView) goods.findViewById(R.id.brandLv);
        // The brand list has five rows, with the "all" row first. The second card shows its price
        // and sales count, and tapping it opens the goods detail with id "1".
        assertEquals(5, brands.getAdapter().getCount());
        assertEquals("全部", text(row(brands, 0), R.id.contentTv));
        assertEquals(Arrays.asList("砀山酥梨 3斤装", "红富士苹果 5斤装", "赣南脐橙 10斤装"), names(goods));
        RecyclerView rv = (RecyclerView) goods.findViewById(R.id.recycleView);
        assertEquals("￥19.90", text(rv.getChildAt(1), R.id.priceTv));
        assertEquals("已销售：520", text(rv.getChildAt(1), R.id.saleNumTv));

        rv.getChildAt(1).performClick();
        assertEquals("1", next(goods, GoodDetailActivity.class).getIntent().getStringExtra("extra_id"));

        click(goods, R.id.searchTv);
        // The list's search entry starts the history screen for a result. The test starts that
        // screen with the same intent, and the history finishes with the new term as its result
        // data instead of starting a list.
        Intent asked = shadowOf(goods).getNextStartedActivityForResult().intent;
        HistorySearchActivity history = start(HistorySearchActivity.class, asked);
        type(history, R.id.searchEt, "大米");
        ((EditText) history.findViewById(R.id.searchEt)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(history.isFinishing());
        assertEquals("大米", shadowOf(history).getResultIntent().getStringExtra("extra_content"));
        // Once the result is handed back, the same list reloads with the new term and shows three
        // rice goods.
        shadowOf(goods).receiveResult(asked, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        waitFor(() -> names(goods).contains("东北大米 5kg 盘锦"));
        assertEquals(3, names(goods).size());
    }

    @Test
    public void sortTabsBrandFilterLayoutsAndPagingOfAGoodsList() {
        SearchGoodsActivity goods = start(SearchGoodsActivity.class, new Intent().putExtra("extra_content", "水果"));
        waitFor(() -> names(goods).size() == 3);
        List<String> byPrice = Arrays.asList("砀山酥梨 3斤装", "红富士苹果 5斤装", "赣南脐橙 10斤装");
        List<String> bySales = Arrays.asList("红富士苹果 5斤装", "赣南脐橙 10斤装", "砀山酥梨 3斤装");
        List<String> newest = Arrays.asList("赣南脐橙 10斤装", "砀山酥梨 3斤装", "红富士苹果 5斤装");
        // Each tab click reloads the list and waits for that order. The second tab sorts by sales
        // and moves the underline from the first tab to itself.
        tab(goods, R.id.secondTabLineLy, bySales);
        assertEquals(View.VISIBLE, goods.findViewById(R.id.secondTabLine).getVisibility());
        assertEquals(View.GONE, goods.findViewById(R.id.firstTabLine).getVisibility());
        tab(goods, R.id.thirdTabLineLy, byPrice); // from another tab: the last direction, ascending
        List<String> down = new ArrayList<>(byPrice);
        java.util.Collections.reverse(down);
        // Clicking the price tab again reverses it to descending, and a third click goes back to
        // ascending.
        tab(goods, R.id.thirdTabLineLy, down);
        tab(goods, R.id.thirdTabLineLy, byPrice);
        tab(goods, R.id.fourTabLineLy, newest);

        // The fifth tab slides the brand panel open. Choosing a brand closes the panel again, and
        // a brand with no goods shows the empty hint.
        click(goods, R.id.fiveTabLineLy);
        animate();
        assertEquals(View.VISIBLE, goods.findViewById(R.id.brandLy).getVisibility());
        ListView brands = (ListView) goods.findViewById(R.id.brandLv);
        brands.performItemClick(row(brands, 2), 2, 2); // 金龙鱼 sells no fruit
        waitFor(() -> names(goods).isEmpty());
        assertEquals("期待中~", text(goods, R.id.common_no_data_view_tv));
        animate();
        assertEquals(View.GONE, goods.findViewById(R.id.brandLy).getVisibility());
        click(goods, R.id.fiveTabLineLy);
        animate();
        brands.performItemClick(row(brands, 1), 1, 1); // 进乐宝自营
        waitFor(() -> names(goods).size() == 3);
        assertEquals(View.GONE, goods.findViewById(R.id.noDataView).getVisibility());
        animate();

        // The right title button switches between the grid and a list layout. The order stays the
        // newest-first order of the last tab chosen.
        RecyclerView rv = (RecyclerView) goods.findViewById(R.id.recycleView);
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);
        click(goods, R.id.rightTitleBtn);
        assertFalse(rv.getLayoutManager() instanceof GridLayoutManager); // a list
        assertEquals(newest, names(goods));
        click(goods, R.id.rightTitleBtn);
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);

        // Pulling up asks for the next page. With no more goods, a snackbar says so and the list
        // is unchanged.
        pull(goods, SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> "抱歉，没有更多商品啦".equals(snack(goods)));
        assertEquals(newest, names(goods));
    }

    @Test
    public void withoutAStoreAGoodsListOnlyShowsItsHint() {
        // With the store cleared, the list shows the hint to pick an address on the home page and
        // has no rows.
        JinLeBao.getInstance().setStore("");
        SearchGoodsActivity goods = start(SearchGoodsActivity.class, new Intent().putExtra("extra_content", "水果"));
        settle();
        assertEquals("附近没有商家，请去主页选择地址", text(goods, R.id.common_no_data_view_tv));
        assertEquals(0, ((RecyclerView) goods.findViewById(R.id.recycleView)).getChildCount());
    }

    @Test
    public void anEmptyTopLevelLeavesTheCategoriesEmptyAndAFailedBrandListShowsTheNoNetworkView() {
        JsonObject none = new JsonObject();
        none.add("category", new JsonArray());
        // The server answers the category request with an empty array, so the top level stays
        // empty. A failed brand request then shows the no-network view on the goods list.
        server.answer("/v2/assist/category", none);
        start(MainActivity.class, null);
        ClassifyActivity classify = start(ClassifyActivity.class, null);
        waitForReplies();
        assertEquals(0, ((ListView) classify.findViewById(R.id.firstClassifyLv)).getAdapter().getCount());

        server.fail("/v2/assist/brand");
        SearchGoodsActivity goods = start(SearchGoodsActivity.class, new Intent().putExtra("extra_content", "水果"));
        waitForReplies();
        assertEquals(View.VISIBLE, goods.findViewById(R.id.noDataView).getVisibility());
        assertEquals("请检查网络~", text(goods, R.id.common_no_data_view_tv));
    }

    @Test
    public void articlesArePagedFilteredByCategoryAndReadInAWebPage() {
        HomeActivity home = openHome();
        click(home, R.id.moreTv);
        ArticleListActivity articles = next(home, ArticleListActivity.class);
        ListView list = (ListView) articles.findViewById(R.id.articleLv);
        // Three articles load. Pulling up finds no more and shows the no-more-data string while
        // the count stays at three.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("怎样挑选大米", text(row(list, 0), R.id.classifyTv));
        pull(articles, SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> articles.getString(R.string.no_more_data).equals(snack(articles)));
        assertEquals(3, list.getAdapter().getCount());

        ListView sorts = (ListView) articles.findViewById(R.id.classifyLv);
        waitFor(() -> sorts.getAdapter().getCount() == 3);
        // The right title button slides the category panel open. Choosing the second category
        // filters to two articles, puts its name in the title and closes the panel.
        click(articles, R.id.rightTitleBtn);
        animate();
        assertEquals(View.VISIBLE, sorts.getVisibility());
        sorts.performItemClick(row(sorts, 1), 1, 1); // 健康资讯
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("健康资讯", text(articles, R.id.titleTv));
        assertEquals("秋季养生吃什么", text(row(list, 1), R.id.classifyTv));
        animate();
        assertEquals(View.GONE, sorts.getVisibility());

        // The article opens in WebActivity with its title in the toolbar and its article URL
        // loaded.
        list.performItemClick(row(list, 1), 1, 1);
        WebActivity web = next(articles, WebActivity.class);
        assertEquals("秋季养生吃什么", String.valueOf(((android.support.v7.widget.Toolbar) web.findViewById(R.id.activity_common_toolbar)).getTitle()));
        assertEquals("http://www2.shop.example/site/articleshow?article_id=1",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void articlesLoadedAfterAFailedLoadHideTheNoNetworkView() {
        // While the hot-articles request fails, the no-network view shows. After
        // server.fail(null), a pull from the top loads three articles and hides that view.
        server.fail("/v2/article/hot");
        ArticleListActivity articles = start(ArticleListActivity.class, null);
        View noData = articles.findViewById(R.id.noDataView);
        waitFor(() -> noData.getVisibility() == View.VISIBLE);
        server.fail(null);
        pull(articles, SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> ((ListView) articles.findViewById(R.id.articleLv)).getAdapter().getCount() == 3);
        assertEquals(View.GONE, noData.getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private void tab(SearchGoodsActivity goods, int id, List<String> expected) {
        // The reload is asynchronous, so the test waits for the whole expected order rather than
        // checking the rows once.
        click(goods, id);
        waitFor(() -> expected.equals(names(goods)));
    }

    /** The names the goods list shows, laid out as on a screen. */
    private static List<String> names(Activity goods) {
        RecyclerView rv = (RecyclerView) goods.findViewById(R.id.recycleView);
        List<String> r = new ArrayList<>();
        // Before the adapter is set there are no rows, and an empty list is returned.
        if (rv.getAdapter() == null) return r;
        // Only children that have been laid out can be read. The 1080 × 8000 box is tall enough
        // for every row of these short lists to be laid out.
        layout(rv);
        for (int i = 0; i < rv.getChildCount(); i++) r.add(text(rv.getChildAt(i), R.id.nameTv));
        return r;
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 8000);
    }

    /** Runs the panel slides (700 ms) to their end. */
    static void animate() {
        // Idling 800 ms lets the 700 ms slides finish with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }
}
