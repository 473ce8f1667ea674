package com.alvavex.svenbenny.billingmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

/**
 * A store's billing. Results arrive through the IBillingHandlerListener given to init.
 */
public interface IBillingHandler {

	void init(Context context, String publicKey, IBillingHandlerListener listener) throws IllegalStateException;

	void purchaseItem(Activity context, BillingProduct item, String payload) throws IllegalStateException;

	/** Pass the activity result of the purchase flow started by purchaseItem. */
	void handlePurchaseResponse(int requestCode, int resultCode, Intent data) throws IllegalStateException;

	/** Releases the service, contexts and listener; the handler cannot be used afterwards. */
	void notifyApplicationDestroy();

	void getProductDetails(Collection<BillingProduct> products) throws IllegalStateException;

	void updatePurchases() throws IllegalStateException;

	/** Blocks; call from a background thread. */
	boolean isProductOwned(BillingProduct product);
}
