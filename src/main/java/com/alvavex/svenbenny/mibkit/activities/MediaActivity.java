package com.alvavex.svenbenny.mibkit.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alvavex.svenbenny.mibkit.model.MediaBlock;

/**
 * Plays a video full screen.
 */
public class MediaActivity extends AppCompatActivity {

    public static Bundle createBundle(MediaBlock mediaBlock, String issueId, String verticalId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
