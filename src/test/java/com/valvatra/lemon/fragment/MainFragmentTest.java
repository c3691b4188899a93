/*
 * Tests the home tab. Its recycler holds a banner header and then 15 products per page, with 20
 * products in total. Pulling up appends page two and pulling down replaces the list with page one.
 * The message button needs a login, and a logged-in user sees an unread badge. Tapping the search
 * box or a product opens the matching screen. When offline, the copy cached from an earlier load
 * is shown even though the server has since renamed the products, and tapping a product only shows
 * a network toast. A reload that fails while the server is down keeps that cached copy available
 * for later offline use.
 */
package com.valvatra.lemon.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.MainActivity;
import com.valvatra.lemon.activity.MyMessageActivity;
import com.valvatra.lemon.activity.ProductdetailsActivity;
import com.valvatra.lemon.activity.SearchActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainFragmentTest extends AppTest {

    /**
     * Waits until the header plus a first page of 15 products is bound.
     */
    private static RecyclerView loadedList(MainActivity main) {
        RecyclerView list = view(main, R.id.recyclerview);
        await(() -> list.getAdapter().getItemCount() == 1 + 15);
        return list;
    }

    /**
     * Waits for the holder at that position to exist, then returns the first line of its text,
     * which is the product name.
     */
    private static String name(RecyclerView list, int position) {
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return allText(list.findViewHolderForAdapterPosition(position).itemView).split("\n")[0];
    }

    @Test
    public void pullUpAppendsPageTwoAndPullDownReloadsPageOne() {
        MainActivity main = startApp();
        RecyclerView list = loadedList(main);
        list.scrollToPosition(15);
        // page 2 holds items 16 to 20 of the 20 products
        await(() -> list.getAdapter().getItemCount() == 1 + 20);
        list.scrollToPosition(20);
        idleFor(10);
        assertEquals("安岳柠檬特产礼包", name(list, 20));

        list.scrollToPosition(0);
        idleFor(10);
        pullDown(list);
        await(() -> list.getAdapter().getItemCount() == 1 + 15);
        // Waiting and checking again confirms the reload replaced the list rather than appending
        // to it.
        idleFor(500);
        assertEquals(1 + 15, list.getAdapter().getItemCount());
        assertEquals("冻干柠檬片 100g", name(list, 1));
    }

    @Test
    public void theMessageButtonWantsALoginAndTheBadgeShowsTheUnreadCount() {
        MainActivity guest = startApp();
        loadedList(guest);
        // The unread badge stays hidden for a guest.
        assertEquals(View.GONE, view(guest, R.id.msgnumber).getVisibility());
        click(guest, R.id.btn_msg);
        assertEquals("请登录", toast());
        assertNull(shadowOf(guest).getNextStartedActivity());

        MainActivity main = startLoggedIn();
        // Re-selecting the first tab on the logged-in instance is what the test relies on to show
        // the badge, which reports 2 unread messages.
        click(main, R.id.id_indicator_one);
        await(() -> view(main, R.id.msgnumber).getVisibility() == View.VISIBLE);
        assertEquals("2", text(main, R.id.msgnumber));
        click(main, R.id.btn_msg);
        assertTrue(next(main) instanceof MyMessageActivity);
    }

    @Test
    public void searchOpensTheSearchScreenAndAProductItsDetail() {
        MainActivity main = startApp();
        RecyclerView list = loadedList(main);
        click(main, R.id.et_search);
        assertTrue(next(main) instanceof SearchActivity);

        // Position 0 is the banner, so position 2 is the second product, whose id is 4.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductdetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(4, detail.getIntExtra("detailId", 0));
    }

    @Test
    public void offlineTheCachedCopyIsShownAndNothingOpens() {
        loadedList(startApp());
        // Renaming every product on the server means any fresh fetch would show "改名了", so not
        // seeing it proves the cache was used.
        for (JsonElement p : server.db().getAsJsonArray("products")) {
            p.getAsJsonObject().addProperty("shopname", "改名了");
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app is put offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity main = startApp();
        RecyclerView list = view(main, R.id.recyclerview);
        idleFor(100);
        // Only the cached copy can supply these 15 items and the banner.
        assertEquals(1 + 15, list.getAdapter().getItemCount());
        assertEquals("冻干柠檬片 100g", name(list, 1));
        // the three top types' pages, one dot each
        assertEquals(3, ((ViewGroup) ((ViewGroup) view(main, R.id.convenientBanner)).getChildAt(1)).getChildCount());

        // While offline, a tap shows a toast and starts nothing.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("请检查网络", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(allText(list).contains("改名了"));
    }

    @Test
    public void aFailedReloadKeepsTheCachedCopyForLaterOfflineUse() {
        MainActivity main = startApp();
        RecyclerView list = loadedList(main);
        // With the server stopped, the tab switches cause reloads that fail; the test then goes
        // offline to check that those failures did not overwrite the cached copy.
        server.stop();
        click(main, R.id.id_indicator_two);
        click(main, R.id.id_indicator_one);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        click(main, R.id.id_indicator_two);
        click(main, R.id.id_indicator_one);
        // The list still holds the first page from the cache after the failed reloads.
        assertEquals(1 + 15, list.getAdapter().getItemCount());
        assertEquals("冻干柠檬片 100g", name(list, 1));
    }
}
