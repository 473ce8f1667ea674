package com.alvavex.svenbenny.billingmanager;

import java.util.Collection;

/**
 * Receives the results of an IBillingHandler. Result codes: 0 ok, 1 error, 3 billing unavailable
 * or backend did not verify, 4 user cancelled, 5 item unavailable, 6 already owned.
 */
public interface IBillingHandlerListener {

	/** 0 when billing is ready, 1 when it is unavailable or the check failed. */
	void onInitialized(int resultCode);

	/** 0 with the bought product; 3 if billing is unavailable or the backend did not verify (product given when known); 1, 4, 5 or 6 with null. */
	void onPurchaseComplete(int resultCode, BillingProduct product);

	/** 0, 1, 4, 5 or 6; changed tells whether the cached owned items were rewritten. */
	void onUpdatePurchaseResponse(int resultCode, boolean changed);

	/** 0, 1, 4, 5 or 6, with the products found (possibly partial on error); may run off the main thread. */
	void onProductDetailsResponse(int resultCode, Collection<BillingProduct> products);
}
