/*
 * Registers a new account end to end. A ten-digit number is refused, a valid one starts the code
 * countdown, the form is rejected for a short and then a mismatched password, and finally the
 * account is created and logs in. The SMS code is read back from the test server, and afterwards
 * the stored user record and the application's current user are both checked.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;

import org.junit.Test;

public class RegisterActivityTest extends AppTest {

    /**
     * Eleven digits; the ten-digit value typed first is what the phone check rejects.
     */
    private static final String PHONE = "13700000000";

    @Test
    public void aMobileGetsACodeThePasswordsAreCheckedAndTheNewAccountLogsIn() {
        MainActivity main = startApp();
        click(main, R.id.id_indicator_four);
        click(main, R.id.my_register);
        RegisterActivity reg = (RegisterActivity) next(main);
        type(reg, R.id.et_phone, "1370000000");
        click(reg, R.id.tv_code);
        assertEquals("请输入正确手机号码", toast());
        type(reg, R.id.et_phone, PHONE);
        click(reg, R.id.tv_code);
        // The label starts at 60 and counts down, so also seeing 59 shows the timer keeps running
        // while the button stays disabled.
        await(() -> text(reg, R.id.tv_code).equals("60秒后重试"));
        assertFalse(view(reg, R.id.tv_code).isEnabled());
        await(() -> text(reg, R.id.tv_code).equals("59秒后重试"));

        type(reg, R.id.et_code, server.smsCode(PHONE, 1));
        type(reg, R.id.et_invite, "LEMON1");
        type(reg, R.id.et_pwd, "12345");
        type(reg, R.id.et_rpwd, "12345");
        click(reg, R.id.remember);
        click(reg, R.id.commit);
        // Both fields hold the same five characters, so the length rule (at least six) is checked
        // before the match rule.
        assertEquals("密码长度不能小于6位", toast());
        type(reg, R.id.et_pwd, "135790");
        click(reg, R.id.commit);
        assertEquals("两次输入的密码不一致", toast());
        type(reg, R.id.et_rpwd, "135790");
        click(reg, R.id.commit);
        await(reg::isFinishing);
        assertEquals("注册成功", toast());
        // The new account is expected at index 2, after two existing users, which is also why its
        // id must exceed 2.
        JsonObject user = server.db().getAsJsonArray("users").get(2).getAsJsonObject();
        assertEquals(PHONE, user.get("loginname").getAsString());
        assertEquals("LEMON1", user.get("inviter").getAsString());

        LoginActivity login = (LoginActivity) next(reg);
        type(login, R.id.et_name, PHONE);
        type(login, R.id.et_pwd, "135790");
        click(login, R.id.login);
        await(login::isFinishing);
        assertEquals(PHONE, MyApplication.user.getLoginname());
        assertTrue(MyApplication.user.getId() > 2);
    }
}
