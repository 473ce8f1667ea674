package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video view of inline and fullscreen video.
 */
public class AlvaVexVideoView extends VideoView {

    public AlvaVexVideoView(Context context) {
        super(context);
    }

    public AlvaVexVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
