/*
 * Holds an app-wide event's id and its creation time, which defaults to the moment the object is
 * built.
 */
package com.alvavex.svenbenny.mibkit.db.tables;

/**
 * An app-wide analytics row (e.g. a folder click).
 */
public class AppEvents {

    /**
     * Stays 0 until set, the same value that AlvaVexAnalyticsEvents.getEventId returns for an
     * unknown name.
     */
    private int analytics_event_id;
    private long created_at = System.currentTimeMillis();

    public int getAnalytics_event_id() {
        return analytics_event_id;
    }

    public void setAnalytics_event_id(int analytics_event_id) {
        this.analytics_event_id = analytics_event_id;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }
}
