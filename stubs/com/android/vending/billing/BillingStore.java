// Stand-in for the Play Store's billing service and its purchase screen, which these machines
// lack. The catalogue comes from play_console.txt and what the player owns lives in memory. The
// purchase screen answers unpaid; only a test's own payWith call makes it pay, signing each
// purchase with that test's private key.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import playconsole.PlayConsole;

public class BillingStore extends IInAppBillingService.Stub
{
	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

	private final Context mContext;

	private final Map<String, String> mCatalogue = PlayConsole.get("product");

	/**
	 * Owned product id to its purchase JSON and signature.
	 */
	private final Map<String, String[]> mOwned = new LinkedHashMap<>();

	private PrivateKey mPayKey = null;

	public BillingStore(Context context)
	{
		mContext = context;
	}

	/**
	 * For a test alone: from now on the purchase screen pays, signing with the test's own key.
	 */
	public synchronized void payWith(PrivateKey key)
	{
		mPayKey = key;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
			Bundle skusBundle) throws RemoteException
	{
		ArrayList<String> details = new ArrayList<>();

		try
		{
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			{
				if (mCatalogue.containsKey(sku))
				{
					details.add(new JSONObject().put("productId", sku).put("type", "inapp")
							.put("price", mCatalogue.get(sku)).put("title", sku).toString());
				}
			}
		}
		catch (JSONException e)
		{
			throw new RemoteException(e.getMessage());
		}

		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload)
	{
		if (!mCatalogue.containsKey(sku))
		{
			return response(4);
		}

		if (mOwned.containsKey(sku))
		{
			return response(7);
		}

		Intent screen = new Intent(PURCHASE_SCREEN).putExtra("productId", sku)
				.putExtra("developerPayload", developerPayload);

		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<>();
		ArrayList<String> purchases = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();

		for (Map.Entry<String, String[]> owned : mOwned.entrySet())
		{
			skus.add(owned.getKey());
			purchases.add(owned.getValue()[0]);
			signatures.add(owned.getValue()[1]);
		}

		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, String[]> owned : mOwned.entrySet())
		{
			if (owned.getValue()[2].equals(purchaseToken))
			{
				mOwned.remove(owned.getKey());
				return 0;
			}
		}

		return 8;
	}

	/**
	 * The purchase screen's result, null for any other screen. Unpaid, the player can only back
	 * out (response 1); paid, the product is owned and its signed purchase comes back.
	 */
	public synchronized Instrumentation.ActivityResult answer(Intent screen)
			throws JSONException, GeneralSecurityException
	{
		if (!PURCHASE_SCREEN.equals(screen.getAction()))
		{
			return null;
		}

		Intent data = new Intent();

		if (mPayKey == null)
		{
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", 1));
		}

		String sku = screen.getStringExtra("productId");
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("packageName", mContext.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0).put("developerPayload", screen.getStringExtra("developerPayload"))
				.put("purchaseToken", token).toString();

		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mPayKey);
		signer.update(json.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		mOwned.put(sku, new String[] { json, signature, token });

		data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	private static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
