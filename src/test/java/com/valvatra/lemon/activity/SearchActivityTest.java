/*
 * Covers the search screen. With no query it loads the first ten products. A padded query narrows
 * the list to matching names, ten per page, and scrolling to the end loads the eleventh. Pulling
 * down reloads page one, and tapping a row starts the detail screen with that product's id.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;

public class SearchActivityTest extends AppTest {

    @Test
    public void findsProductsByNameTenAPageAndAResultOpensItsDetail() {
        MainActivity main = startApp();
        click(main, R.id.et_search);
        SearchActivity search = (SearchActivity) next(main);
        RecyclerView list = view(search, R.id.recyclerview);
        // all products, first page
        await(() -> list.getAdapter().getItemCount() == 10);
        assertTrue(allText(list).contains("赣南脐橙 10斤装"));

        // The surrounding spaces are part of the input, so the test only passes if they do not
        // stop the 11 names from matching.
        type(search, R.id.et_search, " 柠檬 ");
        click(search, R.id.btn_search);
        // 11 names hold 柠檬: ten on page one, one more on pull up
        await(() -> list.getAdapter().getItemCount() == 10);
        // Lets the recycler bind its rows before their text is read.
        idleFor(10);
        String shown = allText(list);
        assertFalse(shown, shown.contains("赣南脐橙"));
        assertTrue(shown, shown.startsWith("安岳黄柠檬 5斤装\n限时特惠价：39.90/盒\n共销售：1268件\n"));
        ImageView image = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_image);
        await(() -> image.getDrawable() instanceof BitmapDrawable);

        // Reaching the last loaded row (index 9) is what triggers the next page, which holds the
        // single remaining match.
        list.scrollToPosition(9);
        await(() -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(10);
        idleFor(10);
        assertTrue(allText(list).contains("安岳柠檬特产礼包"));
        list.scrollToPosition(0);
        idleFor(10);
        pullDown(list);
        await(() -> list.getAdapter().getItemCount() == 10);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Row 1 is the second result, whose product id is 2.
        assertEquals(2, shadowOf(search).getNextStartedActivity().getIntExtra("detailId", 0));
    }
}
