package com.alvavex.svenbenny.mibkit.events;

/**
 * A long press on the current page.
 */
public class LongPressEvent {
}
