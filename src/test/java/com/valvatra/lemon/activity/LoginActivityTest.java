/*
 * Tests the login screen reached from the My tab. The first test shows that a missing password
 * sends nothing and that a wrong password shows the server's message without setting a user. It
 * then shows that a successful login with the remember box unticked clears the preset auto-login
 * flag and saved user and returns the username to the main screen, which displays it. The second
 * test counts the server's users to show that third-party login creates one user per new identity
 * and finds the same user again on a repeat login.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.User;
import com.valvatra.lemon.utils.SPUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTest {

    private static LoginActivity openLogin(MainActivity main) {
        click(main, R.id.id_indicator_four);
        click(main, R.id.my_login);
        return (LoginActivity) next(main);
    }

    /**
     * Size of the test server's users array, used to count the accounts that third-party login
     * creates.
     */
    private int users() {
        return server.db().getAsJsonArray("users").size();
    }

    @Test
    public void anEmptyFieldSendsNothingAWrongPasswordShowsTheServersMessageUntickedForgetsTheSavedUser() {
        MainActivity main = startApp();
        Context app = RuntimeEnvironment.getApplication();
        // Presets a saved auto-login and user, so the successful login below can be shown to clear
        // them.
        SPUtils.put(app, "isauto", true);
        SPUtils.put(app, "user", "{\"id\":2}");
        LoginActivity login = openLogin(main);
        type(login, R.id.et_name, DEMO_PHONE);
        // Captured before the tap; the assertion below treats an unchanged latest dialog as no
        // request having been sent.
        Dialog shown = dialog();
        click(login, R.id.login);
        assertSame("nothing sent", shown, dialog());

        type(login, R.id.et_pwd, "000000");
        // After the refused tap, typing the password makes the login button clickable again.
        assertTrue("the button works again", view(login, R.id.login).isClickable());
        click(login, R.id.login);
        await(() -> "账号或密码错误".equals(toast()));
        assertNull(MyApplication.user);

        type(login, R.id.et_pwd, DEMO_PWD);
        click(login, R.id.login);
        await(login::isFinishing);
        assertEquals(DEMO_PHONE, shadowOf(login).getResultIntent().getStringExtra("username"));
        // The login with the remember box unticked rewrites the flag to false and the saved user
        // to an empty string.
        assertEquals(false, SPUtils.get(app, "isauto", true));
        assertEquals("", SPUtils.get(app, "user", ""));
        returnResult(main, login);
        assertEquals(DEMO_PHONE, text(main, R.id.tv_username));
    }

    @Test
    public void thirdPartyLoginMakesAUserPerNewIdentityAndFindsItAgain() {
        MainActivity main = startApp();
        LoginActivity login = openLogin(main);
        int before = users();
        click(login, R.id.login_qq);
        await(login::isFinishing);
        User qq = MyApplication.user;
        assertTrue(qq.getRealname().startsWith("QQ用户"));
        assertEquals("", qq.getLoginname());
        assertTrue(qq.getHeadimg().endsWith("/upload/head/qq.png"));
        assertEquals(before + 1, users());

        // Reopens login from the same intent, giving a fresh screen for the repeat attempt.
        login = (LoginActivity) open(login.getIntent());
        click(login, R.id.login_qq);
        await(login::isFinishing);
        assertEquals(qq.getId(), MyApplication.user.getId());
        assertEquals(before + 1, users());

        login = (LoginActivity) open(login.getIntent());
        click(login, R.id.login_weibo);
        // Waits for the current user's id to change, since the other provider must yield a
        // different user.
        await(() -> MyApplication.user.getId() != qq.getId());
        assertTrue(MyApplication.user.getRealname().startsWith("微博用户"));
        // This provider's login leaves an openid in the preferences.
        assertNotEquals("", SPUtils.get(login, "openid", ""));
        assertEquals(before + 2, users());
    }
}
