package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/**
 * Keeps links inside the WebView; with additional parameters allowed it adds the session token.
 */
public class AlvavexWebViewClient extends WebViewClient {

    private LoginPreferences mLoginPreferences;
    private int mAllowAdditionalParameters;

    public AlvavexWebViewClient(Context context, int allowAdditionalParameters) {
        mLoginPreferences = new LoginPreferences(context);
        mAllowAdditionalParameters = allowAdditionalParameters;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(addSessionToken(url));
        return true;
    }

    /**
     * Adds the session token, as HtmlBlock does, when additional parameters are allowed, a token
     * is saved and the url does not carry it yet.
     */
    String addSessionToken(String url) {
        String key = mLoginPreferences.getSessionTokenKey();
        String token = mLoginPreferences.getSessionToken();
        if (mAllowAdditionalParameters != 1 || TextUtils.isEmpty(key) || TextUtils.isEmpty(token)
                || url.contains("?" + key + "=") || url.contains("&" + key + "=")) {
            return url;
        }
        HashMap<String, String> extraParams = new HashMap<String, String>();
        extraParams.put(key, token);
        return MIBUtils.addPostEntriesToUrl(url, extraParams);
    }
}
