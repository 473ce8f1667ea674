package com.alvavex.svenbenny.mibkit.events;

/**
 * Asks the vertical at mPosition to scroll to a block and hand the action to its items.
 */
public class ScrollToBlockEvent {
    public int mPosition;
    public String mBlockID;
    public String mAction;
}
