package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;

/**
 * Starts an image sequence after its block's delay.
 */
public class ImageSequenceDelayStartEvent {
    public final ImageSequenceBlock mImageSequenceBlock;

    public ImageSequenceDelayStartEvent(ImageSequenceBlock imageSequenceBlock) {
        mImageSequenceBlock = imageSequenceBlock;
    }
}
