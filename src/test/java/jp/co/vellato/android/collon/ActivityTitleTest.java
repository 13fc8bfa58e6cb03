package jp.co.vellato.android.collon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import org.robolectric.Shadows;

import com.parse.ParseFile;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Callable;

import jp.co.vellato.android.extension.FileEx;

@RunWith(RobolectricTestRunner.class)
public class ActivityTitleTest extends StoreTestCase {

    @Test
    public void buttonsOpenTheirScreens() {
        ActivityTitle title = Robolectric.buildActivity(ActivityTitle.class).setup().get();
        Object[][] buttons = {
                {R.id.btn_deco, ActivityDeco.class, -1},
                {R.id.btn_gallery, ActivityGallery.class, 2},
                {R.id.btn_saved, ActivityLocalGallery.class, 1},
                {R.id.btn_store, ActivityStore.class, -1},
                {R.id.btn_setting, ActivitySetting.class, -1},
        };
        for (Object[] button : buttons) {
            title.findViewById((Integer) button[0]).performClick();
            Intent next = Shadows.shadowOf(title).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
            assertEquals(button[2], next.getIntExtra("gallery_type", -1));
        }
    }

    @Test
    public void startDownloadsTheDefaultPackImages() throws Exception {
        assertTrue(app instanceof CollonApplication);
        SettingManager.getInstance(app).setMaterialCategory(new HashSet<String>(Arrays.asList("older" + run)));

        ParseObject category = new ParseObject("Category");
        category.put("packageId", "def");
        category.save();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseFile image = new ParseFile("stamp.png", png.toByteArray());
        image.save();
        ParseObject material = new ParseObject("Material_file");
        material.put("type", "Stamp");
        material.put("type_category", "def");
        material.put("image", image);
        material.save();

        Robolectric.buildActivity(ActivityTitle.class).setup();

        String name = new SimpleDateFormat("yyyyDDDHHmmssSSS", Locale.US).format(material.getCreatedAt());
        final File saved = new File(app.getExternalFilesDir("Stamp/def"), name);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return saved.exists() && saved.length() == png.size();
            }
        });
        assertArrayEquals(png.toByteArray(), FileEx.readByteArray(saved));
        // the pack is recorded on disk beside the ones already there (the workers' own writes of
        // the file may still be under way, so it is read until it holds both)
        waitUntil(() -> savedInPrefs("category", "def") && savedInPrefs("category", "older" + run));
    }
}
