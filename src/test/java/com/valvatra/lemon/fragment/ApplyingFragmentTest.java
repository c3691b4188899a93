package com.valvatra.lemon.fragment;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.MainActivity;
import com.valvatra.lemon.activity.MyOrderActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ApplyingFragmentTest extends AppTest {

    private static ListView list(MyOrderActivity orders, int id, int rows) {
        ListView list = inner(orders, id);
        await(() -> list.getCount() == rows + 1);
        idleFor(100);
        return list;
    }

    /** The view of an order row; the list's header row comes first. */
    private static View row(ListView list, int row) {
        return list.getChildAt(row + 1 - list.getFirstVisiblePosition());
    }

    private static void pay(ListView list, int row, String expectedToast) {
        assertTrue(row(list, row).findViewById(R.id.apply).performClick());
        await(() -> expectedToast.equals(toast()));
    }

    @Test
    public void payingAnUnpaidOrderGoesToAlipayOrAsksForAPayTypeAndCancellingMovesIt() {
        MainActivity main = startLoggedIn();
        MyOrderActivity orders = (MyOrderActivity) myEntry(main, 0);
        // order 6 has no pay type, order 5 is to be paid with Alipay, which answers unpaid
        ListView unpaid = list(orders, R.id.applying_content, 2);
        pay(unpaid, 0, "没选择支付方式");
        pay(unpaid, 1, "支付未完成");
        ReflectionHelpers.setStaticField(com.alipay.sdk.app.PayTask.class, "resultStatus", "9000");
        try {
            pay(unpaid, 1, "支付成功");
        } finally {
            ReflectionHelpers.setStaticField(com.alipay.sdk.app.PayTask.class, "resultStatus", "6001");
        }
        // paid: the list reloads (the stub learns of no payment, so the order stays unpaid)
        list(orders, R.id.applying_content, 2);

        assertTrue(row(unpaid, 0).findViewById(R.id.other).performClick());
        list(orders, R.id.applying_content, 1);
        click(orders, R.id.myorder_cancel);
        String cancelled = allText(list(orders, R.id.cancel_list, 2));
        assertTrue(cancelled, cancelled.contains("订单号：202612170805000006\n已取消"));
    }
}
