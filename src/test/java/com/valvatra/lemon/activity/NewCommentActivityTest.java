/*
 * Writes a product review from My orders. It taps 评价 on a product line of the completed order,
 * checks the review screen's name, price and image, sets four stars and text, and submits. It then
 * checks the stored row and that the text shows under My entry 2 and on the product's review
 * screen. A second review of the other product in that order is refused.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;

public class NewCommentActivityTest extends AppTest {

    /** Taps 评价 on a product line of the completed order 1 (0: 港式柠檬茶, 1: 柠檬干). */
    private static NewCommentActivity comment(MyOrderActivity orders, int product) {
        click(orders, R.id.myorder_complete);
        ListView list = inner(orders, R.id.complete_list);
        // Two counted rows: the header and order 1.
        await(() -> list.getCount() == 2);
        idleFor(100);
        // Position 1 less the first visible position gives the order row's child index;
        // order_shops holds one view per product line, indexed by product.
        ViewGroup shops = list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.order_shops);
        assertTrue(shops.getChildAt(product).findViewById(R.id.shop_comment).performClick());
        return (NewCommentActivity) next(orders);
    }

    @Test
    public void aProductOfACompletedOrderGetsStarsAndTextShownInMyAndTheProductsComments() {
        MainActivity main = startLoggedIn();
        click(main, R.id.id_indicator_four);
        MyOrderActivity orders = (MyOrderActivity) myEntry(main, 0);
        NewCommentActivity screen = comment(orders, 1);
        assertEquals("柠檬干 200g", text(screen, R.id.comment_name));
        assertEquals("¥18.80元", text(screen, R.id.comment_price));
        // The product image arrives after the screen opens, so its drawable is waited for.
        await(() -> ((ImageView) view(screen, R.id.comment_image)).getDrawable() != null);
        ((RatingBar) view(screen, R.id.comment_ratingBar)).setRating(4);
        type(screen, R.id.comment_content, "酸甜可口，下次还买");
        click(screen, R.id.commit);

        await(screen::isFinishing);
        assertEquals("评价成功", toast());
        // The new comment gets id 5 and ties user 1, product 14, order 1 and four stars together.
        assertTrue(server.db().getAsJsonArray("comments").toString().contains(
                "{\"id\":5,\"userid\":1,\"shopid\":14,\"orderid\":1,\"starlevel\":4,\"comment\":\"酸甜可口，下次还买\""));

        Activity mine = myEntry(main, 2);
        await(() -> allText(mine.getWindow().getDecorView()).contains("柠檬干 200g\n¥18.80元\n酸甜可口，下次还买"));
        // AppraisalActivity with shopid 14 lists that product's comments.
        Activity product = open(new Intent(main, AppraisalActivity.class).putExtra("shopid", 14));
        await(() -> allText(product.getWindow().getDecorView()).contains("酸甜可口，下次还买\n"));

        // a product already commented on in this order is refused, and the screen closes
        NewCommentActivity again = comment(orders, 0);
        click(again, R.id.commit);
        await(again::isFinishing);
        assertEquals("您已评价过该商品", toast());
    }
}
