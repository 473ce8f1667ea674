package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Shows the overlay vertical (mini player) of the current page over the issue; IssueViewPager
 * chooses its page.
 */
public class OverlayViewPager extends ViewPager {

    public OverlayViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
