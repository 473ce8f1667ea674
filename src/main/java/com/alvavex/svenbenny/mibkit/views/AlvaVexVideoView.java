package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video view of inline and fullscreen video. Its duration is 0 until the video is playing
 * (VideoView answers -1), which VerticalActionHandler reads as "not started yet".
 */
public class AlvaVexVideoView extends VideoView {

    public AlvaVexVideoView(Context context) {
        super(context);
    }

    public AlvaVexVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getDuration() {
        return Math.max(super.getDuration(), 0);
    }
}
