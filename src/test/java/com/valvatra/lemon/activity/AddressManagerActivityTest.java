/*
 * Drives the address manager screen through the shared test harness: each test logs in, opens the
 * screen from the My tab, waits for the rows, and checks which row has its default box ticked, as
 * a string of 0s and 1s built by defaults. fillAndSave fills the shared add/edit form and is used
 * once a new-address form is open. It returns only after the form is finishing, so the caller can
 * hand the form's result back with returnResult and then wait for the list to change. The second
 * test also deletes every row and adds a new one from the empty state.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A phone-sized screen, so that four address rows fit. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddressManagerActivityTest extends AppTest {

    /** Which rows have the default box ticked, e.g. "100". */
    static String defaults(ListView list) {
        // Reads only the rows currently laid out as children, so the string covers every address
        // only when all rows fit on screen, which the class-level screen size is set for; three
        // rows with only the first ticked give "100".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Adds one character per child, in child order: 1 when that row's default checkbox is
            // checked, 0 otherwise.
            sb.append(((CheckBox) list.getChildAt(i).findViewById(R.id.cb_default_address)).isChecked() ? 1 : 0);
        }
        return sb.toString();
    }

    /** Fills the address form, picking the area the picker offers first (四川成都武侯). */
    static void fillAndSave(Activity form, String detail) {
        type(form, R.id.et_username_address, "李果");
        type(form, R.id.et_phone_address, "13600000000");
        click(form, R.id.area_address);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Called before the area text is read, so the picker's choice has been applied to the form
        // first.
        idleFor(0);
        assertEquals("四川成都武侯", text(form, R.id.area));
        type(form, R.id.et_details_address, detail);
        click(form, R.id.btn_addnew);
        // Returns only once the form is finishing, so callers can pass it straight to
        // returnResult.
        await(form::isFinishing);
    }

    @Test
    public void listsTheAddressesWithTheDefaultAddsOneAndEditsOneKeepingItsDefault() {
        MainActivity main = startLoggedIn();
        Activity manager = myEntry(main, 6);
        ListView list = view(manager, R.id.address_list);
        // The seed data gives three addresses with only the first as default, and the empty-state
        // view stays hidden while there are rows.
        await(() -> list.getChildCount() == 3);
        assertEquals("100", defaults(list));
        assertEquals(View.GONE, view(manager, R.id.address_content).getVisibility());

        click(manager, R.id.btn_addnew);
        Activity form = next(manager);
        assertEquals("新增地址", text(form, R.id.newaddress_title));
        type(form, R.id.et_username_address, "李果");
        // Saving with only the name filled is refused with a toast, and the form stays open.
        click(form, R.id.btn_addnew);
        assertEquals("你还未填写完", toast());
        assertFalse(form.isFinishing());
        fillAndSave(form, "人民南路4段9号");
        returnResult(manager, form);
        await(() -> list.getChildCount() == 4);
        assertTrue(allText(list).contains("人民南路4段9号"));
        // The added row does not take the default: only the first of four rows is still ticked.
        assertEquals("1000", defaults(list));

        // the default row opens for editing; saved without touching its box it stays the default
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Opening the first row gives the edit version of the same form, prefilled with that row's
        // detail.
        Activity edit = next(manager);
        assertEquals("修改地址", text(edit, R.id.newaddress_title));
        assertEquals("天府大道中段1号", text(edit, R.id.et_details_address));
        type(edit, R.id.et_details_address, "天府大道中段2号");
        click(edit, R.id.btn_addnew);
        await(edit::isFinishing);
        returnResult(manager, edit);
        await(() -> allText(list).contains("天府大道中段2号"));
        // The edit neither added a row nor moved the default.
        assertEquals("1000", defaults(list));
    }

    @Test
    public void theBoxMovesTheDefaultSwipeDeletesAndTheEmptyStateAddsANewAddress() throws Exception {
        // Both the set-default and delete endpoints are passed to answerLate before the app
        // starts.
        answerLate(server, "mailingaddressinterface/setdefaultaddress");
        answerLate(server, "mailingaddressinterface/delmyaddress");
        MainActivity main = startLoggedIn();
        Activity manager = myEntry(main, 6);
        ListView list = view(manager, R.id.address_list);
        await(() -> list.getChildCount() == 3);
        // a row opened for editing and left unchanged
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity edit = next(manager);
        click(edit, R.id.back);
        returnResult(manager, edit);
        // Backing out of the edit form without saving leaves the list at three rows.
        await(() -> list.getChildCount() == 3);

        // Ticking the third row's box moves the default there, so the string becomes "001".
        list.getChildAt(2).findViewById(R.id.default_address).performClick();
        await(() -> defaults(list).equals("001"));

        // Deleting the third row, which was the default, leaves two rows with the first ticked:
        // "001" becomes "10".
        swipeDelete(list, 2);
        await(() -> list.getChildCount() == 2);
        assertFalse(allText(list).contains("解放碑步行街6号"));
        assertEquals("10", defaults(list));
        swipeDelete(list, 0);
        await(() -> list.getChildCount() == 1);
        swipeDelete(list, 0);
        // Once the last row is deleted, the empty-state view appears, and its own button opens the
        // add form.
        await(() -> view(manager, R.id.address_content).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getChildCount());

        click(manager, R.id.btn_address_content);
        Activity form = next(manager);
        assertEquals("新增地址", text(form, R.id.newaddress_title));
        fillAndSave(form, "人民南路4段9号");
        returnResult(manager, form);
        await(() -> list.getChildCount() == 1);
        // The first address added from the empty state is shown as the default: "1".
        assertEquals("1", defaults(list));
    }
}
