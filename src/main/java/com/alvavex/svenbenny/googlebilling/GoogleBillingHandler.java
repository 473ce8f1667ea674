/*
 * Implements the app's billing handler on top of the Play in-app billing service (API version 3),
 * which it reaches through a bound AIDL service. init binds that service and checks in-app and
 * subscription support, then reports through the listener's onInitialized; mInitialized becomes
 * true only after a successful connection, and every other public method except
 * notifyApplicationDestroy calls checkState first. purchaseItem launches the store's buy intent,
 * and the caller's onActivityResult must pass the result to handlePurchaseResponse, which checks
 * the result and has FulfillmentService verify it before the sku is recorded. Owned skus are kept
 * per item type in mOwnedSkus and mirrored to a private SharedPreferences file; updatePurchases
 * reconciles them with the store. Product details and purchase updates run on new threads and call
 * the listener from those threads.
 */
package com.alvavex.svenbenny.googlebilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.alvavex.svenbenny.billingmanager.BillingProduct;
import com.alvavex.svenbenny.billingmanager.IBillingHandler;
import com.alvavex.svenbenny.billingmanager.IBillingHandlerListener;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.Listeners;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance serves one lifecycle: after notifyApplicationDestroy, mDisposed stays true, so init
 * and checkState throw and a new instance is needed.
 */
public class GoogleBillingHandler implements IBillingHandler {

	private static final String LOG_TAG = GoogleBillingHandler.class.getSimpleName();
	
	/**
	 * Static, so it switches debug output for every instance; only logDebug reads it, while
	 * logError and logWarn always write.
	 */
	public static boolean DEBUG;

	// Billing response codes
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_REMOTE_ERROR = 2;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	
	/**
	 * Also used as the purchase result when the fulfillment backend rejects or cannot verify a
	 * purchase; in that case it reaches onPurchaseComplete without passing through
	 * getResponseCode(int).
	 */
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Keys for the responses from InAppBillingService
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Key both in each service reply and in the merged bundle that getSkuDetails builds from
	 * several batches.
	 */
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * These three lists run in parallel by index; queryPurchases appends each page's entries under
	 * the same keys, and updatePurchases reads entry i of each list together.
	 */
	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * A non-empty token in a reply means more pages follow; queryPurchases sends it back on the
	 * next request.
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	// Item types
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * These strings are sent to the service as item types and are also the keys of mOwnedSkus.
	 */
	private static final String ITEM_TYPE_SUBS = "subs";

	// some fields on the getSkuDetails request bundle
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	private static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	/**
	 * The request code carries the item type through the activity result: handlePurchaseResponse
	 * turns it back into a type with getTypeFromRequestCode.
	 */
	private static final int REQUEST_CODE_INAPP = 1001;
	private static final int REQUEST_CODE_SUBS = 1002;
	
	/**
	 * Sent with every service call and used for the support check in onServiceConnected.
	 */
	private static final int API_VERSION = 3;

	// The skus we own per item type, cached in the preferences.
	private Map<String, Set<String>> mOwnedSkus;

	/**
	 * Preference keys for the two owned-sku sets; they are chosen from the item type when the sets
	 * are saved.
	 */
	private static final String OWEND_SKUS_INAPP = "owned_skus_inapp";
	private static final String OWEND_SKUS_SUBS = "owned_skus_subs";

	/**
	 * Private SharedPreferences file that keeps mOwnedSkus between runs.
	 */
	private static final String PREFS_FILE = "owned_items";

	// maximum number of skus allowed in one getSkuDetails request
	private static final int MAX_SKU_DETAIL_REQUEST_SIZE = 20;

	/**
	 * Set only in onServiceConnected after in-app support is confirmed, so calls made right after
	 * init, before the connection arrives, throw from checkState.
	 */
	private boolean mInitialized = false;
	private boolean mDisposed = false;
	/**
	 * Read by queryPurchases(Bundle, Bundle); when false, the subscription bundle is left empty.
	 */
	private boolean mSubscriptionsSupported = false;

	// The listener registered in init, which receives the results of the
	// billing operations
	private IBillingHandlerListener mListener;

	private String mPublicKey = null;
	/**
	 * Turned on by init only when a non-empty public key is given; it controls the local
	 * Security.verify check in handlePurchaseResponse.
	 */
	private boolean mVerifySignatures = false;

	/**
	 * Kept so that notifyApplicationDestroy can unbind the same connection that init bound.
	 */
	private ServiceConnection mServiceConnection;
	private Context mContext;

	/**
	 * Null until onServiceConnected and again after a disconnect or dispose; getSkuDetails and
	 * queryPurchases check it before any remote call.
	 */
	private IInAppBillingService mService;
	
