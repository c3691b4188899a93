package com.valvatra.lemon.activity;

import static com.valvatra.lemon.activity.MyCouponActivityTest.count;
import static com.valvatra.lemon.activity.MyCouponActivityTest.pullDownFailingThenAgain;
import static com.valvatra.lemon.activity.MyCouponActivityTest.pullUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A phone-sized screen, so that a page of a few rows fits and the list sits at its end. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyGiftcardActivityTest extends AppTest {

    /** Opens the add dialog, sends number and password and waits for the answer. */
    private static Activity add(Activity cards, String number, String pwd, String answer) {
        click(cards, R.id.add);
        Activity d = next(cards);
        type(d, R.id.gift_code, number);
        type(d, R.id.gift_pwd, pwd);
        click(d, R.id.gift_commit);
        await(() -> answer.equals(toast()));
        return d;
    }

    @Test
    public void listsTheCardsPagesOnAndBindsANumberWithItsPasswordOnceShowingItFromPageOne() {
        MainActivity main = startLoggedIn();
        click(main, R.id.tv_gift);
        Activity cards = next(main);
        ListView list = inner(cards, R.id.giftcard_list);
        await(() -> list.getChildCount() == 1 + 3);
        String shown = allText(list);
        assertTrue(shown.contains("¥200.00元\n未过期\n柠檬鲜生礼品卡\n失效时间：2030-12-31"));
        // the overdue card (中秋) has no 未过期 mark
        assertEquals(2, count(shown, "未过期"));
        pullUp(list);
        assertEquals(1 + 3, list.getChildCount());

        assertFalse(add(cards, "8800200020001000", "", "输入不能为空，请完整输入").isFinishing());
        assertFalse(add(cards, "8800200020001000", "123456", "卡号或密码错误").isFinishing());
        Activity d = add(cards, "8800200020001000", "888888", "礼品卡绑定成功");
        assertTrue(d.isFinishing());
        returnResult(cards, d);
        await(() -> list.getChildCount() == 1 + 4);
        assertTrue(allText(list).contains("¥100.00元"));

        assertFalse(add(cards, "8800200020001000", "888888", "您已绑定过该礼品卡").isFinishing());

        // a pull down that fails, then one more: page one of the fresh server's three
        server = pullDownFailingThenAgain(server, list);
        await(() -> list.getAdapter().getCount() == 1 + 3);
    }
}
