package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

/**
 * Debug logging for the issue kit.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