	/**
	 * Starts an asynchronous setup: the result arrives later through onInitialized, either from
	 * the connection callback or directly when binding is impossible.
	 */
	@Override
	public void init(Context context, String publicKey, IBillingHandlerListener listener) throws IllegalStateException {
		// Disposal is checked first, so a disposed handler cannot be brought back by calling init
		// again.
		if(mDisposed)
			throw new IllegalStateException("Cannot init, handler is disposed.");
		if(mInitialized)
			throw new IllegalStateException("Handler is already initialized");
		
		// Stores the application context, so the binding and the preferences do not depend on the
		// lifetime of the caller's Activity.
		mContext = context.getApplicationContext();
		
		mListener = listener;

		mPublicKey = publicKey;
		if (!TextUtils.isEmpty(mPublicKey)) {
			mVerifySignatures = true;
		}

		// load the owned items from the preferences
		mOwnedSkus = new HashMap<String, Set<String>>();
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		// Both type keys must be present, because purchase handling and updatePurchases look the
		// sets up by type without a null check. They are copies: a set the preferences return
		// must not be changed, or putStringSet sees no change and never writes it.
		mOwnedSkus.put(ITEM_TYPE_INAPP, new HashSet<String>(prefs.getStringSet(OWEND_SKUS_INAPP,
				new HashSet<String>())));
		mOwnedSkus.put(ITEM_TYPE_SUBS, new HashSet<String>(prefs.getStringSet(OWEND_SKUS_SUBS,
				new HashSet<String>())));

		// build the service connection
		mServiceConnection = new ServiceConnection() {
			// Only the service reference is cleared; mInitialized stays true, so later calls pass
			// checkState and then get error codes from the null-service checks.
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection can arrive after notifyApplicationDestroy; it is ignored so that a
				// disposed handler does not come back to life.
				if (mDisposed) {
					logDebug("Billing service connected, but handler is disposed.");
					return;
				}

				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(binder);
				String packageName = mContext.getPackageName();
				try {
					logDebug("Checking for in-app billing version 3 support.");

					// check for in-app billing v3 support
					int responseInApp = mService.checkBillingSupport(
							API_VERSION, packageName, ITEM_TYPE_INAPP);
					// Without in-app support the handler stays uninitialized and the listener gets
					// code 1, the same code getResponseCode(int) gives for unmapped results.
					if (responseInApp != BILLING_RESPONSE_RESULT_OK) {
						if (mListener != null) {
							mListener
									.onInitialized(1);
						}
						mSubscriptionsSupported = false;
						return;
					}

					logDebug("In-app billing version " + API_VERSION
							+ " supported for " + packageName);

					// check for subscriptions support
					int responseSubs = mService.checkBillingSupport(API_VERSION, packageName, ITEM_TYPE_SUBS);
					// Subscriptions are optional: if they are not supported, initialization still
					// succeeds, and only subscription queries are skipped.
					if (responseSubs == BILLING_RESPONSE_RESULT_OK) {
						logDebug("Subscriptions AVAILABLE.");
						mSubscriptionsSupported = true;
					} else {
						logDebug("Subscriptions NOT AVAILABLE. Response: " + responseSubs);
					}

					mInitialized = true;
				} catch (RemoteException e) {
					// A remote failure during the support checks is reported the same way as a
					// lack of support, and mInitialized stays false.
					if (mListener != null) {
						mListener
								.onInitialized(1);
					}
					e.printStackTrace();
					return;
				}
				// Reached only when both checks have run without returning early, so success is
				// reported only after mInitialized is set.
				if (mListener != null) {
					mListener.onInitialized(BILLING_RESPONSE_RESULT_OK);
				}
			}
        };

        // Restricting the bind intent to the Play Store package means only that app's billing
        // service can be resolved and bound.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");

