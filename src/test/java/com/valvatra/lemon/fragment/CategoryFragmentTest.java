/*
 * Covers the category tab. The right-hand grid of types pages ten at a time, while the left-hand
 * list holds four groups. Scrolling to the end appends the next two types and leaves the groups at
 * four. Pulling down returns to the first page. Tapping a type opens its screen with a header
 * image and three products, and tapping a product starts the detail screen with that product's id.
 */
package com.valvatra.lemon.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.CategoryShopActivity;
import com.valvatra.lemon.activity.MainActivity;

import org.junit.Test;

public class CategoryFragmentTest extends AppTest {

    @Test
    public void typesPageOnTheRightAndATypeShowsItsHeaderAndProducts() {
        MainActivity main = startApp();
        click(main, R.id.id_indicator_two);
        ListView left = view(main, R.id.category_list);
        RecyclerView right = view(main, R.id.category_content);
        // The first page holds ten types.
        await(() -> right.getAdapter().getItemCount() == 10);
        assertEquals(4, left.getAdapter().getCount());
        assertEquals("新鲜水果\n饮品冲调\n休闲零食\n礼盒特产\n", allText(left));

        // pull up: the next page of types is appended, the groups are replaced
        right.scrollToPosition(9);
        // Page two adds two types (10 + 2 = 12), and the group list is replaced, not appended, so
        // it stays at 4.
        await(() -> right.getAdapter().getItemCount() == 12 && left.getAdapter().getCount() == 4);
        // Waiting longer and checking again confirms no further page was loaded or appended.
        idleFor(500);
        assertEquals(12, right.getAdapter().getItemCount());
        assertEquals(4, left.getAdapter().getCount());
        // pull down: page one again
        right.scrollToPosition(0);
        idleFor(10);
        pullDown(right);
        // A reload resets the grid to the first ten.
        await(() -> right.getAdapter().getItemCount() == 10);

        right.findViewHolderForAdapterPosition(0).itemView.performClick();
        CategoryShopActivity type = (CategoryShopActivity) next(main);
        assertEquals("柠檬", text(type, R.id.tv_categoryname));
        RecyclerView grid = view(type, R.id.recyclerview);
        // the header, then the type's three products
        await(() -> grid.getAdapter().getItemCount() == 1 + 3);
        // The header image loads separately and arrives after the list.
        await(() -> ((ImageView) view(type, R.id.category_head)).getDrawable() != null);
        String shown = allText(grid);
        assertTrue(shown, shown.contains("安岳黄柠檬 5斤装") && shown.contains("限时特惠价：29.90/盒")
                && shown.contains("共销售：856件"));

        // Position 2 is the second product, whose id is 2.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent detail = shadowOf(type).getNextStartedActivity();
        assertEquals(2, detail.getIntExtra("detailId", 0));
    }
}
