/*
 * Drives the launch flow in two tests built on AppTest's helpers. The first leaves the first-load
 * flag untouched and walks StartActivity, the four-page guide, MainActivity and its four tabs. It
 * then starts HomeActivity and waits for its hot list, price, banners and category name to fill
 * after a GPS fix. The second clears first load, so StartActivity goes straight to MainActivity,
 * where a visitor's shop and red-packet taps open LoginActivity.
 */
package com.renvomex.jinlebao.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvomex.jinlebao.AppTest;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.home.HomeActivity;

import org.junit.Test;

/** The start: StartActivity, the guide, the four tabs, and home filled from the server. */
public class StartTest extends AppTest {

    @Test
    public void firstRunShowsTheGuideThenMainThenHomeFillsForTheStoreAround() {
        StartActivity startActivity = start(StartActivity.class, null);
        settle();
        GuideActivity guide = next(startActivity, GuideActivity.class);
        // The launcher must already have finished itself once the guide is up.
        assertTrue(startActivity.isFinishing());
        ViewPager pages = (ViewPager) guide.findViewById(R.id.guideVp);
        assertEquals(4, pages.getAdapter().getCount());
        // Page index 3 is the last of the four; idling the main looper lets the page change settle
        // before the clicks.
        pages.setCurrentItem(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Every attached child is clicked because ViewPager's child order need not follow page
        // order.
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).performClick(); // only the last page reacts
        }
        MainActivity main = next(guide, MainActivity.class);

        TabHost tabs = main.getTabHost();
        for (String tag : new String[]{"1", "2", "3", "4"}) {
            assertTrue(shadowOf(tabs).getSpecByTag(tag) != null);
        }
        // Tab "1" is home, matching the checked home radio button.
        assertEquals("1", tabs.getCurrentTabTag());
        assertTrue(((RadioButton) main.findViewById(R.id.main_activity_radio_home)).isChecked());

        HomeActivity home = start(HomeActivity.class, null);
        // The fence list is awaited before the fix is sent; the store read back afterwards must
        // then be "1".
        waitFor(() -> JinLeBao.getInstance().getFenceDtoList() != null);
        gpsFix(31.2304, 121.4737);
        RecyclerView hots = (RecyclerView) home.findViewById(R.id.recycleView);
        waitFor(() -> hots.getAdapter() != null && hots.getAdapter().getItemCount() > 0);
        assertEquals("1", JinLeBao.getInstance().getStore());
        waitFor(() -> ((TextView) home.findViewById(R.id.goodPriceOneTv)).getText().length() > 0);
        ViewPager banners = (ViewPager) home.findViewById(R.id.activity_home_view_pager);
        waitFor(() -> banners.getAdapter().getCount() > 1);
        waitFor(() -> ((TextView) home.findViewById(R.id.categoryNameOneTv)).getText().length() > 0);
    }

    @Test
    public void laterRunsGoStraightToMainWhereCartAndRedPacketAskAVisitorToLogIn() {
        // Clearing this flag is what takes StartActivity past the guide.
        JinLeBao.getInstance().saveFirstLoad(false);
        StartActivity startActivity = start(StartActivity.class, null);
        settle();
        MainActivity main = next(startActivity, MainActivity.class);
        JinLeBao.getInstance().watch(startActivity);

        ((RadioButton) main.findViewById(R.id.main_activity_radio_shop)).performClick();
        next(main, LoginActivity.class);
        // The shop tap opens login without switching tabs away from "1".
        assertEquals("1", main.getTabHost().getCurrentTabTag());

        main.findViewById(R.id.redPacketBtn).performClick();
        next(main, LoginActivity.class);
    }
}
