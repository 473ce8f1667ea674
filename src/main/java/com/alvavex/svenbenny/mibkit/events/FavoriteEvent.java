package com.alvavex.svenbenny.mibkit.events;

/**
 * A vertical's bookmark changed: type 1 shows the bookmark icon, any other hides it.
 */
public class FavoriteEvent {
    public int mVerticalPosition;
    public int mType;
}
