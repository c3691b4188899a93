/*
 * Writes a large file into the app cache and an ACache entry, then checks that the settings screen
 * reports the size and that clearing removes both and shows zero.
 */
package com.valvatra.lemon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.valvatra.lemon.AppTest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.afinal.ACache;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class SettingActivityTest extends AppTest {

    @Test
    public void showsTheCacheSizeAndClearingEmptiesTheCacheAndACache() throws Exception {
        MainActivity main = startApp();
        File big = new File(main.getCacheDir(), "big.bin");
        try (FileOutputStream out = new FileOutputStream(big)) {
            // 5 MiB plus 25 KiB is 5,268,480 bytes, about 5.02 in 1024-based units, so the
            // expected "5.0MB" implies one decimal with 1024-byte units.
            out.write(new byte[5 * 1024 * 1024 + 25 * 1024]);
        }
        ACache.get(main).put("seen", "1");
        click(main, R.id.id_indicator_four);
        click(main, R.id.my_setting);
        Activity settings = next(main);
        assertEquals("5.0MB", text(settings, R.id.setting_data));

        click(settings, R.id.rl_clear);
        assertEquals("清除完毕", toast());
        assertFalse(big.exists());
        assertNull(ACache.get(main).getAsString("seen"));
        // Zero bytes is shown as "0.0Byte", not as an empty label.
        assertEquals("0.0Byte", text(settings, R.id.setting_data));
    }
}
