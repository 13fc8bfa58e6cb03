package jp.co.vellato.android.collon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


@RunWith(RobolectricTestRunner.class)
public class GetNewItemsTest extends StoreTestCase {

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void downloadedPackFillsItsMaterialFolderAndDeleteEmptiesIt() throws Exception {
        String id = "dl" + run;
        SettingManager settings = SettingManager.getInstance(app);
        ActivityStoreDetail detail = openDetail(category("packageId", id, "displayName_en", "Dogs", "price_tier", 0,
                "packageNum", 37, "itemNum", 3,
                // directory entries as zip tools write them
                "materialZip", upload("a.zip", zip("pack/", "pack/a.png", "pack/b.png", "__MACOSX/")),
                "materialZip2", upload("b.zip", zip("c.png")),
                "thumb", upload("thumb.png", png(0xFFFF0000))));
        detail.findViewById(R.id.btn_store_buy).performClick();
        confirm();
        final String done = app.getString(R.string.store_download_done) + "Dogs";
        waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));

        File folder = app.getExternalFilesDir("Stamp/37");
        String[] names = folder.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.png", "b.png", "c.png"}, names);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentMaterialSelect picker = new FragmentMaterialSelect();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
        picker.initCategory(FragmentMaterialSelect.TYPE_STAMP);
        assertNotNull(host.findViewById(R.id.categoryLayout).findViewWithTag("37"));
        assertFalse(new File(app.getExternalFilesDir("Data"), id).exists());
        assertEquals(3, settings.getNewItems("Stamp"));

        detail.findViewById(R.id.btn_store_delete).performClick();
        confirm();
        // the deletion runs off the UI thread: its progress dialog still shows when the click's task is done
        for (int i = 0; i < 10 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitUntil(() -> "The materials were deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, folder.list().length);
        assertFalse(savedInPrefs("category", id));
        assertTrue(savedInPrefs("category_add", id));
    }

    @Test
    public void packCutShortKeepsItsZip() throws Exception {
        String id = "cut" + run;
        // a zip cut off in its second entry, as a broken download leaves it
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream cut = new ZipOutputStream(bytes);
        cut.putNextEntry(new ZipEntry("a.png"));
        cut.write(png(0xFF00FF00));
        cut.closeEntry();
        cut.putNextEntry(new ZipEntry("b.png"));
        cut.flush();
        ActivityStoreDetail detail = openDetail(category("packageId", id, "price_tier", 0, "packageNum", 38,
                "materialZip", upload("cut.zip", bytes.toByteArray())));
        detail.findViewById(R.id.btn_store_buy).performClick();
        confirm();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(new File(app.getExternalFilesDir("Data"), id).exists());
    }
}
