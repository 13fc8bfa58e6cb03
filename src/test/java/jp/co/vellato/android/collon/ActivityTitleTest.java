package jp.co.vellato.android.collon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import com.parse.ParseFile;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Callable;

import jp.co.vellato.android.extension.FileEx;

@RunWith(RobolectricTestRunner.class)
public class ActivityTitleTest extends ServerTestCase {

    @Test
    public void startDownloadsTheDefaultPackImages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CollonApplication);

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
    }
}
