/*
 * Opens the completed tab of the logged-in user's orders and taps "buy again" on its one order,
 * then checks that the order form lists that order's products with their prices and quantities.
 */
package com.valvatra.lemon.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.MainActivity;
import com.valvatra.lemon.activity.MyOrderActivity;

import org.junit.Test;

public class CompleteFragmentTest extends AppTest {

    @Test
    public void buyingACompletedOrderAgainOpensTheOrderFormWithItsProducts() {
        MainActivity main = startLoggedIn();
        MyOrderActivity orders = (MyOrderActivity) myEntry(main, 0);
        click(orders, R.id.myorder_complete);
        ListView list = inner(orders, R.id.complete_list);
        // Two entries: the header row plus the single completed order.
        await(() -> list.getCount() == 2);
        idleFor(100);
        // Child indices are relative to the first visible position, so this picks adapter position
        // 1, the order after the header.
        assertTrue(list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.apply).performClick());
        await(() -> shadowOf(orders).peekNextStartedActivity() != null);
        android.app.Activity form = next(orders);
        // The quantities 1 and 3 make the total of 4 items.
        assertEquals("共4件商品", text(form, R.id.shop_count_number));
        String shown = allText(view(form, R.id.shoporderlist));
        // Each line shows index and name, then unit price, then quantity.
        assertTrue(shown, shown.contains("1、港式柠檬茶 250ml*24盒\n¥72.00元\n*1\n2、柠檬干 200g\n¥25.00元\n*3"));
    }
}
