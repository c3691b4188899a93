/*
 * Stand-in for the ConvenientBanner library (com.bigkoo.convenientbanner): only the members this
 * app calls. Makes one page holder (a Holder) per banner page.
 */
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<VH> {
    VH createHolder();
}
