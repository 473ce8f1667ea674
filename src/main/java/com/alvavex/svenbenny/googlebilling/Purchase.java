/*
 * Parses one purchase's JSON once, in the constructor, into final fields, and keeps the raw JSON
 * text and the signature unchanged beside them. Nothing changes after construction.
 * getBillingProduct turns the sku and the item type into a BillingProduct, which has no price set.
 */
package com.alvavex.svenbenny.googlebilling;

import com.alvavex.svenbenny.billingmanager.BillingProduct;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play reports it: the purchase data JSON, its item type and its signature.
 */
public class Purchase {

	private final String mItemType;
	private final String mOrderId;
	private final String mPackageName;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String jsonPurchaseInfo, String itemType, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		// Only malformed JSON throws here. Each opt read gives "" for a missing string and 0 for a
		// missing number, so an absent field never fails the constructor.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		// Read as a long, since the value can exceed the int range; it is left as read, with no
		// conversion.
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	/** "inapp" or "subs". */
	public String getType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public BillingProduct getBillingProduct() {
		BillingProduct product = new BillingProduct();
		product.setSku(mSku);
		// The string setType maps "inapp" to 0 and "subs" to 1; any other item type keeps the
		// default 0, in-app.
		product.setType(mItemType);
		return product;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "):" + mOriginalJson;
	}
}
