/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize): only the members this app calls.
 * Told which share board entry was picked (a custom entry has no SHARE_MEDIA).
 */
package com.umeng.socialize.utils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;

public interface ShareBoardlistener {
    void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media);
}
