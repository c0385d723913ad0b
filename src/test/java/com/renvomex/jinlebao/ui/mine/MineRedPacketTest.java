/*
 * Drives the red-packet screens through Robolectric against the test server. The shake screen is
 * reached from the main screen or started directly, after an accelerometer shadow has been added
 * so the activity has one to listen to, and shake() pushes a single strong reading to the
 * listeners. The tests check the countdown text that the server's start time produces, that the
 * sensor listener exists only between resume and pause, and the exchange-code flow from the packet
 * manager through to activating a cash packet and finding it in history. shakeScreen sets the
 * accelerometer field and shake reads it, so shake must follow a shakeScreen call in the same
 * test.
 */
package com.renvomex.jinlebao.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.home.redpacket.FindRedPacketActivity;
import com.renvomex.jinlebao.ui.mine.red.ExchangeRedPacketActivity;
import com.renvomex.jinlebao.ui.mine.red.MyRedPacketActivity;
import com.renvomex.jinlebao.ui.mine.red.RedPacketManagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Red packets: the shake, the packet manager, exchange codes and my packets. */
public class MineRedPacketTest extends MineTestBase {

    /**
     * Set anew by each shakeScreen call, and shake() stamps its events with whichever sensor was
     * added last.
     */
    private Sensor accelerometer;

    /**
     * Fetched from the application context on each call, so the sensor added here and the
     * listeners checked later go through the same system service.
     */
    private SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /** FindRedPacketActivity with an accelerometer on the device, once redCheck has answered. */
    private FindRedPacketActivity shakeScreen(MainActivity main) {
        // Added before the screen opens so the screen has an accelerometer to register against
        // when it resumes.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
        FindRedPacketActivity find;
        // A non-null main reaches the screen by tapping the red-packet button, the way a user
        // does. Null starts it directly with no intent.
        if (main != null) {
            main.findViewById(R.id.redPacketBtn).performClick();
            find = next(main, FindRedPacketActivity.class);
        } else {
            find = start(FindRedPacketActivity.class, null);
        }
        // Ready only once both the listener is registered and the time line holds some text, which
        // the check's answer puts there.
        waitFor(() -> shadowOf(sensors()).hasListener(find) && text(find, R.id.timeTv).length() > 0);
        return find;
    }

