package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * A drawer listing the verticals' names; a tap jumps to that vertical.
 */
public class ScrubberDrawer extends SlidingDrawer {

    public ScrubberDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
