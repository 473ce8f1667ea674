/*
 * Plays an issue's background audio on one MediaPlayer at a time, driven by AudioPlaylistEvents
 * from the EventBus. Callers build the list with append; the first play starts track 0, and each
 * completion moves to the next track until the list ends. An event that carries a different uri
 * plays only that uri, with mIndex -1, so completion does not advance. destroy releases the player
 * but keeps the list and the bus registration.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays an issue's background audio, in order. It answers AudioPlaylistEvents (play, pause,
 * stop, anything else toggles); an event with a uri plays that one instead of the list.
 */
public class PlaylistPlayer {
    private static final String LOG_TAG = "PlaylistPlayer";

    private int mId;
    private Context mContext;
    private final ArrayList<Uri> mPlaylist = new ArrayList<Uri>();
    private MediaPlayer mMediaPlayer;
    private Uri mCurrentUri;
    // position of the current track in the list, -1 for a single uri from an event
    private int mIndex = -1;

    public PlaylistPlayer(Context context) {
        // The application context, so the player does not keep an activity alive.
        mContext = context.getApplicationContext();
        // Registers in the constructor, so onEvent receives events from the moment the player
        // exists.
        EventBus.getDefault().register(this);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void append(Uri uri) {
        mPlaylist.add(uri);
    }

    public void clearPlaylist(boolean stop) {
        if (stop) {
            destroy();
        }
        mPlaylist.clear();
        // With stop false, the current track keeps playing, but mIndex -1 stops it from moving to
        // another track.
        mIndex = -1;
    }

    /**
     * Releases the media player; the playlist player itself stays usable.
     */
    public void destroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentUri = null;
    }

    public void onEvent(AudioPlaylistEvent event) {
        // Actions are matched ignoring case; any other action toggles between pause and play.
        if (VerticalActionHandler.PLAY.equalsIgnoreCase(event.mAction)) {
            play(event);
        } else if (VerticalActionHandler.PAUSE.equalsIgnoreCase(event.mAction)) {
            pause();
        } else if (VerticalActionHandler.STOP.equalsIgnoreCase(event.mAction)) {
            destroy();
        } else if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            pause();
        } else {
            play(event);
        }
    }

    private void play(AudioPlaylistEvent event) {
        // A new uri replaces whatever plays. The same uri, or no uri, resumes the current player,
        // and with no player the list starts at track 0.
        if (event.mUri != null && !event.mUri.equals(mCurrentUri)) {
            mIndex = -1;
            playUri(event.mUri, event.mLoop);
        } else if (mMediaPlayer != null) {
            mMediaPlayer.start();
        } else if (!mPlaylist.isEmpty()) {
            playTrack(0);
        }
    }

    private void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    private void playTrack(int index) {
        mIndex = index;
        playUri(mPlaylist.get(index), false);
    }

    private void playUri(Uri uri, boolean loop) {
        // The old player is released first, so after a failed prepare nothing plays and
        // mCurrentUri stays null.
        destroy();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(mContext, uri);
            mediaPlayer.setLooping(loop);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            LogUtils.d(LOG_TAG, "Unable to play " + uri + ": " + e);
            mediaPlayer.release();
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Advances only within the list: with three tracks, completing track 2 stops, and
                // a single uri (mIndex -1) never advances.
                if (mIndex >= 0 && mIndex + 1 < mPlaylist.size()) {
                    playTrack(mIndex + 1);
                }
            }
        });
        mMediaPlayer = mediaPlayer;
        mCurrentUri = uri;
        mediaPlayer.start();
    }
}
