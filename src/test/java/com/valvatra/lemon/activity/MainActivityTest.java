/*
 * Covers the main screen's tabs: which fragment is visible after each tab tap, that recreating the
 * activity still shows one tab at a time, the home tab's content loaded from the test server, and
 * the saved-login restore and two-press back exit. Visibility is judged from the support fragment
 * manager's fragments that are not hidden, so the helpers also count the fragments the manager
 * restored by itself.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.fragment.CategoryFragment;
import com.valvatra.lemon.fragment.MainFragment;
import com.valvatra.lemon.fragment.MyFragment;
import com.valvatra.lemon.fragment.ShoppingCarFragment;
import com.valvatra.lemon.utils.SPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

    /**
     * Returns the class of the first fragment not hidden, in the manager's order, or null if all
     * are hidden; it cannot detect a second visible fragment, which is what allShown is for.
     */
    private static Class<?> shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f.getClass();
            }
        }
        return null;
    }

    /**
     * Collects every visible fragment class in manager order, so a test can assert that exactly
     * one tab is showing.
     */
    private static List<Class<?>> allShown(MainActivity main) {
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                shown.add(f.getClass());
            }
        }
        return shown;
    }

    @Test
    public void afterTheScreenIsRecreatedOneTabShowsAtATime() {
        // Sets the first-run flag to false before the splash is built.
        SPUtils.put(RuntimeEnvironment.getApplication(), "isfirst", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances 2500 ms so the splash has started its next activity, whose intent is then used
        // to build the main screen.
        idleFor(2500);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        // Tapping the category tab first means two fragments exist when the activity is recreated.
        click(c.get(), R.id.id_indicator_two);
        // as after a rotation: the fragment manager brings back the home and category tabs
        MainActivity main = c.recreate().get();
        // After recreation only the home tab shows, not the restored category tab as well.
        assertEquals(Arrays.asList(MainFragment.class), allShown(main));
        click(main, R.id.id_indicator_three);
        assertEquals(Arrays.asList(ShoppingCarFragment.class), allShown(main));
        // Three fragments after opening the cart: the two restored ones plus the cart, with
        // nothing duplicated.
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void theFourTabsSwitchBetweenHomeCategoryCartAndMy() {
        MainActivity main = startApp();
        assertEquals(MainFragment.class, shown(main));
        click(main, R.id.id_indicator_two);
        assertEquals(CategoryFragment.class, shown(main));
        click(main, R.id.id_indicator_three);
        assertEquals(ShoppingCarFragment.class, shown(main));
        click(main, R.id.id_indicator_four);
        assertEquals(MyFragment.class, shown(main));
        click(main, R.id.id_indicator_one);
        assertEquals(MainFragment.class, shown(main));
        // Each tab's fragment is created once and reused, so visiting all four tabs and returning
        // leaves four fragments.
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void homeShowsTheTypeBannerTheSecondBannerAndHotProductsFromTheServer() {
        MainActivity main = startApp();
        RecyclerView list = view(main, R.id.recyclerview);
        // Waits for more than the header item; the exact count asserted next is the header plus a
        // first page of fifteen.
        await(() -> list.getAdapter().getItemCount() > 1);
        // the header, then page 1 of the hot products
        assertEquals(1 + 15, list.getAdapter().getItemCount());
        // the best seller first
        assertTrue(allText(list).contains("冻干柠檬片 100g"));
        // The banner's first child is its ViewPager, and that pager's adapter count shows whether
        // any banner pages were loaded.
        android.support.v4.view.ViewPager banner = (android.support.v4.view.ViewPager)
                ((com.bigkoo.convenientbanner.ConvenientBanner<?>) view(main, R.id.convenientBanner)).getChildAt(0);
        assertTrue(banner.getAdapter().getCount() > 0);
        assertNotNull(((android.widget.ImageView) view(main, R.id.secondBanner)).getDrawable());
    }

    @Test
    public void aSavedLoginIsRestoredAtStartAndBackTwiceLeaves() {
        // Logging in once saves the login; clearing the in-memory user and starting again shows
        // the user is restored from storage.
        startLoggedIn();
        MyApplication.user = null;
        MainActivity main = startApp();
        assertEquals(DEMO_PHONE, MyApplication.user.getLoginname());

        // The first back press only warns with a toast, and the second one finishes the activity.
        main.onBackPressed();
        assertEquals("再点一次退出", toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
