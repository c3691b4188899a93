/*
 * Follows the register screen's terms link and waits, since the text arrives asynchronously, until
 * the rule screen shows exactly the company terms held in the server database.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;

public class RuleActivityTest extends AppTest {

    @Test
    public void registersTermsLinkShowsTheCompanyTerms() {
        MainActivity main = startApp();
        click(main, R.id.id_indicator_four);
        click(main, R.id.my_register);
        Activity register = next(main);
        click(register, R.id.readrule);
        Activity rule = next(register);
        String terms = server.db().getAsJsonObject("companyterm").get("content").getAsString();
        await(() -> text(rule, R.id.rule_text).equals(terms));
    }
}
