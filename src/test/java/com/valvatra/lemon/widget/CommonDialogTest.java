/*
 * Shows CommonDialog from a bare activity that implements its NewDataListener, types into the
 * dialog's newname field and presses the positive button. It expects the text to reach
 * onNewDataComplete and the dialog to close. The main looper is idled after show() and again after
 * the click, because the fragment transaction and the dismissal are posted rather than run at
 * once.
 */
package com.valvatra.lemon.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.valvatra.lemon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogTest {

    /** A screen that asks for new data, as CommonDialog expects of its Activity. */
    public static class Asking extends Activity implements CommonDialog.NewDataListener {
        String received;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the theme is in place when the dialog is built from
            // this activity.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onNewDataComplete(String newname) {
            received = newname;
        }
    }

    @Test
    public void handsTheTypedTextToItsActivity() {
        Asking asking = Robolectric.setupActivity(Asking.class);
        new CommonDialog().show(asking.getFragmentManager(), "common");
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is cast to the support AlertDialog, so CommonDialog must build that
        // type.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newname)).setText("柠檬");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("柠檬", asking.received);
        assertFalse(dialog.isShowing());
    }
}
