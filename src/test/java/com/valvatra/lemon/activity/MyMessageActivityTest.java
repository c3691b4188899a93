/*
 * Checks the unread count on both the My tab's grid entry and the home tab's message button, then
 * opens the notices and swipe-deletes the newest. It then checks that both counts are cleared and
 * that a later visit shows the three notices left. answerLate is set on the delete endpoint before
 * the app starts.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;

public class MyMessageActivityTest extends AppTest {

    /** The unread count on the My tab's 我的消息 entry, "" when none is shown. */
    private static String myBadge(MainActivity main) {
        GridView grid = view(main, R.id.gv_my);
        // Child 4 of the My grid is the 我的消息 entry, and item_number is its badge.
        TextView badge = (TextView) grid.getChildAt(4).findViewById(R.id.item_number);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static String homeBadge(MainActivity main) {
        // isShown is false when the view or any parent is hidden, so the badge reads "" while the
        // home tab is not on screen.
        return view(main, R.id.msgnumber).isShown() ? text(main, R.id.msgnumber) : "";
    }

    @Test
    public void theNoticesShowNewestFirstOpeningThemClearsBothCountsAndSwipeDeleteRemovesOne() throws Exception {
        answerLate(server, "membersysnoticeinterface/delmynotice");
        MainActivity main = startLoggedIn();
        await(() -> myBadge(main).equals("2"));
        click(main, R.id.id_indicator_one);
        await(() -> homeBadge(main).equals("2"));

        click(main, R.id.btn_msg);
        Activity messages = next(main);
        ListView list = view(messages, R.id.message_list);
        // Four notice rows: row 0 is the newest and row 3 the oldest.
        await(() -> list.getChildCount() == 4);
        assertTrue(allText(list.getChildAt(0)).startsWith("2026-12-16 10:00:00\n您有一张优惠券即将到期，请尽快使用。\n"));
        assertTrue(allText(list.getChildAt(3)).startsWith("2026-01-05 09:30:00\n"));
        // Deleting row 0 takes the 优惠券即将到期 notice off, leaving three rows.
        swipeDelete(list, 0);
        await(() -> list.getChildCount() == 3);
        assertFalse(allText(list).contains("优惠券即将到期"));

        // Opening the list clears the unread count, so each tab's badge is gone once that tab is
        // shown.
        click(main, R.id.id_indicator_four);
        await(() -> myBadge(main).isEmpty());
        click(main, R.id.id_indicator_one);
        await(() -> homeBadge(main).isEmpty());

        click(main, R.id.id_indicator_four);
        // Entry 4 of the My grid opens the notices again, and the deleted one stays gone.
        Activity again = myEntry(main, 4);
        ListView rows = view(again, R.id.message_list);
        await(() -> rows.getChildCount() == 3);
    }
}
