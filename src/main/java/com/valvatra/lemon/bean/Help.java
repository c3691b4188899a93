/*
 * Pairs a help title with its content text, both read-only through getters and null if never
 * assigned.
 */
package com.valvatra.lemon.bean;

/**
 * A help-centre entry (HelpCenterInterface/HelpCenter).
 */
public class Help {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
