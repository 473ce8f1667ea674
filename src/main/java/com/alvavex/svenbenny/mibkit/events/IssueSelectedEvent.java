package com.alvavex.svenbenny.mibkit.events;

/**
 * Asks the pager of this issue for its current page.
 */
public class IssueSelectedEvent {
    public String mIssueGUID;
}
