/*
 * Follows a QQ login started from the fourth tab: LoginActivity's result goes back to
 * MainActivity, which must then start BindingDialog. The test builds that dialog itself from the
 * recorded intent, as the AtFinish subclass. It fills in the phone, SMS code and matching
 * passwords, commits, and hands the result captured at finish() back to MainActivity. It then
 * expects the tab to show the bound user, the server store to hold a new user with that phone and
 * password, and no second binding offer.
 */
package com.valvatra.lemon.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.LoginActivity;
import com.valvatra.lemon.activity.MainActivity;
import com.valvatra.lemon.app.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BindingDialogTest extends AppTest {

    private static final String PHONE = "13600000000";

    /** Keeps the result as it stood when finish() ran: the system hands back no later one. */
    private static class AtFinish extends BindingDialog {
        /**
         * Set only inside finish(); until it runs they stay 0 and null.
         */
        int code;
        Intent data;

        @Override
        public void finish() {
            code = shadowOf(this).getResultCode();
            data = shadowOf(this).getResultIntent();
            super.finish();
        }
    }

    @Test
    public void aThirdPartyUserIsOfferedBindingOnceAndTheBoundDataGoesBackToTheMyTab() {
        MainActivity main = startApp();
        click(main, R.id.id_indicator_four);
        click(main, R.id.my_login);
        LoginActivity login = (LoginActivity) next(main);
        click(login, R.id.login_qq);
        await(login::isFinishing);
        returnResult(main, login);
        Intent offered = shadowOf(main).getNextStartedActivity();
        assertEquals(BindingDialog.class.getName(), offered.getComponent().getClassName());
        // Robolectric only records the intent, so the test builds and runs the activity from it;
        // AtFinish keeps the result as it stood at finish().
        AtFinish bind = Robolectric.buildActivity(AtFinish.class, offered).setup().get();

        type(bind, R.id.phone_number, PHONE);
        click(bind, R.id.tv_code);
        // The button label turns into a 60-second countdown after the code is requested.
        await(() -> text(bind, R.id.tv_code).equals("60秒后重试"));
        type(bind, R.id.et_code, server.smsCode(PHONE, 3));
        type(bind, R.id.password, "246810");
        type(bind, R.id.spassword, "246810");
        click(bind, R.id.binding_commit);
        await(bind::isFinishing);
        assertEquals("绑定成功", toast());
        assertEquals(Activity.RESULT_OK, bind.code);
        // Delivers the captured result to MainActivity as the reply to the intent it sent.
        shadowOf(main).receiveResult(offered, bind.code, bind.data);
        assertEquals(MyApplication.user.getRealname(), text(main, R.id.tv_username));
        assertEquals("0\n可用积分", text(main, R.id.tv_credit));

        // Index 2 is the third user entry in the server store, which must be the newly bound
        // account.
        JsonObject user = server.db().getAsJsonArray("users").get(2).getAsJsonObject();
        assertEquals(PHONE, user.get("loginname").getAsString());
        assertEquals("246810", user.get("pwd").getAsString());
        // After handling the result, MainActivity must not start the binding screen again.
        assertNull("offered once", shadowOf(main).getNextStartedActivity());
    }
}