    /**
     * One reading of 20 on x with gravity on z, well above the resting 9.8 of gravity alone, which
     * the screen treats as a shake. The timestamp is the same fixed 1 on every call.
     */
    private void shake() {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{20f, 0f, 9.8f}).setTimestamp(1).build());
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(FindRedPacketActivity find, int id) {
        return find.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aShakeWinsAPacketUntilTheDaysChancesAreUsedThenCloses() {
        // The shake needs a user, and the day's chances used up below belong to this login.
        logIn();
        FindRedPacketActivity find = shakeScreen(start(MainActivity.class, null));
        assertEquals("活动已经开始赶紧开始摇一摇吧", text(find, R.id.timeTv));
        shake();
        SoundPool sound = ReflectionHelpers.getField(find, "soundPool");
        assertFalse(shadowOf(sound).wasResourcePlayed(R.raw.rock)); // a sound not loaded yet is not played
        // Reporting the load only after the shake shows that a shake made while the sound was
        // loading is remembered and played once loading completes.
        shadowOf(sound).notifyResourceLoaded(R.raw.rock, true);
        assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.rock));
        // The win appears only after the server answers, hence the wait rather than an immediate
        // check.
        waitFor(() -> shown(find, R.id.findRedPacketLy));
        assertTrue(text(find, R.id.titleTv).startsWith("恭喜您获得"));
        assertTrue(text(find, R.id.moneyTv).matches("\\d+元"));
        // Tapping the dimmed background closes the result, and it must hide both the card and the
        // background itself.
        find.findViewById(R.id.bgIv).performClick();
        assertTrue(!shown(find, R.id.findRedPacketLy) && !shown(find, R.id.bgIv));
        // Three more shakes. Each one either wins, and its card is closed so the next shake can
        // show again, or reports no packet. By the last shake the chances must be gone, so the
        // loop ends on the no-packet card.
        for (int i = 0; i < 3; i++) {
            shake();
            // Waiting for either card keeps the loop independent of how many chances the seed
            // gives.
            waitFor(() -> shown(find, R.id.findRedPacketLy) || shown(find, R.id.notFindRedPacketLy));
            if (shown(find, R.id.findRedPacketLy)) {
                find.findViewById(R.id.bgIv).performClick();
            }
        }
        assertTrue(shown(find, R.id.notFindRedPacketLy));
        assertSame(sound, ReflectionHelpers.getField(find, "soundPool")); // one pool for every shake
        assertEquals("今天的机会已用完，明天再来吧", text(find, R.id.notFindTitleTv));
        // Closing from the no-packet card finishes the activity.
        click(find, R.id.closeBtn);
        waitFor(find::isFinishing);
    }

    @Test
    public void theShakeWaitsForTheActivityStart() {
        logIn();
        // A start time 3725 s ahead is 1 h 2 min 5 s. A second or more may pass before the first
        // tick, so the seconds digit is only bounded to 0–5.
        server.setRedTime(String.valueOf(System.currentTimeMillis() / 1000 + 3725));
        FindRedPacketActivity find = shakeScreen(null);
        String first = text(find, R.id.timeTv);
        assertTrue(first, first.matches("还有1小时2分钟[0-5]秒开始"));
        // Two seconds of main-looper time must change the text, which shows the countdown is
        // driven by ticks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(!first.equals(text(find, R.id.timeTv)));
        // Before the start time, a shake shows neither card.
        shake();
        settle();
        assertTrue(!shown(find, R.id.findRedPacketLy) && !shown(find, R.id.notFindRedPacketLy));

        // 2 × 86400 + 60 = 172860 s, which is 2.0007 days, so the text switches to its day-count
        // form and begins with 2.0.
        server.setRedTime(String.valueOf(System.currentTimeMillis() / 1000 + 2 * 86400 + 60));
        assertTrue(text(shakeScreen(null), R.id.timeTv).startsWith("距离抢红包还有2.0"));
        // An empty start time gives the not-started message instead of any countdown.
        server.setRedTime("");
        assertEquals("红包活动暂未开始,敬请期待", text(shakeScreen(null), R.id.timeTv));
    }

    @Test
    public void theShakeAndTheCountdownAreWatchedOnlyWhileTheScreenIsShown() {
        // The start time is in the future so the countdown keeps ticking and can be watched after
        // destroy.
        server.setRedTime(String.valueOf(System.currentTimeMillis() / 1000 + 3725));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<FindRedPacketActivity> controller;
        synchronized (ReflectionHelpers.getField(server, "shop")) { // the check answers once the screen is paused
            // setup() runs create, start and resume, so the listener is registered once and then
            // removed by pause before the test looks.
            controller = Robolectric.buildActivity(FindRedPacketActivity.class).setup().pause();
        }
        FindRedPacketActivity find = controller.get();
        waitFor(() -> text(find, R.id.timeTv).length() > 0);
        // The reply lands while the screen is paused, and the screen must not register the
        // listener on its own.
        assertFalse(shadowOf(sensors()).hasListener(find));
        controller.resume();
        assertTrue(shadowOf(sensors()).hasListener(find));
        controller.pause();
        assertFalse(shadowOf(sensors()).hasListener(find));
        controller.resume();
        assertTrue(shadowOf(sensors()).hasListener(find));

        // After destroy the countdown must stop, so two more seconds of looper time leave the text
        // unchanged.
        controller.pause().stop().destroy();
        String left = text(find, R.id.timeTv);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(left, text(find, R.id.timeTv));
    }

    @Test
    public void aCashPacketExchangedFromACodeIsActivatedAndTheUsedOnesShowInHistory() {
        MineActivity mine = openMine();
        click(mine, R.id.activity_account_red_layout);
        RedPacketManagerActivity manager = next(mine, RedPacketManagerActivity.class);
        click(manager, R.id.exchangeRedPacketTv);
        ExchangeRedPacketActivity exchange = next(manager, ExchangeRedPacketActivity.class);
        // Takes the second seeded code (index 1) from the server's own seed data rather than a
        // literal. It is the one that yields the cash packet activated below.
        String code = server.seed().getAsJsonArray("exchange_codes").get(1).getAsJsonObject().get("red_code").getAsString();
        type(exchange, R.id.numEt, code);
        click(exchange, R.id.submitBtn);
        snackShows(exchange, "红包兑换成功,请在我的红包下查看");
        // A successful exchange empties the input field.
        assertEquals("", text(exchange, R.id.numEt));

        click(manager, R.id.myRedPacketTv);
        MyRedPacketActivity mine2 = next(manager, MyRedPacketActivity.class);
        ListView list = (ListView) mine2.findViewById(R.id.redLv);
        // The screen opens on its default tab with one packet, before the cash tab is chosen.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("注:代金券红包将在24小时内过期咯~", ((TextView) row(list, 0).findViewById(R.id.hintTv)).getText().toString());
        click(mine2, R.id.cashLy);
        // All three conditions are awaited together because the tab switch reloads the list, and
        // the count alone could still come from the old tab's row.
        waitFor(() -> list.getAdapter().getCount() == 1 && text(mine2, R.id.titleTv).equals("我的红包")
                && ((TextView) row(list, 0).findViewById(R.id.nameTv)).getText().toString().equals("现金红包")
                && row(list, 0).findViewById(R.id.cashLeftLy).getVisibility() == View.VISIBLE);
        row(list, 0).findViewById(R.id.activateBtn).performClick();
        snackShows(mine2, "激活成功");
        // An activated packet leaves the list at once.
        assertEquals(0, list.getAdapter().getCount());
        MineActivity balance = start(MineActivity.class, null);
        // A fresh Mine screen reads the balance anew: 508.00 is the seed's 500.00 plus the 8 the
        // cash packet added.
        waitFor(() -> text(balance, R.id.activity_account_money).equals("508.00￥"));

        click(mine2, R.id.rightTitleTv);
        MyRedPacketActivity history = next(mine2, MyRedPacketActivity.class);
        assertEquals("历史红包", text(history, R.id.titleTv));
        waitForReplies(); // the voucher tab's reply, or it could land after the cash tab's
        click(history, R.id.cashLy);
        ListView used = (ListView) history.findViewById(R.id.redLv);
        waitFor(() -> used.getAdapter() != null && used.getAdapter().getCount() == 2);
        assertEquals("注:已经是不可用的咯~", ((TextView) row(used, 0).findViewById(R.id.hintTv)).getText().toString());
    }

    @Test
    public void anExchangeNeedsACodeThatIsValidAndNotYetUsed() {
        logIn();
        ExchangeRedPacketActivity exchange = start(ExchangeRedPacketActivity.class, null);
        // An empty field is refused before any request is made.
        click(exchange, R.id.submitBtn);
        snackShows(exchange, "请输入兑换码");
        type(exchange, R.id.numEt, "NOPE");
        click(exchange, R.id.submitBtn);
        snackShows(exchange, "兑换码无效");
        // A refused code stays in the field, unlike an accepted one.
        assertEquals("NOPE", text(exchange, R.id.numEt));
        // This literal code must exist in the server's seed. The first submit is accepted, which
        // the emptied field shows, and a second submit of the same code is refused as already
        // used.
        type(exchange, R.id.numEt, "JLB2026");
        click(exchange, R.id.submitBtn);
        waitFor(() -> text(exchange, R.id.numEt).isEmpty());
        type(exchange, R.id.numEt, "JLB2026");
        click(exchange, R.id.submitBtn);
        snackShows(exchange, "您已兑换过该兑换码");
    }
}
