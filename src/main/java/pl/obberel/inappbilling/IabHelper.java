/*
 * Wraps the Play Store's in-app billing service for one app. startSetup binds the service and,
 * once connected, keeps its interface in mService, which every later operation reads through
 * checkSetupDone, so setup must report success before any purchase, query or consume. A purchase
 * runs in two halves: launchPurchaseFlow records the request code and listener and starts the
 * store's screen, then handleActivityResult matches the screen's result against them, verifies the
 * signature and hands a Purchase to the listener. Inventory queries and consumes call the service
 * on a new thread and post their listener to the main thread; dispose unbinds and drops any
 * running flow.
 */
package pl.obberel.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API version 3) for in-app products. A purchase
 * counts only when its signature verifies against the app's public key. Listeners are called on
 * the main thread; the async calls do the service calls on a thread of their own.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also the fallback setup result when the service cannot be found, bound or turned into an
	 * interface.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Codes from -1001 down are produced here, never by the service, so they cannot clash with its
	 * non-negative response codes.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Written by the connection callbacks and read by whichever thread calls an operation;
	 * volatile makes a connect or disconnect visible to the other threads.
	 */
	volatile IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper whatever thread builds the helper, so posted listeners always run
	 * on the main thread.
	 */
	final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Together with mPurchaseListener this is the state of the single running purchase flow; a new
	 * launchPurchaseFlow overwrites both, so only the latest flow's result is accepted.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The binding is made on the application context, so it does not depend on the activity
		// that created the helper.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service; its answer to isBillingSupported is the setup's result. A device
	 * without the service gets BILLING_UNAVAILABLE.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");

		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(binder);
				// Stays BILLING_UNAVAILABLE when asInterface gives null, so a binder without the
				// interface still ends setup with a failure.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null)
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Called on every connection, so if the service reconnects after a disconnect the
				// listener hears about setup again.
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// After this, checkSetupDone throws until the service connects again.
				mService = null;
			}
		};

		// Checking queryIntentServices first means a device without the store fails without trying
		// to bind; bindService returning false fails the same way.
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so dispose does not unbind a connection that was never bound.
			mServiceConn = null;
			// Through onMain, so a caller on the main thread gets the failure before startSetup
			// returns.
			onMain(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device.")));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Only unbinds what startSetup actually bound; calling dispose twice is harmless because
		// the field is then null.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// Dropping the listener makes handleActivityResult return false for a screen that answers
		// after dispose.
		mPurchaseListener = null;
	}

	/**
	 * Asks for the product's buy intent and starts its screen. The screen's result must come back
	 * through handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Throws IllegalStateException on the caller's thread when setup has not connected yet.
		IInAppBillingService service = checkSetupDone("launchPurchaseFlow");
		logDebug("Constructing buy intent for " + sku);
		IabResult result;
		try {
			// A synchronous binder call on the calling thread, unlike the async methods below.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
				// Both are set before the screen starts, so a result delivered straight from
				// startIntentSenderForResult still matches.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		}
		catch (SendIntentException e) {
			// The listener was already stored before the send failed; clearing it stops a stray
			// later result from calling it a second time.
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		final IabResult failure = result;
		// Failures always reach the listener with a null purchase; success reaches it only later,
		// through handleActivityResult.
		onMain(() -> listener.onIabPurchaseFinished(failure, null));
	}

	/**
	 * Returns whether the result belonged to the running purchase flow, whose listener then gets
	 * the outcome.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False for other request codes lets the caller pass the result to its own handling; false
		// also once a result was taken, since the listener is cleared below.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so the listener can start a new purchase flow without
		// it being undone.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;

		// Checked first, so a cancel with null data gives -1005 rather than -1006.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		else {
			// A result without extras is a bad response, while extras without RESPONSE_CODE count
			// as OK, as getResponseCode reads them.
			int response = data.getExtras() == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			}
			else if (purchaseData == null || dataSignature == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature.");
			}
			else if (!verifyPurchase(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			}
			else {
				try {
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
				catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}

		logDebug("Purchase finished: " + result);
		// Runs on the thread that delivered the activity result, without going through the
		// handler.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The owned purchases and, with querySkuDetails, the details of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Checked before the thread starts, so a call made before setup throws to the caller
		// instead of failing silently.
		final IInAppBillingService service = checkSetupDone("queryInventory");
		// A copy, so changes the caller makes to its list after this call do not reach the
		// background thread.
		final List<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<String>(moreSkus);
		new Thread(() -> {
			// Only an IabException replaces this success result; on failure the listener gets a
			// null inventory.
			IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
			Inventory inv = null;
			try {
				inv = queryInventory(service, querySkuDetails, skus);
			}
			catch (IabException e) {
				result = e.getResult();
			}
			final IabResult r = result;
			final Inventory i = inv;
			mMainHandler.post(() -> listener.onQueryInventoryFinished(r, i));
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = checkSetupDone("consume");
		new Thread(() -> {
			IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
			try {
				consume(service, purchase);
			}
			catch (IabException e) {
				result = e.getResult();
			}
			final IabResult r = result;
			mMainHandler.post(() -> listener.onConsumeFinished(purchase, r));
		}).start();
	}

	/**
	 * Owned purchases are read before product details; a failure in either step throws, so the
	 * caller gets no partial inventory.
	 */
	Inventory queryInventory(IInAppBillingService service, boolean querySkuDetails, List<String> skus)
			throws IabException {
		logDebug("Querying inventory.");
		try {
			Inventory inv = new Inventory();
			queryPurchases(service, inv);
			if (querySkuDetails)
				querySkuDetails(service, inv, skus);
			return inv;
		}
		catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		}
		catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
	}

	/**
	 * Follows the continuation token to the end. A purchase whose signature fails is left out.
	 */
	void queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException, IabException {
		// A null token asks for the first page; each later page is requested with the token the
		// previous one returned.
		String continueToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(response, "Error refreshing inventory (querying owned items).");

			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are matched by index, so a size difference is treated as a bad
			// response rather than being paired partly.
			if (purchases == null || signatures == null || purchases.size() != signatures.size())
				throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");

			for (int i = 0; i < purchases.size(); ++i) {
				// A purchase that fails verification is logged and skipped, so it does not appear
				// as owned and the query still succeeds.
				if (verifyPurchase(purchases.get(i), signatures.get(i)))
					inv.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
				else
					Log.w("IabHelper", "Purchase signature verification FAILED: " + purchases.get(i));
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
	}

	void querySkuDetails(IInAppBillingService service, Inventory inv, List<String> skus)
			throws RemoteException, JSONException, IabException {
		// An empty list makes no service call, so the inventory simply has no details.
		if (skus.isEmpty())
			return;

		Bundle query = new Bundle();
		// putStringArrayList takes an ArrayList, hence the copy of the List.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = getResponseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK)
			throw new IabException(response, "Error querying product details.");

		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		if (list == null)
			throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle without a detail list.");
		// Entries are keyed by productId, so for a duplicate id the later entry replaces the
		// earlier one.
		for (String json : list)
			inv.addSkuDetails(new SkuDetails(json));
	}

	void consume(IInAppBillingService service, Purchase purchase) throws IabException {
		logDebug("Consuming sku: " + purchase.getSku());
		try {
			// Consumption is by the purchase token, so the token must come from a Purchase parsed
			// from the store's data.
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(response, "Error consuming sku " + purchase.getSku());
		}
		catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku(), e);
		}
	}

	/**
	 * SHA1withRSA over the purchase JSON, with the public key an X.509 key in base64. A key or
	 * signature that cannot be read fails.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded on each call; bad base64 raises IllegalArgumentException, which
			// the catch below turns into false.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e("IabHelper", "Signature verification failed: " + e);
			return false;
		}
	}

	IInAppBillingService checkSetupDone(String operation) {
		// Read once, so the null check and the returned value agree even if a disconnect clears
		// the field at the same moment.
		IInAppBillingService service = mService;
		if (service == null)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		return service;
	}

	/**
	 * The response code as int or long; missing means OK, as the service leaves it out then.
	 */
	static int getResponseCode(Bundle b) {
		Object o = b.get("RESPONSE_CODE");
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		// Accepts Integer or Long, so a Long 7 gives 7; a value of any other type, such as the
		// string "0", gives -1002.
		return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Runs at once when already on the main thread, so a listener may run before its caller
	 * returns; otherwise it is posted.
	 */
	void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mMainHandler.post(r);
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}
}
