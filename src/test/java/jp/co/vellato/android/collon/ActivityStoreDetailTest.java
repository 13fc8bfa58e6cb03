/*
 * Robolectric tests for ActivityStoreDetail, the detail and purchase screen for one store pack.
 * They rely on StoreTestCase helpers that build pack ParseObjects from key/value pairs (category),
 * open the screen on a pack (openDetail) and inspect saved preferences (savedInPrefs). The tests
 * cover the displayed name, item count and price, loading a pack by object id, free grants, and
 * the discount display. For billing they drive a buy click, feed a faked activity result with
 * signed purchase data, and run an inventory query that adds or removes a pack. The private
 * useTestKey helper swaps the screen's IabHelper by reflection and reruns setup and an inventory
 * query, so the billing tests call it before they expect a purchase to verify.
 */
package jp.co.vellato.android.collon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import jp.co.vellato.android.billingv3.util.IabHelper;
import jp.co.vellato.android.billingv3.util.IabResult;

@RunWith(RobolectricTestRunner.class)
public class ActivityStoreDetailTest extends StoreTestCase {

    /**
     * Reads a TextView's current text as a String for equality checks.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A pack counts as owned only when the button row is visible and the buy button is gone; when
     * the row itself is gone, as in the unpaid test, this is false.
     */
    private static boolean owned(Activity a) {
        return a.findViewById(R.id.layout_store_btn).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.btn_store_buy).getVisibility() == View.GONE;
    }

    /** Runs the screen's own billing setup again with the test's key instead of the placeholder one. */
    private static void useTestKey(ActivityStoreDetail detail) throws Exception {
        final IabHelper helper = new IabHelper(detail, TEST_PUBLIC_KEY);
        // The new helper replaces the private mHelper field, and the screen's own
        // mGotInventoryListener is reused, so inventory results go through the screen's normal
        // handling.
        Field field = ActivityStoreDetail.class.getDeclaredField("mHelper");
        field.setAccessible(true);
        field.set(detail, helper);
        field = ActivityStoreDetail.class.getDeclaredField("mGotInventoryListener");
        field.setAccessible(true);
        final IabHelper.QueryInventoryFinishedListener inventoryListener = (IabHelper.QueryInventoryFinishedListener) field.get(detail);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // The inventory is queried only from the setup callback, after setup has finished;
                // the setup result itself is not checked.
                helper.queryInventoryAsync(inventoryListener);
            }
        });
        // Idling the main looper runs the queued callbacks before the helper returns; tests whose
        // grant lands later still poll with waitUntil afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailShowsThePack() throws Exception {
        // An uploaded sample image gives the item list something to load; its view tag turns to
        // "finishLoad" once loading ends.
        ParseObject pack = category("packageId", "st" + run, "displayName_en", "Cats " + run, "detail_en", "Nine cats",
                "itemNum", 9, "price_tier", 0, "sampleList", upload("sample.png", png(0xFF0000FF)));
        ActivityStoreDetail detail = openDetail(pack);
        assertEquals("Cats " + run, text(detail, R.id.text_store_name));
        assertEquals("Nine cats", text(detail, R.id.text_store_detail));
        assertEquals("Stamps: 9 items", text(detail, R.id.text_store_num));
        // Price tier 0 shows as "Free", and the button reads "Get" rather than "Buy".
        assertEquals("Free", text(detail, R.id.text_store_price));
        assertEquals("Get", text(detail, R.id.btn_store_buy));
        waitUntil(() -> "finishLoad".equals(detail.findViewById(R.id.image_itemList).getTag()));
    }

    @Test
    public void detailFallsBackToTheObjectIdWhenNoPackWasHandedOver() throws Exception {
        ParseObject pack = category("packageId", "st" + run, "displayName_en", "By id " + run, "price_tier", 0);
        // Only the object id is handed over, so the screen fetches the pack itself and its name
        // appears later, hence the waitUntil.
        Intent intent = new Intent(app, ActivityStoreDetail.class).putExtra("StoreItemOID", pack.getObjectId());
        ActivityStoreDetail detail = Robolectric.buildActivity(ActivityStoreDetail.class, intent).setup().get();
        waitUntil(() -> ("By id " + run).equals(text(detail, R.id.text_store_name)));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void freePackIsGrantedAndKeptOnDisk() throws Exception {
        // earlier entries exist, so a set changed in place would not be written
        SettingManager settings = SettingManager.getInstance(app);
        settings.setAddedCategory(new HashSet<String>(Arrays.asList("older" + run)));
        settings.setMaterialCategory(new HashSet<String>(Arrays.asList("older" + run)));
        for (int discount : new int[] {-1, 0}) {
            // The discount is appended to the id, giving e.g. "st<run>-1" and "st<run>0", so the
            // two packs in this loop do not collide.
            String id = "st" + run + discount;
            // price tier 0, or a paid tier with discount tier 0
            ActivityStoreDetail detail = openDetail(category("packageId", id, "price_tier", discount == 0 ? 3 : 0,
                    "price_discount_tier", discount));
            assertEquals("Get", text(detail, R.id.btn_store_buy));
            detail.findViewById(R.id.btn_store_buy).performClick();
            assertTrue(owned(detail));
            assertEquals("Added", text(detail, R.id.text_store_price));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertTrue(savedInPrefs("category_add", id));
            assertTrue(savedInPrefs("category", id));
            // No billing request was launched, so the grant happened without a purchase flow.
            assertNull(shadowOf(detail).getLastIntentSenderRequest());
        }
        // The earlier entry survives both grants, showing that a grant adds to the stored set
        // rather than replacing it.
        assertTrue(savedInPrefs("category_add", "older" + run));
    }

    @Test
    public void paidPriceShowsTheDiscount() throws Exception {
        ActivityStoreDetail detail = openDetail(category("packageId", "st" + run, "price_tier", 2, "price_discount_tier", -1));
        // Discount tier -1 means no discount: only the tier-2 price appears and the previous-price
        // field stays hidden.
        assertEquals("$1.99", text(detail, R.id.text_store_price));
        assertEquals(View.GONE, detail.findViewById(R.id.text_store_price_prev).getVisibility());
        assertEquals("Buy", text(detail, R.id.btn_store_buy));

        detail = openDetail(category("packageId", "st2" + run, "price_tier", 2, "price_discount_tier", 1));
        // With discount tier 1, the price field holds an arrow and the tier-1 price, while the
        // previous-price field shows the tier-2 price.
        assertEquals(" → $0.99", text(detail, R.id.text_store_price));
        assertEquals("$1.99", text(detail, R.id.text_store_price_prev));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.text_store_price_prev).getVisibility());
        assertEquals("Buy", text(detail, R.id.btn_store_buy));
    }

    @Test
    public void unpaidStandInLeavesAPaidPackUnowned() throws Exception {
        String id = "st" + run;
        ActivityStoreDetail detail = openDetail(category("packageId", id, "price_tier", 2, "price_discount_tier", 1));
        Button buy = (Button) detail.findViewById(R.id.btn_store_buy);
        buy.performClick();
        // With no billing service registered, the click has no visible effect: no toast, no
        // purchase intent, no ownership, and the screen stays open.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getLastIntentSenderRequest());
        assertFalse(owned(detail));
        assertEquals(View.GONE, detail.findViewById(R.id.layout_store_btn).getVisibility());
        assertFalse(SettingManager.getInstance(app).getAddedCategory().contains(id));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void paidStandInGrantsOnlyAVerifiedPurchase() throws Exception {
        // registerBilling makes a billing service available, so the buy click below launches a
        // purchase intent.
        registerBilling(new PaidStandIn());
        String id = "st" + run;
        ActivityStoreDetail detail = openDetail(category("packageId", id, "price_tier", 2));
        // purchaseData(id, 1) further down yields different data, so its signature cannot match
        // this data.
        String data = purchaseData(id, 0);

        // the placeholder key in the screen verifies nothing
        detail.findViewById(R.id.btn_store_buy).performClick();
        assertNotNull(shadowOf(detail).getLastIntentSenderRequest());
        // The result goes straight into onActivityResult with request code 4100; even a correct
        // signature is rejected because the screen still holds its own key.
        shadowOf(detail).callOnActivityResult(4100, Activity.RESULT_OK, buyResult(data, sign(data)));
        assertFalse(owned(detail));

        useTestKey(detail);
        detail.findViewById(R.id.btn_store_buy).performClick();
        // With the test key in place, data carrying a signature made over different data is
        // rejected and nothing is saved.
        shadowOf(detail).callOnActivityResult(4100, Activity.RESULT_OK, buyResult(data, sign(purchaseData(id, 1))));
        assertFalse(owned(detail));
        assertFalse(savedInPrefs("category_add", id));

        detail.findViewById(R.id.btn_store_buy).performClick();
        // Only data with its own signature grants the pack, saves it and offers the download
        // dialog.
        shadowOf(detail).callOnActivityResult(4100, Activity.RESULT_OK, buyResult(data, sign(data)));
        assertTrue(owned(detail));
        assertTrue(savedInPrefs("category_add", id));
        assertEquals("Download", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void inventoryRestoresAndRevokes() throws Exception {
        PaidStandIn standIn = new PaidStandIn();
        registerBilling(standIn);
        final String bought = "st" + run, refunded = "st2" + run;
        // The two owned entries differ only in their value; after the inventory query the test
        // expects bought to be added and refunded to be removed.
        standIn.mOwned.put(bought, 0);
        standIn.mOwned.put(refunded, 2);
        final SettingManager settings = SettingManager.getInstance(app);
        // refunded starts in both stored sets, so the screen first shows it as owned.
        settings.setAddedCategory(new HashSet<String>(Arrays.asList(refunded)));
        settings.setMaterialCategory(new HashSet<String>(Arrays.asList(refunded)));

        ActivityStoreDetail detail = openDetail(category("packageId", bought, "price_tier", 1));
        useTestKey(detail);
        // The grant from the inventory arrives asynchronously, so the test polls the stored set.
        waitUntil(() -> settings.getAddedCategory().contains(bought));
        assertTrue(owned(detail));
        assertTrue(savedInPrefs("category_add", bought));

        final ActivityStoreDetail revoked = openDetail(category("packageId", refunded, "price_tier", 1));
        assertTrue(owned(revoked));
        useTestKey(revoked);
        // Revocation must clear the pack from both preference keys and switch the screen back to
        // unowned.
        waitUntil(() -> !settings.getAddedCategory().contains(refunded));
        assertFalse(owned(revoked));
        assertFalse(savedInPrefs("category_add", refunded));
        assertFalse(savedInPrefs("category", refunded));
    }
}
