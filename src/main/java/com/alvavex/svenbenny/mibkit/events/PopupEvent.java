package com.alvavex.svenbenny.mibkit.events;

/**
 * An action (open, close, toggle) for the popup with that click reference.
 */
public class PopupEvent {
    public String mPopup;
    public String mAction;
}
