/*
 * Exercises the help list reached from settings. It loads twenty entries below a pull header row,
 * a pull up at the end appends the next page, and tapping a row opens that entry's detail. A pull
 * down at the top reloads the first page, and a title search narrows the list and survives a
 * failed reload. Expected titles, contents and the search count are read from the test server's
 * helps array.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;

public class HelpActivityTest extends AppTest {

    /** The row on screen whose text starts with the prefix. */
    private static View row(ListView list, String prefix) {
        // Checks only the rows currently laid out and returns the first whose text starts with the
        // prefix, or null when no row on screen matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (allText(list.getChildAt(i)).startsWith(prefix)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void pagesOfTwentyPullUpForMoreTapOpensTheEntryShownPullDownReloadsSearchByTitle() {
        MainActivity main = startApp();
        click(main, R.id.id_indicator_four);
        click(main, R.id.my_setting);
        Activity settings = next(main);
        click(settings, R.id.rl_help);
        Activity help = next(settings);
        ListView list = inner(help, R.id.help_list);
        // the pull header row, then the entries
        await(() -> list.getCount() == 1 + 20);

        list.setSelection(20);
        idleFor(100);
        // Dragging upward on the list once it is at its end is the pull up; 24 entries in all
        // means the second page added four.
        drag(list, 100, 400, 100, 100);
        await(() -> list.getCount() == 1 + 24);
        list.setSelection(24);
        idleFor(100);
        View shown = row(list, "22.");
        assertNotNull(shown);
        list.performItemClick(shown, list.getPositionForView(shown), 0);
        Activity detail = next(help);
        // Index 21 is the 22nd entry, matching the row whose text starts with "22.".
        JsonObject entry = server.db().getAsJsonArray("helps").get(21).getAsJsonObject();
        assertEquals(entry.get("title").getAsString(), text(detail, R.id.helpdetail_title));
        assertEquals(entry.get("content").getAsString(), text(detail, R.id.helpdetail_content));
        // The list row ends with the same content the detail screen shows.
        assertTrue(allText(shown).endsWith(entry.get("content").getAsString() + "\n"));

        // back to the top with the finger, then one more pull
        for (int i = 0; i < 30 && list.canScrollList(-1); i++) {
            drag(list, 100, 100, 100, 400);
            idleFor(100);
        }
        // One more downward drag once the list is at its top reloads it back to a single page of
        // twenty.
        drag(list, 100, 100, 100, 400);
        await(() -> list.getCount() == 1 + 20);

        type(help, R.id.search_et, "密码");
        click(help, R.id.search_btn);
        int found = 0;
        for (JsonElement h : server.db().getAsJsonArray("helps")) {
            found += h.getAsJsonObject().get("title").getAsString().contains("密码") ? 1 : 0;
        }
        // found counts the titles containing the search word and is copied to a final local so the
        // lambda below can read it.
        int expected = found;
        await(() -> list.getCount() == 1 + expected);

        // a pull down that fails, then one more: the search's entries again
        server = MyCouponActivityTest.pullDownFailingThenAgain(server, list);
        // The reload after the failure keeps the search, so the count matches the search results,
        // not the unfiltered first page.
        await(() -> list.getAdapter().getCount() == 1 + expected);
    }
}
