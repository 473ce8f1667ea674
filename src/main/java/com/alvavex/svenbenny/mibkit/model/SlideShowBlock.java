package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

/**
 * Pictures that flip every interval (ms) while started; autoplay starts it with its popup.
 */
public class SlideShowBlock extends AbstractBlockItem {

    private boolean mAutoPlay;
    private int mInterval = 3000;
    private final ArrayList<Uri> mImages = new ArrayList<Uri>();

    public boolean isAutoPlay() {
        return mAutoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int interval) {
        mInterval = interval;
    }

    public ArrayList<Uri> getImages() {
        return mImages;
    }

    @Override
    public View getView(Context context) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void start() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void stop() {
        throw new UnsupportedOperationException("issue 4");
    }
}
