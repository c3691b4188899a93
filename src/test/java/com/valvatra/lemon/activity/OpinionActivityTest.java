/*
 * Tests the feedback form reached through the My tab, settings and rl_advice. A guest is told to
 * log in, and nothing reaches the feedbacks table. A logged-in user's empty submit is refused with
 * a toast and stores nothing. A filled one is stored with user id, content and phone, and both
 * fields are cleared.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;

public class OpinionActivityTest extends AppTest {

    private static Activity opinion(MainActivity main) {
        click(main, R.id.id_indicator_four);
        click(main, R.id.my_setting);
        Activity settings = next(main);
        click(settings, R.id.rl_advice);
        return next(settings);
    }

    @Test
    public void aGuestIsAskedToLogInAndNothingIsSent() {
        Activity opinion = opinion(startApp());
        type(opinion, R.id.et_content, "希望多上些柠檬茶");
        click(opinion, R.id.bt_commit);
        assertEquals("请先登录", toast());
        // Idling half a second gives any request time to reach the server before the table is
        // checked to be empty.
        idleFor(500);
        assertEquals(0, server.db().getAsJsonArray("feedbacks").size());
    }

    @Test
    public void aUsersFeedbackIsStoredAndEmptyContentIsRefusedByTheServer() {
        Activity opinion = opinion(startLoggedIn());
        click(opinion, R.id.bt_commit);
        await(() -> "请输入您的意见或建议".equals(toast()));
        // stored is the database's own array, so its size after the later submit shows the new
        // row.
        JsonArray stored = server.db().getAsJsonArray("feedbacks");
        assertEquals(0, stored.size());

        type(opinion, R.id.et_content, "希望多上些柠檬茶");
        type(opinion, R.id.et_call, "13800000000");
        click(opinion, R.id.bt_commit);
        await(() -> "提交成功，感谢您的反馈".equals(toast()));
        // A successful submit clears both inputs.
        assertEquals("", text(opinion, R.id.et_content));
        assertEquals("", text(opinion, R.id.et_call));
        assertEquals(1, stored.size());
        JsonObject f = stored.get(0).getAsJsonObject();
        assertEquals(1, f.get("userid").getAsInt());
        assertEquals("希望多上些柠檬茶", f.get("content").getAsString());
        assertEquals("13800000000", f.get("phone").getAsString());
    }
}
