package pl.obberel.inappbilling;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and product details that a query found, by product id.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
	void addSkuDetails(SkuDetails d) { mSkuMap.put(d.mSku, d); }
}
