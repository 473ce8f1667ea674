/*
 * Holds the frame URIs and timing of an image sequence and turns them into a frame animation.
 * getView decodes every image into a frame of mFrameDuration ms on a new AnimationDrawable kept in
 * mAnimation, and start plays that drawable.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Pictures shown one after another as a frame animation, starting after a delay (ms).
 */
public class ImageSequenceBlock extends AbstractBlockItem {

    /**
     * Milliseconds to wait before start is called; this class only stores it.
     */
    private int mDelay;
    /**
     * Per-frame duration in ms; e.g. 10 images at 100 ms give a 1 s cycle.
     */
    private int mFrameDuration = 100;
    private final ArrayList<Uri> mImages = new ArrayList<Uri>();
    private AnimationDrawable mAnimation;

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
        // Each call replaces mAnimation, so start acts on the drawable of the latest view.
        mAnimation = new AnimationDrawable();
        for (Uri image : mImages) {
            // Only the URI's path is read, so frames come from local files, all decoded now before
            // the view is shown.
            mAnimation.addFrame(new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(image.getPath())), mFrameDuration);
        }
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setImageDrawable(mAnimation);
        return imageView;
    }

    /** Starts the frames (VerticalFragment, after the delay); the view must have been created. */
    public void start() {
        mAnimation.start();
    }
}
