/*
 * Robolectric tests for ActivityStore, the pack list, opened either for one group (the "showGroup"
 * extra) or for one material type (the "materialType" extra). The helpers unwrap the header/footer
 * adapter to reach the pack rows, read each row's packageId and render single cells for
 * inspection. The tests check which packs are listed and in what order under different locales,
 * how discounted prices and owned marks are drawn, that tapping a row opens the detail screen, and
 * that the footer button widens a type list to all packs.
 */
package jp.co.vellato.android.collon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityStoreTest extends StoreTestCase {

    private static ListView list(ActivityStore store) {
        return (ListView) store.findViewById(android.R.id.list);
    }

    private static ListAdapter rows(ActivityStore store) {
        ListAdapter adapter = list(store).getAdapter();
        // A ListView with footers wraps its adapter, so rows() unwraps it to index packs from 0
        // without counting the footer.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static List<String> ids(ActivityStore store) {
        List<String> ids = new ArrayList<String>();
        ListAdapter adapter = rows(store);
        // A null adapter gives an empty list, since the adapter is only set once loading is done.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((ParseObject) adapter.getItem(i)).getString("packageId"));
        }
        return ids;
    }

    private ActivityStore open(Intent intent) throws Exception {
        final ActivityStore store = Robolectric.buildActivity(ActivityStore.class, intent).setup().get();
        // setup() returns before the list has loaded; waiting for an adapter makes ids()
        // meaningful.
        waitUntil(() -> rows(store) != null);
        return store;
    }

    private static TextView cell(ActivityStore store, int row, int id) {
        return (TextView) rows(store).getView(row, null, list(store)).findViewById(id);
    }

    @Test
    public void groupListFiltersByPublishLocaleAndDefaultPacks() throws Exception {
        String g = "g" + run;
        category("group", g, "packageId", "a" + run, "priority", 30, "price_tier", 2);
        category("group", g, "packageId", "b" + run, "priority", 50, "price_tier", 3, "price_discount_tier", 1);
        category("group", g, "packageId", "c" + run, "priority", 20, "publish_android", false);
        category("group", g, "packageId", "d" + run, "priority", 10, "publish_android", false);
        category("group", g, "packageId", "e" + run, "priority", 40, "hide_other", true);
        category("group", g, "packageId", "f" + run, "priority", 45, "hide_japan", true);
        // The pack with id "bg" is in the group but appears in neither expected list.
        category("group", g, "packageId", "bg", "priority", 60);
        // d and f are marked as added; d stays listed despite publish_android false, while c, also
        // unpublished but not added, is dropped.
        SettingManager.getInstance(app).setAddedCategory(new HashSet<String>(Arrays.asList("d" + run, "f" + run)));

        ActivityStore store = open(new Intent(app, ActivityStore.class).putExtra("showGroup", g));
        // The order follows descending priority: b 50, f 45, a 30, d 10; e (40, hide_other) is
        // hidden in this locale.
        assertEquals(Arrays.asList("b" + run, "f" + run, "a" + run, "d" + run), ids(store));
        assertEquals(1, list(store).getFooterViewsCount());
        // discounted: old price struck through, new tier as info
        assertEquals("$2.99", cell(store, 0, R.id.text_store_price).getText().toString());
        // Row 0 is b: its tier-3 price is struck through and the discounted tier-1 price sits in
        // the info field.
        assertTrue((cell(store, 0, R.id.text_store_price).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("→$0.99", cell(store, 0, R.id.text_store_info).getText().toString());
        assertEquals("Added", cell(store, 1, R.id.text_store_info).getText().toString());
        // Row 2, a, is neither discounted nor added, so its info field is invisible.
        assertEquals(View.INVISIBLE, cell(store, 2, R.id.text_store_info).getVisibility());

        // a row tap opens its detail
        ParseObject first = (ParseObject) rows(store).getItem(0);
        rows(store).getView(0, null, list(store)).performClick();
        // The detail screen is started for a result with the object id, and the tapped ParseObject
        // itself is left in CollonApplication.
        Intent detail = shadowOf(store).getNextStartedActivityForResult().intent;
        assertEquals(first.getObjectId(), detail.getStringExtra("StoreItemOID"));
        assertSame(first, CollonApplication.getSelectedPictureImage());

        // Switching to Japanese flips the locale filter: e (hide_other) now shows, and f
        // (hide_japan) drops out in its place.
        RuntimeEnvironment.setQualifiers("ja-rJP");
        store = open(new Intent(app, ActivityStore.class).putExtra("showGroup", g));
        assertEquals(Arrays.asList("b" + run, "e" + run, "a" + run, "d" + run), ids(store));
    }

    @Test
    public void typeListShowsAllFromTheFooter() throws Exception {
        // Priority 100000000 puts these packs ahead of lower priorities in the descending order.
        category("packageId", "s" + run, "priority", 100000000);
        category("packageId", "fr" + run, "priority", 100000000, "Type", "Frame");
        final ActivityStore store = open(new Intent(app, ActivityStore.class).putExtra("materialType", "Frame"));
        assertTrue(ids(store).contains("fr" + run));
        assertTrue(!ids(store).contains("s" + run));
        ListAdapter withFooter = list(store).getAdapter();
        // The footer is the last item of the wrapping adapter, not of rows().
        View more = withFooter.getView(withFooter.getCount() - 1, null, list(store)).findViewById(R.id.btn_show_more);
        assertEquals("Show all packs", ((TextView) more).getText().toString());

        more.performClick();
        waitUntil(() -> ids(store).contains("s" + run));
        assertTrue(ids(store).contains("fr" + run));
        // After "Show all packs" is tapped, the footer is removed and its button is no longer
        // visible.
        assertEquals(0, list(store).getFooterViewsCount());
        assertNotEquals(View.VISIBLE, more.getVisibility());
    }
}
