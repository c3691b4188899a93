/*
 * Checks that the about-us screen, reached from the My tab through settings, shows the company
 * record the stub server holds and loads its QR image.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;

public class AboutusActivityTest extends AppTest {

    @Test
    public void showsTheCompanyFromTheServerWithItsQrImage() {
        MainActivity main = startApp();
        click(main, R.id.id_indicator_four);
        click(main, R.id.my_setting);
        Activity settings = next(main);
        click(settings, R.id.rl_company);
        Activity about = next(settings);
        // Expected values are read from the server's own data, so the test follows whatever the
        // stub serves.
        JsonObject company = server.db().getAsJsonObject("aboutus");
        // Waits until the name fills in, since the server's reply arrives on another thread; the
        // other fields are checked only after that.
        await(() -> text(about, R.id.company_name).length() > 0);
        assertEquals(company.get("cname").getAsString(), text(about, R.id.company_name));
        assertEquals(company.get("summary").getAsString(), text(about, R.id.company_info));
        assertEquals(company.get("caddress").getAsString(), text(about, R.id.company_address));
        assertEquals(company.get("phone").getAsString(), text(about, R.id.company_phone));
        // The QR image loads on its own, so it needs a wait of its own.
        await(() -> ((ImageView) view(about, R.id.code)).getDrawable() != null);
    }
}
