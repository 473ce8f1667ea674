package com.alvavex.svenbenny.whitelabelapplication.adapters

/**
 * The preview images of the products.
 */
class IssuePreviewAdapter {
    companion object {
        /** Only the focused product's images. */
        const val FILTER_ONLY_FOCUSED = 1
    }
}
