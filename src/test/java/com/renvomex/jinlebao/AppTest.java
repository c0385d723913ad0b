package com.renvomex.jinlebao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.android.volley.Request;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.stub.ShopServer;
import com.renvomex.jinlebao.ui.home.HomeActivity;
import com.renvomex.jinlebao.ui.mine.MineActivity;
import com.renvomex.jinlebao.ui.start.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: a fresh stub shop server for each test, reached through the JVM's proxy
 * settings (the app keeps its own URLs), and helpers that wait for the app's background replies.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "a123456";

    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // The support library's SnackbarManager is a static that outlives a test: a Snackbar still
        // showing when the last test ended (its window gone) would hold back every later one.
        Class<?> snackbars = Class.forName("android.support.design.widget.SnackbarManager");
        java.lang.reflect.Method instance = snackbars.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        for (String name : new String[]{"mCurrentSnackbar", "mNextSnackbar"}) {
            java.lang.reflect.Field f = snackbars.getDeclaredField(name);
            f.setAccessible(true);
            f.set(instance.invoke(null), null);
        }
    }

    /** The activities this test built: their location clients are stopped at its end. */
    private final List<Activity> started = new ArrayList<>();

    @After
    public void stopServer() {
        // requests still in flight would answer into the next test (a 400 there logs it out)
        Set<Request<?>> inFlight = inFlight();
        synchronized (inFlight) {
            for (Request<?> request : inFlight) {
                request.cancel();
            }
            inFlight.clear(); // their answers, posted to this test's main looper, are dropped with it
        }
        for (Activity activity : started) {
            // a location client left running (no fix came) would answer the next test's client
            for (Field field : activity.getClass().getDeclaredFields()) {
                if (field.getType() == AMapLocationClient.class) {
                    try {
                        field.setAccessible(true);
                        AMapLocationClient client = (AMapLocationClient) field.get(activity);
                        if (client != null) {
                            client.onDestroy();
                        }
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        server.stop();
    }

    /** The app's requests sent and not yet answered on the main thread. */
    private static Set<Request<?>> inFlight() {
        return ReflectionHelpers.getField(HttpClient.getInstance().getRequestQueue(), "current");
    }

    /** Waits until every request the app sent has been answered. */
    protected void waitForReplies() {
        try {
            waitFor(() -> {
                synchronized (inFlight()) {
                    return inFlight().isEmpty();
                }
            });
        } catch (AssertionError e) {
            List<String> urls = new ArrayList<>();
            synchronized (inFlight()) {
                for (Request<?> request : inFlight()) {
                    try {
                        urls.add(request.getUrl() + (request.isCanceled() ? " (cancelled)" : ""));
                    } catch (Exception urlError) {
                        urls.add(String.valueOf(urlError));
                    }
                }
            }
            throw new AssertionError("no reply yet: " + urls);
        }
    }

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (replies come from other threads). */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the requests in flight answer. */
    protected void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type,
                intent == null ? new Intent(app(), type) : intent.setClass(app(), type));
        started.add(controller.get());
        return controller.setup().get();
    }

    /** The activity that the given one started last, built and shown. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), type.getName().equals(intent.getComponent().getClassName()));
        return start(type, intent);
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("not enabled: " + activity.getResources().getResourceEntryName(id), view.isEnabled());
        view.performClick();
    }

    /** Logs the seed user in through LoginActivity, as the app does. */
    protected void logIn() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.activity_login_input_phone, PHONE);
        type(login, R.id.activity_login_input_password, PASSWORD);
        click(login, R.id.activity_login_btn_login);
        waitFor(() -> !JinLeBao.getInstance().getToken().isEmpty());
    }

    /** A GPS fix that AMap's location client, listening to the LocationManager, receives. */
    protected void gpsFix(double lat, double lng) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // AMap registers its GPS listener on a thread of its own: a fix sent before that is lost
        waitFor(() -> !shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
    }

    /** Test setup straight through the stub server's API (not through the app): its reply's data. */
    protected com.google.gson.JsonObject api(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            com.google.gson.JsonObject r = new com.google.gson.JsonParser()
                    .parse(new java.io.InputStreamReader(in, "UTF-8")).getAsJsonObject();
            assertTrue(r.toString(), r.get("status").getAsInt() == 200);
            return r.getAsJsonObject("data");
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** MainActivity, then its home tab (Robolectric does not launch tab activities itself). */
    protected HomeActivity openHome() {
        start(MainActivity.class, null);
        return start(HomeActivity.class, null);
    }

    /** The seed user logged in, MainActivity, then its mine tab. */
    protected MineActivity openMine() {
        logIn();
        start(MainActivity.class, null);
        return start(MineActivity.class, null);
    }

    /** Store 1 and its address, as HomeActivity stores them for a fix in store 1. */
    protected void chooseStore() {
        JinLeBao.getInstance().setStore("1");
        JinLeBao.getInstance().setStoreAddress("上海市黄浦区人民大道120号");
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The views with this id under root, in tree order. */
    protected static List<View> all(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), id));
        }
        return found;
    }

    /** The row at the list position (headers included), laid out. */
    protected static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // a list not laid out yet has no child views: the row as its adapter binds it
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

    /** The text of the newest Snackbar in the activity's window, or "". */
    protected static String snack(Activity activity) {
        List<View> bars = all(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return bars.isEmpty() ? "" : ((TextView) bars.get(bars.size() - 1)).getText().toString();
    }

    /** Waits for the Snackbar with this text, then lets its time run out so that the next one can show. */
    protected void snackShows(Activity activity, String text) {
        waitFor(() -> snack(activity).equals(text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** A pull on the screen's SwipyRefreshLayout, as the user's gesture ends. */
    protected static void pull(Activity activity, SwipyRefreshLayoutDirection direction) {
        SwipyRefreshLayout layout = (SwipyRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh(direction);
    }
}
