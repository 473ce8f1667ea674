package com.alvavex.svenbenny.mibkit.events;

/**
 * An action (play, pause, stop, toggle) for the media item with that id.
 */
public class MediaEvent {
    public String mMediaId;
    public String mAction;
}
