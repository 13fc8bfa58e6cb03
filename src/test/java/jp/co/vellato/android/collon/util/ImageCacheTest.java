package jp.co.vellato.android.collon.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.co.vellato.android.collon.ServerTestCase;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest extends ServerTestCase {

    @Test
    public void putImagesAreReadBack() throws Exception {
        ImageCache cache = new ImageCache(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
        Bitmap image = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        cache.putImage("a.png", image);
        cache.putOptImage("b.jpg", image, 80);
        assertEquals(30, cache.getImage("a.png").getWidth());
        assertEquals(20, cache.getImage("b.jpg").getHeight());
    }
}
