package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * An item of a block (picture, web content, media, clickable area, slideshow, image sequence).
 * Its frame is in dp; -1 means the default (full width, natural height).
 */
public abstract class AbstractBlockItem implements Parcelable {

    protected Uri mUri;
    private int mX;
    private int mY;
    private int mWidth = -1;
    private int mHeight = -1;

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public void setFrame(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Creates the view that shows this item.
     */
    public abstract View getView(Context context);

    /**
     * Handles the action of a jump link (VerticalActionHandler.handleJumpLinkAction); items
     * ignore actions unless they override this.
     */
    public void handleAction(String action) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUri, flags);
    }
}
