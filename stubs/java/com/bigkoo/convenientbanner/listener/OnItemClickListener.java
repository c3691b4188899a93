/*
 * Stand-in for the ConvenientBanner library (com.bigkoo.convenientbanner): only the members this
 * app calls. Told which page (data position) of the banner was tapped.
 */
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
