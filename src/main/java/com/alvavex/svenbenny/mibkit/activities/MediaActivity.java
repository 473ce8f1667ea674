/*
 * Shows one full-screen video view with a media controller. It plays the video whose uri and ids
 * arrive as extras built by createBundle. onCreate and onNewIntent both go through play, which
 * sets the uri and a new completion listener that captures that call's extras. Analytics and the
 * loop flag therefore refer to the video now playing. A new intent replaces the current video in
 * the same activity.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

/**
 * Plays a video full screen. When it completes it sends the "Video Complete" analytics and
 * finishes, or plays again when the media block repeats at its end.
 */
public class MediaActivity extends AppCompatActivity {

    /**
     * createBundle writes all five keys, and play reads all five.
     */
    public static final String EXTRA_URI = "media_uri";
    public static final String EXTRA_MEDIA_ID = "media_id";
    public static final String EXTRA_LOOP = "media_loop";
    public static final String EXTRA_ISSUE_ID = "issue_id";
    public static final String EXTRA_VERTICAL_ID = "vertical_id";

    private AlvaVexVideoView mVideoView;

    /**
     * Packs a media block's uri, id and repeat flag with the issue and vertical ids; pass the
     * result as the starting intent's extras.
     */
    public static Bundle createBundle(MediaBlock mediaBlock, String issueId, String verticalId) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_URI, mediaBlock.getUri());
        bundle.putString(EXTRA_MEDIA_ID, mediaBlock.getId());
        bundle.putBoolean(EXTRA_LOOP, mediaBlock.isRepeatMediaAtEnd());
        bundle.putString(EXTRA_ISSUE_ID, issueId);
        bundle.putString(EXTRA_VERTICAL_ID, verticalId);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        mVideoView = new AlvaVexVideoView(this);
        root.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        mVideoView.setMediaController(new MediaController(this));
        // The extras must be non-null and hold a uri, because play reads them without checks.
        play(getIntent().getExtras());
    }

    /**
     * A new video for the activity on top (VerticalActionHandler starts it single-top).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After this, getIntent returns this video's intent instead of the first one.
        setIntent(intent);
        play(intent.getExtras());
    }

    private void play(final Bundle extras) {
        mVideoView.setVideoURI((Uri) extras.getParcelable(EXTRA_URI));
        // Each play sets a new listener, replacing the previous one along with its extras.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Sent on every completion, so a looping video reports once per pass.
                VerticalActionHandler.sendVideoAnalytics(extras.getString(EXTRA_ISSUE_ID),
                        extras.getString(EXTRA_VERTICAL_ID), extras.getString(EXTRA_MEDIA_ID), 2);
                // A missing loop extra reads as false, so the activity finishes after one pass.
                if (extras.getBoolean(EXTRA_LOOP)) {
                    // Rewinds and restarts in the same view instead of finishing.
                    mVideoView.seekTo(0);
                    mVideoView.start();
                } else {
                    finish();
                }
            }
        });
        mVideoView.start();
    }
}
