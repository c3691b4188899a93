/*
 * Covers the app update check. When the server's version record is raised, an offer dialog appears
 * at startup with the new name and release notes. Accepting it downloads the package with a
 * progress dialog, saves it under the external cache, and starts an install intent that points
 * through the FileProvider and grants read access. With nothing newer, only the manual check from
 * settings produces a message: a single toast and no offer.
 */
package com.valvatra.lemon.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateManagerTest extends AppTest {

    /** The update offer, once shown (a ProgressDialog is an AlertDialog too). */
    private static AlertDialog offer() {
        // Scans every dialog shown so far and returns the first still showing; ProgressDialog is
        // excluded because it subclasses AlertDialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        // Null means no offer is currently visible, which the polling callers treat as "not yet"
        // or "none".
        return null;
    }

    /**
     * performClick returns true only if a listener handled the click; idleFor(0) then runs the
     * tasks the click posted.
     */
    private static void click(android.view.View button) {
        assertTrue(button.performClick());
        idleFor(0);
    }

    @Test
    public void aNewerVersionIsOfferedAtStartDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        JsonObject version = server.db().getAsJsonObject("version");
        // The test expects the app to treat version code 2 as newer than itself.
        version.addProperty("versioncode", 2);
        version.addProperty("versionname", "1.1");
        MainActivity main = startApp();
        await(() -> offer() != null);
        AlertDialog offer = offer();
        assertEquals("发现新版本 1.1", shadowOf(offer).getTitle());
        assertEquals(version.get("content").getAsString(), shadowOf(offer).getMessage());

        click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // peek leaves the intent in place, so it can be read again below.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // A full progress bar and a dismissed dialog show the download completed before the
        // installer was started.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the package, through the app's FileProvider, readable by the installer
        assertEquals("content://com.valvatra.lemon.fileprovider/update_external/lemon.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Byte-for-byte comparison proves the whole file was copied from the server, not just that
        // a file exists.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/lemon.apk")),
                Files.readAllBytes(new File(main.getExternalCacheDir(), "update/lemon.apk").toPath()));
    }

    @Test
    public void whenNothingIsNewerOnlyTheCheckFromSettingsSaysSo() {
        MainActivity main = startApp();
        click(main, R.id.id_indicator_four);
        click(main, R.id.my_setting);
        Activity settings = next(main);
        click(settings, R.id.rl_update);
        await(() -> "已是最新版本".equals(toast()));
        // Exactly one toast means the silent startup check showed nothing and only the settings
        // check reported.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(offer());
    }
}
