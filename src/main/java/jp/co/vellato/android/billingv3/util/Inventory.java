/*
 * Holds verified purchases keyed by SKU; a second purchase of the same SKU replaces the first, and
 * unknown SKUs give false or null.
 */
package jp.co.vellato.android.billingv3.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases the billing service reported, by SKU.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
