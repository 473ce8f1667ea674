package com.alvavex.svenbenny.mibkit.model;

import java.util.ArrayList;

/**
 * A block of a tower or a slide: its items, stacked in the order given. A popup block also has
 * a popup id (its click reference) and popup info.
 */
public class Block {

    private String mId;
    private String mPopupId;
    private PopupInfo mPopupInfo;
    private String mBackground;
    private String mAlpha;
    private final ArrayList<AbstractBlockItem> mBlockItemList = new ArrayList<AbstractBlockItem>();

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getPopupId() {
        return mPopupId;
    }

    public void setPopupId(String popupId) {
        mPopupId = popupId;
    }

    /**
     * @return the popup info, null for a block that is no popup
     */
    public PopupInfo getPopupInfo() {
        return mPopupInfo;
    }

    public void setPopupInfo(PopupInfo popupInfo) {
        mPopupInfo = popupInfo;
    }

    /** The background colour as "r,g,b", or null. */
    public String getBackground() {
        return mBackground;
    }

    public void setBackground(String background) {
        mBackground = background;
    }

    /** The background alpha, "0".."1", or null. */
    public String getAlpha() {
        return mAlpha;
    }

    public void setAlpha(String alpha) {
        mAlpha = alpha;
    }

    public ArrayList<AbstractBlockItem> getBlockItemList() {
        return mBlockItemList;
    }
}
