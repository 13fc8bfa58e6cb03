package jp.co.vellato.android.collon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingStandInService;
import com.parse.ParseFile;
import com.parse.ParseObject;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Store fixtures: unique Category rows, pack files, the billing stand-ins and a test key pair. */
public abstract class StoreTestCase extends ServerTestCase {
    /**
     * Made once when the class loads, so every test in the run signs with the same pair.
     */
    static final KeyPair TEST_KEYS;
    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            TEST_KEYS = generator.generateKeyPair();
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so generation failure is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
    /**
     * The public half, X.509-encoded and Base64 without line breaks; signatures from sign() verify
     * against it.
     */
    static final String TEST_PUBLIC_KEY = Base64.encodeToString(TEST_KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

    Application app;
    String run;

    @Before
    public void freshState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The first eight characters of a random UUID are hex digits, for example "3f2a9c1e",
        // which tests can use to keep row names apart between runs.
        run = UUID.randomUUID().toString().substring(0, 8);
        // the unpaid stand-in, bound as the device provides the billing service
        registerBilling(Robolectric.buildService(InAppBillingStandInService.class).create().get().onBind(null));
    }

    void registerBilling(IBinder binder) {
        // Robolectric hands this binder to any bindService aimed at that component; a later call
        // replaces it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", InAppBillingStandInService.class.getName()), binder);
    }

    /** The detail screen of a pack handed over as the store list does. */
    static ActivityStoreDetail openDetail(ParseObject pack) {
        // The pack goes through the static slot, which resetStatics clears before each test.
        CollonApplication.setParseObject(pack);
        ActivityStoreDetail detail = Robolectric.buildActivity(ActivityStoreDetail.class).setup().get();
        // Idling runs the work that setup posted before the screen is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /** A saved Category; fields are name/value pairs. */
    ParseObject category(Object... fields) throws Exception {
        // Defaults come first, so a later pair with the same name overwrites them:
        // category("Type", "Sticker") saves Type "Sticker".
        ParseObject c = new ParseObject("Category");
        c.put("Type", "Stamp");
        c.put("publish_android", true);
        c.put("price_discount_tier", -1);
        c.put("displayName_en", "Pack");
        // Names must be Strings and pairs complete; an odd count fails on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            c.put((String) fields[i], fields[i + 1]);
        }
        c.save();
        return c;
    }

    static byte[] png(int color) {
        // A 4x4 bitmap of one colour, kept small so packs stay small.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static ParseFile upload(String name, byte[] data) throws Exception {
        ParseFile file = new ParseFile(name, data);
        file.save();
        return file;
    }

    /** A zip with the given entries; a name ending in "/" is a directory entry. */
    static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (String name : names) {
            out.putNextEntry(new ZipEntry(name));
            // Directory entries carry no data; every other entry holds a green PNG.
            if (!name.endsWith("/")) {
                out.write(png(0xFF00FF00));
            }
            out.closeEntry();
        }
        // Closing writes the zip's central directory, without which the bytes are not a readable
        // archive.
        out.close();
        return bytes.toByteArray();
    }

    /** Whether the preferences file on disk (as a fresh read finds it) holds the value in the set under key. */
    boolean savedInPrefs(String key, String value) throws Exception {
        // Reading the XML directly shows what was committed to disk, not the in-memory
        // preferences.
        File file = new File(app.getDataDir(), "shared_prefs/setting.xml");
        // The key goes into the regex unescaped; DOTALL lets the set span lines, and the lazy
        // group stops at the first closing tag. A missing file gives an empty string, so the
        // result is false.
        Matcher set = Pattern.compile("<set name=\"" + key + "\">(.*?)</set>", Pattern.DOTALL)
                .matcher(file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "");
        return set.find() && set.group(1).contains("<string>" + value + "</string>");
    }

    static String purchaseData(String sku, int state) {
        return "{\"orderId\":\"test.1\",\"packageName\":\"jp.co.vellato.android.collon\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"t\"}";
    }

    static String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(TEST_KEYS.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /** The buy screen's answer for a purchase, as Play returns it. */
    static Intent buyResult(String data, String signature) {
        // A RESPONSE_CODE of 0 is Play's OK result.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /** Test-only stand-in answering paid: it owns the given SKUs (signed with the test key) and sells every item. */
    class PaidStandIn extends InAppBillingStandInService.Unpaid {
        /**
         * Maps each owned SKU to its purchaseState; when it is empty, getPurchases returns the
         * unpaid answer unchanged.
         */
        final Map<String, Integer> mOwned = new HashMap<String, Integer>();

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // The buy intent launches an empty Intent; tests supply the buy screen's answer
            // themselves, for example with buyResult.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle bundle = super.getPurchases(apiVersion, packageName, type, token);
            ArrayList<String> data = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            try {
                for (Map.Entry<String, Integer> owned : mOwned.entrySet()) {
                    data.add(purchaseData(owned.getKey(), owned.getValue()));
                    // Each signature covers the exact string just added, so the data and signature
                    // lists stay index-aligned.
                    signatures.add(sign(data.get(data.size() - 1)));
                }
            } catch (Exception e) {
                // The overridden method declares no checked exceptions, so signing failures are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
            return bundle;
        }
    }
}
