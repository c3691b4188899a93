/*
 * Opens the password change screen from the account screen. It checks that a mismatched repeat
 * does not block a later submit, that a wrong old password gets the server's message, and that the
 * right one stores the new password in the test server's first user.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;

public class ModifyActivityTest extends AppTest {

    @Test
    public void theOldPasswordMustMatchAndTheNewOneReplacesIt() {
        MainActivity main = startLoggedIn();
        ManagerUserActivity account = ManagerUserActivityTest.openAccount(main);
        click(account, R.id.manager_safe);
        ModifyActivity modify = (ModifyActivity) next(account);
        type(modify, R.id.et_old_pwd, "000000");
        type(modify, R.id.et_new_pwd, "abcdef");
        type(modify, R.id.et_new_rpwd, "abc");
        click(modify, R.id.modify_commit);
        type(modify, R.id.et_new_rpwd, "abcdef");
        // After the submit with a mismatched repeat, the button must be usable again.
        assertTrue("the button works again", view(modify, R.id.modify_commit).isClickable());
        click(modify, R.id.modify_commit);
        await(() -> "原密码错误".equals(toast()));

        type(modify, R.id.et_old_pwd, DEMO_PWD);
        click(modify, R.id.modify_commit);
        await(modify::isFinishing);
        assertEquals("密码修改成功", toast());
        // The first user's stored pwd is now the new password.
        assertEquals("abcdef", server.db().getAsJsonArray("users").get(0).getAsJsonObject().get("pwd").getAsString());
    }
}
