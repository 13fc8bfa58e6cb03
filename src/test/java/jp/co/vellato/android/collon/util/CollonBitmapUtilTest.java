/*
 * Robolectric tests with native graphics that build bitmaps in memory and check what the bitmap
 * helpers return. One test checks that trimming cuts a picture down to its opaque block. The other
 * writes a blue PNG to the app's cache dir so the path-based helper can read it. It then passes
 * the same bytes, and their decoded bitmap, to the byte- and bitmap-based helpers and expects blue
 * pixels back.
 */
package jp.co.vellato.android.collon.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import jp.co.vellato.android.collon.ServerTestCase;
import jp.co.vellato.android.extension.graphics.BitmapEx;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollonBitmapUtilTest extends ServerTestCase {

    @Test
    public void trimmingKeepsTheLastOpaqueColumnAndRow() {
        // A new ARGB_8888 bitmap starts fully transparent, so only the blue block drawn below is
        // opaque.
        Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // Columns 3 to 10 and rows 5 to 8 are inclusive: 10 - 3 + 1 = 8 wide and 8 - 5 + 1 = 4
        // high, so the expected size counts the last column and row.
        for (int x = 3; x <= 10; x++) {
            for (int y = 5; y <= 8; y++) {
                bmp.setPixel(x, y, Color.BLUE);
            }
        }
        Bitmap trimmed = CollonBitmapUtil.trimmingBitmap(bmp);
        assertEquals(8, trimmed.getWidth());
        assertEquals(4, trimmed.getHeight());
        // Pixel (7,3) of the trimmed bitmap is source pixel (10,8), the block's bottom-right
        // corner, shifted by the block's origin (3,5).
        assertEquals(Color.BLUE, trimmed.getPixel(7, 3));
    }

    /** A picture that already is square, or already has the asked size, comes back usable. */
    @Test
    public void bitmapExScalesAndSquaresAPictureThatNeedsNoChange() throws Exception {
        Bitmap blue = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the pixel checks below can expect Color.BLUE exactly.
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] data = png.toByteArray();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "square.png");
        Files.write(file.toPath(), data);

        // Scale factors of 1 keep the 50x50 size, and (25,25) is its center.
        assertEquals(Color.BLUE, BitmapEx.createScaleBitmap(1f, 1f, file.getAbsolutePath()).getPixel(25, 25));
        // Sizes below and equal to the source's 50 are both asked for, and (10,10) lies inside
        // even the 20-pixel result.
        assertEquals(Color.BLUE, BitmapEx.createSquareBitmap(data, 20).getPixel(10, 10));
        assertEquals(Color.BLUE, BitmapEx.createSquareBitmap(data, 50).getPixel(10, 10));
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(Color.BLUE, BitmapEx.createSquareBitmap(decoded, 20).getPixel(10, 10));
    }
}
