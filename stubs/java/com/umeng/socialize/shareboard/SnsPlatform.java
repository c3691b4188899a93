/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize): only the members this app calls.
 * One custom entry of a share board, named by its keyword.
 */
package com.umeng.socialize.shareboard;

public class SnsPlatform {
    public String mKeyword;
}
