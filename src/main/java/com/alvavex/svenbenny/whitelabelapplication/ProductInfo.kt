package com.alvavex.svenbenny.whitelabelapplication

import java.io.Serializable

/**
 * An issue (or subscription) of the store as the library shows it.
 */
class ProductInfo : Serializable {
    var id: Long = 0
    /** 0 issue, 1 subscription. */
    var type: Int = 0
    var title: String? = null
    var description: String? = null
    var contentType: String? = null
    var contentUrl: String? = null
    var mibId: Long = 0
    var coverUrl: String? = null
    var previewImages: ArrayList<String> = ArrayList()
    /** The product identifier of Google Play. */
    var sku: String? = null
    /** The price Play gives, null until it answers. */
    var price: String? = null
    var state: Int = STATE_PURCHASABLE
    /** Bytes done (first) of bytes in all (second). */
    var downloadProgress: Pair<Long, Long>? = null
    var isFavorite: Boolean? = false
    var isEntitled: Boolean = false
    var interactablePreviewEnable: Boolean = false
    var verticalPreviewToIndex: Int = 0

    companion object {
        const val STATE_PURCHASABLE = 0
        const val STATE_DOWNLOADABLE = 1
        const val STATE_DOWNLOADING = 2
        const val STATE_DOWNLOADING_READY_TO_READ = 3
        const val STATE_DOWNLOADED = 4
    }
}
