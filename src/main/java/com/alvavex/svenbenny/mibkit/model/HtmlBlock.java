/*
 * A parcelable block item builds a WebView for its URI and picks what to load. The choices are a
 * stored search URL, the URL with a session token appended, a local PDF through the bundled pdfjs
 * viewer page, a remote PDF through an online viewer, or the plain URL. Only the URI, the two
 * layout flags, the transparency flag and the additional-parameters flag survive parceling.
 * getView creates the WebView and reads the login preferences; notifyInView, refreshView, onPause
 * and onResume do nothing until it has run. Long presses and taps from the PDF page are posted on
 * the EventBus.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Block item which renders a web content file
 */
public class HtmlBlock extends AbstractBlockItem {

    /**
     * JavaScript calls loaded into the page to tell it whether the block is in view.
     */
    public static final String JS_INSIDE = "javascript:onViewEnteredInside(true)";
    public static final String JS_OUTSIDE = "javascript:onViewEnteredOutside(true)";
    public static final String JS_SAFEZONE = "javascript:onViewEnteredSafeZone(true)";
    /**
     * Preferences file and key for a stored URL; when present, it is loaded in place of the
     * block's own URI in the additional-parameters branch of getView.
     */
    private static final String PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file";
    private static final String PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data";
    public static final Parcelable.Creator<HtmlBlock> CREATOR = new Parcelable.Creator() {
        @Override
        public HtmlBlock createFromParcel(Parcel source) {
            return new HtmlBlock(source);
        }

        @Override
        public HtmlBlock[] newArray(int size) {
            return new HtmlBlock[size];
        }
    };

    public static final int TRANSPARENCY_FLAG_NONE = 0;
    public static final int TRANSPARENCY_FLAG_BACKGROUND = 1;
    /**
     * Only TRANSPARENCY_FLAG_BACKGROUND changes anything; any other value leaves the WebView's
     * default background.
     */
    private int mTransparencyFlag = TRANSPARENCY_FLAG_NONE;
    private boolean mScalePageToFit = false;
    private boolean mResizeOnRotate = false;
    /**
     * 1 turns on the session-token and stored-URL loading path in getView and enables refreshView;
     * any other value loads the URI directly.
     */
    private int mAllowAdditionalParameters = 0;
    /**
     * Not parceled; set through setBlockTouch and checked on every touch event.
     */
    private boolean mBlockTouch = false;
    private LoginPreferences mLoginPreferences;
    private SharedPreferences mSharedPreferences;
    private WebView mWebView = null;
    private String mSearchedValue = null;
    private GestureDetector mGestureDetector;

    private HtmlBlock(Parcel source) {
        super();
        readFromParcel(source);
    }

