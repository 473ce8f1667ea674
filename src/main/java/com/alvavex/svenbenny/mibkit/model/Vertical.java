package com.alvavex.svenbenny.mibkit.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A vertical (one page of the issue) as its vertical.xml gives it: a tower, a deck or both.
 * With dual layout the tower is for portrait and the deck for landscape; without it the one it
 * has is active.
 */
public class Vertical {

    private String mVerticalId;
    private boolean mDualLayout;
    private boolean mLandscape;
    private Tower mTower;
    private Deck mDeck;
    private final HashMap<String, Block> mClickReferenceHashMap = new HashMap<String, Block>();
    private final ArrayList<Block> mImgBlockList = new ArrayList<Block>();

    public String getVerticalId() {
        return mVerticalId;
    }

    public void setVerticalId(String verticalId) {
        mVerticalId = verticalId;
    }

    public boolean isDualLayout() {
        return mDualLayout;
    }

    public void setDualLayout(boolean dualLayout) {
        mDualLayout = dualLayout;
    }

    /** Chooses the active layout of a dual-layout vertical. */
    public void setLandscape(boolean landscape) {
        mLandscape = landscape;
    }

    public Tower getTower() {
        return mTower;
    }

    public void setTower(Tower tower) {
        mTower = tower;
    }

    public Deck getDeck() {
        return mDeck;
    }

    public void setDeck(Deck deck) {
        mDeck = deck;
    }

    public Tower getActiveTower() {
        if (mDualLayout && mLandscape) {
            return null;
        }
        return mTower;
    }

    public Deck getActiveDeck() {
        if (mDualLayout && !mLandscape) {
            return null;
        }
        return mDeck;
    }

    /** The popup blocks by their popup id. */
    public HashMap<String, Block> getClickReferenceHashMap() {
        return mClickReferenceHashMap;
    }

    /** The block of each img element, in document order (as UnzipPdfData counts them). */
    public ArrayList<Block> getImgBlockList() {
        return mImgBlockList;
    }
}
