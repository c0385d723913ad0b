/*
 * Exercises the home screen under Robolectric. It covers the location-service prompt and the
 * no-fence state, loading a saved store's goods, and navigation from banners, category buttons,
 * recommended and hot goods and articles. It also covers the double-back exit, shrinking the
 * banner list, a place broadcast after a restart, the update dialog with its download, and the
 * start screen's cached loading image. The static helpers `opened`, `hotNames` and `tap` are
 * package-visible; ChooseAddressTest uses `hotNames`. Most steps wait for asynchronous replies or
 * idle the main looper before asserting.
 */
package com.renvomex.jinlebao.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvomex.jinlebao.AppTest;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.dto.BannerDto;
import com.renvomex.jinlebao.ui.adapter.HomeHeaderAdapter;
import com.renvomex.jinlebao.ui.classify.HistorySearchActivity;
import com.renvomex.jinlebao.ui.classify.SearchGoodsActivity;
import com.renvomex.jinlebao.ui.home.article.ArticleListActivity;
import com.renvomex.jinlebao.ui.home.article.WebActivity;
import com.renvomex.jinlebao.ui.home.good.GoodDetailActivity;
import com.renvomex.jinlebao.ui.start.RegisterActivity;
import com.renvomex.jinlebao.ui.start.StartActivity;
import com.renvomex.jinlebao.ui.view.ShowRedDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Permission;
import java.util.Collections;

/** Home: the store by location, the home content, the update dialog and the start images. */
public class HomeTest extends AppTest {

