package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;

/**
 * The ids of the local analytics events, one table for every event name the app records.
 */
public class AlvaVexAnalyticsEvents {

    private static final HashMap<String, Integer> EVENT_IDS = new HashMap<String, Integer>();

    static {
        EVENT_IDS.put("Folder click", 1);
        EVENT_IDS.put("Issue search", 2);
        EVENT_IDS.put("Jump links clickable area", 3);
        EVENT_IDS.put("Play video media", 4);
        EVENT_IDS.put("Play audio media", 5);
    }

    /**
     * @return the id of the event name, 0 for a name that is not in the table
     */
    public int getEventId(String eventName) {
        Integer id = EVENT_IDS.get(eventName);
        return id == null ? 0 : id;
    }
}
