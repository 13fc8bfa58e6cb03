package jp.co.vellato.android.billingv3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it (the INAPP_PURCHASE_DATA JSON).
 */
public class Purchase {
    String mSku;
    int mPurchaseState;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mPurchaseState = o.getInt("purchaseState");
    }

    public String getSku() { return mSku; }
    /** 0 purchased, 1 canceled, 2 refunded */
    public int getPurchaseState() { return mPurchaseState; }
}
