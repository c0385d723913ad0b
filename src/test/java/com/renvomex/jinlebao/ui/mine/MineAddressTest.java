/*
 * Tests the address book: the list reached from the person settings, adding and editing an address
 * with a place picked on the map, the long-press menu, order mode with its store fence check, and
 * the area picker. `list` waits for an exact row count before returning, so every step that
 * changes the server data re-reads the list through it. `save` drives the whole detail form,
 * including the map screen, and returns only once the form has finished. The order-mode test
 * depends on the store chosen from a GPS fix, which is global state held by `JinLeBao`.
 */
package com.renvomex.jinlebao.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.AreaDto;
import com.renvomex.jinlebao.model.dto.ConsigneeAddressDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.home.HomeActivity;
import com.renvomex.jinlebao.ui.mine.address.AddressActivity;
import com.renvomex.jinlebao.ui.mine.address.AddressDetailActivity;
import com.renvomex.jinlebao.ui.mine.address.ChooseAreaActivity;
import com.renvomex.jinlebao.ui.mine.person.PersonMsgActivity;

import com.android.volley.error.VolleyError;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Addresses: the list, add and edit with a place from the map, the long-press menu, order mode, the area picker. */
public class MineAddressTest extends MineTestBase {

    /**
     * Builds the row view and reads one of its text views as a string.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * A row counts as the default address when its default marker is visible.
     */
    private static boolean isDefault(ListView list, int position) {
        return row(list, position).findViewById(R.id.defaultTv).getVisibility() == View.VISIBLE;
    }

