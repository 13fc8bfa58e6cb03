/*
 * Binds the Play billing service, then serves owned-purchase queries and purchases through it.
 * startSetup must come first: mSetupDone turns true only when the bound service answers
 * isBillingSupported with 0, and queryInventoryAsync and launchPurchaseFlow throw
 * IllegalStateException until then. A purchase is a two-step exchange: launchPurchaseFlow stores
 * the request code and listener, and the hosting activity must pass its onActivityResult arguments
 * to handleActivityResult, which reads the result and reports it once. Purchases from both the
 * inventory query and the buy screen go through verifiedPurchase, and dispose unbinds the service.
 */
package jp.co.vellato.android.billingv3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import jp.co.vellato.android.extension.Logger;

/**
 * Talks to the Play billing service (in-app billing API version 3): binds it, checks that in-app
 * billing is supported, lists the owned purchases and starts the buy screen. A purchase counts
 * only when its signature verifies (SHA1withRSA) against the base64 public key given to the
 * constructor. No method throws a checked exception: an operation before setup has finished
 * throws IllegalStateException.
 */
public class IabHelper {
    /**
     * Service response codes read from RESPONSE_CODE; 0 is the only value IabResult treats as
     * success.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are the ones this helper reports for its own failures, such as a
     * RemoteException or a reply it cannot use.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Billing API version passed to isBillingSupported, getPurchases and getBuyIntent, always with
     * the inapp item type.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * The continuation token pages getPurchases results; queryInventory keeps asking while one
     * comes back.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Application context from the constructor; bindService, unbindService and getPackageName all
     * go through it.
     */
    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * True only after the service answered isBillingSupported with 0; reset by
     * onServiceDisconnected and dispose, and checked by checkSetupDone.
     */
    boolean mSetupDone = false;
    /**
     * Null until the service connects, and null again after it disconnects.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Request code and listener of the purchase in progress; handleActivityResult acts only when
     * the code matches and the listener is set. A new launchPurchaseFlow overwrites both.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so inventory results posted from the worker thread reach the
     * listener on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The listener is called once the service connects and answers the support check, or right
     * away if bindService returns false or throws SecurityException.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // mServiceConn stays set even after a failed bind, so any second call throws until dispose
        // clears it.
        if (mServiceConn != null) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as billing-unavailable (3), so a null interface from asInterface reports
                // setup as unsupported.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                if (mService != null) {
                    try {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    } catch (RemoteException e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                }
                // Any code other than 0, including -1001 for a RemoteException, leaves setup
                // undone; the listener still receives that code.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("setup finished, response " + response);
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "In-app billing is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, operations throw IllegalStateException until the service
                // connects again and passes the support check.
                mSetupDone = false;
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit Play Store package restricts the bind to that app's billing service.
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // A failed bind answers synchronously with code 3, and no onServiceConnected follows.
        if (!bound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Lists the owned in-app purchases on a worker thread; the listener is called on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the exception's result, in which case the
                // inventory passed on stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory();
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Collects the verified owned inapp purchases page by page: the first call passes a null
     * token, and each later call passes the token from the page before. Throws IabException with
     * -1001 on a RemoteException, the service's code on a non-zero reply, or -1002 when a purchase
     * list is missing. queryInventoryAsync runs it on a worker thread because the remote calls
     * block.
     */
    Inventory queryInventory() throws IabException {
        Inventory inventory = new Inventory();
        String continueToken = null;
        do {
            Bundle owned;
            try {
                owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            } catch (RemoteException e) {
                throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
            }
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Signatures pair with data entries by index; a shorter signature list would leave a
            // purchase without one, so the page is rejected as -1002. Extra signatures are
            // ignored.
            if (dataList == null || signatureList == null || signatureList.size() < dataList.size()) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "getPurchases() returned no purchase lists.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                // A purchase that fails verification is logged and skipped; the rest of the page
                // is still added.
                Purchase purchase = verifiedPurchase(dataList.get(i), signatureList.get(i));
                if (purchase != null) {
                    inventory.addPurchase(purchase);
                } else {
                    Logger.w("IabHelper: purchase signature verification failed, not adding item");
                }
            }
            // An absent or empty token ends the loop; e.g. a page with a token fetches one more
            // page, and a page without one returns the inventory.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return inventory;
    }

    /** Starts the Play buy screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // Asks for a buy intent with an empty developer payload. Any failure is reported to the
        // listener at once with a null purchase: -1004 when the intent cannot be sent, -1001 on a
        // RemoteException.
        checkSetupDone("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle);
            PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
                    ? (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT) : null;
            if (pendingIntent != null) {
                // Stored before the screen starts so handleActivityResult can match the result
                // that comes back.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A reply of 0 without a PendingIntent becomes -1002; a non-zero reply such as 5 is
            // passed on unchanged.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Cleared so a later activity result for this request code is not reported to a flow that
        // already failed.
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(result, null);
    }

    /** Reads the buy screen's result and reports it to the listener given to launchPurchaseFlow. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no flow pending, are left alone, so callers can
        // forward every activity result here.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so a second delivery of the same result is ignored.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return;
        }
        // A missing RESPONSE_CODE in the extras reads as 0. Success needs both RESULT_OK and 0;
        // RESULT_OK with another code passes that code on, RESULT_CANCELED becomes -1005, and any
        // other result code becomes -1006.
        int response = getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            // Both the purchase data and signature extras must be present and verify; otherwise
            // the flow ends with -1003.
            Purchase purchase = verifiedPurchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                    data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed"), null);
            } else {
                logDebug("purchase verified: " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
    }

    /** Unbinds the billing service; the helper is not used afterwards. */
    public void dispose() {
        // Cleared first so checkSetupDone fails right away; nulling mServiceConn lets startSetup
        // be called again.
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
    }

    /** The purchase, or null when its data is missing or unreadable or its signature does not verify. */
    Purchase verifiedPurchase(String purchaseData, String signature) {
        // Empty or missing data or signature is rejected before any crypto work.
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return null;
        }
        try {
            // The public key is decoded from its base64 X.509 form on each call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string, so the string must
            // reach this method unaltered.
            verifier.update(purchaseData.getBytes("UTF-8"));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return null;
            }
            // JSON is parsed only after the signature verifies, so a JSONException means the data
            // was signed but unreadable.
            return new Purchase(purchaseData);
        } catch (JSONException e) {
            Logger.e("IabHelper: unreadable purchase data", e);
        } catch (Exception e) {
            // a malformed public key or signature
            Logger.e("IabHelper: signature verification error: " + e);
        }
        // Reached after either catch logs, so every failure comes out as null.
        return null;
    }

    /**
     * Reads RESPONSE_CODE from a reply bundle. A missing code counts as success (0), an Integer or
     * Long is narrowed with intValue, and any other type gives -1002. A null bundle takes -1002 as
     * its boxed value, which then passes the Integer check, so it also yields -1002.
     */
    int getResponseCode(Bundle bundle) {
        Object o = bundle == null ? IABHELPER_BAD_RESPONSE : bundle.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer || o instanceof Long) {
            return ((Number) o).intValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Guards operations that need the bound, supporting service, and names the operation in the
     * IllegalStateException.
     */
    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    void logDebug(String msg) {
        // Debug messages go out only after enableDebugLogging(true).
        if (mDebugLog) {
            Logger.d("IabHelper: " + msg);
        }
    }
}
