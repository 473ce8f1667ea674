package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

/**
 * Pictures shown one after another as a frame animation, starting after a delay (ms).
 */
public class ImageSequenceBlock extends AbstractBlockItem {

    private int mDelay;
    private int mFrameDuration = 100;
    private final ArrayList<Uri> mImages = new ArrayList<Uri>();

    public int getDelay() {
        return mDelay;
    }

    public void setDelay(int delay) {
        mDelay = delay;
    }

    public int getFrameDuration() {
        return mFrameDuration;
    }

    public void setFrameDuration(int frameDuration) {
        mFrameDuration = frameDuration;
    }

    public ArrayList<Uri> getImages() {
        return mImages;
    }

    @Override
    public View getView(Context context) {
        throw new UnsupportedOperationException("issue 3");
    }
}
