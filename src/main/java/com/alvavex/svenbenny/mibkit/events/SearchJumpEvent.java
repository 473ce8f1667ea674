package com.alvavex.svenbenny.mibkit.events;

/**
 * A search result was picked: vertical id / slide or tower image / pixel.
 */
public class SearchJumpEvent {
    public String mPath;
}
