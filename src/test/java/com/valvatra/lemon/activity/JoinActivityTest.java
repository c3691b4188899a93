/*
 * Checks the join page opened from settings in both of its forms, chosen by the test server's
 * joinus record. By default the page loads the record's html content as data with JavaScript off.
 * Once the record's type is set to 2 and given a url, the page loads that url with JavaScript on.
 * Back closes the page unless the web view has history, in which case the first press steps back
 * inside the page. The record is edited in place, and the second opening picks up the change
 * without restarting the app.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;

public class JoinActivityTest extends AppTest {

    /**
     * Sends a full key press, down then up, through the activity, so its key handling sees both
     * events.
     */
    private static void press(Activity a, int key) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void showsTheServersHtmlOrLinkAndBackGoesBackInsideThePageFirst() {
        MainActivity main = startApp();
        click(main, R.id.id_indicator_four);
        click(main, R.id.my_setting);
        Activity settings = next(main);
        click(settings, R.id.rl_join);
        Activity join = next(settings);
        WebView web = view(join, R.id.wv_join);
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        JsonObject page = server.db().getAsJsonObject("joinus");
        assertEquals(page.get("content").getAsString(), shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertFalse("the server's html needs no script", web.getSettings().getJavaScriptEnabled());
        // A key other than back leaves the screen open.
        press(join, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(join.isFinishing());
        press(join, KeyEvent.KEYCODE_BACK);
        assertTrue(join.isFinishing());

        // Changing the server's record in place makes the next opening take the link form.
        page.addProperty("type", "2");
        page.addProperty("url", "http://203.0.113.56:128/join/index.html");
        click(settings, R.id.rl_join);
        Activity linked = next(settings);
        WebView site = view(linked, R.id.wv_join);
        await(() -> "http://203.0.113.56:128/join/index.html".equals(shadowOf(site).getLastLoadedUrl()));
        assertTrue(site.getSettings().getJavaScriptEnabled());
        // the page, then a link followed inside it
        shadowOf(site).pushEntryToHistory("http://203.0.113.56:128/join/index.html");
        shadowOf(site).pushEntryToHistory("http://203.0.113.56:128/join/jobs.html");
        press(linked, KeyEvent.KEYCODE_BACK);
        // With two history entries, the first back press calls goBack once instead of finishing.
        assertEquals(1, shadowOf(site).getGoBackInvocations());
        assertFalse(linked.isFinishing());
        press(linked, KeyEvent.KEYCODE_BACK);
        assertTrue(linked.isFinishing());
    }
}
