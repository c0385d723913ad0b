/*
 * Covers the order-writing flow: the cart is settled into WriteOrderActivity, the address, red
 * packet, delivery time and remark are changed, and the order is submitted into PayActivity. The
 * order's server record is then checked against each choice. Child screens (red packets, address
 * book) are opened for a result. Because Robolectric does not hand results back by itself, the
 * result helper and returnTo pass each result on by hand. SendTypeActivity is also tested alone,
 * through the extras it reads and the result it sets.
 */
package com.renvomex.jinlebao.ui.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.dto.OrderInfoDto;
import com.renvomex.jinlebao.ui.mine.address.AddressActivity;
import com.renvomex.jinlebao.ui.mine.red.ChooseRedPacketActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Writing the order: address, red packet, delivery time, remark, submit; and SendTypeActivity. */
public class WriteOrderTest extends ShopTest {

    @Test
    public void theSettledCartIsOrderedWithTheDefaultAddressAChosenRedPacketTimeAndRemarkThenPaid() {
        // Goods 3 and 8 go into the cart one each. With the red packet the page applies on its
        // own, 5.00 is taken off and the total is 70.00.
        shopIn();
        addToCart("3", 1);
        addToCart("8", 1);
        WriteOrderActivity write = settleAll();
        ListView lv = rows(write, R.id.goodLv);
        assertEquals("张三    13800138000", text(lv, R.id.nameTv));
        assertEquals("上海市黄浦区人民大道120号", text(lv, R.id.addressTv));
        assertEquals("红包已减免5.00元", text(lv, R.id.redTv));
        assertEquals("合计：￥70.00", text(write, R.id.totalPriceTv));

        // Row 0 of the red-packet list is chosen and confirmed with rightTv. This drops the 5.00
        // reduction, so the total becomes 70.00 + 5.00 = 75.00 and the server later records
        // use_red_amount 0.00.
        lv.findViewById(R.id.redLy).performClick();
        ChooseRedPacketActivity choose = result(write, ChooseRedPacketActivity.class);
        rows(choose, R.id.redLv).getChildAt(0).performClick();
        choose.findViewById(R.id.rightTv).performClick();
        returnTo(write, choose);
        assertEquals("当前没有红包可用", text(lv, R.id.redTv));
        assertEquals("合计：￥75.00", text(write, R.id.totalPriceTv));

        // The delivery-time control opens a dialog with a list of slots. The last slot is picked,
        // and the page shows it followed by the arrival wording.
        lv.findViewById(R.id.sendTypeLy).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView times = (ListView) sheet.findViewById(R.id.list_view);
        shadowOf(times).populateItems();
        int last = times.getCount() - 1;
        String slot = (String) times.getItemAtPosition(last);
        times.performItemClick(times.getChildAt(last), last, last);
        assertEquals(slot + "送达", text(lv, R.id.sendDetailTv));
        ((EditText) lv.findViewById(R.id.remarkTv)).setText("放门口");

        write.findViewById(R.id.submitOrderBtn).performClick();
        waitFor(() -> shadowOf(write).peekNextStartedActivity() != null);
        PayActivity pay = next(write, PayActivity.class);
        // The order id is taken from the OrderInfoDto that WriteOrderActivity passed to
        // PayActivity. The server record then shows send type 2 (an assigned time), the slot, the
        // remark and the 75.00 price.
        OrderInfoDto sent = (OrderInfoDto) pay.getIntent().getSerializableExtra("extra_content");
        JsonObject order = orderOnServer(sent.order_id);
        assertEquals("2", order.get("sendtype").getAsString());
        assertEquals(slot, order.get("sendtime").getAsString());
        assertEquals("放门口", order.get("remark").getAsString());
        assertEquals("0.00", order.get("use_red_amount").getAsString());
        assertEquals("￥75.00", text(pay, R.id.payPriceTv));
    }

