/*
 * Opens a product's detail page, goes to its comments tab and then to the full comment list, and
 * checks that the list holds each seeded comment exactly once and in order, with its user, text,
 * date and star rating.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.RatingBar;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;

public class AppraisalActivityTest extends AppTest {

    @Test
    public void allCommentsShowOnceWithUserDateAndStars() {
        ProductdetailsActivity detail = productDetail(startApp(), "安岳黄柠檬 5斤装");

        click(detail, R.id.tv_appraisal);
        click(detail, R.id.addmore);
        AppraisalActivity all = (AppraisalActivity) next(detail);
        ListView list = view(all, R.id.advice_list);
        await(() -> list.getAdapter().getCount() > 0);
        // Idles a little longer after the first rows arrive, so a second load that appended the
        // same comments again would show up in the count.
        idleFor(10);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("李小橙\n柠檬很新鲜，个头均匀，汁水很多，泡水特别香。\n评论日期：2026-12-05 18:20:00\n"
                + "李小橙\n第二次购买了，品质稳定，个头比上次稍小。\n评论日期：2026-11-15 12:30:00\n", allText(list));
        assertEquals(5f, ((RatingBar) list.getChildAt(0).findViewById(R.id.ratingBars)).getRating(), 0);
        assertEquals(4f, ((RatingBar) list.getChildAt(1).findViewById(R.id.ratingBars)).getRating(), 0);
    }
}
