// Plain stand-in for the Play billing service (a host service of the device, not to be had here).
// It answers unpaid: billing is supported, nothing is owned, and every purchase is refused
// (BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE). It is not declared in the manifest: the host binds it
// for action com.android.vending.billing.InAppBillingService.BIND, package com.android.vending.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class InAppBillingStandInService extends Service {

    private final IBinder mBinder = new Unpaid();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static class Unpaid extends IInAppBillingService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 4);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return bundle;
        }
    }
}
