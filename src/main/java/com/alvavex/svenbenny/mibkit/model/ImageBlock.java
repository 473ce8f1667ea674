package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.view.View;

/**
 * A picture (img). A .pdf picture is shown through HtmlBlock.
 */
public class ImageBlock extends AbstractBlockItem {

    @Override
    public View getView(Context context) {
        throw new UnsupportedOperationException("issue 3");
    }
}
