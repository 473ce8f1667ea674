package com.alvavex.svenbenny.mibkit.adapters;

import android.support.v4.app.FragmentManager;

import com.alvavex.svenbenny.mibkit.model.MIBIssue;

/**
 * A VerticalFragment per overlay vertical of the issue.
 */
public class OverlayAdapter extends IssueViewerAdapter {

    public OverlayAdapter(FragmentManager fm, MIBIssue issue, String atX) {
        super(fm, issue, issue.getOverlay(), atX, true);
    }
}
