/*
 * Tests product consultations. From a product detail, "more" opens the full list, whose rows
 * include each answer and its time. Asking requires a login first, and an empty question is
 * refused before the dialog closes. After a valid question is returned to the detail screen and
 * submitted, both the full list and the inline list show it first with no reply. This holds even
 * after the full list has recycled rows that earlier displayed answered questions.
 */
package com.valvatra.lemon.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.AdviceActivity;
import com.valvatra.lemon.activity.LoginActivity;
import com.valvatra.lemon.activity.MainActivity;
import com.valvatra.lemon.activity.ProductdetailsActivity;
import com.valvatra.lemon.widget.DialogActivity;

import org.junit.Test;

public class BuyingadviceFragmentTest extends AppTest {

    /**
     * Opens the full consultation list from the given detail screen and waits until the adapter
     * holds the expected count.
     */
    private static ListView allConsultations(Activity detail, int count) {
        click(detail, R.id.addmore);
        AdviceActivity all = (AdviceActivity) next(detail);
        ListView list = view(all, R.id.advice_list);
        await(() -> list.getAdapter().getCount() == count);
        idleFor(10);
        return list;
    }

    @Test
    public void allConsultationsAreListedAndALoggedInUserAsksANewOne() {
        MainActivity main = startApp();
        ProductdetailsActivity detail = productDetail(main, "安岳黄柠檬 5斤装");
        click(detail, R.id.tv_buyingadvice);
        ListView all = allConsultations(detail, 2);
        assertEquals("张柠檬:\n5斤大概有多少个？\n2026-11-10 21:00:00\n回复：\n一般在20到25个左右，以实际称重为准。\n"
                + "2026-11-11 09:05:00\n李小橙:\n柠檬是当季新鲜采摘的吗？\n2026-10-20 10:00:00\n回复：\n"
                + "亲，我们的柠檬都是产地当天采摘当天发货的哦。\n2026-10-20 10:30:00\n", allText(all));
        // more answered questions than a screen holds, so rows are recycled as the list scrolls
        for (int i = 0; i < 6; i++) {
            // Six answered questions by user 2 for shop 1; with the two existing ones and the new
            // one the full list reaches 9.
            server.db().getAsJsonArray("consults").add(JsonParser.parseString("{id:" + (100 + i)
                    + ",userid:2,shopid:1,content:'有货吗？',time:'2026-12-01',answerlist:[{content:'有。',time:'2026-12-02'}]}"));
        }

        // As a guest, the add button only prompts and opens login.
        click(detail, R.id.btn_add);
        assertEquals("请先登录...", toast());
        LoginActivity login = (LoginActivity) next(detail);
        type(login, R.id.et_name, DEMO_PHONE);
        type(login, R.id.et_pwd, DEMO_PWD);
        click(login, R.id.login);
        await(login::isFinishing);

        click(detail, R.id.btn_add);
        DialogActivity ask = (DialogActivity) next(detail);
        click(ask, R.id.advice_commit);
        assertEquals("咨询不能为空", toast());
        assertFalse(ask.isFinishing());
        type(ask, R.id.advice_content, " 能开发票吗？ ");
        click(ask, R.id.advice_commit);
        // A non-empty question closes the dialog right away; submission happens only after its
        // result reaches the detail screen.
        assertTrue(ask.isFinishing());
        returnResult(detail, ask);
        await(() -> "提交成功，请等待客服回复".equals(toast()));

        // the unanswered question, in a row an answered one used before, keeps no answer of theirs
        String unanswered = "(?s)张柠檬:\n能开发票吗？\n[^\n]+\n回复：\n暂无回复\n\n李小橙:\n有货吗？.*";
        ListView scrolled = allConsultations(detail, 9);
        // Scrolling three screens down and back forces rows to be reused, so stale answer text
        // would show up if rebinding missed it.
        scrolled.scrollListBy(scrolled.getHeight() * 3);
        scrolled.scrollListBy(-scrolled.getHeight() * 3);
        assertTrue(allText(scrolled).matches(unanswered));

        ProductdetailsActivity again = productDetail(main, "安岳黄柠檬 5斤装");
        click(again, R.id.tv_buyingadvice);
        ListView rows = view(again, R.id.list_scroll);
        // The detail screen's inline list shows five rows, enough to include the new question and
        // the following one.
        await(() -> rows.getChildCount() == 5);
        assertTrue(allText(rows).matches(unanswered));
    }
}
