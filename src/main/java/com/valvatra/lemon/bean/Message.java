package com.valvatra.lemon.bean;

/**
 * A system notice (MemberSysNoticeInterface/MySysNotice). id is a number in text form.
 */
public class Message {
    private String id;
    private String time;
    private String content;

    public String getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }
}
