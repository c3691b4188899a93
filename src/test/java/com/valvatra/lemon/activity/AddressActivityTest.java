/*
 * Checks, on a phone-sized screen, the address picker opened from an order form: adding an
 * address, moving the default mark while the server answers that change late, and picking a row
 * that goes back to the form.
 */
package com.valvatra.lemon.activity;

import static com.valvatra.lemon.activity.AddressManagerActivityTest.defaults;
import static com.valvatra.lemon.activity.AddressManagerActivityTest.fillAndSave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A phone-sized screen, so that four address rows fit. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddressActivityTest extends AppTest {

    @Test
    public void theOrderFormsListAddsAnAddressMovesTheDefaultAndHandsTheTappedRowBack() throws Exception {
        // Set before login so only the default change is held back a second; the list must still
        // end with the right default.
        answerLate(server, "mailingaddressinterface/setdefaultaddress");
        MainActivity main = startLoggedIn();
        Activity product = productDetail(main, "冻干柠檬片 100g");
        click(product, R.id.buy);
        await(() -> shadowOf(product).peekNextStartedActivity() != null);
        Activity form = next(product);
        assertEquals("默认地址", text(form, R.id.label_address));

        click(form, R.id.shopcar_address);
        Activity picker = next(form);
        ListView list = view(picker, R.id.address_list);
        // The demo user starts with three addresses; defaults gives one mark per row, so "100"
        // means the first row is the default.
        await(() -> list.getChildCount() == 3);
        assertEquals("100", defaults(list));
        assertTrue(view(picker, R.id.btn_address_content).isShown());
        click(picker, R.id.btn_address_content);
        Activity add = next(picker);
        assertEquals("新增地址", text(add, R.id.newaddress_title));
        fillAndSave(add, "人民南路4段9号");
        // Delivers the add screen's result by hand, as the system would on finish, which makes the
        // picker reload to four rows.
        returnResult(picker, add);
        await(() -> list.getChildCount() == 4);
        assertTrue(allText(list.getChildAt(3)).contains("人民南路4段9号"));

        list.getChildAt(3).findViewById(R.id.default_address).performClick();
        // With four rows, "0001" means only the new fourth row is now the default, even though the
        // reply came late.
        await(() -> defaults(list).equals("0001"));

        // Tapping row 1 picks that address and should finish the picker.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(picker.isFinishing());
        returnResult(form, picker);
        // The form's label switches from the default address to the one just picked, whose details
        // follow.
        assertEquals("当前地址", text(form, R.id.label_address));
        assertEquals("四川成都锦江春熙路88号3楼", text(form, R.id.tv_details_address));
        assertEquals("13800000000", text(form, R.id.tv_phone_address));
    }
}
