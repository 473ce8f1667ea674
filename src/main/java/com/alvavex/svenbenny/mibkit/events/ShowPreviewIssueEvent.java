package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;

/**
 * "Buy now" on the last page of a preview issue.
 */
public class ShowPreviewIssueEvent {
    public int showPreview;
    public VerticalFragment fragment;
}
