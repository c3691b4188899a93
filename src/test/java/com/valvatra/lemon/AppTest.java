package com.valvatra.lemon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valvatra.lemon.activity.LoginActivity;
import com.valvatra.lemon.activity.MainActivity;
import com.valvatra.lemon.activity.ProductdetailsActivity;
import com.valvatra.lemon.activity.SearchActivity;
import com.valvatra.lemon.activity.SplashActivity;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.utils.SPUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/**
 * Base of the app's tests: a fresh stub server per test (reached through the JVM's HTTP proxy
 * setting), and the few moves a user makes: start from the launcher, follow the screen that an
 * action opens, wait for the server's reply.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
        MyApplication.user = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: Volley and UIL reply from their own threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the app's own clock run on, for delays and animations. */
    public static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Starts the launcher activity; with a guide already seen, it moves on to the main screen. */
    public static MainActivity startApp() {
        SPUtils.put(RuntimeEnvironment.getApplication(), "isfirst", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(2500);
        return (MainActivity) next(splash);
    }

    public static final String DEMO_PHONE = "13800000000";
    public static final String DEMO_PWD = "123456";

    /**
     * Starts the app and logs the demo user in through the My tab's login screen with auto login
     * ticked, as a user would; returns the main screen, logged in.
     */
    public static MainActivity startLoggedIn() {
        MainActivity main = startApp();
        click(main, R.id.id_indicator_four);
        click(main, R.id.my_login);
        LoginActivity login = (LoginActivity) next(main);
        type(login, R.id.et_name, DEMO_PHONE);
        type(login, R.id.et_pwd, DEMO_PWD);
        click(login, R.id.auto_login);
        click(login, R.id.login);
        await(login::isFinishing);
        returnResult(main, login);
        return main;
    }

    /** Builds and shows the activity that the given one started last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return open(intent);
    }

    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result that {@code child} set back to {@code parent}, as the system does on finish. */
    public static void returnResult(Activity parent, Activity child) {
        Intent started = child.getIntent();
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V view(Activity a, int id) {
        V v = (V) a.findViewById(id);
        assertNotNull("no view " + id, v);
        return v;
    }

    public static String text(Activity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    public static void click(Activity a, int id) {
        assertTrue(view(a, id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity a, int id, String s) {
        ((TextView) view(a, id)).setText(s);
    }

    /** Taps entry i of the My tab's grid and opens the screen it starts. */
    public static Activity myEntry(MainActivity main, int i) {
        click(main, R.id.id_indicator_four);
        GridView grid = view(main, R.id.gv_my);
        grid.performItemClick(grid.getChildAt(i), i, i);
        return next(main);
    }

    /** Finds the product by its full name on the search screen and opens its detail. */
    public static ProductdetailsActivity productDetail(MainActivity main, String name) {
        click(main, R.id.id_indicator_one);
        click(main, R.id.et_search);
        SearchActivity search = (SearchActivity) next(main);
        RecyclerView list = view(search, R.id.recyclerview);
        await(() -> list.getAdapter().getItemCount() == 10);
        type(search, R.id.et_search, name);
        click(search, R.id.btn_search);
        await(() -> list.getAdapter().getItemCount() == 1);
        idleFor(10);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ProductdetailsActivity detail = (ProductdetailsActivity) next(search);
        await(() -> text(detail, R.id.content_product_name).equals(name));
        return detail;
    }

    /** The list inside a PullToRefreshListView; child 0 is its (collapsed) pull header. */
    public static ListView inner(Activity a, int id) {
        return (ListView) ((ViewGroup) view(a, id)).getChildAt(0);
    }

    /** A finger dragged over a view from one point to another. */
    public static void drag(View v, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        idleFor(10);
    }

    /** Drags a list down by 150dp from its top, as a pull to refresh. */
    public static void pullDown(View v) {
        float d = v.getResources().getDisplayMetrics().density;
        drag(v, 50 * d, 10 * d, 50 * d, 160 * d);
    }

    /** Drags row i of a swipe-menu list to the left to open its menu, then taps the first button (删除). */
    public static void swipeDelete(ListView list, int i) {
        ViewGroup row = (ViewGroup) list.getChildAt(i);
        float y = row.getTop() + row.getHeight() / 2f;
        drag(list, 300, y, 50, y);
        assertTrue(((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick());
    }

    /**
     * Makes the server hold an endpoint's change back for a second, answering other requests
     * meanwhile, as a slow network may: a list reloaded before the change's reply shows the old state.
     */
    @SuppressWarnings("unchecked")
    public static void answerLate(StubServer server, String endpoint) throws Exception {
        Field routes = StubServer.class.getDeclaredField("routes");
        Field db = StubServer.class.getDeclaredField("db");
        routes.setAccessible(true);
        db.setAccessible(true);
        Map<String, Object> map = (Map<String, Object>) routes.get(server);
        Object lock = db.get(server);
        Object original = map.get(endpoint);
        Class<?> type = Class.forName("stub.server.Api$Endpoint");
        Method call = type.getDeclaredMethod("call", JsonObject.class);
        call.setAccessible(true);
        map.put(endpoint, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            lock.wait(1000);
            return call.invoke(original, args);
        }));
    }

    /** All text shown under a view, for checks of what a screen shows. */
    public static String allText(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                sb.append(allText(g.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
