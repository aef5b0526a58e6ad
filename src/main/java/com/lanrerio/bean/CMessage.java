/*
 * Holds the unchangeable title and text of one pushed message, which Notifier shows as the
 * notification's title and body.
 */
package com.lanrerio.bean;

/**
 * A pushed message to show: its title and text.
 */
public class CMessage {
    private final String title;
    private final String content;

    public CMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
