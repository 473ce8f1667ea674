package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Wraps android.media.MediaPlayer for the audio and sound effects of an issue. The playback
 * calls do nothing (or answer false / 0) until initialize has prepared a player.
 */
public class AlvavexMediaPlayer {
    private static final String LOG_TAG = "AlvavexMediaPlayer";

    public Uri mUri;

    private Context mContext;
    private MediaPlayer mMediaPlayer;

    public AlvavexMediaPlayer(Context context) {
        mContext = context;
    }

    public boolean isInitialized() {
        return mMediaPlayer != null;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Prepares the player for the uri, replacing any previous one. The uri is kept even when
     * preparing fails, which answers false and leaves the player uninitialised.
     */
    public boolean initialize(Uri uri, boolean loop, boolean autoplay, boolean restartOnToggle) {
        release();
        mUri = uri;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(mContext, uri);
            mediaPlayer.setLooping(loop);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            LogUtils.d(LOG_TAG, "Unable to prepare " + uri + ": " + e);
            mediaPlayer.release();
            return false;
        }
        mMediaPlayer = mediaPlayer;
        if (autoplay) {
            start();
        }
        return true;
    }

    /**
     * Plays a sound effect once on a player of its own, released when it completes.
     */
    public void initialize(Uri uri) {
        MediaPlayer effect = new MediaPlayer();
        try {
            effect.setDataSource(mContext, uri);
            effect.prepare();
        } catch (IOException | RuntimeException e) {
            LogUtils.d(LOG_TAG, "Unable to play sound effect " + uri + ": " + e);
            effect.release();
            return;
        }
        effect.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        effect.start();
    }

    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Pauses and rewinds, so a later start plays from the beginning without preparing again.
     */
    public void stop() {
        if (mMediaPlayer != null) {
            pause();
            mMediaPlayer.seekTo(0);
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public int getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
