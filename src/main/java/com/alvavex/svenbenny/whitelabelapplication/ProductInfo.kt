package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.fulfillmentkit.model.Issue
import java.io.File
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

        /**
         * The product of one of the backend's issues. It is downloaded when its folder holds
         * content, else downloadable when entitled or with a preview, else purchasable.
         */
        @JvmStatic
        fun fromIssue(issue: Issue, entitled: Boolean, previewEnabled: Boolean, issueDir: File, favorite: Boolean): ProductInfo {
            val product = ProductInfo()
            product.id = issue.id
            product.type = if (issue.type == "subscription") 1 else 0
            product.title = issue.title
            product.description = issue.description
            product.contentType = issue.content_type
            product.contentUrl = issue.content_url
            product.mibId = issue.mib_id.toLong()
            product.previewImages = ArrayList(issue.getPreviewImages() ?: emptyList())
            product.coverUrl = product.previewImages.firstOrNull()
            // getProductIdentifier throws when the issue has no identifiers at all.
            product.sku = try { issue.getProductIdentifier("google") } catch (e: NullPointerException) { null }
            product.isEntitled = entitled
            product.interactablePreviewEnable = issue.interactable_preview_enable
            product.verticalPreviewToIndex = issue.vertical_preview_to_index
            product.isFavorite = favorite
            product.state = when {
                issueDir.list()?.isNotEmpty() == true -> STATE_DOWNLOADED
                entitled || (previewEnabled && issue.interactable_preview_enable) -> STATE_DOWNLOADABLE
                else -> STATE_PURCHASABLE
            }
            return product
        }
    }
}
