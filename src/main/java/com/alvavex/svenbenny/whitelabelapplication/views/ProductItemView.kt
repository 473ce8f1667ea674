/*
 * Holds a ProductInfo and shows the buttons and status text of its state. setProduct only stores
 * the product; nothing on screen changes until onProductInfoChanged runs, which works out the
 * visibility of each button and the state text from the product's state, entitlement, price and
 * content type.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * An issue's item in the library: shows the buttons of the product's state.
 */
class ProductItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var product: ProductInfo? = null
        private set

    fun setProduct(product: ProductInfo) {
        this.product = product
    }

    /**
     * Purchase while not entitled (the Play price when known), download (of the preview when not
     * entitled), cancel and progress while downloading, read once readable, play for a video.
     */
    fun onProductInfoChanged() {
        // Without a product nothing is updated.
        val product = product ?: return
        val state = product.state
        // STATE_DOWNLOADING_READY_TO_READ counts as both downloading and readable, so the cancel
        // button, progress and read button can all show together.
        val downloading = state == ProductInfo.STATE_DOWNLOADING || state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ
        val readable = state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ || state == ProductInfo.STATE_DOWNLOADED
        val video = product.contentType == "video"

        val purchaseButton = findViewById<Button>(R.id.purchase_button)
        // This depends on entitlement alone, not on state; a preview-downloadable product shows
        // both the purchase button and the preview download button.
        purchaseButton.visibility = visibleIf(!product.isEntitled)
        purchaseButton.text = product.price ?: context.getString(R.string.button_buy)

        val downloadButton = findViewById<Button>(R.id.download_button)
        downloadButton.visibility = visibleIf(state == ProductInfo.STATE_DOWNLOADABLE)
        downloadButton.setText(if (product.isEntitled) R.string.button_download else R.string.button_download_preview)

        findViewById<View>(R.id.download_cancel_button).visibility = visibleIf(downloading)
        findViewById<View>(R.id.download_progress).visibility = visibleIf(downloading)
        // A video never gets the read button, and the play button only appears once it is fully
        // downloaded, so a video that is ready to read but still downloading shows neither.
        findViewById<View>(R.id.read_button).visibility = visibleIf(readable && !video)
        findViewById<View>(R.id.play_button).visibility = visibleIf(video && state == ProductInfo.STATE_DOWNLOADED)

        findViewById<TextView>(R.id.download_textview).setText(when (state) {
            ProductInfo.STATE_DOWNLOADABLE -> R.string.state_downloadable
            ProductInfo.STATE_DOWNLOADING -> R.string.state_downloading
            ProductInfo.STATE_DOWNLOADING_READY_TO_READ -> R.string.state_ready_to_read
            ProductInfo.STATE_DOWNLOADED -> R.string.state_downloaded
            else -> R.string.state_purchasable
        })
    }

    private fun visibleIf(visible: Boolean): Int {
        return if (visible) View.VISIBLE else View.GONE
    }
}
