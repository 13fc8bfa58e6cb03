/*
 * Tests the picture filter screen with a 64×64 image whose even columns hold colour A and odd
 * columns hold colour B, written as PNG to img_edit in the app's files folder. Each of the nine
 * filter cells, with view ids 1 to 9, is tapped in turn. After each tap the test waits for a new
 * bitmap and checks a colour property of that filter, mostly at (32, 32), an even column where the
 * input was A. Done must then save the shown bitmap back over img_edit. A second test checks that
 * a file that cannot be decoded closes the screen with a toast and a cancelled result.
 */
package jp.co.vellato.android.collon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import jp.co.vellato.android.extension.FileEx;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityFilterTest extends ServerTestCase {

    private static final int A = Color.rgb(40, 60, 80);   // even columns
    private static final int B = Color.rgb(120, 100, 60); // odd columns

    /**
     * Gives one channel of out divided by the same channel of in; a shift of 16 picks red, 8 picks
     * green and 0 picks blue. For A, whose green is 60, an output green of 90 gives 1.5.
     */
    private static float ratio(int out, int in, int shift) {
        return ((out >> shift) & 0xff) / (float) ((in >> shift) & 0xff);
    }

    /**
     * Standard luma weights. For A this is 0.299·40 + 0.587·60 + 0.114·80 ≈ 56.3, the base used by
     * the "brightens" and "darker" checks.
     */
    private static float luma(int c) {
        return 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
    }

    /** Each cell applies its filter, as named, to a fresh copy; Done writes the shown one back. */
    @Test
    public void filtersChangeThePictureAsNamedAndDoneSavesIt() throws Exception {
        Bitmap stripes = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                stripes.setPixel(x, y, x % 2 == 0 ? A : B);
            }
        }
        // A plain activity is built only to get the files-folder path. The filter screen reads the
        // file under the same name.
        File img = Robolectric.buildActivity(Activity.class).get().getFileStreamPath("img_edit");
        FileEx.writeBitmapAsPng(stripes, img.getAbsolutePath());
        final ActivityFilter activity = Robolectric.buildActivity(ActivityFilter.class).setup().get();
        final ImageView picture = (ImageView) activity.findViewById(R.id.pictureview);

        // Ten slots, so that the index matches the cell id; slot 0 stays empty.
        Bitmap[] out = new Bitmap[10];
        for (int i = 1; i < 10; i++) {
            final Bitmap before = ((BitmapDrawable) picture.getDrawable()).getBitmap();
            activity.findViewById(i).performClick();
            // Each filter starts from a fresh copy of the original, so the new bitmap is a
            // different object. Waiting for the object to change tells when the filter is
            // finished.
            waitUntil(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap() != before);
            out[i] = ((BitmapDrawable) picture.getDrawable()).getBitmap();
            assertEquals(64, out[i].getWidth());
        }
        int a = out[1].getPixel(32, 32);
        assertTrue("glow brightens", luma(a) > luma(A) + 5);
        a = out[2].getPixel(32, 32);
        assertTrue("mono is grey", Color.red(a) == Color.green(a) && Color.green(a) == Color.blue(a));
        assertTrue("toy camera darkens the corners",
                luma(out[3].getPixel(0, 0)) < luma(out[3].getPixel(32, 32)) - 10);
        a = out[4].getPixel(32, 32);
        // Pink means red grows at least 0.2 more than green, while green and blue grow by nearly
        // the same factor.
        assertTrue("pink", ratio(a, A, 16) > ratio(a, A, 8) + 0.2f && Math.abs(ratio(a, A, 8) - ratio(a, A, 0)) < 0.05f);
        a = out[5].getPixel(32, 32);
        assertTrue("blue", ratio(a, A, 0) > ratio(a, A, 16) + 0.15f && Math.abs(ratio(a, A, 16) - ratio(a, A, 8)) < 0.05f);
        a = out[6].getPixel(32, 32);
        assertTrue("matte", ratio(a, A, 16) > ratio(a, A, 8) && ratio(a, A, 8) > ratio(a, A, 0));
        a = out[7].getPixel(32, 32);
        assertTrue("darker, cooler", luma(a) < luma(A) - 10 && ratio(a, A, 0) > ratio(a, A, 16));
        // miniature: the stripes melt at the top and stay sharp in the middle
        assertTrue("miniature", Math.abs(luma(out[8].getPixel(32, 0)) - luma(out[8].getPixel(33, 0)))
                < Math.abs(luma(out[8].getPixel(32, 32)) - luma(out[8].getPixel(33, 32))) / 4);
        a = out[9].getPixel(32, 32);
        assertTrue("sepia", Color.red(a) > Color.green(a) && Color.green(a) > Color.blue(a));

        activity.findViewById(R.id.edit_btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result names the same img_edit file through the cutimg extra.
        assertEquals(img, shadowOf(activity).getResultIntent().getSerializableExtra("cutimg"));
        // Sepia was tapped last, so the saved file must hold its pixel.
        assertEquals(out[9].getPixel(32, 32), BitmapFactory.decodeFile(img.getAbsolutePath()).getPixel(32, 32));
    }

    /** An edit picture that does not decode closes the screen with a message instead of crashing. */
    @Test
    public void anUndecodablePictureClosesTheScreen() throws Exception {
        File img = Robolectric.buildActivity(Activity.class).get().getFileStreamPath("img_edit");
        // Text bytes in place of an image make the decode fail.
        Files.write(img.toPath(), "not a picture".getBytes());
        ActivityFilter activity = Robolectric.buildActivity(ActivityFilter.class).setup().get();
        // The failure is reported by toast, and the screen finishes with RESULT_CANCELED instead
        // of showing an empty picture.
        assertEquals(activity.getString(R.string.image_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
