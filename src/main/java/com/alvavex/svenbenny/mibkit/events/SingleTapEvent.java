package com.alvavex.svenbenny.mibkit.events;

/**
 * A single tap outside the hot zones (opens or closes the scrubber).
 */
public class SingleTapEvent {
}
