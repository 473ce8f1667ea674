/*
 * Holds a vertical-level event's id, issue and vertical ids, target url, duration and time, each
 * matching the like-named column of the events table.
 */
package com.alvavex.svenbenny.mibkit.db.tables;

/**
 * An analytics row about a vertical (jump links, video and audio plays).
 */
public class VerticalEvents {

    /**
     * Stays 0 until set, the same value that AlvaVexAnalyticsEvents.getEventId returns for an
     * unknown name.
     */
    private int analytics_event_id;
    private String issue_id;
    private String vertical_id;
    private String url;
    /**
     * Kept as text, like its column; nothing here parses it.
     */
    private String duration;
    /**
     * Taken when the object is built, so a row stored later keeps this earlier time unless
     * setCreated_at changes it.
     */
    private long created_at = System.currentTimeMillis();

    public int getAnalytics_event_id() {
        return analytics_event_id;
    }

    public void setAnalytics_event_id(int analytics_event_id) {
        this.analytics_event_id = analytics_event_id;
    }

    public String getIssue_id() {
        return issue_id;
    }

    public void setIssue_id(String issue_id) {
        this.issue_id = issue_id;
    }

    public String getVertical_id() {
        return vertical_id;
    }

    public void setVertical_id(String vertical_id) {
        this.vertical_id = vertical_id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }
}
