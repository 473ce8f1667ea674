package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.widget.Toast
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.billingmanager.IBillingHandlerListener
import com.alvavex.svenbenny.googlebilling.GoogleBillingHandler

/**
 * The app's side of Play billing: creates the handler, restores owned items, shows prices and
 * buys products.
 */
class BillingController(private val activity: FragmentActivity) : IBillingHandlerListener {

    private val handler = GoogleBillingHandler()
    private val mainThread = Handler(Looper.getMainLooper())
    /** True once Play answered that billing works. */
    private var billingReady = false

    /** Creates the handler and initialises it with the public-key setting. */
    fun start() {
        handler.init(activity.applicationContext, activity.getString(R.string.google_play_public_key), this)
    }

    /** Starts the purchase of a product (purchase button, "Buy now" of the preview prompt). */
    fun purchase(product: ProductInfo) {
        if (!billingReady) {
            toast(R.string.billing_unavailable)
            return
        }
        handler.purchaseItem(activity, BillingProduct(product.sku, product.type), "")
    }

    /** Hands the buy flow's result to the handler; true when it was a billing request. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE_INAPP && requestCode != REQUEST_CODE_SUBS) {
            return false
        }
        handler.handlePurchaseResponse(requestCode, resultCode, data)
        return true
    }

    fun destroy() {
        handler.notifyApplicationDestroy()
    }

    /**
     * Marks the owned products entitled and, when billing works, asks Play for the prices again;
     * the library calls it when its products are loaded.
     */
    fun refreshProducts() {
        val products = IssueManager.instance?.productList ?: return
        entitle(ownedSkus())
        if (billingReady) {
            handler.getProductDetails(products.filter { it.sku != null }.map { BillingProduct(it.sku, it.type) })
        }
    }

    /**
     * Comes on the main thread (from init or the service connection). The remembered skus apply
     * before updatePurchases starts, as its thread rewrites them.
     */
    override fun onInitialized(resultCode: Int) {
        billingReady = resultCode == 0
        refreshProducts()
        if (billingReady) {
            handler.updatePurchases()
        }
    }

    override fun onPurchaseComplete(resultCode: Int, product: BillingProduct?) {
        mainThread.post {
            if (resultCode == 0 && product != null) {
                entitle(setOf(product.sku))
            } else {
                toast(R.string.billing_purchase_failed)
            }
        }
    }

    override fun onUpdatePurchaseResponse(resultCode: Int, changed: Boolean) {
        mainThread.post { entitle(ownedSkus()) }
    }

    override fun onProductDetailsResponse(resultCode: Int, products: MutableCollection<BillingProduct>?) {
        val prices = products.orEmpty().associate { it.sku to it.price }
        mainThread.post {
            val manager = IssueManager.instance ?: return@post
            for (product in manager.productList) {
                prices[product.sku]?.let { product.price = it }
            }
            manager.notifyProductsChanged()
        }
    }

    /** The skus the handler remembers as owned (in-app and subscriptions). */
    private fun ownedSkus(): Set<String> {
        val prefs = activity.getSharedPreferences(OWNED_ITEMS, Context.MODE_PRIVATE)
        return prefs.getStringSet(OWNED_SKUS_INAPP, emptySet()).orEmpty() +
                prefs.getStringSet(OWNED_SKUS_SUBS, emptySet()).orEmpty()
    }

    private fun entitle(skus: Set<String?>) {
        val manager = IssueManager.instance ?: return
        for (product in manager.productList) {
            if (product.sku in skus) {
                product.isEntitled = true
            }
        }
        manager.notifyProductsChanged()
    }

    private fun toast(message: Int) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /** The request codes GoogleBillingHandler starts the buy flow with (in-app, subscription). */
        private const val REQUEST_CODE_INAPP = 1001
        private const val REQUEST_CODE_SUBS = 1002
        /** Where GoogleBillingHandler keeps the owned skus. */
        private const val OWNED_ITEMS = "owned_items"
        private const val OWNED_SKUS_INAPP = "owned_skus_inapp"
        private const val OWNED_SKUS_SUBS = "owned_skus_subs"
    }
}
