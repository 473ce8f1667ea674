package com.alvavex.svenbenny.mibkit.events;

/**
 * A jump link: a path, or a vertical position from the scrubber (-1 when unset).
 */
public class JumpEvent {
    public String mPath;
    public int mVerticalPosition = -1;
}
