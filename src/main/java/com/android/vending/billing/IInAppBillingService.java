/*
 * Defines the billing service's calls and their Binder marshalling. asInterface gives callers in
 * the same process the local object and others a Proxy, which writes the interface token, API
 * version, package name and then each call's own arguments into a Parcel. Stub.onTransact reads
 * them back in the same order and calls the matching method, and Bundles on both sides carry a
 * leading presence flag. Each write order in Proxy must match its read order in onTransact, or the
 * arguments shift.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Google Play's in-app billing service (API version 3), written in the form the AIDL compiler
 * generates.
 */
public interface IInAppBillingService extends IInterface {

	int checkBillingSupport(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntentBundle(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	int consumeItem(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			throws RemoteException;

	Bundle getPurchaseItems(int apiVersion, String packageName, String type,
			String continuationToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {

		/**
		 * Written as the interface token by each proxy call and checked by enforceInterface, so
		 * both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION in declaration order; the range
		 * check in onTransact relies on them being contiguous, and the other side must use the
		 * same numbers.
		 */
		static final int TRANSACTION_checkBillingSupport = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getBuyIntentBundle = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_consumeItem = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getPurchaseItems = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			// Registering the descriptor lets queryLocalInterface return this object to callers in
			// the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			// Within the same process the object is used directly and nothing is marshalled.
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Binder's interface query is answered with the descriptor.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside the five calls go to Binder's own handling.
			if (code < TRANSACTION_checkBillingSupport || code > TRANSACTION_getPurchaseItems) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			// Every call begins with these two values, as Proxy.start writes them, so they are
			// read once before dispatch.
			int apiVersion = data.readInt();
			String packageName = data.readString();
			switch (code) {
			case TRANSACTION_checkBillingSupport: {
				int result = checkBillingSupport(apiVersion, packageName, data.readString());
				// The no-exception header goes first because the proxy reads it through
				// readException before the result.
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_getBuyIntentBundle: {
				String sku = data.readString();
				String type = data.readString();
				// Reads follow the proxy's write order: sku, then type, then developer payload.
				Bundle result = getBuyIntentBundle(apiVersion, packageName, sku, type, data.readString());
				reply.writeNoException();
				writeBundle(reply, result);
				return true;
			}
			case TRANSACTION_consumeItem: {
				int result = consumeItem(apiVersion, packageName, data.readString());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_getSkuDetails: {
				String type = data.readString();
				// The SKU bundle arrives behind its presence flag, so a 0 flag gives the method a
				// null bundle.
				Bundle result = getSkuDetails(apiVersion, packageName, type, readBundle(data));
				reply.writeNoException();
				writeBundle(reply, result);
				return true;
			}
			// The range check leaves only TRANSACTION_getPurchaseItems for this branch.
			default: {
				String type = data.readString();
				Bundle result = getPurchaseItems(apiVersion, packageName, type, data.readString());
				reply.writeNoException();
				writeBundle(reply, result);
				return true;
			}
			}
		}

		static void writeBundle(Parcel parcel, Bundle bundle) {
			// A 1 followed by the bundle, or a lone 0 for null, lets readBundle tell the two
			// apart.
			if (bundle != null) {
				parcel.writeInt(1);
				bundle.writeToParcel(parcel, 0);
			} else {
				parcel.writeInt(0);
			}
		}

		static Bundle readBundle(Parcel parcel) {
			// Any nonzero flag counts as present.
			return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
		}

		private static class Proxy implements IInAppBillingService {

			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Each proxy call starts from this header, in the order onTransact reads it.
			 */
			private Parcel start(int apiVersion, String packageName) {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				return data;
			}

			// Sends the call and returns the reply, positioned after the exception header; the
			// caller recycles it.
			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					// Flags of 0 make this a blocking call that waits for the reply.
					mRemote.transact(code, data, reply, 0);
					// Rethrows an exception the remote side wrote into the reply.
					reply.readException();
				} catch (RemoteException | RuntimeException e) {
					// The caller never receives the reply on failure, so it is recycled here
					// before rethrowing.
					reply.recycle();
					throw e;
				} finally {
					// The request parcel is recycled on every path, so it must not be used after
					// this call.
					data.recycle();
				}
				return reply;
			}

			private int callInt(int code, Parcel data) throws RemoteException {
				Parcel reply = call(code, data);
				try {
					return reply.readInt();
				} finally {
					// The reply is recycled even when reading the result throws.
					reply.recycle();
				}
			}

			private Bundle callBundle(int code, Parcel data) throws RemoteException {
				Parcel reply = call(code, data);
				try {
					return readBundle(reply);
				} finally {
					reply.recycle();
				}
			}

			@Override
			public int checkBillingSupport(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				return callInt(TRANSACTION_checkBillingSupport, data);
			}

			@Override
			public Bundle getBuyIntentBundle(int apiVersion, String packageName, String sku, String type,
					String developerPayload) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return callBundle(TRANSACTION_getBuyIntentBundle, data);
			}

			@Override
			public int consumeItem(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(purchaseToken);
				return callInt(TRANSACTION_consumeItem, data);
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
					throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				// A null SKU bundle goes out as a lone 0 flag.
				writeBundle(data, skusBundle);
				return callBundle(TRANSACTION_getSkuDetails, data);
			}

			@Override
			public Bundle getPurchaseItems(int apiVersion, String packageName, String type,
					String continuationToken) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				// The continuation token is written after the type, the order onTransact reads
				// them.
				data.writeString(continuationToken);
				return callBundle(TRANSACTION_getPurchaseItems, data);
			}
		}
	}
}