    /**
     * Re-finds the list and waits until its adapter holds exactly `count` rows. A wait on the
     * count lets callers follow adds and deletes that the server applies asynchronously.
     */
    private ListView list(Activity addresses, int count) {
        ListView list = (ListView) addresses.findViewById(R.id.addressLv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** Fills the detail screen, the place picked in MapActivity by keyword, and saves it. */
    private void save(Activity detail, String consignee, String keyword, String ainfo, boolean isDefault) {
        // A null consignee leaves the name and phone untouched, as when an existing address is
        // edited.
        if (consignee != null) {
            type(detail, R.id.consigneeEt, consignee);
            type(detail, R.id.phoneEt, "13900139000");
        }
        // A null keyword keeps the current place. Otherwise the map search takes the first result,
        // the map screen must finish itself on that pick, and `returnTo` passes its result back to
        // the form.
        if (keyword != null) {
            click(detail, R.id.addressLy);
            MapActivity map = next(detail, MapActivity.class);
            type(map, R.id.mapSearchEt, keyword);
            ListView places = (ListView) map.findViewById(R.id.mapSearchLv);
            waitFor(() -> places.getAdapter().getCount() > 0);
            clickRow(places, 0);
            assertTrue(map.isFinishing());
            returnTo(detail, map);
        }
        type(detail, R.id.detailEt, ainfo);
        ((SwitchButton) detail.findViewById(R.id.switchBtn)).setChecked(isDefault);
        click(detail, R.id.saveBtn);
        // The form finishes only after a save has succeeded, so waiting on `isFinishing` waits for
        // the server reply.
        waitFor(detail::isFinishing);
    }

    @Test
    public void addressesAreAddedWithAPlaceFromTheMapEditedAndManagedFromTheLongPressMenu() {
        MineActivity mine = openMine();
        click(mine, R.id.activity_account_set);
        PersonMsgActivity settings = next(mine, PersonMsgActivity.class);
        click(settings, R.id.activity_set_user_address);
        AddressActivity addresses = next(settings, AddressActivity.class);
        ListView list = list(addresses, 1);
        // The user starts with one address, and it is the default.
        assertEquals("张三    13800138000", rowText(list, 0, R.id.nameTv));
        assertTrue(isDefault(list, 0));

        click(addresses, R.id.addAddressBtn);
        AddressDetailActivity detail = next(addresses, AddressDetailActivity.class);
        save(detail, "李四", "张江", "张江路1号", true);
        // After the pick, the form shows the name of the place chosen on the map.
        assertEquals("进乐宝张江店", text(detail, R.id.addressTv));
        returnTo(addresses, detail);
        list = list(addresses, 2);
        assertEquals("收货地址：进乐宝张江店张江路1号", rowText(list, 1, R.id.addressTv));
        // Saving the new address as the default moves the marker to it. Row 0 loses it, so at most
        // one row carries the marker.
        assertTrue(isDefault(list, 1));
        assertTrue(!isDefault(list, 0));

        // The edit link on a row opens the form filled with that address, including its default
        // switch.
        row(list, 1).findViewById(R.id.editTv).performClick();
        detail = next(addresses, AddressDetailActivity.class);
        assertEquals("李四", text(detail, R.id.consigneeEt));
        assertTrue(((SwitchButton) detail.findViewById(R.id.switchBtn)).isChecked());
        save(detail, null, null, "张江路2号", true);
        returnTo(addresses, detail);
        // The list is looked up again each time the condition is checked, and only the detail part
        // of the address was changed.
        waitFor(() -> rowText((ListView) addresses.findViewById(R.id.addressLv), 1, R.id.addressTv).endsWith("张江路2号"));

        ListView rows = list(addresses, 2);
        // The long-press menu's default entry moves the marker back to row 0. Its delete entry on
        // row 1 leaves only the first address.
        menu(addresses, R.id.default_address, rows, 0);
        waitFor(() -> isDefault(rows, 0));
        assertTrue(!isDefault(rows, 1));
        menu(addresses, R.id.delete_address, rows, 1);
        list(addresses, 1);
        assertEquals("张三    13800138000", rowText(rows, 0, R.id.nameTv));
    }

    @Test
    public void theDetailChecksRunInTheirOrder() {
        logIn();
        AddressDetailActivity detail = start(AddressDetailActivity.class, null);
        click(detail, R.id.saveBtn);
        snackShows(detail, "收货人不能为空");
        type(detail, R.id.consigneeEt, "李四");
        // A ten-digit phone number fails the phone check, which runs after the consignee check.
        type(detail, R.id.phoneEt, "1390013900");
        click(detail, R.id.saveBtn);
        snackShows(detail, detail.getString(R.string.phone_auth_fail));
        type(detail, R.id.phoneEt, "13900139000");
        click(detail, R.id.saveBtn);
        snackShows(detail, "请设置所在地区");
        ((TextView) detail.findViewById(R.id.addressTv)).setText("黄浦区");
        click(detail, R.id.saveBtn);
        snackShows(detail, "详细地址不能为空");
        assertTrue(!detail.isFinishing());
    }

    @Test
    public void inOrderModeAPickInsideTheFenceReturnsAndOneOutsideSendsHomeToSwitchTheStore() {
        logIn();
        HomeActivity home = openHome();
        // The store is picked from the fences, so the fence list must be loaded before the GPS fix
        // arrives.
        waitFor(() -> JinLeBao.getInstance().getFenceDtoList() != null);
        gpsFix(31.2304, 121.4737);
        waitFor(() -> "1".equals(JinLeBao.getInstance().getStore()));
        // A one-element array lets the anonymous listener raise a flag. A failed request leaves
        // the flag false, so the wait below never passes.
        boolean[] added = {false};
        HttpClient.getInstance().addAddressRequest(JinLeBao.getInstance().getToken(), "[121.6,31.2]", "310115", "进乐宝张江店",
                "张江路88号", "李四", "13900139000", "0", home, false, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        added[0] = true;
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        waitFor(() -> added[0]);

        // In order mode, tapping a row chooses that address for the order instead of opening it
        // for editing.
        Intent order = new Intent().putExtra("extra_type", AddressActivity.ORDER_IN_TYPE);
        AddressActivity addresses = start(AddressActivity.class, order);
        // Row 0, the starting address, lies inside the current store's fence. The screen finishes
        // with `RESULT_OK` and the chosen address under `extra_content`.
        row(list(addresses, 2), 0).performClick();
        assertTrue(addresses.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(addresses).getResultCode());
        assertEquals("张三", ((ConsigneeAddressDto) shadowOf(addresses).getResultIntent().getSerializableExtra("extra_content")).contact);

        AddressActivity outside = start(AddressActivity.class, order);
        // Row 1, the address added above, lies outside the fence, so tapping it opens a dialog
        // instead of returning.
        row(list(outside, 2), 1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("超出门店范围", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog switches the store to "2".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> "2".equals(JinLeBao.getInstance().getStore()));
        Intent back = shadowOf(outside).getNextStartedActivity();
        while (back.getIntExtra("extra_type", 0) != 111) back = shadowOf(outside).getNextStartedActivity(); // home, switching the store, starts MainActivity too
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Masking with both flags checks that they are set and ignores any other flags on the
        // intent.
        int clearTop = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(clearTop, back.getFlags() & clearTop);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void chooseAreaWalksTheAreaLevelsFromTheServer() {
        // A one-element array holds the areas that the listener hands back. Parent id "0" requests
        // the top level.
        List<AreaDto>[] top = new List[1];
        ActivityController<AddressDetailActivity> form = Robolectric.buildActivity(AddressDetailActivity.class).setup();
        AddressDetailActivity detail = form.get();
        HttpClient.getInstance().getAreaRequest("0", detail, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                top[0] = response.getData().areas;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        waitFor(() -> top[0] != null);
        Activity level = start(ChooseAreaActivity.class, new Intent().putExtra("extra_content", (Serializable) top[0])
                .putExtra("extra_type", ChooseAreaActivity.AREA_TYPE_PROVINCE));
        // The province and the city level both carry the same name, so the first name is picked
        // twice before the district.
        String[] picks = {"上海市", "上海市", "黄浦区"};
        for (String pick : picks) {
            ListView areas = (ListView) level.findViewById(R.id.areaLv);
            int i = 0;
            while (!((AreaDto) areas.getAdapter().getItem(i)).area_name.equals(pick)) i++;
            clickRow(areas, i);
            Activity from = level;
            // Waits for the next level to be started, then moves on to it.
            waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
            level = next(from, ChooseAreaActivity.class);
        }
        // The last screen receives the names picked so far, joined without separators, and it is
        // the district level.
        assertEquals("上海市上海市黄浦区", level.getIntent().getStringExtra("areaName"));
        assertEquals(ChooseAreaActivity.AREA_TYPE_DISTINCT, level.getIntent().getIntExtra("extra_type", -1));
        // The stub server returns no entries for this district, so the last level starts empty.
        assertEquals(0, ((ListView) level.findViewById(R.id.areaLv)).getAdapter().getCount());

        // a pick on the last level goes back to the address form with the area
        AreaDto street = new AreaDto();
        street.area_id = "310101002";
        street.area_name = "外滩街道";
        // A last-level screen is started with one hand-made street, so the pick that returns to
        // the form can be tested on its own.
        Activity last = start(ChooseAreaActivity.class, new Intent().putExtra("extra_content", new ArrayList<>(Collections.singletonList(street)))
                .putExtra("extra_type", ChooseAreaActivity.AREA_TYPE_DISTINCT).putExtra("areaName", "上海市上海市黄浦区"));
        clickRow((ListView) last.findViewById(R.id.areaLv), 0);
        Intent back = shadowOf(last).getNextStartedActivity();
        assertEquals("", text(start(AddressDetailActivity.class, back), R.id.consigneeEt)); // a fresh form: a new address
        // Delivers the same intent to the form that is already open, which appends the street to
        // the area name.
        form.newIntent(back);
        assertEquals("上海市上海市黄浦区外滩街道", text(detail, R.id.addressTv));
    }
}