        // If no service resolves for the intent, billing is reported as unavailable at once,
        // without binding.
        List<ResolveInfo> intentServices = mContext.getPackageManager().queryIntentServices(intent, 0);
        if (intentServices == null || intentServices.isEmpty()) {
            // services are not available on this device
        	if(mListener != null){
        		mListener.onInitialized(1);
        	}
        } else {        	
        	// bindService returning false means no connection callback will follow, so the failure
        	// has to be reported here.
        	if(!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)){
        		// failed to bind with the services (unavailable). billing is thus considered disabled
        		if(mListener != null){
        			mListener.onInitialized(1);
        		}
        	}
        }
	}
	
	/**
	 * Only starts the purchase flow; the outcome arrives through the Activity's onActivityResult,
	 * which must forward it to handlePurchaseResponse.
	 */
	@Override
	public void purchaseItem(Activity context, BillingProduct item, String payload) throws IllegalStateException{
		checkState();

		if (context == null) {
			logWarn("purchaseItem: Activity is null");
			mListener.onPurchaseComplete(1, null);
			return;
		}

		try {
			logDebug("Constructing buy intent for " + item.getSku()
					+ ", item type: " + item.getType());
			
			// The item type comes from the product's numeric type (0 gives inapp, 1 gives subs);
			// the payload is passed to the service unchanged.
			Bundle bundle = mService.getBuyIntentBundle(API_VERSION, mContext.getPackageName(), item.getSku(), getTypeFromBillingProduct(item), payload);
			
			// Service codes are translated before reaching the listener, e.g. ITEM_ALREADY_OWNED
			// (7) becomes 6 and DEVELOPER_ERROR (5) becomes 1.
			int response = getResponseCode(bundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logError("Unable to buy item, Error response: " + response);
				if(mListener != null){
					mListener.onPurchaseComplete(getResponseCode(response), null);
				}
				return;
			}

			PendingIntent pendingIntent = bundle.getParcelable(RESPONSE_BUY_INTENT);
			logDebug("Launching buy intent for " + item.getSku());
			
			// Uses request code 1001 or 1002 according to the product type, an empty fill-in
			// intent and no flags; the store's activity returns its result to this Activity.
			context.startIntentSenderForResult(
					pendingIntent.getIntentSender(),
					getRequestCode(item), new Intent(),
					Integer.valueOf(0), Integer.valueOf(0),
					Integer.valueOf(0));
		} catch (IntentSender.SendIntentException e) {
			// A launch failure is reported as code 1 and nothing is stored.
			logError("SendIntentException while launching purchase flow for sku "
					+ item.getSku());
			e.printStackTrace();
			if(mListener != null){
				mListener.onPurchaseComplete(1, null);
			}
		} catch (RemoteException e) {
			logError("RemoteException while launching purchase flow for sku "
					+ item.getSku());
			e.printStackTrace();
			if(mListener != null){
				mListener.onPurchaseComplete(1, null);
			}
		}
	}
	
	/**
	 * Consume a managed Inapp product. This will declare a consumed Inapp
	 * product with the google server.
	 *
	 * @param purchase
	 *            The PurchaseInfo item that holds information about the
	 *            consumable product.
	 * @return The status code for the consume attempt
	 */
	private int consume(Purchase purchase) {

		// This method is only valid after initialization.
		checkState();

		try {
			String token = purchase.getToken();
			String sku = purchase.getSku();
			if (TextUtils.isEmpty(token) || TextUtils.isEmpty(sku)) {
				logError("Can't consume " + sku + ". No token.");
				throw new IllegalArgumentException(
						"PurchaseInfo is missing token for sku: " + sku + " "
								+ purchase);
			}

			logDebug("Consuming sku: " + sku + ", token: " + token);
			int response = mService.consumeItem(API_VERSION,
					mContext.getPackageName(), token);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				logDebug("Successfully consumed sku: " + sku);
			} else {
				logDebug("Error consuming consuming sku " + sku + ". "
						+ response);
			}
			return response;
		} catch (RemoteException e) {
			return BILLING_RESPONSE_RESULT_ERROR;
		}
	}
	
	/**
	 * Run this in response to onActivityResult with the request code used
	 * by purchaseItem.
	 */
	@Override
	public void handlePurchaseResponse(final int requestCode, int resultCode, Intent data) throws IllegalStateException{
		// Requires an initialized handler even though this method only reads the intent, because a
		// verified purchase is written through mContext.
		checkState();
		
		// No result data means nothing can be parsed, so the method returns without calling the
		// listener.
		if (data == null) {
			logError("Null data in IAB activity result.");
			return;
		}

		// Four cases follow: both codes OK leads to verification; an OK result with a failing
		// service code, or a cancellation, is mapped with getResponseCode(int); any other result
		// code gives 1.
		int responseCode = getResponseCode(data);
		final String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		final String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		if (resultCode == Activity.RESULT_OK
				&& responseCode == BILLING_RESPONSE_RESULT_OK) {
			logDebug("Successful resultcode from purchase activity.");
			logDebug("Purchase data: " + purchaseData);
			logDebug("Data signature: " + signature);
			logDebug("Extras: " + data.getExtras());

			// A successful result without purchase JSON is still treated as a failure, because
			// nothing could be recorded or verified.
			if (purchaseData == null) {
				logError("purchaseData is null");
				if (mListener != null) {
					mListener.onPurchaseComplete(1, null);
				}
				return;
			}

			Purchase purchase;
			try {
				// The item type comes from the request code, so it is inapp for 1001 and subs for
				// 1002.
				purchase = new Purchase(purchaseData, getTypeFromRequestCode(requestCode), signature);
				String sku = purchase.getSku();

				// The local signature check runs only when a public key was supplied to init; the
				// backend check below runs in either case.
				if (mVerifySignatures) {
					if (!Security.verify(mPublicKey, purchaseData, signature)) {
						logError("Purchase signature verification FAILED for sku " + sku);
						if (mListener != null) {
							mListener.onPurchaseComplete(1, null);
						}
						return;
					} else {
						logDebug("Purchase signature successfully verified locally.");
					}
				}
			} catch (JSONException e) {
				logError("Failed to parse purchase data.");
				e.printStackTrace();
				if (mListener != null) {
					mListener.onPurchaseComplete(1, null);
				}
				return;
			} 

			// Backend verification is asynchronous; this callback decides whether the sku is added
			// to mOwnedSkus.
			Listeners.VerifyGooglePurchaseListener listener = new Listeners.VerifyGooglePurchaseListener() {

				@Override
				public void onRequestSuccess(boolean success) {
					// The purchase is parsed again from the captured final strings, so the
					// callback does not depend on the outer local variable.
					Purchase purchase = null;
					try {
						purchase = new Purchase(purchaseData, getTypeFromRequestCode(requestCode), signature);
					}catch(JSONException e){
						e.printStackTrace();
						mListener.onPurchaseComplete(1, null);
						return;
					}
					
					// Starts from the unavailable code, so a backend answer of false gives 3,
					// while a confirmed purchase gives 0.
					int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
					if(success){
						// The preference key and the mOwnedSkus entry are both picked by item
						// type, so the in-app and subscription sets are stored separately.
						String key = purchase.getType().equals(ITEM_TYPE_INAPP) ? OWEND_SKUS_INAPP : OWEND_SKUS_SUBS;
						mOwnedSkus.get(purchase.getType()).add(purchase.getSku());
						// Saves the whole updated set for that type; apply writes it to disk in
						// the background.
						mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putStringSet(key, mOwnedSkus.get(purchase.getType())).apply();
						
						response = BILLING_RESPONSE_RESULT_OK;
					}

					if (mListener != null) {
						// The listener gets the code as is, with the product built from the
						// purchase.
						mListener.onPurchaseComplete(response, purchase.getBillingProduct());
					}
				}

				@Override
				public void onRequestFail() {
					// When the backend cannot be reached, nothing is stored, and the listener gets
					// code 3 with no product.
					logDebug("unable to verify with backend");
					if (mListener != null) {
						mListener
								.onPurchaseComplete(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,null);
					}
				}
			};

			// a purchase is always verified with our server
			FulfillmentService.Companion.getService().verifyGooglePurchase(getServicePlusType(purchase.getType()), purchaseData, signature, listener);
		} else if (resultCode == Activity.RESULT_OK) {
			// result code was OK, but in-app billing response was not OK.
			logDebug("Result code was OK but in-app billing response was: "
					+ responseCode);
			// The store activity returned OK but the service reported an error code, which is
			// passed on after mapping.
			if (mListener != null) {
				mListener.onPurchaseComplete(getResponseCode(responseCode), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancellation keeps the service code, so e.g. USER_CANCELED (1) reaches the
			// listener as 4.
			logDebug("Purchase canceled - Response: " + responseCode);
			if (mListener != null) {
				mListener.onPurchaseComplete(getResponseCode(responseCode),null);
			}
		} else {
			// Any other activity result code is reported as the generic failure 1.
			logError("Purchase failed. Result code: " + Integer.toString(resultCode)
					+ ". Response: " + responseCode);
			if (mListener != null) {
				mListener.onPurchaseComplete(1,null);
			}
		}
	}
	
	/**
	 * implementation should remove it's listeners and contexts to prevent memory leaks
	 */
	@Override
	public void notifyApplicationDestroy(){
		// Allowed in any state, and it skips checkState; the object cannot be used again
		// afterwards.
		logDebug("Disposing.");

		// Cleared first, so a later call fails checkState with the disposed message, since
		// mDisposed is set below.
		mInitialized = false;

		if (mServiceConnection != null) {
			logDebug("Unbinding from service.");
			if (mContext != null) {
				// Unbinding must happen before mContext and mServiceConnection are cleared,
				// because it needs both.
				mContext.unbindService(mServiceConnection);
			}
		}

		mDisposed = true;
		mContext = null;
		mServiceConnection = null;

		// Background threads that are still running see the null service and listener and skip
		// their remote calls and callbacks.
		mService = null;

		mListener = null;
	}

	
	/**
	 * Returns at once; the details are fetched on a new thread and arrive through
	 * onProductDetailsResponse on that thread.
	 */
	@Override
	public void getProductDetails(Collection<BillingProduct> products) throws IllegalStateException {
		checkState();

		final ArrayList<String> inappSkus = new ArrayList<String>();
		final ArrayList<String> subsSkus = new ArrayList<String>();

		// product type 0 is an in-app product, 1 a subscription
		for (BillingProduct product : products) {
			// Products whose numeric type is neither 0 nor 1 are left out of both requests.
			if (product.getType() == 0) {
				inappSkus.add(product.getSku());
			} else if (product.getType() == 1) {
				subsSkus.add(product.getSku());
			}
		}

		new Thread(new Runnable() {
			@Override
			public final void run() {
				Set<BillingProduct> products = new HashSet<BillingProduct>();

				// Starts as OK, so if both lists are empty no request is made and the listener
				// gets 0 with an empty set.
				int response = BILLING_RESPONSE_RESULT_OK;
				Bundle skuDetails;
				if (!inappSkus.isEmpty()) {
					skuDetails = getSkuDetails(ITEM_TYPE_INAPP, inappSkus);
					response = getResponseCode(skuDetails);
					if(response == BILLING_RESPONSE_RESULT_OK){
						ArrayList<String> details = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
						if(details != null){
							for (String json : details) {
								BillingProduct prd = getBillingProductFromJSON(json);
								if(prd != null){
									products.add(prd);
								}
							}
						}
					}
				}
				
				// Subscriptions are requested only when the in-app request, if there was one,
				// succeeded; otherwise its failing code is reported.
				if(!subsSkus.isEmpty() && response == BILLING_RESPONSE_RESULT_OK){
					skuDetails = getSkuDetails(ITEM_TYPE_SUBS, subsSkus);
					response = getResponseCode(skuDetails);
					if(response == BILLING_RESPONSE_RESULT_OK){
						ArrayList<String> details = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
						if(details != null){
							for (String json : details) {
								BillingProduct prd = getBillingProductFromJSON(json);
								if(prd != null){
									products.add(prd);
								}
							}
						}
					}
				}

				if (mListener != null) {
					// Service codes are mapped for the listener, and products found before a
					// failure are still passed along.
					mListener.onProductDetailsResponse(getResponseCode(response), products);
				}
			}
		}).start();
	}
	
	/**
	 * Splits the skus into batches of at most 20: 45 skus give requests of 20, 20 and 5, and the
	 * detail lists are joined into one bundle. The list passed in is emptied.
	 */
	private Bundle getSkuDetails(String itemType, ArrayList<String> skuList) {

		// returns a bundle with the details of all sub requests and a combined
		// responsecode
		Bundle result = new Bundle();
		// The combined code stays ERROR unless at least one batch succeeds.
		result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);

		do {
			Bundle query = new Bundle();
			final int maxValue = (skuList.size() > MAX_SKU_DETAIL_REQUEST_SIZE) ? MAX_SKU_DETAIL_REQUEST_SIZE
					: skuList.size();
			ArrayList<String> subList = new ArrayList<String>(skuList.subList(
					0, maxValue));
			query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, subList);

			Bundle bundle = null;
			try {
				// A handler disposed or disconnected while this thread runs returns ERROR with the
				// details gathered so far.
				if(mService == null || mContext == null){
					result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
					return result;
				}
				
				bundle = mService.getSkuDetails(API_VERSION,
						mContext.getPackageName(), itemType, query);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// A RemoteException leaves bundle null, and that batch counts as REMOTE_ERROR.
			int response = bundle != null ? getResponseCode(bundle)
					: BILLING_RESPONSE_RESULT_REMOTE_ERROR;
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// One successful batch makes the whole result OK, and failed batches simply add no
				// details.
				result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);

				ArrayList<String> list = result
						.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
				if (list == null) {
					list = new ArrayList<String>(
							bundle.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST));
				} else {
					list.addAll(bundle
							.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST));
				}

				result.putStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST, list);
			}

			// Removes the batch by value, so duplicate skus in the rest of the list are dropped
			// too; the loop stops when the list is empty.
			skuList.removeAll(subList);
		} while (!skuList.isEmpty());

		logDebug("got sku details: " + result.toString());
		return result;
	}

	
	/**
	 * Reconciles mOwnedSkus with the store on a new thread, then reports the mapped code and
	 * whether anything changed through onUpdatePurchaseResponse.
	 */
	@Override
	public void updatePurchases() throws IllegalStateException {
		checkState();

		new Thread(new Runnable() {
			@Override
			public final void run() {
				Bundle ownedInappItems = new Bundle();
				Bundle ownedSubItems = new Bundle();

				// The code returned is the in-app query's; subscription results are read only from
				// what was put into ownedSubItems.
				int response = queryPurchases(ownedInappItems, ownedSubItems);

				boolean changed = false;
				if (response == BILLING_RESPONSE_RESULT_OK) {
					logDebug("queryPurchases()");
					logDebug("inapp: " + ownedInappItems.toString());
					logDebug("subs: " + ownedSubItems.toString());
					logDebug("ownedItems: " + mOwnedSkus.toString());

					// The store's lists are grouped by item type so that both types go through the
					// same loop below.
					Map<String, ArrayList<String>> skus = new HashMap<String, ArrayList<String>>();
					skus.put(ITEM_TYPE_INAPP,
							ownedInappItems
									.getStringArrayList(RESPONSE_INAPP_ITEM_LIST));
					skus.put(ITEM_TYPE_SUBS, ownedSubItems
							.getStringArrayList(RESPONSE_INAPP_ITEM_LIST));

					Map<String, ArrayList<String>> purchaseDatas = new HashMap<String, ArrayList<String>>();
					purchaseDatas
							.put(ITEM_TYPE_INAPP,
									ownedInappItems
											.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST));
					purchaseDatas
							.put(ITEM_TYPE_SUBS,
									ownedSubItems
											.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST));

					Map<String, ArrayList<String>> signatures = new HashMap<String, ArrayList<String>>();
					signatures.put(ITEM_TYPE_INAPP,
							ownedInappItems
									.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST));
					signatures.put(ITEM_TYPE_SUBS,
							ownedSubItems
									.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST));

					for (String key : skus.keySet()) {
						ArrayList<String> sku = skus.get(key);
						ArrayList<String> purchaseData = purchaseDatas.get(key);
						ArrayList<String> signature = signatures.get(key);

						// With no sku list from the store, every owned sku of that type is treated
						// as no longer owned.
						sku = (sku == null) ? new ArrayList<String>() : sku;

						ArrayList<String> nullOwnedItems = new ArrayList<String>();
						// Owned skus the store no longer lists are dropped: in-app items always,
						// and subscriptions only when deleteGoogleSubscriptionPurchase on the
						// backend returns true.
						for (String ownedItem : mOwnedSkus.get(key)) {
							if (!sku.contains(ownedItem)) {
								boolean invalidate = true;
								if(key.equals(ITEM_TYPE_SUBS)){
									invalidate = FulfillmentService.Companion.getService().deleteGoogleSubscriptionPurchase(ownedItem);
								}
								
								logDebug("found invalid sku: '" + ownedItem + "' type: " + key);
								if(invalidate){
									nullOwnedItems.add(ownedItem);
								}
							}
						}

						if (!nullOwnedItems.isEmpty()) {
							// Removal happens after the loop, because removing items from the set
							// while iterating over it would fail.
							mOwnedSkus.get(key).removeAll(nullOwnedItems);
							changed = true;
						}

						// Skus that the store lists but that are not yet recorded are verified
						// with the backend on this thread; entry i of the purchase and signature
						// lists belongs to sku i.
						for (int i = 0; i < sku.size(); ++i) {
							String itemId = sku.get(i);
							String pData = purchaseData.get(i);
							String itemSignature = signature.get(i);

							if (!mOwnedSkus.get(key).contains(itemId)) {
								if (FulfillmentService.Companion.getService() != null 
										&& FulfillmentService.Companion.getService().verifyGooglePurchase(getServicePlusType(key), pData, itemSignature)) {
									mOwnedSkus.get(key).add(itemId);
								} else {
									logDebug("Failed to verify purchase(" + itemId + ")");
								}

								// Set even when verification fails, so changed means the store and
								// the cache differed, not that a sku was added.
								changed = true;
							}
						}
					}
				}

				// Both sets are written together; if the handler was disposed meanwhile, mContext
				// is null and nothing is saved.
				if (changed && mContext != null) {
					mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
							.edit()
							.putStringSet(OWEND_SKUS_INAPP,
									mOwnedSkus.get(ITEM_TYPE_INAPP))
							.putStringSet(OWEND_SKUS_SUBS,
									mOwnedSkus.get(ITEM_TYPE_SUBS)).apply();
				}

				if (mListener != null) {
					mListener.onUpdatePurchaseResponse(
							getResponseCode(response), changed);
				}
			}
		}).start();
	}
	
	/**
	 * ATTENTION Call this method from a background thread! Queries the
	 * purchases of the product's type and checks whether the product's sku
	 * is among them.
	 * 
	 * @param product
	 *            The product to check
	 * @return true if the product is owned, false otherwise or on error
	 */
	@Override
	public boolean isProductOwned(BillingProduct product) {
		// Makes remote calls on the calling thread and does not use the cached mOwnedSkus; any
		// failing code gives false.
		checkState();

		Bundle ownedItems = new Bundle();
		// A product type other than 0 or 1 gives a null item type, which is sent to the service as
		// it is.
		int response = queryPurchases(getTypeFromBillingProduct(product), ownedItems);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return false;
		}

		ArrayList<String> list = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);

		if(list != null){
			return list.contains(product.getSku());
		}
		
		return false;
	}

	/**
	 * Loads the user's purchase history into the given bundles.
	 *
	 * @param ownedItemsInApp
	 *            the Bundle in which to put the InApp data
	 * @param ownedItemsInSubs
	 *            the Bundle in which to put the InSubs data
	 * @return the InApp purchases response status
	 */
	private int queryPurchases(Bundle ownedItemsInApp, Bundle ownedItemsInSubs) {
		// A failing in-app query returns at once, so the subscription bundle stays empty.
		int response = queryPurchases(ITEM_TYPE_INAPP, ownedItemsInApp);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}

		// The subscription query's return code is ignored; on failure ownedItemsInSubs may hold
		// partial or no data.
		if (mSubscriptionsSupported) {
			queryPurchases(ITEM_TYPE_SUBS, ownedItemsInSubs);
		}

		return response;
	}

	/**
	 * Fills ownedItems page by page, appending each page's lists under the same keys, and returns
	 * OK once no continuation token remains.
	 */
	private int queryPurchases(String itemType, Bundle ownedItems) {
		if (ownedItems == null) {
			throw new IllegalArgumentException("result cannot be null");
		}

		// Without a service or context it returns ERROR before any request is made.
		if(mService == null || mContext == null){
			return BILLING_RESPONSE_RESULT_ERROR;
		}

		String continuationToken = null;
		// If the first request throws, result stays null and the token stays null, so the loop
		// ends and OK is returned with nothing added.
		do {
			Bundle result = null;
			try {
				result = mService.getPurchaseItems(API_VERSION,
						mContext.getPackageName(), itemType, continuationToken);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (result != null) {
				int response = getResponseCode(result);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					logDebug("Failed to getPurchases ("
							+ response + ")");
					return response;
				}

				// get all entries

				ArrayList<String> skuList = ownedItems
						.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);

				ArrayList<String> packageList = ownedItems
						.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);

				ArrayList<String> signatureList = ownedItems
						.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

				if (result.containsKey(RESPONSE_INAPP_ITEM_LIST)) {
					skuList = (skuList == null) ? new ArrayList<String>() : skuList;
					skuList.addAll(result
							.getStringArrayList(RESPONSE_INAPP_ITEM_LIST));
					ownedItems.putStringArrayList(RESPONSE_INAPP_ITEM_LIST,
							skuList);
				}

				if (result.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
					packageList = (packageList == null) ? new ArrayList<String>() : packageList;
					packageList
							.addAll(result
									.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST));
					ownedItems.putStringArrayList(
							RESPONSE_INAPP_PURCHASE_DATA_LIST, packageList);
				}

				if (result.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
					signatureList = (signatureList == null) ? new ArrayList<String>() : signatureList;
					signatureList
							.addAll(result.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST));
					ownedItems.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST,
							signatureList);
				}

				// The next request resumes from this token; a missing or empty token ends the
				// loop.
				continuationToken = result.getString(INAPP_CONTINUATION_TOKEN);
			}
		} while (!TextUtils.isEmpty(continuationToken));

		return BILLING_RESPONSE_RESULT_OK;
	}

	// Workaround to bug where sometimes response codes come as Long instead of
	// Integer
	private static int getResponseCode(Bundle bundle) {
		// A missing code counts as OK, and a Long is cast down to int; any other type throws a
		// RuntimeException, which the callers do not catch.
		Object responseCode = bundle.get(RESPONSE_CODE);
		if (responseCode == null) {
			logDebug("Bundle with null response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (Integer.class.isInstance(responseCode)) {
			return (Integer) responseCode;
		} else if (Long.class.isInstance(responseCode)) {
			return ((Long) responseCode).intValue();
		} else {
			logError("Unexpected type for bundle response code.");
			logError(responseCode.getClass().getName());
			throw new RuntimeException(
					"Unexpected type for bundle response code: "
							+ responseCode.getClass().getName());
		}
	}

	// Workaround to bug where sometimes response codes come as Long instead of
	// Integer
	private static int getResponseCode(Intent intent) {
		// Same rules as the Bundle version, but read from the intent's extras.
		Object responseCode = intent.getExtras().get(RESPONSE_CODE);
		if (responseCode == null) {
			logError("Intent with no response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (responseCode instanceof Integer) {
			return ((Integer) responseCode).intValue();
		} else if (responseCode instanceof Long) {
			return ((Long) responseCode).intValue();
		} else {
			logError("Unexpected type for intent response code.");
			logError(responseCode.getClass().getName());
			throw new RuntimeException(
					"Unexpected type for intent response code: "
							+ responseCode.getClass().getName());
		}
	}

	/**
	 * Returns null for empty input or malformed JSON; missing fields become empty strings through
	 * optString.
	 */
	private static BillingProduct getBillingProductFromJSON(String json) {
		JSONObject jsonObject = null;
		BillingProduct product = null;

		try {
			if(TextUtils.isEmpty(json)){
				return null;
			}
			
			jsonObject = new JSONObject(json);
			product = new BillingProduct();
			
			product.setSku(jsonObject.optString("productId"));
			product.setPrice(jsonObject.optString("price"));
			product.setPriceAmountMicros(jsonObject.optString("price_amount_micros"));
			product.setPriceCurrencyCode(jsonObject.optString("price_currency_code"));
			product.setType(jsonObject.optString("type"));
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}


		return product;
	}

	// maps a billing service response code to the result code passed to the listener
	private static int getResponseCode(int responseNumber) {

		// Maps service codes to listener codes: OK 0 stays 0, USER_CANCELED 1 gives 4,
		// ITEM_UNAVAILABLE 4 gives 5, ITEM_ALREADY_OWNED 7 gives 6, and every other code gives 1.
		switch (responseNumber) {
		case BILLING_RESPONSE_RESULT_OK:
			return 0;
		case BILLING_RESPONSE_RESULT_USER_CANCELED:
			return 4;
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			return 5;
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			return 6;
		default:
			return 1;
		}
	}

	/**
	 * Numeric type 0 gives inapp and 1 gives subs; any other value gives null.
	 */
	private static String getTypeFromBillingProduct(BillingProduct product) {
		String type = null;

		switch (product.getType()) {
		case 0:
			type = ITEM_TYPE_INAPP;
			break;
		case 1:
			type = ITEM_TYPE_SUBS;
			break;
		}

		return type;
	}

	/**
	 * Numeric type 0 gives 1001 and 1 gives 1002; any other value gives 0, which
	 * getTypeFromRequestCode turns into null.
	 */
	private static int getRequestCode(BillingProduct product) {
		int code = 0;

		switch (product.getType()) {
		case 0:
			code = REQUEST_CODE_INAPP;
			break;
		case 1:
			code = REQUEST_CODE_SUBS;
			break;
		}

		return code;
	}

	/**
	 * The inverse of getRequestCode: unknown request codes give null.
	 */
	private static String getTypeFromRequestCode(int requestCode) {
		String type = null;

		switch (requestCode) {
		case REQUEST_CODE_INAPP:
			type = ITEM_TYPE_INAPP;
			break;
		case REQUEST_CODE_SUBS:
			type = ITEM_TYPE_SUBS;
			break;
		}

		return type;
	}
	
	/**
	 * Translates item types into the type names that FulfillmentService receives; null or unknown
	 * types give null.
	 */
	private static String getServicePlusType(String inAppBillingType) {
		if(inAppBillingType == null){
			return null;
		}
		
		String type = null;
		if(inAppBillingType.equals(ITEM_TYPE_INAPP)){
			type = "issue";
		}else if(inAppBillingType.equals(ITEM_TYPE_SUBS)){
			type = "subscription";
		}

		return type;
	}

	/**
	 * Disposal is checked before initialization, so a disposed handler always reports disposal,
	 * even though notifyApplicationDestroy also clears mInitialized.
	 */
	private void checkState() {
		if (mDisposed) {
			throw new IllegalStateException(GoogleBillingHandler.class
					.getSimpleName() + " was disposed of, so it cannot be used.");
		}

		if (!mInitialized) {
			throw new IllegalStateException(GoogleBillingHandler.class
					.getSimpleName() + " was not initialized, so it cannot be used.");
		}
	}
	
	/**
	 * Package-private and static, so other classes in this package can log through the same tag
	 * and the same DEBUG switch.
	 */
	static void logDebug(String msg) {
		if (DEBUG) {
			Log.d(LOG_TAG, msg);
		}
	}

	/**
	 * Error messages are always logged, with a fixed prefix and without regard to DEBUG.
	 */
	static void logError(String msg) {
		Log.e(LOG_TAG, "In-app billing error: " + msg);
	}

	static void logWarn(String msg) {
		Log.w(LOG_TAG, "In-app billing warning: " + msg);
	}
}
