package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * Keeps links inside the WebView; with additional parameters allowed it adds the session token.
 */
public class AlvavexWebViewClient extends WebViewClient {

    public AlvavexWebViewClient(Context context, int allowAdditionalParameters) {
    }
}
