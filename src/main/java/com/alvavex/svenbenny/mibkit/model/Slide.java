package com.alvavex.svenbenny.mibkit.model;

import java.util.ArrayList;

/**
 * A slide of a deck: its id and blocks.
 */
public class Slide {

    private String mSlideId;
    private final ArrayList<Block> mBlockList = new ArrayList<Block>();

    public String getSlideId() {
        return mSlideId;
    }

    public void setSlideId(String slideId) {
        mSlideId = slideId;
    }

    public ArrayList<Block> getBlockList() {
        return mBlockList;
    }
}