    /** The intent the activity started last (not built). */
    static Intent opened(Activity from, Class<?> type) {
        // `getNextStartedActivity` takes the intent off Robolectric's queue, so each call consumes
        // one start. Asking twice for one click fails on the second call.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void withGpsOffHomeAsksToOpenItAndAFixOutsideEveryFenceOffersToChooseAnAddress() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off before home opens, so home's location check finds the provider
        // disabled.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HomeActivity home = openHome();
        waitFor(() -> "定位服务未开启".equals(text(home, R.id.activity_home_location_tv)));
        android.support.v7.app.AlertDialog gps = null;
        // Several dialogs may have been shown, so the loop keeps the last support AlertDialog. If
        // there is none, `gps` stays null and the next line throws.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.support.v7.app.AlertDialog) {
                gps = (android.support.v7.app.AlertDialog) dialog;
            }
        }
        assertEquals("定位服务未开启，请在设置中打开定位服务", ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The prompt's positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeActivity outside = openHome();
        // The fix is given only after the fence list has arrived, so it is checked against loaded
        // fences.
        waitFor(() -> JinLeBao.getInstance().getFenceDtoList() != null);
        gpsFix(31.35, 121.30);
        waitFor(() -> outside.findViewById(R.id.noDataView).getVisibility() == View.VISIBLE);
        assertEquals("附近没有商家，请切换地址", text(outside, R.id.common_no_data_view_tv));
        // No fence holds the fix at 31.35, 121.30, so the store id is left empty.
        assertEquals("", JinLeBao.getInstance().getStore());
        outside.findViewById(R.id.common_no_data_action_tv).performClick();
        // The no-data action starts the chooser for a result, so its intent is taken from the
        // for-result queue.
        Intent choose = shadowOf(outside).getNextStartedActivityForResult().intent;
        assertEquals(ChooseGoodsAddressActivity.class.getName(), choose.getComponent().getClassName());
    }

    /** The hot goods' names as the home's adapter binds them. */
    static String hotNames(HomeActivity home) {
        RecyclerView hots = (RecyclerView) home.findViewById(R.id.recycleView);
        RecyclerView.Adapter adapter = hots.getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder of view type 0 is created and bound for each position, so names come from
            // the adapter's bind code without laying out the RecyclerView. Each name is followed
            // by ';', e.g. "可口可乐;".
            RecyclerView.ViewHolder holder = adapter.createViewHolder(hots, 0);
            adapter.bindViewHolder(holder, i);
            names.append(((TextView) holder.itemView.findViewById(R.id.nameTv)).getText()).append(';');
        }
        return names.toString();
    }

    @Test
    public void aSavedStoreLoadsItsGoodsAtOnceAndRefreshesTheFences() {
        JinLeBao.getInstance().setStore("2");
        JinLeBao.getInstance().setStoreAddress("张江高科");
        HomeActivity home = openHome();
        assertEquals("张江高科", text(home, R.id.activity_home_location_tv));
        // The label is set from the saved address at once, while the goods and the fences arrive
        // later. Store 2 must survive the fence refresh.
        waitFor(() -> hotNames(home).contains("可口可乐") && JinLeBao.getInstance().getFenceDtoList() != null);
        waitFor(() -> text(home, R.id.goodPriceOneTv).length() > 0);
        assertEquals(3, JinLeBao.getInstance().getFenceDtoList().size());
        assertEquals("2", JinLeBao.getInstance().getStore());
    }

    @Test
    public void homeContentOpensGoodsSearchesAndArticlesAndTheSecondBackLeaves() {
        chooseStore();
        HomeActivity home = openHome();
        ViewPager banners = (ViewPager) home.findViewById(R.id.activity_home_view_pager);
        waitFor(() -> banners.getAdapter().getCount() == 3);
        // A TreeSet sorts the taps, so the assertion does not depend on page order. Each entry is
        // the started activity's short class name plus its extra_id if present, otherwise its
        // extra_content.
        java.util.Set<String> bannerTaps = new java.util.TreeSet<>();
        for (int i = 0; i < 3; i++) {
            banners.setCurrentItem(i, false);
            // Each page is made current and then tapped with real touch events, and the intent it
            // started is consumed at once.
            tap(banners);
            Intent intent = shadowOf(home).getNextStartedActivity();
            bannerTaps.add(intent.getComponent().getShortClassName() + " " + intent.getExtras().get(
                    intent.hasExtra("extra_id") ? "extra_id" : "extra_content"));
        }
        assertEquals("[.ui.home.article.WebActivity http://www.shop-app.example/site/articleshow?article_id=2, "
                + ".ui.home.article.WebActivity http://www.shop.example/site/articleshow?article_id=1, "
                + ".ui.home.good.GoodDetailActivity 1]", bannerTaps.toString());

        waitFor(() -> text(home, R.id.categoryNameNineTv).length() > 0);
        home.findViewById(R.id.vegetablesHotBtn).performClick();
        Intent search = opened(home, SearchGoodsActivity.class);
        // The vegetables hot button searches type 11 under parent 0.
        assertEquals("11", search.getStringExtra("extra_type"));
        assertEquals("0", search.getStringExtra("parent"));
        home.findViewById(R.id.condimentNewBtn).performClick();
        assertEquals("3", opened(home, SearchGoodsActivity.class).getStringExtra("extra_type"));

        waitFor(() -> text(home, R.id.goodPriceThreeTv).length() > 0);
        home.findViewById(R.id.goodPriceTwoLy).performClick(); // the layout's onClick binding
        assertEquals("2", opened(home, GoodDetailActivity.class).getStringExtra("extra_id"));
        home.findViewById(R.id.goodPriceNineLy).performClick(); // no ninth recommended good
        assertNull(shadowOf(home).getNextStartedActivity());

        RecyclerView hots = (RecyclerView) home.findViewById(R.id.recycleView);
        waitFor(() -> hots.getAdapter().getItemCount() == 4);
        // A RecyclerView creates no child views until it is measured and laid out, so an exact
        // 1080 by 2000 layout is forced before child 0 is clicked.
        hots.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        hots.layout(0, 0, 1080, 2000);
        hots.getChildAt(0).performClick();
        assertEquals("8", opened(home, GoodDetailActivity.class).getStringExtra("extra_id")); // the best seller

        ListView list = (ListView) home.findViewById(R.id.homeLv);
        waitFor(() -> list.getAdapter().getCount() == 5); // header, 3 articles, footer
        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, 1);
        Intent article = opened(home, WebActivity.class);
        assertEquals(text(row, R.id.contentTv), article.getStringExtra("title"));
        assertTrue(article.getStringExtra("extra_content").startsWith("http://www.shop.example/site/articleshow?article_id="));
        home.findViewById(R.id.moreTv).performClick();
        next(home, ArticleListActivity.class);
        home.findViewById(R.id.searchTv).performClick();
        next(home, HistorySearchActivity.class);

        // Three seconds are idled so delayed work on the main looper has run before the back
        // presses.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first press returns true, shows a snackbar on the main activity held by the app
        // singleton, and leaves home running.
        assertEquals("再按一次退出程序", text(JinLeBao.getInstance().mainActivity, android.support.design.R.id.snackbar_text));
        assertTrue(!home.isFinishing());
        // The second press is expected to call `System.exit`. A SecurityManager that throws from
        // `checkExit` turns that call into an exception carrying the status, while allowing every
        // permission check. The previous manager is restored in finally.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(old);
        }
        // If the second press never exits, `exit` stays null and this assertion fails.
        assertEquals("exit 0", exit);
        assertTrue(home.isFinishing());
    }

    @Test
    public void fewerBannersReplaceTheShownPages() {
        chooseStore();
        HomeActivity home = openHome();
        ViewPager banners = (ViewPager) home.findViewById(R.id.activity_home_view_pager);
        waitFor(() -> banners.getAdapter().getCount() == 3);
        // Page 2 is shown before the list shrinks to one banner. The pager must then hold a single
        // child after `notifyDataSetChanged`.
        banners.setCurrentItem(2, false);
        BannerDto banner = new BannerDto();
        banner.cover = "upload/banner/1.jpg";
        HomeHeaderAdapter adapter = (HomeHeaderAdapter) banners.getAdapter();
        adapter.updateList(Collections.singletonList(banner));
        adapter.notifyDataSetChanged();
        assertEquals(1, banners.getChildCount());
    }

    @Test
    public void aPlaceBroadcastAfterLeavingAndReturningHomeIsTakenOnce() {
        chooseStore();
        start(MainActivity.class, null);
        // A controller lets the test pause, stop, restart, start and resume one instance. The
        // broadcast that follows must then be handled once: one MainActivity start and nothing
        // after it.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        waitForReplies();
        controller.pause().stop().restart().start().resume();
        // extra_content carries the longitude and extra_id the latitude; 31.20, 121.60 is expected
        // in store 2's fence.
        app().sendBroadcast(new Intent(HomeActivity.GEOFENCE_BROADCAST_ACTION2)
                .putExtra("extra_content", 121.60).putExtra("extra_id", 31.20).putExtra("areaName", "张江"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2", JinLeBao.getInstance().getStore());
        opened(home, MainActivity.class);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** A finger's tap in the middle of the view, as the touch system delivers it. */
    static void tap(View view) {
        // Both events share one down time, with the up 50 ms later at the view's centre. Idling
        // then runs the click the view posts.
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewerVersionOnTheServerAsksToUpdateAndOkEnqueuesTheDownload() {
        chooseStore();
        HomeActivity current = openHome();
        waitFor(() -> ((ViewPager) current.findViewById(R.id.activity_home_view_pager)).getAdapter().getCount() == 3);
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the app's version is the newest

        // The server now offers version 22 with release notes and an apk path. A newly started
        // home must show a non-cancelable dialog with that title and message.
        server.setUpdate(22, "修复了若干问题", "upload/app/jinlebao-22.apk");
        HomeActivity home = start(HomeActivity.class, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本更新", shadowOf(update).getTitle().toString());
        assertEquals("修复了若干问题", shadowOf(update).getMessage().toString());
        assertTrue(!shadowOf(update).isCancelable());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // One press of OK enqueues exactly one download, whose URI is the API base joined with the
        // apk path from the reply, and the dialog closes.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://api.shop.example:8088/upload/app/jinlebao-22.apk",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertTrue(!update.isShowing());
    }

    @Test
    public void theLoadingImageShowsOnTheNextStartAndAVisitorsRedPacketPromoOpensRegister() {
        // With the first-load flag cleared and no loading image cached yet, the start screen's
        // background stays hidden.
        JinLeBao.getInstance().saveFirstLoad(false);
        StartActivity first = start(StartActivity.class, null);
        assertEquals(View.GONE, first.findViewById(R.id.activity_start_bg_iv).getVisibility());

        HomeActivity home = openHome();
        // Home fetches the loading image and saves its path, so both a non-empty path and a
        // non-empty file are required.
        waitFor(() -> !JinLeBao.getInstance().getLoadingImgPath().isEmpty());
        assertTrue(new File(JinLeBao.getInstance().getLoadingImgPath()).length() > 0);
        // For a visitor, home shows the red packet dialog; tapping its image closes it and opens
        // registration.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShowRedDialog);
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo.isShowing());
        promo.findViewById(R.id.show_red_dialog_bg_iv).performClick();
        assertTrue(!promo.isShowing());
        next(home, RegisterActivity.class);

        // On the next start the cached image is shown as a bitmap, and after one second the start
        // screen moves on to MainActivity.
        StartActivity again = start(StartActivity.class, null);
        ImageView bg = (ImageView) again.findViewById(R.id.activity_start_bg_iv);
        assertEquals(View.VISIBLE, bg.getVisibility());
        assertTrue(((BitmapDrawable) bg.getDrawable()).getBitmap() != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        next(again, com.renvomex.jinlebao.MainActivity.class);
    }
}
