/*
 * Declares the Retrofit HTTP API for the library, folders, issues, subscriptions, account,
 * configuration, device registration, purchase verification and analytics events. Most endpoints
 * appear twice: an RxJava Observable form for reactive chains and a Call form for execute() or
 * enqueue(). Both forms share the same path and headers. Paths are relative strings built from the
 * companion constants, so Retrofit resolves them against the base URL of the Retrofit instance.
 * Session-bound calls pass the token as a session_token query parameter. Read-only GETs add a
 * Cache-Control header so that an HTTP cache, if one is configured, can answer repeated requests.
 */
package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.CheckAccess
import com.alvavex.fulfillmentkit.model.Folders
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface BackendService {

    /**
     * The Observable emits the parsed Library and signals an error on a non-2xx status, while the
     * methods typed Observable<Response<Void>> emit the Response so callers inspect the status
     * code themselves.
     */
    @GET(LIBRARY)
    @Headers(CACHE_CONTROL)
    fun getLibrary(@Query(SESSION_TOKEN) sessionToken:String):Observable<Library>

    /**
     * Call forms that declare a nullable body type let a successful response with no body come
     * back as null rather than being forced non-null.
     */
    @GET(LIBRARY)
    @Headers(CACHE_CONTROL)
    fun getLibraryCall(@Query(SESSION_TOKEN) sessionToken:String): Call<Library?>

    @GET(FOLDERS)
    @Headers(CACHE_CONTROL)
    fun getFolders():Observable<Folders>

    @GET(FOLDERS)
    @Headers(CACHE_CONTROL)
    fun getFoldersCall(): Call<Folders?>

    /**
     * With encoded = true the ids string is placed in the path exactly as given, not
     * percent-escaped, so callers must pass it already in the form the server expects.
     */
    @GET(SUBSCRIPTION_PRODUCTS +"/{ids}")
    @Headers(CACHE_CONTROL)
    fun getSubscriptions(@Path(value="ids", encoded = true) ids: String): Observable<Collection<Subscription>>

    @GET(SUBSCRIPTION_PRODUCTS +"/{ids}")
    @Headers(CACHE_CONTROL)
    fun getSubscriptionsCall(@Path(value="ids", encoded = true) ids: String): Call<Collection<Subscription>?>

    /**
     * Both download-complete forms post to issues/{issue_id}/mibs/{mib_id}/download_complete; with
     * issue 7 and mib 3 the path becomes issues/7/mibs/3/download_complete.
     */
    @POST("${ISSUES}/{issue_id}/mibs/{mib_id}/download_complete")
    fun notifyDownloadComplete(@Path(value="issue_id") issueID: Long,
                               @Path(value="mib_id") mibID: Long,
                               @Query(SESSION_TOKEN) sessionToken:String): Observable<Response<Void>>

    @POST("${ISSUES}/{issue_id}/mibs/{mib_id}/download_complete")
    fun notifyDownloadCompleteCall(@Path(value="issue_id") issueID: Long,
                               @Path(value="mib_id") mibID: Long,
                               @Query(SESSION_TOKEN) sessionToken:String): Call<Void>

    /**
     * Concatenation yields markets/amazon/update_purchases/updates, and the map is serialized as
     * the JSON body.
     */
    @POST(AMAZON+"/"+UPDATE+"/updates")
    fun updateAmazonPurchases(@Body updates:Map<String,Any>):Observable<Response<Void>>

    @POST(AMAZON+"/"+UPDATE+"/updates")
    fun updateAmazonPurchasesCall(@Body updates:Map<String,Any>):Call<Void>

    /**
     * Retrofit leaves a query parameter out when its value is null, so passing null for
     * initialLaunch sends only session_token.
     */
    @GET(MY_ACCOUNT)
    fun myAccount(@Query(INITIAL_LAUNCH) initialLaunch:Int?, @Query(SESSION_TOKEN) sessionToken:String):Observable<Response<Void>>

    @GET(MY_ACCOUNT)
    fun myAccountCall(@Query(INITIAL_LAUNCH) initialLaunch:Int?, @Query(SESSION_TOKEN) sessionToken:String):Call<Void>

    @GET(ACCESS_REVOKED)
    @Headers(CACHE_CONTROL)
    fun getAccessRevoked(): Observable<CheckAccess>

    @GET(ACCESS_REVOKED)
    @Headers(CACHE_CONTROL)
    fun getAccessRevokedCall(): Call<CheckAccess>

    @GET(APP_CONFIG)
    @Headers(CACHE_CONTROL)
    fun getApplicationConfig(): Observable<ApplicationConfig>

    @GET(APP_CONFIG)
    @Headers(CACHE_CONTROL)
    fun getApplicationConfigCall(): Call<ApplicationConfig>

    @PUT(DEVICE)
    fun updateRegistrationId(@Body id:Map<String, Any>):Observable<Response<Void>>

    @PUT(DEVICE)
    fun updateRegistrationIdCall(@Body id:HashMap<String, Any>):Call<Void>

    /**
     * Has only an Observable form and uses a literal path string instead of a companion constant.
     */
    @GET("categories")
    @Headers(CACHE_CONTROL)
    fun categories():Observable<Categories>

    @GET(ISSUES+"/{ids}")
    @Headers(CACHE_CONTROL)
    fun getIssues(@Path(value="ids", encoded = true) ids: String): Observable<Collection<Issue>>

    @GET(ISSUES+"/{ids}")
    @Headers(CACHE_CONTROL)
    fun getIssuesCall(@Path(value="ids", encoded = true) ids: String): Call<Collection<Issue>>

    //purchase flow -> receipt verification

    @POST(AMAZON+"/"+PURCHASE+"/"+ENTITLEMENT+"/{sku}")
    fun verifyAmazonIssuePurchase(@Path(value= "sku", encoded = true) sku: String, @Body receipt:Map<String, Any>):Observable<Response<Void>>

    /**
     * Both issue-verification forms post to markets/amazon/purchase/issue/{sku}, with the sku
     * inserted unescaped and the receipt map sent as the body.
     */
    @POST(AMAZON+"/"+PURCHASE+"/"+ENTITLEMENT+"/{sku}")
    fun verifyAmazonIssuePurchaseCall(@Path(value= "sku", encoded = true) sku: String, @Body receipt:Map<String, Any>):Call<Void?>

    /**
     * The subscription variant differs only in the segment, giving
     * markets/amazon/purchase/subscription/{sku}.
     */
    @POST(AMAZON+"/"+PURCHASE+"/"+SUBSCRIPTION+"/{sku}")
    fun verifyAmazonSubscriptionPurchase(@Path(value= "sku", encoded = true) sku: String, @Body receipt:Map<String, Any>):Observable<Response<Void>>

    @POST(AMAZON+"/"+PURCHASE+"/"+SUBSCRIPTION+"/{sku}")
    fun verifyAmazonSubscriptionPurchaseCall(@Path(value= "sku", encoded = true) sku: String, @Body receipt:Map<String, Any>):Call<Void?>


    @POST(PURCHASES)
    fun verifyGooglePurchase(@Body receipt:Map<String, Any>):Observable<Response<Void>>

    @POST(PURCHASES)
    fun verifyGooglePurchaseCall(@Body receipt:MutableMap<String, Any>):Call<Void?>


    /**
     * Builds purchases/delete from the two constants.
     */
    @POST("$PURCHASES/$DELETE")
    fun cancelGoogleSubscription(@Body id:Map<String, Any>):Observable<Response<Void>>

    @POST("$PURCHASES/$DELETE")
    fun cancelGoogleSubscriptionCall(@Body id:MutableMap<String, Any>):Call<Void>

    /**
     * A RequestBody is written to the wire as given rather than passed through a converter, so
     * callers serialize the events themselves.
     */
    @POST(EVENTS)
    @Headers("Content-Type: application/json")
    fun pushAnalyticsEvents(@Body trackedData:RequestBody):Call<Void>

    companion object {

        const val MY_ACCOUNT = "my_account"
        const val APP_CONFIG = "config"
        const val ACCESS_REVOKED = "config/check_access"
        const val DEVICE = "device"
        const val ISSUES = "issues"
        const val PURCHASE = "purchase"
        const val PURCHASES = "purchases"
        const val UPDATE = "update_purchases"
        const val AMAZON = "markets/amazon"
        const val ENTITLEMENT = "issue"
        const val SESSION_TOKEN = "session_token"
        const val SUBSCRIPTION_PRODUCTS = "subscription_products"
        const val FOLDERS = "folders"
        const val LIBRARY = "library"
        const val SUBSCRIPTION = "subscription"
        const val INITIAL_LAUNCH = "initial_launch"
        const val EVENTS = "events"
        // max-age=300 accepts cached responses up to five minutes old, and max-stale=86400 allows
        // a response up to a day past expiry.
        const val CACHE_CONTROL = "Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"

        const val DELETE = "delete"
    }
}
