package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/**
 * Asks for the preview dialog of a product; it opens when the count is 1.
 */
class IssuePreviewEvent(var mProduct: ProductInfo?, var mPreviewCount: Int)
