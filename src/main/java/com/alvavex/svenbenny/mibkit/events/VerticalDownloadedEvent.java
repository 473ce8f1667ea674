package com.alvavex.svenbenny.mibkit.events;

/**
 * A vertical of the issue at mIssuePath finished downloading.
 */
public class VerticalDownloadedEvent {
    public String mIssuePath;
}
