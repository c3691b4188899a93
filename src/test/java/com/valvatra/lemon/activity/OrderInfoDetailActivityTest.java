/*
 * Tests the order detail screen, opened by tapping a tab's first order on My orders. The completed
 * order shows its state, courier records, buyer, address, products, payment and prices, and a
 * product image opens that product's page. The unpaid order has no pay type, hides the pay and
 * complete steps, and draws the apply step with orderapplyb.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;

public class OrderInfoDetailActivityTest extends AppTest {

    /** Taps the first order of a tab of My orders. */
    private static OrderInfoDetailActivity detail(MyOrderActivity orders, int tab, int list) {
        click(orders, tab);
        ListView rows = inner(orders, list);
        // More than one child means the header and at least one order; child 1 at position 1 is
        // the first order.
        await(() -> rows.getChildCount() > 1);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        return (OrderInfoDetailActivity) next(orders);
    }

    @Test
    public void anOrderShowsItsStateBuyerPaymentProductsAndCourierRecords() {
        MainActivity main = startLoggedIn();
        MyOrderActivity orders = (MyOrderActivity) myEntry(main, 0);

        OrderInfoDetailActivity done = detail(orders, R.id.myorder_complete, R.id.complete_list);
        ListView records = view(done, R.id.shop_postinfo);
        // shop_postinfo, the courier record list, counts four rows.
        await(() -> records.getCount() == 4);
        idleFor(100);
        String shown = allText(done.getWindow().getDecorView());
        for (String s : new String[] {"订单号：202611281015000001\n已完成\n", "YT9876543210\n【成都市】快件已签收，签收人：本人\n2026-11-29 17:45:00",
                "收货人：张柠檬", "手机号码：13800000000", "地址：四川成都武侯天府大道中段1号", "港式柠檬茶 250ml*24盒\n售价：¥58.00\n",
                "柠檬干 200g\n售价：¥56.40", "付款方式： 支付宝", "付款时间：2026-11-28 10:16:30", "订单原价：¥147.00", "订单售价：¥114.40",
                "支付金额：¥114.4"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        // A height above zero means postcode takes space on the completed order.
        assertTrue(view(done, R.id.postcode).getHeight() > 0);
        ListView products = view(done, R.id.shop_list);
        // The image of child 1 in the product list opens ProductdetailsActivity with detailId 14.
        products.getChildAt(1).findViewById(R.id.image).performClick();
        Intent product = shadowOf(done).getNextStartedActivity();
        assertEquals(ProductdetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(14, product.getIntExtra("detailId", 0));

        // an unpaid order without a pay type: every step still to come, no courier record
        OrderInfoDetailActivity unpaid = detail(orders, R.id.myorder_applying, R.id.applying_content);
        // pay_way reading 未使用 shows the unpaid order's details have been filled in.
        await(() -> text(unpaid, R.id.pay_way).equals("付款方式： 未使用"));
        assertEquals("待付款", text(unpaid, R.id.order_state));
        assertEquals(View.GONE, view(unpaid, R.id.order_pay).getVisibility());
        assertEquals(View.GONE, view(unpaid, R.id.order_complete_t).getVisibility());
        assertEquals(R.drawable.orderapplyb, shadowOf(((ImageView) view(unpaid, R.id.order_apply_state)).getDrawable()).getCreatedFromResId());
    }
}
