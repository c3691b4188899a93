/*
 * Tests the four-tab My orders screen against the stub server. Each tab lists the user's orders in
 * one state, and a failed pull down ends its refresh on every tab. With forty orders added, each
 * tab pages in tens and reloads on pull down, and a row opens its order and acts on it. tab
 * switches to a tab and waits for its list to hold the expected rows plus the header. state reads
 * an order's stored state straight from the server's database.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import java.util.Objects;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MyOrderActivityTest extends AppTest {

    /**
     * TABS and LISTS match by index, entry i being a tab button and its list, in the order 待付款,
     * 已付款, 已完成, 已取消.
     */
    private static final int[] TABS = {R.id.myorder_applying, R.id.myorder_transport, R.id.myorder_complete, R.id.myorder_cancel};
    private static final int[] LISTS = {R.id.applying_content, R.id.transport_list, R.id.complete_list, R.id.cancel_list};

    private static MyOrderActivity open() {
        MainActivity main = startLoggedIn();
        return (MyOrderActivity) myEntry(main, 0);
    }

    /** The tab's order list (its header row counts as one). */
    private static ListView tab(MyOrderActivity orders, int i, int rows) {
        click(orders, TABS[i]);
        ListView list = inner(orders, LISTS[i]);
        // getCount includes the header, so a tab of two orders waits for 3.
        await(() -> list.getCount() == rows + 1);
        idleFor(100);
        return list;
    }

    private static void drag(ListView list, float dy) {
        // Centres the drag on the list: for dy 200 the finger goes from height/2 - 100 to height/2
        // + 100, and a negative dy drags up.
        float y = list.getHeight() / 2f - dy / 2;
        drag(list, 100, y, 100, y + dy);
    }

    /** The stored state of an order, null once it is deleted. */
    private String state(int id) {
        for (JsonElement e : server.db().getAsJsonArray("orders")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject().get("orderstate").getAsString();
            }
        }
        return null;
    }

    @Test
    public void theFourTabsListTheUsersOrdersByState() {
        MyOrderActivity orders = open();
        String[] shown = {
                "订单号：202612170805000006\n待付款\n蜂蜜柚子茶 1kg\n¥45.00\nx1\n合计：¥45.00\n付款\n取消订单\n订单号：202612161930000005",
                "订单号：202612121120000004\n已付款\n安岳黄柠檬 5斤装\n¥39.90\nx2\n合计：¥79.80\n确认收货",
                "订单号：202611281015000001\n已完成\n港式柠檬茶 250ml*24盒\n¥58.00\nx1\n评价\n柠檬干 200g",
                "订单号：202612021640000002\n已取消\n智利车厘子 2斤装"};
        // Two unpaid orders and one in each of the other tabs.
        int[] rows = {2, 1, 1, 1};
        for (int i = 0; i < 4; i++) {
            String text = allText(tab(orders, i, rows[i]));
            assertTrue(text, text.contains(shown[i]));
        }
    }

    @Test
    public void aPullDownThatFailsEndsItsRefreshOnEachTab() {
        MyOrderActivity orders = open();
        int[] rows = {2, 1, 1, 1};
        for (int i = 0; i < 4; i++) {
            tab(orders, i, rows[i]);
        }
        // Every tab was loaded once before the server stops, so tab still finds its rows while
        // each reload fails.
        server.stop();
        for (int i = 0; i < 4; i++) {
            ListView list = tab(orders, i, rows[i]);
            ShadowToast.reset();
            // two drags, as the paging test below pulls down
            drag(list, 200);
            drag(list, 200);
            // the error shows and the header offers the pull again, so the user can pull once more
            await(() -> toast() != null && allText(list).startsWith("下拉刷新"));
        }
    }

    @Test
    public void pullUpAppendsTheNextTenPullDownReloadsAndRowsActOnTheOrderTheyShow() {
        String[] states = {"1", "3", "5", "4"};
        // i / 10 sends orders 100–109 to state 1, 110–119 to 3, 120–129 to 5 and 130–139 to 4, ten
        // more per tab than its seed orders.
        for (int i = 0; i < 40; i++) {
            server.db().getAsJsonArray("orders").add(JsonParser.parseString("{id:" + (100 + i)
                    + ",userid:1,ordernumber:'N" + i + "',orderstate:'" + states[i / 10]
                    + "',paytype:'2',realprice:'10.00',downmoney:'0',items:[{shopid:1,count:1}]}"));
        }
        MyOrderActivity orders = open();
        // the oldest order of each tab, on page 2; the row button that changes it; its state after
        int[] last = {5, 4, 1, 2};
        // Per tab, the row button pressed on that tab's oldest seed order (last), and the stored
        // state expected after it; null means state finds no order, so it was deleted.
        int[] button = {R.id.other, R.id.apply, R.id.other, R.id.apply};
        String[] after = {"4", "5", null, null};
        // Each tab's total once page 2 is in; a first page of ten leaves the rest, two or one, for
        // page 2.
        int[] all = {12, 11, 12, 12};
        for (int t = 0; t < 4; t++) {
            final int i = t;
            ListView list = tab(orders, i, 10);
            // Row 10 is the end of the first page, so the upward drag that follows loads page 2.
            list.setSelection(10);
            idleFor(100);
            drag(list, -200);
            await(() -> list.getCount() == all[i] + 1);
            // Only tab 0 also checks that a pull down from the top reloads page one alone (11 =
            // header + 10) and that paging again gives 13 = 12 + 1.
            if (i == 0) {
                // to the top, then a pull down
                list.setSelection(0);
                idleFor(100);
                drag(list, 200);
                drag(list, 200);
                await(() -> list.getCount() == 11);
                list.setSelection(10);
                idleFor(100);
                drag(list, -200);
                await(() -> list.getCount() == 13);
            }
            list.setSelection(all[i]);
            idleFor(100);
            // Only visible rows are children, so the child index is the adapter position less the
            // first visible position.
            View row = list.getChildAt(all[i] - list.getFirstVisiblePosition());
            // The click starts the order detail, whose orderid extra must be that tab's oldest
            // seed order.
            list.performItemClick(row, all[i], all[i]);
            assertEquals(last[i], shadowOf(orders).getNextStartedActivity().getIntExtra("orderid", 0));

            assertTrue(row.findViewById(button[i]).performClick());
            // When the button asks for confirmation in a dialog, its positive button confirms.
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            if (confirm != null && confirm.isShowing()) {
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // the list reloads from page 1
            await(() -> list.getCount() == 11 && Objects.equals(state(last[i]), after[i]));
            // After the reload the first row is N(10*i+9), e.g. N19 on tab 1.
            assertTrue(allText(list).startsWith("下拉刷新\n订单号：N" + (10 * i + 9)));
        }
    }
}
