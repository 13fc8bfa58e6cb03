/*
 * Robolectric tests with native graphics that run the six filter calls gathered by all on one
 * generated picture and compare raw pixel arrays. They check four things. Each result is a
 * separate bitmap of the input's size with every pixel's alpha unchanged, and the input keeps its
 * pixels. The color filter clamps a channel at 255. Running the whole set on two threads at once
 * gives the same pixels as running it on one.
 */
package jp.co.vellato.android.collon.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.vellato.android.collon.ServerTestCase;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterLibTest extends ServerTestCase {

    private static int[] pixels(Bitmap b) {
        // Row-major with a stride equal to the width, so index i is pixel (i % w, i / w), the same
        // layout picture uses.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /** An immutable picture with transparent, half-transparent and opaque parts. */
    private static Bitmap picture(int w, int h) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int x = i % w, y = i / w;
            // The left quarter has alpha 0, the second quarter 128 and the right half 255; for w =
            // 40 that is x 0–9, 10–19 and 20–39. The color channels vary with x and y, so a filter
            // that moves pixels changes the array.
            px[i] = Color.argb(x < w / 4 ? 0 : (x < w / 2 ? 128 : 255), (x * 37) % 256, (y * 53) % 256, (x * y) % 256);
        }
        // A bitmap built from an int array is immutable, so a filter cannot draw on its input in
        // place.
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap[] all(Bitmap in) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The order is fixed, and the thread test relies on it to pair each result with its
        // single-thread counterpart by index.
        return new Bitmap[] {FilterLib.glowFilter(in), FilterLib.monochrome(in, 1), FilterLib.monochrome(in, 0),
                FilterLib.toyCameraEffect(in, true, res), FilterLib.colorFilter(in, 1.5f, 1.2f, 1.2f, 1.0f),
                FilterLib.miniaturize(in, true, res)};
    }

    @Test
    public void everyFilterReturnsANewBitmapOfTheSameSizeAndAlphaAndLeavesItsInputAlone() {
        Bitmap in = picture(40, 30);
        int[] before = pixels(in);
        for (Bitmap out : all(in)) {
            assertNotSame(in, out);
            assertEquals(40, out.getWidth());
            assertEquals(30, out.getHeight());
            int[] px = pixels(out);
            for (int i = 0; i < px.length; i++) {
                assertEquals(Color.alpha(before[i]), Color.alpha(px[i]));
            }
        }
        assertArrayEquals(before, pixels(in));
    }

    @Test
    public void colorFilterStopsAChannelAtFull() {
        Bitmap grey = Bitmap.createBitmap(new int[] {Color.rgb(200, 200, 200)}, 1, 1, Bitmap.Config.ARGB_8888);
        // For the 200 grey: 200 × 1.5 = 300 clamps to 255, and 200 × 1.2 = 240 for the other two
        // channels.
        assertEquals(Color.rgb(255, 240, 240), FilterLib.colorFilter(grey, 1.5f, 1.2f, 1.2f, 1.0f).getPixel(0, 0));
    }

    @Test
    public void twoThreadsFilteringOneBitmapGetTheSameResult() throws Exception {
        final Bitmap in = picture(300, 300);
        // One slot per filter call in all, in the same order.
        int[][] alone = new int[6][];
        Bitmap[] single = all(in);
        for (int i = 0; i < single.length; i++) {
            alone[i] = pixels(single[i]);
        }
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // Both jobs filter the same input bitmap at the same time.
        Callable<Bitmap[]> job = () -> all(in);
        Future<Bitmap[]> a = pool.submit(job);
        Future<Bitmap[]> b = pool.submit(job);
        for (Future<Bitmap[]> f : new Future[] {a, b}) {
            Bitmap[] got = f.get();
            for (int i = 0; i < got.length; i++) {
                assertArrayEquals(alone[i], pixels(got[i]));
            }
        }
        pool.shutdown();
    }
}
