package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.ArrayList;

/**
 * Pictures that flip every interval (ms) while started; autoplay starts it with its popup.
 */
public class SlideShowBlock extends AbstractBlockItem {

    private boolean mAutoPlay;
    private int mInterval = 3000;
    private final ArrayList<Uri> mImages = new ArrayList<Uri>();
    private ViewFlipper mFlipper;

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
        mFlipper = new ViewFlipper(context);
        mFlipper.setFlipInterval(mInterval);
        for (Uri image : mImages) {
            mFlipper.addView(ImageBlock.createImageView(context, image));
        }
        return mFlipper;
    }

    /** Flips to the next picture every interval; the view must have been created. */
    public void start() {
        mFlipper.startFlipping();
    }

    public void stop() {
        mFlipper.stopFlipping();
    }
}
