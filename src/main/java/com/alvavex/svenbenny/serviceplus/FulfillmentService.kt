/*
 * Talks to the publisher's backend through a Retrofit BackendService built in onCreate, and
 * publishes the running instance in the companion's service field from onCreate until onDestroy.
 * onCreate also derives the user agent, creates the my_issues download folder and asks for the
 * application config; a successful answer marks it received and pushes the stored analytics
 * events. Clients bind to reach the instance through FulfillmentBinder, then call the purchase,
 * library and download-notification methods, which add the stored session token where the backend
 * takes one. Asynchronous calls answer their listeners through mMainHandler, and the blocking ones
 * return false on an IO failure.
 */
package com.alvavex.svenbenny.serviceplus

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.alvavex.fulfillmentkit.BackendService
import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.whitelabelapplication.R
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.IOException

/**
 * The publisher's backend, as a bound service.
 */
class FulfillmentService : Service() {

    var userAgent: String? = null
    var mAppConfig: ApplicationConfig? = null
    /**
     * Set by the first successful config answer, whether it comes from onCreate's call or from
     * loadLibrary's own fetch; loadLibrary fetches the config only while this is false.
     */
    var isAppConfigReceived = false
    /**
     * Absolute path of the my_issues folder in the app's external Downloads directory;
     * IssueManager places each issue in a subfolder named by its id.
     */
    var storagePath: String? = null
    /**
     * Assigned in onCreate; touching it before onCreate has run throws, as lateinit requires.
     */
    lateinit var backend: BackendService

    // Retrofit calls back on OkHttp's threads off Android's own VM, so listeners are answered here.
    private val mMainHandler = Handler(Looper.getMainLooper())

    inner class FulfillmentBinder : Binder() {
        val service: FulfillmentService
            get() = this@FulfillmentService
    }

