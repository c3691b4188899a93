/*
 * Tests the account screen opened from the My tab's grid. The first test reads the profile of the
 * logged-in seed user. It then changes the head image through pick and crop results, the name and
 * sex through their dialog activities, and the birthday through a date dialog. After each change
 * it checks both the screen and the test server's first user. It ends by stopping the server and
 * checking that a failed upload is not reported as a success. The second test checks that logging
 * out clears the user, the My tab and a later start.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.widget.NameDialog;
import com.valvatra.lemon.widget.SexDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ManagerUserActivityTest extends AppTest {

    /**
     * Clicks position 3 of the My grid with a null view and casts the next started activity to the
     * account screen.
     */
    static ManagerUserActivity openAccount(MainActivity main) {
        ((GridView) view(main, R.id.gv_my)).performItemClick(null, 3, 3);
        return (ManagerUserActivity) next(main);
    }

    /**
     * First entry of the server's users array; the assertions treat it as the logged-in account.
     */
    private JsonObject demo() {
        return server.db().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    @Test
    public void showsTheProfileAndStoresANewHeadImageNameSexAndBirthday() throws Exception {
        MainActivity main = startLoggedIn();
        ManagerUserActivity account = openAccount(main);
        await(() -> text(account, R.id.tv_loginname).equals(DEMO_PHONE));
        assertEquals("张柠檬", text(account, R.id.tv_username));
        assertEquals("女", text(account, R.id.tv_sex));
        assertEquals("1990-05-20", text(account, R.id.tv_birthday));

        click(account, R.id.manager_head);
        // The head tap starts an image pick; returning a picked uri makes the screen start a crop
        // action on that same uri.
        Intent pick = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(account).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        // The crop result carries a 350 by 350 bitmap under the data extra, which the screen then
        // uploads.
        Bitmap photo = Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888);
        shadowOf(account).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        await(() -> "上传成功".equals(toast()));
        // The stored path is read back from the server's record and used below to find the cached
        // image.
        String path = demo().get("headimg").getAsString();
        assertTrue(path.startsWith("/upload/head/1_"));
        ImageView head = view(account, R.id.my_headimg);
        // The head view must hold the very bitmap the image loader cached for the full uploaded
        // url, not just any drawable.
        await(() -> head.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(
                "http://203.0.113.10:128" + path, ImageLoader.getInstance().getMemoryCache())
                .contains(((BitmapDrawable) head.getDrawable()).getBitmap()));

        click(account, R.id.manager_name);
        NameDialog name = (NameDialog) next(account);
        type(name, R.id.name, "柠檬小张");
        click(name, R.id.name_commit);
        await(name::isFinishing);
        returnResult(account, name);
        assertEquals("柠檬小张", text(account, R.id.tv_username));
        assertEquals("柠檬小张", demo().get("realname").getAsString());

        click(account, R.id.manager_sex);
        SexDialog sex = (SexDialog) next(account);
        // Committing the sex dialog without choosing anything stores 0 and shows the undisclosed
        // label.
        click(sex, R.id.sex_commit);
        await(sex::isFinishing);
        returnResult(account, sex);
        assertEquals("保密", text(account, R.id.tv_sex));
        assertEquals(0, demo().get("sex").getAsInt());
        click(account, R.id.manager_sex);
        SexDialog man = (SexDialog) next(account);
        ((RadioButton) view(man, R.id.radio_man)).setChecked(true);
        click(man, R.id.sex_commit);
        await(man::isFinishing);
        returnResult(account, man);
        assertEquals("男", text(account, R.id.tv_sex));
        assertEquals(1, demo().get("sex").getAsInt());

        click(account, R.id.tv_birthday);
        // Accepting the date dialog as it opens picks today's date, which the screen and the
        // server record must then both hold.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        await(() -> text(account, R.id.tv_birthday).equals(today) && demo().get("birthday").getAsString().equals(today));

        // a second head image that cannot be uploaded is not reported with the first one's success
        server.stop();
        // Clears earlier toasts, so the loop below waits for a toast from this second upload only.
        ShadowToast.reset();
        click(account, R.id.manager_head);
        Intent again = shadowOf(account).getNextStartedActivity();
        shadowOf(account).receiveResult(again, Activity.RESULT_OK, new Intent().setData(picked));
        Intent recrop = shadowOf(account).getNextStartedActivity();
        shadowOf(account).receiveResult(recrop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // Polls for up to 8 seconds of real time, running the looper between short sleeps, until
        // some toast appears.
        long end = System.currentTimeMillis() + 8000;
        while (toast() == null && System.currentTimeMillis() < end) {
            idleFor(10);
            Thread.sleep(10);
        }
        idleFor(10);
        // Passes if the toast differs from the success message, including when no toast came in
        // time.
        assertNotEquals("上传成功", toast());
    }

    @Test
    public void loggingOutEmptiesTheMyTabAndTheNextStartStaysLoggedOut() {
        MainActivity main = startLoggedIn();
        ManagerUserActivity account = openAccount(main);
        click(account, R.id.login_out);
        // The logout toast and finishing both happen on the tap itself, with no wait.
        assertEquals("注销成功...", toast());
        assertTrue(account.isFinishing());
        assertNull(MyApplication.user);
        returnResult(main, account);
        assertEquals(View.VISIBLE, view(main, R.id.login_register).getVisibility());
        // Without a user, the My tab shows zero credit.
        assertEquals("0\n可用积分", text(main, R.id.tv_credit));

        // A fresh start does not bring back a user after logout.
        startApp();
        assertNull(MyApplication.user);
    }
}
