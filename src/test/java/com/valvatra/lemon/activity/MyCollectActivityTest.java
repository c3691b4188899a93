/*
 * Follows a product from its detail page, then opens the favourites list from the My tab. It
 * checks that the newly followed product is listed first among four, that tapping a row starts
 * product detail with that row's product id, and that swipe-delete removes the followed product.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;

public class MyCollectActivityTest extends AppTest {

    @Test
    public void aFollowedProductIsListedFirstARowOpensItsProductAndSwipeDeleteUnfollows() throws Exception {
        // The delete endpoint used by the swipe below is passed to answerLate before the app
        // starts.
        answerLate(server, "mycareinterface/delmycare");
        MainActivity main = startLoggedIn();
        Activity product = productDetail(main, "冻干柠檬片 100g");
        click(product, R.id.cb_follow);
        await(() -> "关注成功".equals(toast()));

        click(main, R.id.id_indicator_four);
        Activity favourites = myEntry(main, 1);
        ListView list = view(favourites, R.id.collect_list);
        await(() -> list.getChildCount() == 4);
        assertTrue(allText(list.getChildAt(0)).contains("冻干柠檬片 100g"));
        assertTrue(allText(list.getChildAt(3)).startsWith("香水柠檬 2斤装\n¥35.80元\n"));
        // Only the started intent is checked, not an opened activity: it must name product detail
        // and carry detailId 3.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent open = shadowOf(favourites).getNextStartedActivity();
        assertEquals(ProductdetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("detailId", 0));

        // Deleting the first row removes the product that was just followed, leaving three rows.
        swipeDelete(list, 0);
        await(() -> list.getChildCount() == 3);
        assertFalse(allText(list).contains("冻干柠檬片 100g"));
    }
}
