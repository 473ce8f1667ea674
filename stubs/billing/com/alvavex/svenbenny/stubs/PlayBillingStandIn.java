// The stand-in for Google Play's billing service, for runs and tests.
package com.alvavex.svenbenny.stubs;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

/**
 * Answers the billing calls from a catalogue file (play-catalogue.json). Billing is supported,
 * product details come from the catalogue, the buy flow ends unpaid, no purchases are listed and
 * nothing is consumed.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PLAY_PACKAGE = "com.android.vending";
	public static final String BUY_ACTION = "com.alvavex.svenbenny.stubs.PLAY_BUY";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, JSONObject> mCatalogue;

	public PlayBillingStandIn(Context context, File catalogue) throws IOException {
		mContext = context;
		mCatalogue = load(catalogue);
	}

	/** Reads the catalogue: a JSON array of product details, keyed here by productId. */
	public static Map<String, JSONObject> load(File catalogue) throws IOException {
		Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
		try {
			JSONArray entries = new JSONArray(new String(Files.readAllBytes(catalogue.toPath()),
					StandardCharsets.UTF_8));
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				products.put(entry.getString("productId"), entry);
			}
		} catch (JSONException e) {
			throw new IOException("Bad catalogue " + catalogue, e);
		}
		return products;
	}

	/** Makes bindService and queryIntentServices find this binder under Robolectric. */
	public static void register(Application app, PlayBillingStandIn binder) {
		Intent intent = new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE);
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.serviceInfo = new ServiceInfo();
		resolveInfo.serviceInfo.packageName = PLAY_PACKAGE;
		resolveInfo.serviceInfo.name = "InAppBillingService";
		resolveInfo.serviceInfo.applicationInfo = new ApplicationInfo();
		resolveInfo.serviceInfo.applicationInfo.packageName = PLAY_PACKAGE;
		Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(PLAY_PACKAGE, "InAppBillingService"), binder);
	}

	/** The result data Play sends when the user cancels the buy flow (with RESULT_CANCELED). */
	public static Intent cancelledResult() {
		return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
	}

	@Override
	public int checkBillingSupport(int apiVersion, String packageName, String type) {
		// apiVersion and packageName are ignored, so every API version is reported as supported
		// for inapp and subs, whereas Play answers billing unavailable (3) for an API version it
		// does not support.
		return "inapp".equals(type) || "subs".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null) {
			result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return result;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			JSONObject entry = mCatalogue.get(sku);
			if (entry != null && entry.optString("type").equals(type)) {
				details.add(entry.toString());
			}
		}
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	/** The buy flow this starts has no activity behind it; its only outcome is cancelledResult(). */
	@Override
	public Bundle getBuyIntentBundle(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, sku.hashCode(),
				new Intent(BUY_ACTION).putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public Bundle getPurchaseItems(int apiVersion, String packageName, String type,
			String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return result;
	}

	@Override
	public int consumeItem(int apiVersion, String packageName, String purchaseToken) {
		// Every token gets item-not-owned (8) here, whereas Play consumes an owned purchase and
		// answers 0.
		return RESULT_ITEM_NOT_OWNED;
	}
}
