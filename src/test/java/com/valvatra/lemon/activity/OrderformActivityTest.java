/*
 * Tests the order form reached from the cart. checkout ticks the first two cart rows and waits for
 * the form to start. The tests check the form's totals and lines, change the address through
 * AddressActivity, and submit with each pay choice. lastOrder reads the resulting row from the
 * stub server's orders table. The Alipay result is set through PayTask's static resultStatus field
 * by reflection and is set back to 6001 in a finally block.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class OrderformActivityTest extends AppTest {

    /** Ticks the first two cart rows (安岳黄柠檬 x2, 港式柠檬茶 x1) and checks out. */
    private static OrderformActivity checkout(MainActivity main) {
        click(main, R.id.id_indicator_three);
        ListView cart = view(main, R.id.shoplists);
        // Three cart rows; only the first two are ticked, so one stays in the cart after ordering.
        await(() -> cart.getChildCount() == 3);
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) cart.getChildAt(i)).getChildAt(0).findViewById(R.id.checkbox).performClick();
        }
        click(main, R.id.btn_apply);
        // The form starts only after a reply, so the start intent is waited for before next takes
        // it.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return (OrderformActivity) next(main);
    }

    private JsonObject lastOrder() {
        JsonArray orders = server.db().getAsJsonArray("orders");
        // The newest order is the last one appended.
        return orders.get(orders.size() - 1).getAsJsonObject();
    }

    private void submit(OrderformActivity form, String expectedToast) {
        click(form, R.id.commit);
        await(() -> expectedToast.equals(toast()));
    }

    @Test
    public void theFormShowsTheOrderTakesAChosenAddressAndSubmitsAnUnpaidOrder() {
        MainActivity main = startLoggedIn();
        OrderformActivity form = checkout(main);
        assertEquals("现存1280分，可用1280分", text(form, R.id.score));
        assertEquals("现存2张", text(form, R.id.vcount));
        assertEquals("现存¥200.00元", text(form, R.id.giftcardcount));
        // List price 49.90×2 + 72.00 = 171.80, paid price 39.90×2 + 58.00 = 137.80, so the
        // discount is 34.00.
        assertEquals("¥ 171.80元", text(form, R.id.shop_money_number));
        assertEquals("¥ 34.00元", text(form, R.id.shop_discount_money_number));
        assertEquals("¥ 137.80元", text(form, R.id.money_number));
        assertEquals("共3件商品", text(form, R.id.shop_count_number));
        String shown = allText(view(form, R.id.shoporderlist));
        assertTrue(shown, shown.contains("1、安岳黄柠檬 5斤装\n¥49.90元\n*2\n2、港式柠檬茶 250ml*24盒"));
        assertEquals("默认地址", text(form, R.id.label_address));
        assertEquals("四川成都武侯天府大道中段1号", text(form, R.id.tv_details_address));

        click(form, R.id.shopcar_address);
        AddressActivity address = (AddressActivity) next(form);
        ListView rows = view(address, R.id.address_list);
        await(() -> rows.getChildCount() == 3);
        // Tapping row 2 picks the 王阿姨 address, stored later as addressid 3, and closes the address
        // screen.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        assertTrue(address.isFinishing());
        returnResult(form, address);
        assertEquals("当前地址", text(form, R.id.label_address));
        assertEquals("重庆重庆渝中解放碑步行街6号", text(form, R.id.tv_details_address));
        assertEquals("王阿姨", text(form, R.id.tv_username_address));

        click(form, R.id.zhifubao_apply);
        // With Alipay chosen and no paid result the toast is 支付未完成, yet the order is stored with
        // state 1 and paytype 2.
        submit(form, "支付未完成");
        JsonObject order = lastOrder();
        assertEquals("1", order.get("orderstate").getAsString());
        assertEquals("2", order.get("paytype").getAsString());
        assertEquals(3, order.get("addressid").getAsInt());
        assertEquals("137.80", order.get("realprice").getAsString());
        // Each item keeps its list and paid unit price: 49.90 against 39.90 for product 1, 72.00
        // against 58.00 for product 9.
        assertEquals("[{\"shopid\":1,\"count\":2,\"signprice\":\"49.90\",\"realprice\":\"39.90\"},"
                + "{\"shopid\":9,\"count\":1,\"signprice\":\"72.00\",\"realprice\":\"58.00\"}]", order.get("items").toString());
        assertFalse(form.isFinishing());
        // back in the cart, what was not ordered is left
        click(form, R.id.back);
        returnResult(main, form);
        ListView cart = view(main, R.id.shoplists);
        // Only the unticked row is left, both in the cart list and in the carts table.
        await(() -> cart.getAdapter().getCount() == 1);
        assertEquals(1, server.db().getAsJsonArray("carts").size());
    }

    @Test
    public void withoutAnAddressTheOrderIsRefusedAndEachPayChoiceAnswersItsOwnWay() throws Exception {
        MainActivity main = startLoggedIn();
        // Taking the addresses array out leaves the user with none; it is put back under the same
        // key further down.
        JsonArray addresses = server.db().remove("addresses").getAsJsonArray();
        OrderformActivity form = checkout(main);
        assertEquals("你还未创建订单地址", text(form, R.id.defaultaddress));
        assertEquals(View.GONE, view(form, R.id.Rl_address).getVisibility());
        click(form, R.id.zhifubao_apply);
        submit(form, "请选择收货地址");
        // Six orders here against seven after the WeChat submit shows that only that one was
        // stored.
        assertEquals(6, server.db().getAsJsonArray("orders").size());

        server.db().add("addresses", addresses);
        form = checkout(main);
        click(form, R.id.zhifubao_apply);
        // checkbox2 is unchecked once WeChat is chosen after Alipay.
        click(form, R.id.weixin_apply);
        assertFalse(((CheckBox) view(form, R.id.checkbox2)).isChecked());
        submit(form, "微信支付");
        assertEquals("3", lastOrder().get("paytype").getAsString());
        // Tapping WeChat again leaves no pay choice, so the submit is refused and the count stays
        // at seven.
        click(form, R.id.weixin_apply);
        submit(form, "请选择支付方式");
        assertEquals(7, server.db().getAsJsonArray("orders").size());

        // Alipay answers paid only when a test says so; then the form closes
        ReflectionHelpers.setStaticField(com.alipay.sdk.app.PayTask.class, "resultStatus", "9000");
        try {
            // With resultStatus 9000 the Alipay submit reports 支付成功 and the form closes.
            click(form, R.id.zhifubao_apply);
            submit(form, "支付成功");
            assertTrue(form.isFinishing());
        } finally {
            // Set back in finally, so the static value does not outlive this test even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(com.alipay.sdk.app.PayTask.class, "resultStatus", "6001");
        }
    }
}
