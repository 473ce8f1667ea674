package com.alvavex.svenbenny.mibkit.events;

/**
 * Fires the clickable area with that id.
 */
public class TriggerEvent {
    public String mTriggerId;
}
