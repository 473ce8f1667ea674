package com.alvavex.svenbenny.mibkit.events;

/**
 * The page shown for an issue (-1 when the issue is not the one shown).
 */
public class VerticalSelectedEvent {
    public int mPosition;
    public String mIssueGUID;
}