    @Test
    public void aDefaultAddressOutsideTheStoreFenceIsNotTakenAndAnotherIsPickedInAddressActivity() {
        // A new default address in Beijing lies outside store 1's fence, so the page does not take
        // it. The address stays unset and freight shows ¥5.
        shopIn();
        api(A + "address/add?token=" + token() + "&point=" + enc("[116.4109,39.9136]") + "&areaid=110101&address="
                + enc("北京市东城区") + "&ainfo=" + enc("王府井大街1号") + "&contact=" + enc("李四") + "&phone=13900000000&isdefault=1");
        addToCart("8", 1);
        WriteOrderActivity write = settleAll();
        ListView lv = rows(write, R.id.goodLv);
        assertEquals("请选择收货地址", text(lv, R.id.addressTv));
        assertEquals("￥5", text(lv, R.id.freightTv));
        assertEquals("合计：￥36.00", text(write, R.id.totalPriceTv));
        // Submitting without an address only shows a snackbar asking for one, and no activity is
        // started.
        write.findViewById(R.id.submitOrderBtn).performClick();
        waitFor(() -> snack(write).equals("请先选择1个收货地址"));
        assertNull(shadowOf(write).getNextStartedActivity());

        lv.findViewById(R.id.addressLy).performClick();
        AddressActivity book = result(write, AddressActivity.class);
        // The address book loads its two addresses asynchronously. Tapping the Beijing row raises
        // the out-of-range alert and keeps the book open, while the in-fence seed address is
        // accepted and returned.
        waitFor(() -> all(rows(book, R.id.addressLv), R.id.addressTv).size() == 2);
        ListView addresses = rows(book, R.id.addressLv);
        row(addresses, "李四").performClick();
        assertEquals("超出门店范围", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(!book.isFinishing());
        row(addresses, "张三").performClick();
        returnTo(write, book);
        assertEquals("张三    13800138000", text(lv, R.id.nameTv));
        // With a usable address, submitting now starts PayActivity.
        write.findViewById(R.id.submitOrderBtn).performClick();
        waitFor(() -> shadowOf(write).peekNextStartedActivity() != null);
        assertEquals(PayActivity.class.getName(), shadowOf(write).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendTypeActivityReturnsTheDefaultTypeOrAnAssignedSlotAndRefusesAnAssignedTypeWithoutOne() {
        // SendTypeActivity takes the current time in epoch seconds. Its default text adds 30
        // minutes: seconds × 1000 + 30 × 60000 ms, so a time of 12:00 gives an arrival of 12:30.
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        SendTypeActivity send = start(SendTypeActivity.class, new Intent().putExtra("extra_type", 1).putExtra("extra_content", now));
        String arrive = new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(now) * 1000 + 30 * 60000));
        assertEquals("预计" + arrive + "送达（下单支付后，30分钟送达）", text(send, R.id.defaultSendTimeTv));
        // Picking the assigned type without a slot makes save refuse with a snackbar, and the
        // activity stays open.
        send.findViewById(R.id.assignSendLy).performClick();
        send.findViewById(R.id.saveBtn).performClick();
        waitFor(() -> snack(send).equals("请选择1个指定的时间"));
        assertTrue(!send.isFinishing());

        send.findViewById(R.id.chooseTimeTv).performClick();
        // The slot list belongs to a DialogPlus sheet attached to the activity's window. It is
        // found through the decor view once pending work has run.
        settle();
        ListView slots = (ListView) send.getWindow().getDecorView().findViewById(com.orhanobut.dialogplus.R.id.dialogplus_list);
        shadowOf(slots).populateItems();
        String slot = String.valueOf(slots.getItemAtPosition(slots.getCount() - 1));
        slots.performItemClick(slots.getChildAt(slots.getCount() - 1), slots.getCount() - 1, slots.getCount() - 1);
        assertEquals(slot, text(send, R.id.chooseTimeTv));
        // Saving sets RESULT_OK with type 2 and the chosen slot, which is put as a CharSequence
        // under "extra_content".
        send.findViewById(R.id.saveBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        assertEquals(2, shadowOf(send).getResultIntent().getIntExtra("extra_type", 0));
        assertEquals(slot, shadowOf(send).getResultIntent().getCharSequenceExtra("extra_content").toString());

        // Reopened with type 2 and the saved slot in "sendTime", the activity shows that slot.
        // Switching back to the default type saves type 1.
        SendTypeActivity again = start(SendTypeActivity.class, new Intent().putExtra("extra_type", 2)
                .putExtra("sendTime", slot).putExtra("extra_content", now));
        assertEquals(slot, text(again, R.id.chooseTimeTv));
        again.findViewById(R.id.defaultSendLy).performClick();
        again.findViewById(R.id.saveBtn).performClick();
        assertEquals(1, shadowOf(again).getResultIntent().getIntExtra("extra_type", 0));
    }

    /** The cart tab with all its goods selected and settled: the WriteOrderActivity it starts, loaded. */
    private WriteOrderActivity settleAll() {
        // Each step waits because the cart, its totals and the order page all load asynchronously.
        // Select-all is pressed only once rows exist, and settle only after the total has left its
        // zero text.
        ShopCarActivity car = start(ShopCarActivity.class, null);
        waitFor(() -> rows(car, R.id.shopLv).findViewById(R.id.selectIv) != null);
        rows(car, R.id.shopLv).findViewById(R.id.selectAllBtn).performClick();
        waitFor(() -> !text(rows(car, R.id.shopLv), R.id.totalPriceTv).equals("合计:￥0(不含邮费)"));
        rows(car, R.id.shopLv).findViewById(R.id.settleBtn).performClick();
        waitFor(() -> shadowOf(car).peekNextStartedActivity() != null);
        WriteOrderActivity write = next(car, WriteOrderActivity.class);
        // The returned page's goods list exists and has an adapter, so callers can read its rows
        // at once.
        waitFor(() -> write.findViewById(R.id.goodLv) != null && ((ListView) write.findViewById(R.id.goodLv)).getAdapter() != null);
        return write;
    }

    /**
     * Checks that the next activity was started for a result with a positive request code, then
     * returns that activity as next() starts it.
     */
    private <T extends Activity> T result(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
        assertTrue(started != null && started.requestCode > 0);
        return next(from, type);
    }

    /** Hands the result the finished activity set to the one that started it for a result. */
    private void returnTo(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        // The finished activity's own intent is passed as the request, together with the result
        // code and data it set.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * Only the children the list has laid out are searched. A row matches when its nameTv contains
     * the text, and if no row matches an AssertionError names the text.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.nameTv).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }
}
