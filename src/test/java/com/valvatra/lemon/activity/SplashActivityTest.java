package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Checks both launch paths of the splash screen. On the first run it waits past the splash delay
 * without leaving and shows the three-page guide. The exit button appears only on the last page,
 * and tapping it starts MainActivity. A second launch goes straight to MainActivity and finishes
 * itself, so whatever marks the first run must persist between the two activities.
 */
public class SplashActivityTest extends AppTest {

    @Test
    public void firstRunShowsTheGuideWhoseLastPageLeadsToMainLaterRunsGoStraightOn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 2.5 seconds covers the splash delay, so the absence of a started activity here is
        // meaningful.
        idleFor(2500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ConvenientBanner<?> guide = view(splash, R.id.convenientBanner);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(View.GONE, view(splash, R.id.first).getVisibility());
        // The banner's first child is its ViewPager.
        ViewPager pages = (ViewPager) guide.getChildAt(0);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(View.GONE, view(splash, R.id.out_splash).getVisibility());
        pages.setCurrentItem(1);
        pages.setCurrentItem(2);
        assertEquals(View.VISIBLE, view(splash, R.id.out_splash).getVisibility());
        click(splash, R.id.out_splash);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Built fresh within the same test, so only the stored first-run state differs from the
        // first launch.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(2500);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, again.isFinishing());
    }
}