    override fun onCreate() {
        super.onCreate()
        service = this
        val metrics = resources.displayMetrics
        // For a 1080x1920 screen this gives "Android_1080x1920_" followed by the device model.
        userAgent = "Android_" + metrics.widthPixels + "x" + metrics.heightPixels + "_" + Build.MODEL
        val issues = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues")
        issues.mkdirs()
        storagePath = issues.absolutePath
        backend = Retrofit.Builder()
                .baseUrl(getString(R.string.backend_base_url))
                .client(OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(BackendService::class.java)
        // A failed or non-2xx answer leaves isAppConfigReceived false, so loadLibrary asks for the
        // config again before the library.
        backend.getApplicationConfigCall().enqueue(object : Callback<ApplicationConfig> {
            override fun onResponse(call: Call<ApplicationConfig>, response: Response<ApplicationConfig>) {
                if (response.isSuccessful) {
                    mAppConfig = response.body()
                    isAppConfigReceived = true
                    // Analytics are pushed only after this call succeeds, not after loadLibrary's
                    // own config fetch.
                    sendAnalyticsEvents()
                }
            }

            override fun onFailure(call: Call<ApplicationConfig>, t: Throwable) {}
        })
    }

    override fun onDestroy() {
        service = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder {
        return FulfillmentBinder()
    }

    private fun sessionToken(): String? = LoginPreferences(this).sessionToken

    private fun purchaseBody(type: String?, data: String?, signature: String?): MutableMap<String, Any> {
        // Missing values go out as empty strings, since the map holds non-null values.
        val body = mutableMapOf<String, Any>("type" to type.orEmpty(), "data" to data.orEmpty(), "signature" to signature.orEmpty())
        // The session token key is added only when a token is stored.
        sessionToken()?.let { body[BackendService.SESSION_TOKEN] = it }
        return body
    }

    fun verifyGooglePurchase(type: String?, data: String?, signature: String?, listener: Listeners.VerifyGooglePurchaseListener) {
        backend.verifyGooglePurchaseCall(purchaseBody(type, data, signature)).enqueue(object : Callback<Void?> {
            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                // Any HTTP answer counts as a response: a 4xx or 5xx reaches onRequestSuccess with
                // false, and only a call that got no answer reaches onRequestFail.
                mMainHandler.post { listener.onRequestSuccess(response.isSuccessful) }
            }

            override fun onFailure(call: Call<Void?>, t: Throwable) {
                mMainHandler.post { listener.onRequestFail() }
            }
        })
    }

    /** Blocking: true only when the backend accepts the purchase with a 2xx answer. */
    fun verifyGooglePurchase(type: String?, data: String?, signature: String?): Boolean {
        return try {
            backend.verifyGooglePurchaseCall(purchaseBody(type, data, signature)).execute().isSuccessful
        } catch (e: IOException) {
            false
        }
    }

    /** Loads the library, then its issues and the folders. */
    fun loadLibrary(listener: Listeners.LibraryListener) {
        // The calls run one after another on a plain thread, since each depends on the one before:
        // the library's issue ids feed the issues call.
        Thread {
            try {
                // the products' states depend on the config, so the library waits for it
                if (!isAppConfigReceived) {
                    mAppConfig = fetch(backend.getApplicationConfigCall())
                    isAppConfigReceived = true
                }
                val library = fetch(backend.getLibraryCall(sessionToken() ?: ""))
                // The ids go out as one comma-separated parameter, e.g. [12, 15, 20] becomes
                // "12,15,20".
                val issues = fetch(backend.getIssuesCall(library.issue_ids!!.joinToString(",")))
                val folders = fetch(backend.getFoldersCall())
                mMainHandler.post { listener.onLibraryLoaded(library, issues.toList(), folders.folders) }
            } catch (e: IOException) {
                // Any failed step, including a non-2xx answer that fetch turns into an
                // IOException, ends here, and nothing partial is delivered.
                mMainHandler.post { listener.onLibraryFail() }
            }
        }.start()
    }

    /** The body of a 2xx answer; any other answer fails like an unreachable backend. */
    private fun <T> fetch(call: Call<T>): T & Any {
        // Blocks the calling thread until the answer arrives; here it is called only from
        // loadLibrary's worker thread.
        val response = call.execute()
        if (!response.isSuccessful) {
            // The status code goes into the message, e.g. "HTTP 404".
            throw IOException("HTTP " + response.code())
        }
        return response.body()!!
    }

    /** Tells the backend that an issue was downloaded. */
    fun notifyDownloadComplete(issueId: Long, mibId: Long) {
        // The outcome is ignored either way; nothing is retried.
        backend.notifyDownloadCompleteCall(issueId, mibId, sessionToken() ?: "").enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {}

            override fun onFailure(call: Call<Void>, t: Throwable) {}
        })
    }

    fun deleteGoogleSubscriptionPurchase(sku: String?): Boolean {
        return try {
            // The sku travels in a one-entry map, without the session token the purchase calls
            // add.
            backend.cancelGoogleSubscriptionCall(mutableMapOf("sku" to sku.orEmpty())).execute().isSuccessful
        } catch (e: IOException) {
            false
        }
    }

    /** Sends the stored analytics rows as one JSON array, and deletes them once the backend has them. */
    private fun sendAnalyticsEvents() {
        // The rows read here are the only ones deleted later, so rows stored while the request
        // runs wait for the next push.
        val events = PushEventInDB.getInstance().getEvents(this)
        if (events.isEmpty()) {
            return
        }
        val body = RequestBody.create(MediaType.get("application/json"), JSONArray(events).toString())
        backend.pushAnalyticsEvents(body).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    // Each row's id field selects the stored rows to delete; a failed or non-2xx
                    // push keeps them all.
                    PushEventInDB.getInstance().deleteEvents(this@FulfillmentService, events.map { it.getLong("id") })
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {}
        })
    }

    companion object {
        /** The running service, null when it does not run. */
        var service: FulfillmentService? = null
    }
}
