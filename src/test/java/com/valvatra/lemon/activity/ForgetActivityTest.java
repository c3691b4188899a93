/*
 * Walks the password reset flow from the My tab. It requests an SMS code, submits a wrong code and
 * then the one the test server issued, and finally shows that logging in afterwards rejects the
 * old password and accepts the new one.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;

import org.junit.Test;

public class ForgetActivityTest extends AppTest {

    @Test
    public void aCodeBySmsLetsTheNewPasswordReplaceTheOld() {
        MainActivity main = startApp();
        click(main, R.id.id_indicator_four);
        click(main, R.id.my_login);
        LoginActivity login = (LoginActivity) next(main);
        click(login, R.id.login_forget);
        ForgetActivity forget = (ForgetActivity) next(login);
        type(forget, R.id.et_name, DEMO_PHONE);
        click(forget, R.id.tv_code);
        // Once the code is requested, the code button's label turns into a 60-second countdown.
        await(() -> text(forget, R.id.tv_code).equals("60秒后重试"));
        type(forget, R.id.et_code, "0");
        type(forget, R.id.et_pwd, "abcdef");
        type(forget, R.id.et_rpwd, "abcdef");
        click(forget, R.id.forget_remember);
        click(forget, R.id.forget_commit);
        await(() -> "验证码错误".equals(toast()));

        // server.smsCode supplies the code the test server issued to the demo phone; the 2 is
        // passed as it stands.
        type(forget, R.id.et_code, server.smsCode(DEMO_PHONE, 2));
        click(forget, R.id.forget_commit);
        await(forget::isFinishing);
        assertEquals("密码重置成功，请重新登录", toast());

        type(login, R.id.et_name, DEMO_PHONE);
        type(login, R.id.et_pwd, DEMO_PWD);
        click(login, R.id.login);
        // After the reset the old demo password is refused with the server's message.
        await(() -> "账号或密码错误".equals(toast()));
        type(login, R.id.et_pwd, "abcdef");
        click(login, R.id.login);
        await(login::isFinishing);
        assertEquals(DEMO_PHONE, MyApplication.user.getLoginname());
    }
}
