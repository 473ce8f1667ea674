package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * A picture (img). A .pdf picture is shown through HtmlBlock.
 */
public class ImageBlock extends AbstractBlockItem {

    @Override
    public View getView(Context context) {
        return createImageView(context, mUri);
    }

    /**
     * An ImageView showing the picture: a local file is decoded at once, others load through Glide.
     */
    static ImageView createImageView(Context context, Uri uri) {
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        if ("file".equals(uri.getScheme())) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        } else {
            Glide.with(context).load(uri).into(imageView);
        }
        return imageView;
    }
}
