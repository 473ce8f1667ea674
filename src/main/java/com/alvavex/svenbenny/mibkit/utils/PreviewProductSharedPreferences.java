/*
 * Stores the id, preview flag, entitlement and vertical index of one product in a private
 * preferences file, and each save replaces the whole record. The getters read single values back
 * and give 0 or false when nothing has been saved.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preview issue opened last: written when a preview issue is opened, read by IssueViewPager
 * on the last page.
 */
public class PreviewProductSharedPreferences {

    public static final String PREFERENCE_FILE = "PreviewProduct";
    private static final String PRODUCT_ID = "product_id";
    private static final String PRODUCT_PREVIEW = "product_preview";
    private static final String PRODUCT_ENTITLED = "product_entitled";
    private static final String PRODUCT_VERTICAL_INDEX = "product_vertical_index";

    private final SharedPreferences mSharedPreferences;

    public PreviewProductSharedPreferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    public void saveProduct(long productId, boolean preview, boolean entitled, int verticalIndex) {
        // The four values are written in one edit, and apply stores them asynchronously.
        mSharedPreferences.edit()
                .putLong(PRODUCT_ID, productId)
                .putBoolean(PRODUCT_PREVIEW, preview)
                .putBoolean(PRODUCT_ENTITLED, entitled)
                .putInt(PRODUCT_VERTICAL_INDEX, verticalIndex)
                .apply();
    }

    public long getProductId() {
        // 0 when no product has been saved.
        return mSharedPreferences.getLong(PRODUCT_ID, 0);
    }

    public boolean getProductPreview() {
        return mSharedPreferences.getBoolean(PRODUCT_PREVIEW, false);
    }

    public boolean getProductEntitled() {
        return mSharedPreferences.getBoolean(PRODUCT_ENTITLED, false);
    }

    public int getProductVerticalIndex() {
        return mSharedPreferences.getInt(PRODUCT_VERTICAL_INDEX, 0);
    }
}
