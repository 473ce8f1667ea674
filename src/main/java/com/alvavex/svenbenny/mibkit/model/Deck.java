package com.alvavex.svenbenny.mibkit.model;

import java.util.ArrayList;

/**
 * Slides, one shown at a time.
 */
public class Deck {

    private final ArrayList<Slide> mSlideList = new ArrayList<Slide>();

    public ArrayList<Slide> getSlideList() {
        return mSlideList;
    }
}
