/*
 * Drives the fourth tab of MainActivity (R.id.id_indicator_four) with the AppTest helpers, first
 * as a guest and then as a logged-in user. For a guest it expects zero counts, a "请先登录" toast from
 * the protected entries, and direct starts of the register and settings screens. Logged in, it
 * waits for the counts, name, avatar and grid badges from the server, then clicks each checked
 * grid position and counter and matches the screen it starts. Each expected start is read with
 * started(), which consumes one recorded intent, so every click must be followed by exactly one
 * check, in the same order.
 */
package com.valvatra.lemon.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.AddressManagerActivity;
import com.valvatra.lemon.activity.JoinActivity;
import com.valvatra.lemon.activity.MainActivity;
import com.valvatra.lemon.activity.ManagerUserActivity;
import com.valvatra.lemon.activity.MyCollectActivity;
import com.valvatra.lemon.activity.MyCommentActivity;
import com.valvatra.lemon.activity.MyCouponActivity;
import com.valvatra.lemon.activity.MyGiftcardActivity;
import com.valvatra.lemon.activity.MyIntegralActivity;
import com.valvatra.lemon.activity.MyMessageActivity;
import com.valvatra.lemon.activity.MyOrderActivity;
import com.valvatra.lemon.activity.RegisterActivity;
import com.valvatra.lemon.activity.SettingActivity;
import com.valvatra.lemon.widget.MyinviteDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MyFragmentTest extends AppTest {

    /**
     * Screens expected for grid positions 0 to 6, in order: the loop clicks position i and expects
     * ENTRIES[i], so MyinviteDialog at index 5 is started as an activity like the rest. Position 7
     * is never clicked, and position 8 is checked on its own.
     */
    private static final Class<?>[] ENTRIES = {MyOrderActivity.class, MyCollectActivity.class,
            MyCommentActivity.class, ManagerUserActivity.class, MyMessageActivity.class, MyinviteDialog.class,
            AddressManagerActivity.class};

    /**
     * Takes and removes the next intent the activity tried to start, then loads the class it
     * names. With no recorded start, getNextStartedActivity gives null and this fails with a
     * NullPointerException, so a missing start breaks the test here.
     */
    private static Class<?> started(Activity a) throws ClassNotFoundException {
        return Class.forName(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * getChildAt counts visible children, so position equals the adapter position only while the
     * grid is not scrolled.
     */
    private static TextView badge(GridView grid, int position) {
        return (TextView) grid.getChildAt(position).findViewById(R.id.item_number);
    }

    @Test
    public void aGuestIsOfferedLoginAndRegisterWithZeroCountsAndIsToldToLogInFirst() throws Exception {
        MainActivity main = startApp();
        click(main, R.id.id_indicator_four);
        assertEquals(View.VISIBLE, view(main, R.id.login_register).getVisibility());
        // The parent of tv_credit holds all three counters, so one string covers credit, coupons
        // and gift cards, each as count, newline, label.
        assertEquals("0\n可用积分\n0\n优惠券\n0\n礼品卡\n", allText((View) view(main, R.id.tv_credit).getParent()));
        GridView grid = view(main, R.id.gv_my);
        grid.performItemClick(null, 0, 0);
        click(main, R.id.tv_gift);
        // Two toasts are expected, one from grid position 0 and one from tv_gift, and both ask the
        // guest to log in first.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请先登录", toast());
        click(main, R.id.my_register);
        assertEquals(RegisterActivity.class, started(main));
        click(main, R.id.my_setting);
        assertEquals(SettingActivity.class, started(main));
    }

    @Test
    public void loggedInItShowsMyAboutWithTheBadgesAndEachEntryOpensItsScreen() throws Exception {
        MainActivity main = startLoggedIn();
        // The counters are filled from a server reply, so the test polls until the credit reads
        // 1280 before it reads the coupon and gift-card counts.
        await(() -> text(main, R.id.tv_credit).equals("1280\n可用积分"));
        assertEquals("2\n优惠券", text(main, R.id.tv_youhui));
        assertEquals("1\n礼品卡", text(main, R.id.tv_gift));
        assertEquals("张柠檬", text(main, R.id.tv_username));
        ImageView head = view(main, R.id.touxiangiv);
        await(() -> head.getDrawable() instanceof BitmapDrawable);
        GridView grid = view(main, R.id.gv_my);
        // Badge 4 belongs to the MyMessageActivity entry (ENTRIES[4]) and shows 2; entry 0 shows
        // its badge and entry 1 hides it.
        assertEquals("2", badge(grid, 4).getText().toString());
        assertEquals(View.VISIBLE, badge(grid, 0).getVisibility());
        assertEquals(View.GONE, badge(grid, 1).getVisibility());

        for (int i = 0; i < ENTRIES.length; i++) {
            grid.performItemClick(null, i, i);
            assertEquals(ENTRIES[i], started(main));
        }
        grid.performItemClick(null, 8, 8);
        assertEquals(JoinActivity.class, started(main));
        // Once logged in, the three counters act as buttons that open the credit, coupon and
        // gift-card screens, while for a guest tv_gift only toasts.
        click(main, R.id.tv_credit);
        assertEquals(MyIntegralActivity.class, started(main));
        click(main, R.id.tv_youhui);
        assertEquals(MyCouponActivity.class, started(main));
        click(main, R.id.tv_gift);
        assertEquals(MyGiftcardActivity.class, started(main));
    }
}
