/*
 * Opens the invite entry from a logged-in fourth tab and checks the shown invite code and its copy
 * to the clipboard. It then opens the share board, whose fourth item must end in a QQ success
 * toast.
 */
package com.valvatra.lemon.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.GridView;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyinviteDialogTest extends AppTest {

    @Test
    public void showsTheInviteCodeFromMyAboutCopiesItAndOpensTheShareBoard() {
        MainActivity main = startLoggedIn();
        // Waits for the credit count, so the server data has arrived before the grid is used.
        await(() -> text(main, R.id.tv_credit).startsWith("1280"));
        ((GridView) view(main, R.id.gv_my)).performItemClick(null, 5, 5);
        MyinviteDialog invite = (MyinviteDialog) next(main);
        assertEquals("LEMON1", text(invite, R.id.invite_code));
        click(invite, R.id.invite_code_copy);
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("LEMON1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(invite, R.id.invite_code_share);
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("分享到", shadowOf(board).getTitle().toString());
        // Item 3 is the fourth entry on the board; idleFor(0) runs what the click queued before
        // the toast is read.
        shadowOf(board).clickOnItem(3);
        idleFor(0);
        assertEquals("QQ 分享成功啦", toast());
    }
}
