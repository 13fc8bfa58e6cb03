package jp.co.vellato.android.collon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentInformationTest extends StoreTestCase {

    @Test
    public void bannerTapOpensTheStoreDetailTheGroupOrTheAddress() throws Exception {
        ParseObject pack = category("packageId", "i" + run, "displayName_en", "Banner pack " + run, "price_tier", 0);
        ParseObject info = new ParseObject("Information");
        info.put("type", "store");
        info.put("category", pack);
        info.put("image", upload("banner.png", png(0xFF3366CC)));
        info.save();
        // as the launcher hands it over: the row read back with its category included
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Information");
        query.include("category");
        ParseObject newest = query.get(info.getObjectId());

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentInformation fragment = new FragmentInformation();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setParseData(newest);
        final ImageView banner = (ImageView) host.findViewById(R.id.image_info);
        waitUntil(() -> banner.getDrawable() != null);

        banner.performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityStore.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("showDetail", false));
        // the store opens the banner's pack at once
        ActivityStore store = Robolectric.buildActivity(ActivityStore.class, intent).setup().get();
        ActivityStoreDetail detail = Robolectric.buildActivity(ActivityStoreDetail.class,
                shadowOf(store).getNextStartedActivity()).setup().get();
        assertEquals("Banner pack " + run, ((TextView) detail.findViewById(R.id.text_store_name)).getText().toString());

        newest.put("type", "group");
        newest.put("address", "g" + run);
        banner.performClick();
        assertEquals("g" + run, shadowOf(host).getNextStartedActivity().getStringExtra("showGroup"));

        newest.put("type", "web");
        newest.put("address", "https://app.example/news");
        banner.performClick();
        intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://app.example/news"), intent.getData());
    }
}
