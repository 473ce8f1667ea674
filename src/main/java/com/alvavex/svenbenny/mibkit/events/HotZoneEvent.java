package com.alvavex.svenbenny.mibkit.events;

/**
 * A single tap in a hot zone (MIBUtils.getHotZone), 0 for none.
 */
public class HotZoneEvent {
    public int mZone;
}
