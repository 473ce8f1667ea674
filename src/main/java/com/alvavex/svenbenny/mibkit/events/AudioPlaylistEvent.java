package com.alvavex.svenbenny.mibkit.events;

import android.net.Uri;

/**
 * Asks the playlist player to play, pause, stop or toggle; with a uri it plays that one.
 */
public class AudioPlaylistEvent {
    public Uri mUri;
    public String mAction;
    public boolean mLoop;
}
