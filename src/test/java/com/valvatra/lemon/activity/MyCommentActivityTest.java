/*
 * Adds ten newer comments for user 1 to the test server's data, then opens that user's comment
 * list. The list shows a header row and pages of ten, so the seed comment moves to the second
 * page. The test checks the seed comment's row for product, price, text, date and star rating, and
 * that tapping its image starts product detail for that comment's product.
 */
package com.valvatra.lemon.activity;

import static com.valvatra.lemon.activity.MyCouponActivityTest.pullUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyCommentActivityTest extends AppTest {

    @Test
    public void listsTheUsersCommentsWithStarsAndProductPagesOnAndTheImageOpensTheProduct() {
        // ten newer comments than the seed's one, so that it moves to page 2
        JsonArray comments = server.db().getAsJsonArray("comments");
        // The added comments get ids 101 to 110 for shops 1 to 10 and share one time; the first
        // entry row is expected to be the tenth one added.
        for (int i = 1; i <= 10; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("id", 100 + i);
            c.addProperty("userid", 1);
            c.addProperty("shopid", i);
            c.addProperty("orderid", 0);
            c.addProperty("starlevel", 5);
            c.addProperty("comment", "好评" + i);
            c.addProperty("time", "2026-12-01 10:00:00");
            comments.add(c);
        }
        MainActivity main = startLoggedIn();
        Activity mine = myEntry(main, 2);
        ListView list = inner(mine, R.id.comment_list);
        // One header row plus the first page of ten.
        await(() -> list.getAdapter().getCount() == 1 + 10);
        assertTrue(allText(list.getChildAt(1)).contains("好评10"));

        list.setSelection(10);
        idleFor(0);
        // Scrolling to the end and pulling up loads page 2, which here holds only the seed
        // comment.
        pullUp(list);
        assertEquals(1 + 11, list.getAdapter().getCount());
        list.setSelection(11);
        idleFor(0);
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("港式柠檬茶 250ml*24盒\n¥58.00元\n味道正宗，和在香港喝到的差不多，就是稍微有点甜。\n2026-11-30 09:00:00\n",
                allText(last));
        // The seed comment is rated four stars.
        assertEquals(4f, ((RatingBar) last.findViewById(R.id.comment_ratingBar)).getRating(), 0f);
        last.findViewById(R.id.comment_image).performClick();
        Intent open = shadowOf(mine).getNextStartedActivity();
        assertEquals(ProductdetailsActivity.class.getName(), open.getComponent().getClassName());
        // The image tap starts product detail with the seed comment's product id, 9.
        assertEquals(9, open.getIntExtra("detailId", 0));
    }
}
