package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stub.server.StubServer;

/** A phone-sized screen, so that a page of a few rows fits and the list sits at its end. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyCouponActivityTest extends AppTest {

    /** Drags the list up from its end, then waits for the next page's reply. */
    static void pullUp(ListView list) {
        drag(list, 200, 600, 200, 300);
        await(() -> !dialog().isShowing());
    }

    /**
     * Pulls the list down while the server is down, then again with a fresh server, which it
     * returns: the failed pull must end its refresh, or the second pull is not taken.
     */
    static StubServer pullDownFailingThenAgain(StubServer server, ListView list) {
        server.stop();
        Dialog before = dialog();
        pullDown(list);
        assertNotSame(before, dialog());
        await(() -> !dialog().isShowing());
        StubServer again = StubServer.start();
        pullDown(list);
        return again;
    }

    static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    /** Opens the add dialog, sends the code and waits for the server's answer. */
    private static Activity add(Activity coupons, String code, String answer) {
        click(coupons, R.id.add);
        Activity d = next(coupons);
        type(d, R.id.coupon_code, code);
        click(d, R.id.coupon_commit);
        await(() -> answer.equals(toast()));
        return d;
    }

    @Test
    public void listsTheCouponsPagesOnAndAddsACodeOnceShowingItFromPageOne() {
        MainActivity main = startLoggedIn();
        click(main, R.id.tv_youhui);
        Activity coupons = next(main);
        ListView list = inner(coupons, R.id.coupon_list);
        await(() -> list.getChildCount() == 1 + 4);
        String shown = allText(list);
        assertTrue(shown.contains("新人专享满100-10\n未过期\n全场通用，满100元减10元\n使用日期：2026-01-05--2030-12-31日"));
        // the overdue coupon (年中庆) has no 未过期 mark
        assertEquals(3, count(shown, "未过期"));
        pullUp(list);
        assertEquals(1 + 4, list.getChildCount());

        Activity d = add(coupons, "", "输入不能为空，请完整输入");
        type(d, R.id.coupon_code, "NOPE2026");
        click(d, R.id.coupon_commit);
        await(() -> "优惠券码不存在".equals(toast()));
        assertFalse(d.isFinishing());
        type(d, R.id.coupon_code, "LEMON2026");
        click(d, R.id.coupon_commit);
        await(d::isFinishing);
        assertEquals("优惠券添加成功", toast());
        returnResult(coupons, d);
        await(() -> list.getChildCount() == 1 + 5);
        assertTrue(allText(list).contains("柠檬节满150-20"));

        assertFalse(add(coupons, "LEMON2026", "您已领取过该优惠券").isFinishing());

        // a pull down that fails, then one more: page one of the fresh server's four
        server = pullDownFailingThenAgain(server, list);
        await(() -> list.getAdapter().getCount() == 1 + 4);
    }
}
