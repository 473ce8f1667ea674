package com.alvavex.svenbenny.serviceplus

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.alvavex.fulfillmentkit.model.ApplicationConfig

/**
 * The publisher's backend, as a bound service.
 */
class FulfillmentService : Service() {

    var userAgent: String? = null
    var mAppConfig: ApplicationConfig? = null
    var isAppConfigReceived = false
    var storagePath: String? = null

    inner class FulfillmentBinder : Binder() {
        val service: FulfillmentService
            get() = this@FulfillmentService
    }

    override fun onBind(intent: Intent?): IBinder {
        return FulfillmentBinder()
    }

    fun verifyGooglePurchase(type: String?, data: String?, signature: String?, listener: Listeners.VerifyGooglePurchaseListener) {
        throw UnsupportedOperationException("issue 8")
    }

    fun verifyGooglePurchase(type: String?, data: String?, signature: String?): Boolean {
        throw UnsupportedOperationException("issue 8")
    }

    /** Loads the library, then its issues and the folders (issue 6). */
    fun loadLibrary(listener: Listeners.LibraryListener) {
        throw UnsupportedOperationException("issue 6")
    }

    /** Tells the backend that an issue was downloaded (issue 7). */
    fun notifyDownloadComplete(issueId: Long, mibId: Long) {
        throw UnsupportedOperationException("issue 7")
    }

    fun deleteGoogleSubscriptionPurchase(sku: String?): Boolean {
        throw UnsupportedOperationException("issue 8")
    }

    companion object {
        /** The running service, null when it does not run. */
        var service: FulfillmentService? = null
    }
}
