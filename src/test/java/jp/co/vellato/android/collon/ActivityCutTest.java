/*
 * Robolectric tests that drive ActivityCut end to end. Each test writes a 200 px opaque red PNG to
 * the app's private img_edit file, brings the activity up and sends touches to its path view, then
 * presses Done or Cancel. done() waits for the activity to finish, checks that the OK result names
 * img_edit, and decodes what was written back there. The assertions then check the cut picture's
 * size and which of its pixels stay red or become transparent. View id 0 selects the lasso and id
 * 1 selects a mask shape.
 */
package jp.co.vellato.android.collon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;

import jp.co.vellato.android.collon.widget.MoveMatrix;
import jp.co.vellato.android.extension.FileEx;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityCutTest extends ServerTestCase {

    /**
     * SIZE is both the side of the test picture and the divisor in lasso's layout-to-picture
     * scaling, so every expected size in the tests follows from it.
     */
    private static final int SIZE = 200;

    /** Writes an opaque red picture to img_edit and brings ActivityCut up with its layout measured. */
    private ActivityCut start() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        Bitmap red = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        FileEx.writeBitmapAsPng(red, app.getFileStreamPath("img_edit").getAbsolutePath());
        ActivityController<ActivityCut> controller = Robolectric.buildActivity(ActivityCut.class).setup();
        // Reports window focus as gained before any test touches the views; the helper's comment
        // ties this to the layout being measured.
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** Drags a lasso through the given picture points (layout pixels are computed like fitCenter). */
    private static void lasso(ActivityCut activity, float[] points) {
        View layout = activity.findViewById(R.id.layout);
        // Fits the square picture inside the layout the way fitCenter does. For a 480x600 layout,
        // s = min(2.4, 3.0) = 2.4, the picture spans 480 px, x0 = 0 and y0 = (600 - 480) / 2 = 60,
        // so picture point (20,20) is touched at (48,108).
        float s = Math.min(layout.getWidth() / (float) SIZE, layout.getHeight() / (float) SIZE);
        float x0 = (layout.getWidth() - SIZE * s) / 2, y0 = (layout.getHeight() - SIZE * s) / 2;
        View path = activity.findViewById(R.id.pathview);
        for (int i = 0; i < points.length; i += 2) {
            // The first pair is sent as DOWN, the last as UP and every pair between as MOVE; with
            // three pairs the indices 0, 2 and 4 give DOWN, MOVE and UP. A single pair would send
            // DOWN only.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            path.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x0 + points[i] * s, y0 + points[i + 1] * s, 0));
        }
    }

    /** Presses Done and returns the picture written back to img_edit. */
    private static Bitmap done(final ActivityCut activity) throws Exception {
        activity.findViewById(R.id.edit_btn_done).performClick();
        // The result is read only after isFinishing turns true, because Done may finish the
        // activity after the click has returned.
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The "cutimg" extra must be the img_edit file itself, so the cut overwrites the picture
        // it started from.
        File file = (File) result.getSerializableExtra("cutimg");
        assertEquals(activity.getFileStreamPath("img_edit"), file);
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    @Test
    public void lassoCutsThePictureToTheDrawnShape() throws Exception {
        ActivityCut activity = start();
        // a triangle pointing down: (20,20) (180,20) (100,180)
        lasso(activity, new float[] {20, 20, 100, 20, 180, 20, 140, 100, 100, 180});

        Bitmap cut = done(activity);
        // trimmed to the triangle's bounds, about 160 px square
        assertTrue(cut.getWidth() > 150 && cut.getWidth() < 170);
        assertTrue(cut.getHeight() > 150 && cut.getHeight() < 170);
        // inside: the picture; outside (the lower corners of the bounds): transparent
        assertEquals(Color.RED, cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 3));
        // The bottom corners lie outside because the triangle narrows to its apex at the bottom
        // centre.
        assertEquals(0, Color.alpha(cut.getPixel(2, cut.getHeight() - 3)));
        assertEquals(0, Color.alpha(cut.getPixel(cut.getWidth() - 3, cut.getHeight() - 3)));
    }

    @Test
    public void maskCutsThePictureToItsShape() throws Exception {
        ActivityCut activity = start();
        activity.findViewById(1).performClick(); // cut_01, a circle
        // drag the mask's centre (it starts at (100, 200) plus half its 800 px) to the layout's centre
        View layout = activity.findViewById(R.id.layout);
        View path = activity.findViewById(R.id.pathview);
        // Touching at (500,600) lands on the mask's centre, per the comment above, so the
        // following move drags it to the layout's centre.
        path.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 600, 0));
        path.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, layout.getWidth() / 2f,
                layout.getHeight() / 2f, 0));

        Bitmap cut = done(activity);
        // A circle's crop is narrower than the picture and square to within 2 px.
        assertTrue(cut.getWidth() < SIZE && Math.abs(cut.getWidth() - cut.getHeight()) <= 2);
        assertEquals(Color.RED, cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2));
        assertEquals(0, Color.alpha(cut.getPixel(1, 1)));
        assertEquals(0, Color.alpha(cut.getPixel(cut.getWidth() - 2, cut.getHeight() - 2)));
    }

    @Test
    public void aPinchAndATurnChangeTheMaskFromItsSizeAboutItsCentre() throws Exception {
        ActivityCut activity = start();
        activity.findViewById(1).performClick();
        // maskMatrix is private, so it is read by reflection to check its scale and mapping
        // directly.
        Field field = ActivityCut.class.getDeclaredField("maskMatrix");
        field.setAccessible(true);
        MoveMatrix mask = (MoveMatrix) field.get(activity);
        // it starts scaled to half the screen width
        float scale = activity.getResources().getDisplayMetrics().widthPixels * 0.5f / 800;
        assertEquals(scale, mask.mScale, 1e-4);
        // (400,400) is the centre of the 800 px mask; mapped to the screen before and after each
        // gesture to show that it stays put.
        float[] centre = {400, 400};
        mask.getMatrix().mapPoints(centre);

        View path = activity.findViewById(R.id.pathview);
        // POINTER_DOWN carrying pointer index 1 in the action's index bits, so the second finger
        // goes down.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The fingers start 100 px apart. The first gesture ends 120 px apart, a 1.2x pinch. The
        // second ends at (186.6,150), still 100 px from (100,100) but 30 degrees round, so it
        // turns without scaling; that is why the scale is still 1.2x after both gestures.
        float[][] gestures = {{220, 100}, {100 + 100 * (float) Math.cos(Math.PI / 6), 100 + 50}};
        for (float[] end : gestures) { // a 1.2x pinch, then a 30 degree turn
            path.dispatchTouchEvent(ActivityDecoTest.fingers(MotionEvent.ACTION_DOWN, 100, 100));
            path.dispatchTouchEvent(ActivityDecoTest.fingers(second, 100, 100, 200, 100));
            path.dispatchTouchEvent(ActivityDecoTest.fingers(MotionEvent.ACTION_MOVE, 100, 100, end[0], end[1]));
            path.dispatchTouchEvent(ActivityDecoTest.fingers(MotionEvent.ACTION_UP, 100, 100));
            assertEquals(scale * 1.2, mask.mScale, 1e-3);
            float[] now = {400, 400};
            mask.getMatrix().mapPoints(now);
            assertArrayEquals(centre, now, 0.01f);
        }
        // Abs because only the size of the turn is checked, not its sign.
        assertEquals(30, Math.abs(mask.mRotation), 0.01);
    }

    @Test
    public void cancelReturnsCanceled() throws Exception {
        ActivityCut activity = start();
        // Cancel is checked without waiting, so the activity must be finishing as soon as the
        // click returns.
        activity.findViewById(R.id.edit_btn_cansel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void choosingLassoAgainDropsTheOldPath() throws Exception {
        ActivityCut activity = start();
        lasso(activity, new float[] {20, 20, 180, 20, 100, 180});
        activity.findViewById(1).performClick(); // a mask
        activity.findViewById(0).performClick(); // the lasso again: nothing is drawn now

        // With the lasso chosen again and nothing drawn, Done returns the whole 200 px picture;
        // (0,199) lay outside the earlier triangle yet is still red, so the old path was not
        // applied.
        Bitmap kept = done(activity);
        assertEquals(SIZE, kept.getWidth());
        assertEquals(SIZE, kept.getHeight());
        assertEquals(Color.RED, kept.getPixel(0, SIZE - 1));
    }
}
