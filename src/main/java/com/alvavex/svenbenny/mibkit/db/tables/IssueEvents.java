/*
 * Holds an issue-level event's id, product id, analytics type and time, each matching the
 * like-named column of the events table.
 */
package com.alvavex.svenbenny.mibkit.db.tables;

/**
 * An analytics row about an issue (e.g. an issue search).
 */
public class IssueEvents {

    /**
     * Stays 0 until set, the same value that AlvaVexAnalyticsEvents.getEventId returns for an
     * unknown name.
     */
    private int analytics_event_id;
    private String product_id;
    private String analytics_type;
    /**
     * Milliseconds since the epoch, taken when the object is built; setCreated_at replaces it.
     */
    private long created_at = System.currentTimeMillis();

    public int getAnalytics_event_id() {
        return analytics_event_id;
    }

    public void setAnalytics_event_id(int analytics_event_id) {
        this.analytics_event_id = analytics_event_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getAnalytics_type() {
        return analytics_type;
    }

    public void setAnalytics_type(String analytics_type) {
        this.analytics_type = analytics_type;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }
}
