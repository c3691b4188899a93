/*
 * Seeds thirteen more points records into the stub server's database, opens the points screen
 * logged in, and checks the first page in newest-first order before pulling up for the rest. It
 * then scrolls back to the top by dragging and runs the shared failing-then-fresh pull down.
 * pullUp and pullDownFailingThenAgain come from the coupon test. The shared server field is
 * replaced by the fresh server that the pull down returns.
 */
package com.valvatra.lemon.activity;

import static com.valvatra.lemon.activity.MyCouponActivityTest.pullDownFailingThenAgain;
import static com.valvatra.lemon.activity.MyCouponActivityTest.pullUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyIntegralActivityTest extends AppTest {

    @Test
    public void listsThePointsRecordsNewestFirstAndPullingUpAtTheEndAddsTheNextPage() {
        // eight more records than the seed's five, so that there is a second page
        JsonArray records = server.db().getAsJsonArray("integrals");
        // Records 101 to 108 get days 01 to 08, so i stays one digit and each date string stays
        // well formed; the +8 record of the 8th is the newest.
        for (int i = 1; i <= 8; i++) {
            JsonObject r = new JsonObject();
            r.addProperty("id", 100 + i);
            r.addProperty("userid", 1);
            r.addProperty("score", "+" + i);
            r.addProperty("remark", "每日签到");
            r.addProperty("time", "2026-12-0" + i + " 08:00:00");
            records.add(r);
        }
        MainActivity main = startLoggedIn();
        click(main, R.id.tv_credit);
        Activity points = next(main);
        ListView list = inner(points, R.id.mpull_to_regresh_listview);
        // 1 + 10 is the header row plus a first page of ten of the thirteen records.
        await(() -> list.getAdapter().getCount() == 1 + 10);
        assertEquals("每日签到\n+8\n2026-12-08 08:00:00\n", allText(list.getChildAt(1)));

        // Selecting row 10 puts the list at its end, where pullUp's drag starts; idleFor(0) lets
        // the layout settle first.
        list.setSelection(10);
        idleFor(0);
        pullUp(list);
        assertEquals(1 + 13, list.getAdapter().getCount());
        list.setSelection(13);
        idleFor(0);
        assertTrue(allText(list.getChildAt(list.getChildCount() - 1)).contains("新用户注册奖励"));

        // back to the top with the finger, a pull down that fails, then one more: the fresh server's five
        for (int i = 0; i < 10 && list.canScrollList(-1); i++) {
            // Each drag moves the finger down 400 pixels to scroll back toward the top, for at
            // most ten tries, stopping once the list cannot scroll up.
            drag(list, 200, 100, 200, 500);
            idleFor(100);
        }
        server = pullDownFailingThenAgain(server, list);
        // The fresh server holds only its own five records, not the thirteen added to the stopped
        // one.
        await(() -> list.getAdapter().getCount() == 1 + 5);
    }
}