    public HtmlBlock() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match readFromParcel exactly: URI, two booleans as bytes, then
        // two ints.
        dest.writeParcelable(mUri, flags);
        dest.writeByte(mScalePageToFit ? (byte) 1 : 0);
        dest.writeByte(mResizeOnRotate ? (byte) 1 : 0);
        dest.writeInt(this.mTransparencyFlag);
        dest.writeInt(this.mAllowAdditionalParameters);

    }

    private void readFromParcel(Parcel source) {
        mUri = source.readParcelable(Uri.class.getClassLoader());
        // A byte of 1 reads back as true and 0 as false.
        mScalePageToFit = source.readByte() > 0;
        mResizeOnRotate = source.readByte() > 0;
        this.mTransparencyFlag = source.readInt();
        this.mAllowAdditionalParameters = source.readInt();
    }

    public boolean isScalePageToFit() {
        return mScalePageToFit;
    }

    public void setScalePageToFit(boolean scalePageToFit) {
        this.mScalePageToFit = scalePageToFit;
    }

    public boolean isResizeOnRotate() {
        return mResizeOnRotate;
    }

    public void setResizeOnRotate(boolean resizeOnRotate) {
        this.mResizeOnRotate = resizeOnRotate;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public View getView(Context context) {
        // Each call builds a new WebView and replaces the one kept for the later lifecycle and
        // refresh calls.
        mWebView = new WebView(context);
        String url = mUri.toString();

        mSharedPreferences = context.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE);
        mLoginPreferences = new LoginPreferences(context);
        // An empty stored string is treated like a missing one in the loading branch below.
        if (mSharedPreferences.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
            mSearchedValue = mSharedPreferences.getString(PREFS_PAN_AMERICANO_SEARCHED_DATA, null);
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);

        if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf") && !mUri.getScheme().equals("http") && !mUri.getScheme().equals("https") && !mUri.getScheme().equals("www")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowFileAccessFromFileURLs(true);
                webSettings.setAllowUniversalAccessFromFileURLs(true);
            }
            //For pdf files in local storage
            mWebView.addJavascriptInterface(new WebAppInterface(context), "AndroidPDF");
        }

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new AlvavexWebViewClient(context, mAllowAdditionalParameters));

        // make the WebView transparent if requested
        if (mTransparencyFlag == TRANSPARENCY_FLAG_BACKGROUND) {
            // Before Jelly Bean, software layering is used instead of clearing the background
            // drawable.
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mWebView.setBackground(null);
            } else {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            mWebView.setBackgroundResource(0);
        }

        mGestureDetector = new GestureDetector(context, new GestureListener());
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The gesture detector sees every event first. A double tap is consumed here, so
                // it never reaches the WebView and does not zoom.
                if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                }

                // With touch blocked, the parent may intercept; the WebView still receives the
                // event, but false is returned to the caller.
                if (HtmlBlock.this.mBlockTouch) {
                    HtmlBlock.this.mWebView.requestDisallowInterceptTouchEvent(false);
                    v.onTouchEvent(event);
                    return false;
                } else {
                    WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
                    // Keep all touches inside the web view for user specific issue pages
                    if (mWebView.getOriginalUrl() != null && (mWebView.getOriginalUrl().contains("get_user_specific_issue.panamericano") || mWebView.getOriginalUrl().contains("fromMIB"))) {
                        mWebView.requestDisallowInterceptTouchEvent(true);
                    } else {
                        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && hr.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                            HtmlBlock.this.mWebView.requestDisallowInterceptTouchEvent(true);
                        } else {
                            HtmlBlock.this.mWebView.requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    return v.onTouchEvent(event);
                }
            }
        });
        // Wide viewport plus overview mode lays the page out at full width and starts zoomed out
        // to fit.
        if (mScalePageToFit) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }

        //Load the url with the session token when additional parameters are allowed
        if (mAllowAdditionalParameters == 1) {
            //Checking if search value is there
            if (mSearchedValue != null && !TextUtils.isEmpty(mSearchedValue) && mSearchedValue.length() > 0) {
                // A stored search URL takes precedence over both the session-token URL and the
                // plain URI. In this branch, PDFs are not routed to a viewer.
                mWebView.loadUrl(mSearchedValue);
            } else { //Else if value is empty
                if (mLoginPreferences.getSessionTokenKey() != null && mLoginPreferences.getSessionTokenKey().length() > 0 && mLoginPreferences.getSessionToken() != null && mLoginPreferences.getSessionToken().length() > 0) {
                    HashMap<String, String> extraParams = new HashMap<String, String>();
                    // The token key and value become one extra entry that
                    // MIBUtils.addPostEntriesToUrl merges into the URL; without both, the plain
                    // URL is loaded.
                    extraParams.put(mLoginPreferences.getSessionTokenKey(), mLoginPreferences.getSessionToken());

                    mWebView.loadUrl(MIBUtils.addPostEntriesToUrl(url, extraParams));
                } else {
                    mWebView.loadUrl(url);
                }
            }
        } else {
            if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf") && !mUri.getScheme().equals("http") && !mUri.getScheme().equals("https") && !mUri.getScheme().equals("www")) {
                // The local path is URL-encoded with "/" kept, so the viewer's file parameter
                // stays a readable path.
                mWebView.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=" + Uri.encode(mUri.getPath(), "/"));
            } else if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf") && (mUri.getScheme().equals("http") || mUri.getScheme().equals("https") || mUri.getScheme().equals("www"))) {
                // A remote PDF is passed to the online document viewer as the url parameter.
                mWebView.loadUrl("http://docs.google.com/viewer?url=" + mUri);
            } else {
                mWebView.loadUrl(url);
            }
        }

        // The WebView is sized to the full screen and centered in a wrapper layout, so it renders
        // at the largest possible zoom level. The wrapper, not the WebView, is returned.
        if (mScalePageToFit || isResizeOnRotate()) {
            RelativeLayout topParent = new RelativeLayout(context);
            RelativeLayout.LayoutParams topParentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            topParent.setLayoutParams(topParentParams);

            // set the web view to the size of the screen so it renders on the biggest zoom level possible and is centered
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
            rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            mWebView.setLayoutParams(rlParams);
            topParent.addView(mWebView);

            return topParent;
        }
        return mWebView;
    }

    public int getTransparencyFlag() {
        return mTransparencyFlag;
    }

    public void setTransparencyFlag(int mTransparencyFlag) {
        this.mTransparencyFlag = mTransparencyFlag;
    }

    public int getAllowAdditionalParameters() {
        return mAllowAdditionalParameters;
    }

    public void setAllowAdditionalParameters(int mAllowAdditionalParameters) {
        this.mAllowAdditionalParameters = mAllowAdditionalParameters;
    }

    public void notifyInView(boolean inView) {
        if (mWebView != null) {
            if (inView) {
                // Only has an effect once getView has created the WebView; the page must define
                // these JavaScript functions.
                this.mWebView.loadUrl(JS_INSIDE);
            } else {
                this.mWebView.loadUrl(JS_OUTSIDE);
            }
        }
    }

    public void refreshView() {
        // Reloads with a fresh session token only when additional parameters are on, getView has
        // run and both token parts are non-empty; otherwise does nothing. Unlike getView, it
        // ignores any stored search URL.
        if (mAllowAdditionalParameters == 1 && mLoginPreferences != null && mLoginPreferences.getSessionTokenKey() != null && mLoginPreferences.getSessionTokenKey().length() > 0 && mLoginPreferences.getSessionToken() != null && mLoginPreferences.getSessionToken().length() > 0 && mWebView != null) {
            HashMap<String, String> extraParams = new HashMap<String, String>();
            extraParams.put(mLoginPreferences.getSessionTokenKey(), mLoginPreferences.getSessionToken());
            mWebView.loadUrl(MIBUtils.addPostEntriesToUrl(mUri.toString(), extraParams));
        }
    }

    /**
     * Forwards the host's pause and resume to the WebView once it exists.
     */
    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    public void setBlockTouch(boolean blockTouch) {
        this.mBlockTouch = blockTouch;
    }

    /**
     * Exposed to the page as "AndroidPDF" only for local PDFs.
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void getAction(String action) {
            // JavaScript interface calls arrive off the main thread, so the event is posted
            // through a main-looper Handler. Only "singletap" is handled; other actions are
            // ignored.
            if (action.equals("singletap")) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SingleTapEvent event = new SingleTapEvent();
                        EventBus.getDefault().post(event);
                    }
                });
            }
        }
    }

    /**
     * Gesturelistener which handles long Press on webview
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning true consumes the double tap, which makes the touch listener return true
            // as well.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long presses are not handled here; they are only broadcast as a LongPressEvent.
            LongPressEvent longPressEvent = new LongPressEvent();
            EventBus.getDefault().post(longPressEvent);
        }
    }
}
