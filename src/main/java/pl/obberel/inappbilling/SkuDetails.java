package pl.obberel.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the Play Store lists them.
 */
public class SkuDetails {
	String mSku;
	String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
	}

	public String getPrice() { return mPrice; }
}
