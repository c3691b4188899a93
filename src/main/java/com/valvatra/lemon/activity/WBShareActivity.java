/*
 * Declares the share callback activity and keeps all the behaviour it inherits from
 * WBShareCallBackActivity.
 */
package com.valvatra.lemon.activity;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
