/*
 * Holds one store product's sku, its kind as 0 or 1, and the price strings that a details query
 * fills in. Equality and hashing use only the sku and the kind, so a product matches in a set or
 * map whatever its price. Purchase.getBillingProduct builds one from a purchase's sku and Play
 * item type.
 */
package com.alvavex.svenbenny.billingmanager;

/**
 * A product in the store. Two products are equal when sku and type are.
 */
public class BillingProduct {

	public static final int TYPE_INAPP = 0;
	public static final int TYPE_SUBSCRIPTION = 1;

	private String mSku;
	/**
	 * A product made with the no-argument constructor counts as in-app until a setter changes it.
	 */
	private int mType = TYPE_INAPP;
	private String mPrice;
	/**
	 * Kept as the store's string; nothing here parses it.
	 */
	private String mPriceAmountMicros;
	private String mPriceCurrencyCode;

	public BillingProduct() {
	}

	public BillingProduct(String sku, int type) {
		mSku = sku;
		mType = type;
	}

	public String getSku() {
		return mSku;
	}

	public void setSku(String sku) {
		mSku = sku;
	}

	/** 0 in-app, 1 subscription. */
	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	/** Play's item type: "inapp" gives 0, "subs" 1; any other value leaves the type unchanged. */
	public void setType(String type) {
		if ("inapp".equals(type)) {
			mType = TYPE_INAPP;
		} else if ("subs".equals(type)) {
			mType = TYPE_SUBSCRIPTION;
		}
	}

	/** The formatted price, e.g. "€2.99". */
	public String getPrice() {
		return mPrice;
	}

	public void setPrice(String price) {
		mPrice = price;
	}

	public String getPriceAmountMicros() {
		return mPriceAmountMicros;
	}

	public void setPriceAmountMicros(String priceAmountMicros) {
		mPriceAmountMicros = priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	public void setPriceCurrencyCode(String priceCurrencyCode) {
		mPriceCurrencyCode = priceCurrencyCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BillingProduct)) {
			return false;
		}
		BillingProduct other = (BillingProduct) o;
		// The price fields are left out, so a priceless product built from a purchase equals the
		// same sku and type with prices filled in.
		return mType == other.mType && (mSku == null ? other.mSku == null : mSku.equals(other.mSku));
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the same sku and type give the same hash. For example, a null sku
		// with type 1 hashes to 31 * 0 + 1 = 1.
		return 31 * (mSku == null ? 0 : mSku.hashCode()) + mType;
	}

	@Override
	public String toString() {
		return "BillingProduct(" + mSku + ", type " + mType + ", " + mPrice + ")";
	}
}
