package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;

/**
 * An analytics event: a description and its parameters, posted on the EventBus.
 */
public class AnalyticsEvent {
    public String mEventDescription;
    public HashMap<String, String> mParameters = new HashMap<String, String>();
}
