package com.alvavex.svenbenny.mibkit.model;

import java.util.ArrayList;

/**
 * A column of blocks that scrolls.
 */
public class Tower {

    private final ArrayList<Block> mBlockList = new ArrayList<Block>();

    public ArrayList<Block> getBlockList() {
        return mBlockList;
    }
}
