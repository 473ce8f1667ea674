package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.net.Uri;

/**
 * Plays an issue's background audio, in order.
 */
public class PlaylistPlayer {

    private int mId;

    public PlaylistPlayer(Context context) {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void append(Uri uri) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void clearPlaylist(boolean stop) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void destroy() {
        throw new UnsupportedOperationException("issue 3");
    }
}
