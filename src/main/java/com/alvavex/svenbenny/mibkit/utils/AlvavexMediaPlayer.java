package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.net.Uri;

/**
 * Wraps android.media.MediaPlayer for the audio and sound effects of an issue.
 */
public class AlvavexMediaPlayer {

    public Uri mUri;

    public AlvavexMediaPlayer(Context context) {
    }

    public boolean isInitialized() {
        throw new UnsupportedOperationException("issue 4");
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean initialize(Uri uri, boolean loop, boolean autoplay, boolean restartOnToggle) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void initialize(Uri uri) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void start() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void pause() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void stop() {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean isPlaying() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void seekTo(int msec) {
        throw new UnsupportedOperationException("issue 4");
    }

    public int getDuration() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void release() {
        throw new UnsupportedOperationException("issue 4");
    }
}
