/*
 * Tests the product detail screen: its fields, banner dots, description, inquiry and review tabs
 * and the quantity stepper. It covers adding to the cart and following once a guest logs in on the
 * screen the detail opens, and the share dialog with the log line it writes. Buy now fetches a
 * preview and starts the order form with a bundle, and buy does nothing on a product the server
 * reports missing. tab finds the shown tab as the first fragment that is not hidden. row finds a
 * user's row for a product in a database table.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ProductdetailsActivityTest extends AppTest {

    /** Logs the demo user in on the login screen that {@code from} opened. */
    private static void logIn(Activity from) {
        // The login screen must already have been started by from; waiting for it to finish makes
        // the login complete before the caller goes on.
        LoginActivity login = (LoginActivity) next(from);
        type(login, R.id.et_name, DEMO_PHONE);
        type(login, R.id.et_pwd, DEMO_PWD);
        click(login, R.id.login);
        await(login::isFinishing);
    }

    /** The shown tab's view. */
    private static View tab(ProductdetailsActivity detail) {
        // Only the shown tab's fragment is not hidden; if every fragment is hidden the test fails.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab shown");
    }

    private static JsonObject row(JsonObject db, String table, int userid, int shopid) {
        for (JsonElement e : db.getAsJsonArray(table)) {
            JsonObject o = e.getAsJsonObject();
            // Both ids must match; the first match is returned, or null when there is none, which
            // the follow test uses to see a removed follow.
            if (o.get("userid").getAsInt() == userid && o.get("shopid").getAsInt() == shopid) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void showsTheProductItsTabsAndAQuantityNotBelowOne() {
        ProductdetailsActivity detail = productDetail(startApp(), "安岳黄柠檬 5斤装");
        assertEquals("安岳黄柠檬 5斤装", text(detail, R.id.tv_product_name));
        assertEquals("原价:49.90元/盒", text(detail, R.id.content_product_price));
        assertEquals("限时特惠:39.90元/盒", text(detail, R.id.content_product_relprice));
        assertEquals("共销售:1268件", text(detail, R.id.content_product_count));
        assertFalse(((CheckBox) view(detail, R.id.cb_follow)).isChecked());
        // three images, one dot each
        assertEquals(3, ((ViewGroup) ((ViewGroup) view(detail, R.id.product_banner)).getChildAt(1)).getChildCount());
        assertTrue(allText(tab(detail)).startsWith("四川安岳核心产区的黄柠檬，皮薄多汁"));

        click(detail, R.id.tv_buyingadvice);
        // The inquiry tab's first row holds asker, question and time, then the reply with its
        // time.
        assertEquals("张柠檬:\n5斤大概有多少个？\n2026-11-10 21:00:00\n回复：\n一般在20到25个左右，以实际称重为准。\n"
                + "2026-11-11 09:05:00\n", allText(((ListView) tab(detail).findViewById(R.id.list_scroll)).getChildAt(0)));
        assertTrue(allText(tab(detail)).endsWith("李小橙:\n柠檬是当季新鲜采摘的吗？\n2026-10-20 10:00:00\n回复：\n"
                + "亲，我们的柠檬都是产地当天采摘当天发货的哦。\n2026-10-20 10:30:00\n查看全部2条咨询\n"));

        click(detail, R.id.tv_appraisal);
        ListView comments = tab(detail).findViewById(R.id.list_scroll);
        // Two reviews, the first with five stars and the second with four.
        assertEquals(2, comments.getAdapter().getCount());
        assertEquals("李小橙\n柠檬很新鲜，个头均匀，汁水很多，泡水特别香。\n评论日期：2026-12-05 18:20:00\n",
                allText(comments.getChildAt(0)));
        assertEquals(5f, ((RatingBar) comments.getChildAt(0).findViewById(R.id.ratingBars)).getRating(), 0);
        assertEquals(4f, ((RatingBar) comments.getChildAt(1).findViewById(R.id.ratingBars)).getRating(), 0);
        assertEquals("查看全部2条评价", ((android.widget.TextView) tab(detail).findViewById(R.id.addmore)).getText().toString());

        // Two adds take the quantity from 1 to 3; of three removes, the last finds 1 and leaves it
        // there instead of going to 0.
        click(detail, R.id.add);
        click(detail, R.id.add);
        assertEquals("3", text(detail, R.id.number));
        click(detail, R.id.remove);
        assertEquals("2", text(detail, R.id.number));
        click(detail, R.id.remove);
        click(detail, R.id.remove);
        assertEquals("1", text(detail, R.id.number));
    }

    @Test
    public void aGuestLogsInFirstThenTheProductGoesIntoTheCart() {
        MainActivity main = startApp();
        ProductdetailsActivity detail = productDetail(main, "四川青柠檬 3斤装");
        // As a guest, adding to the cart only shows 请先登录... and opens the login screen, which
        // logIn completes.
        click(detail, R.id.add_shopcar);
        assertEquals("请先登录...", toast());
        logIn(detail);

        click(detail, R.id.add);
        click(detail, R.id.add_shopcar);
        await(() -> "已加入购物车".equals(toast()));
        // The stepper's 2 is stored as the count of user 1's cart row for product 2.
        assertEquals(2, row(server.db(), "carts", 1, 2).get("count").getAsInt());
        click(main, R.id.id_indicator_three);
        ListView cart = view(main, R.id.shoplists);
        await(() -> cart.getAdapter() != null && cart.getAdapter().getCount() == 4);
        // Selecting row 3 brings the new row on screen so allText can read it.
        cart.setSelection(3);
        idleFor(10);
        String shown = allText(cart);
        assertTrue(shown, shown.contains("四川青柠檬 3斤装\n¥29.90元\n-\n2\n"));
    }

    @Test
    public void followAndUnfollowAreKeptPerUser() {
        MainActivity main = startApp();
        ProductdetailsActivity detail = productDetail(main, "安岳黄柠檬 5斤装");
        CheckBox follow = view(detail, R.id.cb_follow);
        click(detail, R.id.cb_follow);
        assertEquals("登录后才能关注，请先登录", toast());
        assertFalse(follow.isChecked());
        logIn(detail);

        click(detail, R.id.cb_follow);
        await(() -> "关注成功".equals(toast()));
        // Following stores a cares row for user 1 and product 1, and entry 1 of the My grid lists
        // it.
        assertTrue(row(server.db(), "cares", 1, 1) != null);
        click(main, R.id.id_indicator_four);
        GridView my = view(main, R.id.gv_my);
        my.performItemClick(my.getChildAt(1), 1, 1);
        MyCollectActivity collect = (MyCollectActivity) next(main);
        await(() -> allText(view(collect, R.id.collect_list)).startsWith("安岳黄柠檬 5斤装\n"));

        ProductdetailsActivity again = productDetail(main, "安岳黄柠檬 5斤装");
        CheckBox followed = view(again, R.id.cb_follow);
        // A second detail screen for the same product starts with the box checked.
        assertTrue(followed.isChecked());
        click(again, R.id.cb_follow);
        await(() -> "已取消关注".equals(toast()));
        assertFalse(followed.isChecked());
        // Unfollowing deletes the row, so row finds none.
        assertTrue(row(server.db(), "cares", 1, 1) == null);
    }

    @Test
    public void shareSendsTheProductsShareInfoToThePickedPlatform() {
        ProductdetailsActivity detail = productDetail(startApp(), "安岳黄柠檬 5斤装");
        click(detail, R.id.iv_share);
        await(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        assertEquals("分享到", shadowOf((AlertDialog) dialog()).getTitle().toString());
        // Item 3 of the 分享到 list is the one logged as QQ below.
        shadowOf((AlertDialog) dialog()).clickOnItem(3);
        idleFor(10);
        assertEquals(" 分享成功啦", toast());
        // The share writes its title, text, link and image under the ShareAction log tag; the
        // first entry is this share.
        ShadowLog.LogItem shared = ShadowLog.getLogsForTag("ShareAction").get(0);
        assertEquals("share to QQ: title=安岳黄柠檬 5斤装, text=安岳原产地直发，个个饱满多汁, "
                + "url=http://203.0.113.10:128/share/shop/1, "
                + "media=UMImage(http://203.0.113.10:128/upload/shop/1/small.jpg)", shared.msg);
    }

    @Test
    public void buyNowPreviewsTheOrderAndOpensTheOrderForm() {
        ProductdetailsActivity detail = productDetail(startApp(), "安岳黄柠檬 5斤装");
        // As a guest, buy must not replace this dialog with a new one.
        Dialog shown = dialog();
        click(detail, R.id.buy);
        assertEquals("请先登录...", toast());
        assertSame(shown, dialog());
        logIn(detail);

        click(detail, R.id.add);
        click(detail, R.id.add);
        shown = dialog();
        click(detail, R.id.buy);
        // the loading dialog shows while the preview is fetched
        assertNotSame(shown, dialog());
        await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertFalse(dialog().isShowing());
        Intent form = shadowOf(detail).getNextStartedActivity();
        assertEquals(OrderformActivity.class.getName(), form.getComponent().getClassName());
        Bundle shops = form.getBundleExtra("shops");
        // Three of product 1: 49.90×3 = 149.70 list, 39.90×3 = 119.70 paid, 30.00 off.
        assertEquals("3", shops.getString("count"));
        assertEquals("149.70", shops.getString("price"));
        assertEquals("119.70", shops.getString("realprice"));
        assertEquals("30.00", shops.getString("prefprice"));
        assertEquals("1280", shops.getString("score"));
        assertTrue(shops.getBoolean("hasaddress"));
        assertTrue(shops.getString("shoplist"), shops.getString("shoplist").contains("\"id\":1,"));
        assertTrue(shops.getString("defaultaddress").contains("\"uname\""));
        // The bundle alone is enough for the order form to start.
        assertTrue(open(form) instanceof OrderformActivity);
    }

    @Test
    public void buyOnAProductThatDidNotLoadStaysOnThePage() {
        MainActivity main = startLoggedIn();
        // a product taken off sale, opened from an old link
        ProductdetailsActivity detail = (ProductdetailsActivity) open(
                new Intent(main, ProductdetailsActivity.class).putExtra("detailId", 99));
        // The missing product is reported by a toast; buy must then start nothing.
        await(() -> "商品不存在或已下架".equals(toast()));
        click(detail, R.id.buy);
        assertTrue(shadowOf(detail).peekNextStartedActivity() == null);
    }
}
