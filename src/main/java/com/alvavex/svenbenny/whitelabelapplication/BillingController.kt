package com.alvavex.svenbenny.whitelabelapplication

import android.content.Intent
import android.support.v4.app.FragmentActivity
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.billingmanager.IBillingHandlerListener

/**
 * The app's side of Play billing: creates the handler, restores owned items, shows prices and
 * buys products (issue 8).
 */
class BillingController(private val activity: FragmentActivity) : IBillingHandlerListener {

    /** Creates the handler and initialises it with the public-key setting. */
    fun start() {
        throw UnsupportedOperationException("issue 8")
    }

    /** Starts the purchase of a product (purchase button, "Buy now" of the preview prompt). */
    fun purchase(product: ProductInfo) {
        throw UnsupportedOperationException("issue 8")
    }

    /** Hands the buy flow's result to the handler; true when it was a billing request. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        throw UnsupportedOperationException("issue 8")
    }

    fun destroy() {
        throw UnsupportedOperationException("issue 8")
    }

    override fun onInitialized(resultCode: Int) {
        throw UnsupportedOperationException("issue 8")
    }

    override fun onPurchaseComplete(resultCode: Int, product: BillingProduct?) {
        throw UnsupportedOperationException("issue 8")
    }

    override fun onUpdatePurchaseResponse(resultCode: Int, changed: Boolean) {
        throw UnsupportedOperationException("issue 8")
    }

    override fun onProductDetailsResponse(resultCode: Int, products: MutableCollection<BillingProduct>?) {
        throw UnsupportedOperationException("issue 8")
    }
}
