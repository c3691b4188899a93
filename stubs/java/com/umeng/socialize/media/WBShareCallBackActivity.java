/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize): only the members this app calls.
 * The Weibo share callback screen; without a Weibo client there is no answer to hand back, so it
 * closes at once.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
