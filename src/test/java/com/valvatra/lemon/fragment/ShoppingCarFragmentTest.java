/*
 * Exercises the cart tab (R.id.id_indicator_three) against the test server held by AppTest. The
 * first test covers the guest toast, the quantity buttons, ticking and the billing totals,
 * deleting a row by its swipe menu, reloading after the tab is left and reopened, and tick state
 * on reused row views. The second test checks that checkout refuses a ticked row whose count is
 * over stock, then sends the remaining ticked row to OrderformActivity. Row views are reached
 * through row(), which unwraps the swipe list wrapper, and tap() lets queued work run so that each
 * check sees the finished update.
 */
package com.valvatra.lemon.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.MainActivity;
import com.valvatra.lemon.activity.OrderformActivity;

import org.junit.Test;

public class ShoppingCarFragmentTest extends AppTest {

    /**
     * Opens the tab and waits until the adapter holds the expected rows and the list has laid out
     * that many child views, so that getChildAt(i) refers to row i.
     */
    private static ListView cart(MainActivity main, int rows) {
        click(main, R.id.id_indicator_three);
        ListView list = view(main, R.id.shoplists);
        await(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    /** The caller's row view inside the swipe row wrapper. */
    private static View row(ListView list, int i) {
        // Index 0 holds the caller's view because the swipe list wrapper adds it ahead of its
        // menu.
        return ((ViewGroup) list.getChildAt(i)).getChildAt(0);
    }

    private static String rowText(ListView list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    private static String bill(MainActivity main, int id) {
        return ((TextView) view(main, R.id.billing).findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int i, int id) {
        // performClick returns true only when a click listener ran, so a control with no listener
        // fails here. idleFor(100) then lets the work posted by the click finish.
        assertTrue(row(list, i).findViewById(id).performClick());
        idleFor(100);
    }

    @Test
    public void aGuestIsToldToLogInAUserChangesTicksAndDeletesCartRows() throws Exception {
        answerLate(server, "shoppingcartinterface/delshopfromshoppingcart");
        MainActivity guest = startApp();
        click(guest, R.id.id_indicator_three);
        assertEquals("你还未登录...", toast());

        MainActivity main = startLoggedIn();
        ListView list = cart(main, 3);
        assertEquals("安岳黄柠檬 5斤装", rowText(list, 0, R.id.shopcar_name));
        // Unit price 39.90 with a count of 2 gives the totals worked out below.
        assertEquals("¥39.90元", rowText(list, 0, R.id.realprice));
        assertEquals("2", rowText(list, 0, R.id.number));
        await(() -> ((ImageView) row(list, 0).findViewById(R.id.shopcar_image)).getDrawable() != null);

        tap(list, 0, R.id.add);
        assertEquals("3", rowText(list, 0, R.id.number));
        tap(list, 0, R.id.checkbox);
        // After one add, row 0 has count 3 and is the only ticked row: 3 × 39.90 = 119.70.
        assertEquals("应付总额：¥119.70", bill(main, R.id.realprice));
        tap(list, 0, R.id.remove);
        tap(list, 1, R.id.remove);
        // Each remove takes one off, so row 0 goes from 3 to 2 and row 1 ends at 1.
        assertEquals("2", rowText(list, 0, R.id.number));
        assertEquals("1", rowText(list, 1, R.id.number));

        tap(list, 1, R.id.checkbox);
        // Row 0 now adds 2 × 39.90 = 79.80, so ticking row 1 at count 1 raises the shown total by
        // 58.00, with a 34.00 promotion line beside it.
        assertEquals("应付总额：¥137.80", bill(main, R.id.realprice));
        assertEquals("促销活动抵消：¥34.00", bill(main, R.id.discount));

        // delete the first row by its swipe menu: gone from the stored cart, the list reloads after the reply
        swipeDelete(list, 0);
        // All three must hold at once: the stored cart has two entries, the list shows two rows,
        // and the success toast has appeared.
        await(() -> server.db().getAsJsonArray("carts").size() == 2 && list.getChildCount() == 2
                && "删除成功".equals(toast()));
        // The trailing comma limits the match to id 1, so an id such as 12 does not match.
        assertFalse(server.db().getAsJsonArray("carts").toString().contains("\"id\":1,"));
        assertFalse(allText(list).contains("安岳黄柠檬 5斤装"));

        // away and back: the list is laid out (next frame) before the reload arrives
        for (int shop = 2; shop <= 7; shop++) {
            // Adds carts with ids 12 to 17 for shops 2 to 7: six rows that, with the two left,
            // make the 8 awaited below.
            server.db().getAsJsonArray("carts").add(JsonParser.parseString(
                    "{id:" + (shop + 10) + ",userid:1,shopid:" + shop + ",count:1}"));
        }
        click(main, R.id.id_indicator_one);
        // performClick is used so that the loop below decides which queued tasks run.
        assertTrue(view(main, R.id.id_indicator_three).performClick());
        // Runs main-looper tasks one at a time and stops as soon as the adapter is empty, leaving
        // any tasks queued after that unrun.
        while (list.getAdapter().getCount() > 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Measures and lays out the whole window at its current size, as the next frame would,
        // while the reload is still pending; the list must then have no children.
        View d = main.getWindow().getDecorView();
        d.measure(MeasureSpec.makeMeasureSpec(d.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(d.getHeight(), MeasureSpec.EXACTLY));
        d.layout(0, 0, d.getWidth(), d.getHeight());
        assertEquals(0, list.getChildCount());
        await(() -> list.getAdapter().getCount() == 8);

        // a ticked row scrolled off hands its view to another row, which shows its own tick
        tap(list, 0, R.id.checkbox);
        // Scrolls down two list heights; with 8 rows, the first row leaves the screen and its view
        // can be reused for a later row.
        list.scrollListBy(list.getHeight() * 2);
        assertTrue(list.getFirstVisiblePosition() > 0);
        // Only row 0 was ticked, and it is now off screen, so every visible checkbox must be
        // clear.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(((CheckBox) row(list, i).findViewById(R.id.checkbox)).isChecked());
        }
    }

    @Test
    public void checkoutSendsTheTickedRowsToTheOrderFormAndRefusesACountOverStock() {
        MainActivity main = startLoggedIn();
        ListView list = cart(main, 3);
        tap(list, 0, R.id.checkbox);
        tap(list, 2, R.id.checkbox);
        click(main, R.id.btn_apply);
        // A refusal starts nothing, so there is no event to wait for; the test waits a fixed 1.5
        // seconds of wall time instead.
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        // Row 2's count is over its stock, so the toast names its item and no activity is started.
        assertEquals("柠檬鲜果礼盒 8斤装的库存不够，请重新选择数目", toast());
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Unticking row 2 leaves only row 0 ticked for the second checkout.
        tap(list, 2, R.id.checkbox);
        click(main, R.id.btn_apply);
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderformActivity.class.getName(), form.getComponent().getClassName());
        Bundle shops = form.getBundleExtra("shops");
        // A count of 2 and a realprice of 79.80 match row 0 alone at 2 × 39.90.
        assertEquals("2", shops.getString("count"));
        assertEquals("79.80", shops.getString("realprice"));
        assertTrue(shops.getString("shoplist").contains("安岳黄柠檬 5斤装"));
    }
}
