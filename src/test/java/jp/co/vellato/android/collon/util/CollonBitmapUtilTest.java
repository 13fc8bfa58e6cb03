package jp.co.vellato.android.collon.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.vellato.android.collon.ServerTestCase;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollonBitmapUtilTest extends ServerTestCase {

    @Test
    public void trimmingKeepsTheLastOpaqueColumnAndRow() {
        Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int x = 3; x <= 10; x++) {
            for (int y = 5; y <= 8; y++) {
                bmp.setPixel(x, y, Color.BLUE);
            }
        }
        Bitmap trimmed = CollonBitmapUtil.trimmingBitmap(bmp);
        assertEquals(8, trimmed.getWidth());
        assertEquals(4, trimmed.getHeight());
        assertEquals(Color.BLUE, trimmed.getPixel(7, 3));
    }
}
