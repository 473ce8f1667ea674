package com.alvavex.svenbenny.mibkit.utils;

/**
 * Helpers of the issue renderer.
 */
public class RenderUtils {

    /**
     * A positive view id that is stable for a string (0 for null).
     */
    public static int getValidHashIdFromString(String id) {
        if (id == null) {
            return 0;
        }
        // view ids must be positive; keep the high byte clear of the aapt ids (0x7f......)
        return (id.hashCode() & 0x00FFFFFF) + 1;
    }
}
