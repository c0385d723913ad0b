/*
 * Drives the home screen's address chooser under Robolectric. Each test saves a store, opens home
 * and taps the location label to start the chooser. It then picks a place in one of several ways:
 * the current fix, a search, a store row, a saved address or the map. The chooser's result is
 * handed back to home by hand. `result()` requires the source activity to be finishing and idles
 * the main looper so home reacts before `assertStore` checks the store id, the label and the
 * MainActivity start. The location singleton is cleared before each test because it is held in a
 * static field across tests.
 */
package com.renvomex.jinlebao.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvomex.jinlebao.AppTest;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.mine.MapActivity;
import com.renvomex.jinlebao.ui.mine.address.AddressDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Choosing the delivery place from home: each pick inside a fence switches the home store. */
public class ChooseAddressTest extends AppTest {

    /**
     * The singleton is nulled by reflection so each test builds a new location client tied to its
     * own first activity. Without this, a client from an earlier test, and the activity it holds,
     * would serve the next test.
     */
    @Before
    public void freshLocationManager() throws Exception {
        // model.LocationManager keeps its AMap client (and the first Activity) in static fields
        Field field = com.renvomex.jinlebao.model.LocationManager.class.getDeclaredField("mLocationManager");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Store and address are saved before home opens, so home starts with that store already
     * chosen.
     */
    private HomeActivity homeAt(String store, String address) {
        JinLeBao.getInstance().setStore(store);
        JinLeBao.getInstance().setStoreAddress(address);
        return openHome();
    }

    /** Taps the home's address label and shows the chooser once its lists have loaded. */
    private ChooseGoodsAddressActivity choose(HomeActivity home) {
        // Tapping the label must also hide the guidance image, which the assertion checks right
        // after the click.
        home.findViewById(R.id.activity_home_location_tv).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.guidance_iv).getVisibility());
        ChooseGoodsAddressActivity choose = next(home, ChooseGoodsAddressActivity.class);
        // The chooser's list becomes visible only after its data arrives, so callers never read a
        // half-loaded adapter.
        waitFor(() -> choose.findViewById(R.id.activity_choose_goods_address_lv).getVisibility() == View.VISIBLE);
        return choose;
    }

    /**
     * Position 0 of the chooser's list is the header holding the current-location label, the
     * relocate button and the saved-address layout. It is inflated afresh from the adapter on each
     * call, with no convert view.
     */
    private static View header(ChooseGoodsAddressActivity choose) {
        ListView list = (ListView) choose.findViewById(R.id.activity_choose_goods_address_lv);
        return list.getAdapter().getView(0, null, list);
    }

    /** Hands the finished activity's result to the one that started it for result. */
    private void result(Activity from, Activity to) {
        // The activity must already have called finish, or its result code and intent would not be
        // final yet.
        assertTrue(from.isFinishing());
        // `receiveResult` passes the source's starting intent, result code and result intent to
        // the target's `onActivityResult`. Idling the main looper then runs whatever the target
        // posts in reaction.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Types a keyword into a place search box and taps the place with that title. */
    private void pick(Activity activity, int editId, int listId, int nameId, String keyword, String title) {
        ((EditText) activity.findViewById(editId)).setText(keyword);
        ListView list = (ListView) activity.findViewById(listId);
        // Search rows arrive asynchronously, so the loop runs only once at least one row exists.
        // If no row's name equals the title, the loop falls through to the `AssertionError`.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(nameId)).getText().toString())) {
                // Passing the row's index as both position and id fires the list's item-click
                // listener as a tap would.
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no place " + title);
    }

    private void assertStore(HomeActivity home, String store, String label) {
        assertEquals(store, JinLeBao.getInstance().getStore());
        assertEquals(label, ((TextView) home.findViewById(R.id.activity_home_location_tv)).getText().toString());
        // After a store switch home starts MainActivity, so this checks that home acted on the new
        // store, not only that it was saved.
        next(home, MainActivity.class);
    }

    @Test
    public void theCurrentLocationIsPickedAndSwitchesTheHomeStore() {
        HomeActivity home = homeAt("1", "人民广场");
        ChooseGoodsAddressActivity choose = choose(home);
        TextView here = (TextView) header(choose).findViewById(R.id.activity_choose_goods_address_location_tv);
        // The fix is given after the header is fetched. The location label gets its click listener
        // only once a fix is in, so the wait below is the signal that 31.20, 121.60 was taken.
        gpsFix(31.20, 121.60);
        waitFor(here::hasOnClickListeners);
        here.performClick();
        result(choose, home);
        // The label must match whatever address the app stored for the fix, so its text is not
        // pinned here. The fix is expected to lie in store 2's fence.
        assertStore(home, "2", JinLeBao.getInstance().getStoreAddress());
        // The new store's goods load after the switch, so the hot names are awaited.
        waitFor(() -> HomeTest.hotNames(home).contains("可口可乐"));
    }

    @Test
    public void aSearchedPlaceInAFenceSwitchesTheStoreAndOneOutsideEveryFenceHasNoGoods() {
        HomeActivity home = homeAt("1", "人民广场");
        ChooseGoodsAddressActivity choose = choose(home);
        pick(choose, R.id.activity_choose_goods_search_et, R.id.activity_choose_goods_search_lv, R.id.activity_map_search_lv_item_name, "张江", "进乐宝张江店");
        result(choose, home);
        assertStore(home, "2", "进乐宝张江店");

        // A second chooser from the same home. The place 上海市 lies in no fence, so home shows the
        // no-goods toast and keeps store 2 and its label.
        ChooseGoodsAddressActivity again = choose(home);
        pick(again, R.id.activity_choose_goods_search_et, R.id.activity_choose_goods_search_lv, R.id.activity_map_search_lv_item_name, "上海市", "上海市");
        result(again, home);
        assertEquals(home.getString(R.string.this_location_no_goods), ShadowToast.getTextOfLatestToast());
        assertStore(home, "2", "进乐宝张江店");
    }

    @Test
    public void theNearbyStoresAreListedTheCurrentOneFirstAndATapSwitchesTheStore() {
        HomeActivity home = homeAt("1", "人民广场");
        ChooseGoodsAddressActivity choose = choose(home);
        ListView list = (ListView) choose.findViewById(R.id.activity_choose_goods_address_lv);
        // Row 0 is the header and rows 1 to 3 are stores with the current store first, so row 2 is
        // a different store, here store 2.
        assertEquals(4, list.getAdapter().getCount()); // the header and three stores
        assertEquals("进乐宝人民广场店", text(row(list, 1), R.id.activity_choose_goods_address_shop_item_name));
        list.performItemClick(row(list, 2), 2, 2);
        result(choose, home);
        assertStore(home, "2", "进乐宝张江店");
    }

    @Test
    public void aFailedAddressOrStoreListStillShowsTheOtherAndAFailedSearchShowsNoPlaces() {
        logIn();
        HomeActivity home = homeAt("2", "张江高科");
        // Only the saved-address request fails; four rows (header plus three stores) show the
        // store list still loads.
        server.fail("/v2/address/list");
        ListView stores = (ListView) choose(home).findViewById(R.id.activity_choose_goods_address_lv);
        assertEquals(4, stores.getAdapter().getCount());
        // Now the store list fails while the address list answers, and the saved-address layout
        // still holds its single child.
        server.fail("/v2/store/allstores");
        ChooseGoodsAddressActivity choose = choose(home);
        assertEquals(1, ((LinearLayout) header(choose).findViewById(R.id.activity_choose_goods_address_ly)).getChildCount());
        // A failed place search still sets an adapter, so the test waits for a non-null adapter
        // and then expects zero rows.
        server.fail("/v3/place/text");
        ((EditText) choose.findViewById(R.id.activity_choose_goods_search_et)).setText("张江");
        ListView places = (ListView) choose.findViewById(R.id.activity_choose_goods_search_lv);
        waitFor(() -> places.getAdapter() != null);
        assertEquals(0, places.getAdapter().getCount());
    }

    @Test
    public void aLoggedInUserAddsAnAddressAndPicksASavedOne() {
        logIn();
        HomeActivity home = homeAt("2", "张江高科");
        ChooseGoodsAddressActivity choose = choose(home);
        LinearLayout saved = (LinearLayout) header(choose).findViewById(R.id.activity_choose_goods_address_ly);
        // The logged-in user starts with one saved address. After a new one is saved through the
        // form and the map, the layout must hold two.
        assertEquals(1, saved.getChildCount());

        // The title bar's right button opens the address form.
        choose.findViewById(R.id.rightTitleBtn).performClick();
        AddressDetailActivity detail = next(choose, AddressDetailActivity.class);
        type(detail, R.id.consigneeEt, "李四");
        type(detail, R.id.phoneEt, "13900139000");
        type(detail, R.id.detailEt, "3号楼");
        detail.findViewById(R.id.addressLy).performClick();
        MapActivity map = next(detail, MapActivity.class);
        pick(map, R.id.mapSearchEt, R.id.mapSearchLv, R.id.mapItemNameTv, "张江", "进乐宝张江店");
        // The map's pick returns to the form as an activity result, which fills in the address
        // before save is pressed.
        result(map, detail);
        detail.findViewById(R.id.saveBtn).performClick();
        waitFor(detail::isFinishing);
        result(detail, choose);
        // The chooser reloads its saved addresses after the form's result, so the new count is
        // awaited.
        waitFor(() -> saved.getChildCount() == 2);

        for (int i = 0; i < saved.getChildCount(); i++) { // the seed's address lies in store 1's fence
            View row = saved.getChildAt(i);
            if ("上海市黄浦区".equals(((TextView) row.findViewById(R.id.activity_choose_goods_address_address_item_name)).getText().toString())) {
                // The seed row is clicked rather than the new one, so the store must follow that
                // address's fence: store 1, not the current store 2.
                row.performClick();
            }
        }
        result(choose, home);
        assertStore(home, "1", "上海市黄浦区");
    }

    @Test
    public void aPlacePickedOnTheMapIsBroadcastAndSwitchesTheHomeStore() {
        HomeActivity home = homeAt("1", "人民广场");
        ChooseGoodsAddressActivity choose = choose(home);
        // The relocate button opens the map with extra_type 2. Here the test does not call
        // `result()` after the pick; it only idles the looper before checking home's store.
        header(choose).findViewById(R.id.activity_choose_goods_address_relocation_tv).performClick();
        MapActivity map = next(choose, MapActivity.class);
        assertEquals(2, map.getIntent().getIntExtra("extra_type", 0));
        pick(map, R.id.mapSearchEt, R.id.mapSearchLv, R.id.mapItemNameTv, "王府井", "进乐宝王府井店");
        assertTrue(map.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertStore(home, "3", "进乐宝王府井店");
    }
}
