/*
 * Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview): only the members this
 * app calls. Fills the menu a row reveals when swiped.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
