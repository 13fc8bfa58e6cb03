/*
 * Robolectric tests for ActivitySavedImage, the screen that shows a saved JPEG and offers share
 * buttons. Each test first calls the private start helper. It registers the given package names
 * with the shadow package manager, writes a 640×640 blue JPEG into a CollonImage folder on
 * external storage, and launches the activity with that path in the "imagePath" extra. The tests
 * then check that the picture loads, which share buttons are visible for the installed packages,
 * what intent each share button starts, and that back asks for confirmation before the activity
 * finishes.
 */
package jp.co.vellato.android.collon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import jp.co.vellato.android.extension.FileEx;

/**
 * The saved-image screen the editor opens after saving, with the apps it shares to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitySavedImageTest extends ServerTestCase {

    /**
     * Path of the JPEG written by start; the share assertions compare the intent's stream URI
     * against it, so it is only set once start has run.
     */
    private File mFile;

    /** Installs the given apps, saves a picture and opens the screen on it. */
    private ActivitySavedImage start(String... packages) throws Exception {
        // Each fake package gets an ApplicationInfo carrying the same package name, so lookups by
        // package name treat it as installed.
        ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String name : packages) {
            PackageInfo app = new PackageInfo();
            app.packageName = name;
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = name;
            manager.installPackage(app);
        }
        // The folder must exist before writeBitmapAsJpeg writes the file into it.
        File dir = new File(Environment.getExternalStorageDirectory(), "CollonImage");
        dir.mkdirs();
        mFile = new File(dir, "collon_1.jpg");
        // The 640 width here is the value asserted after loading, so changing the size means
        // changing that assertion too.
        Bitmap bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileEx.writeBitmapAsJpeg(bitmap, mFile.getAbsolutePath(), 90);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySavedImage.class);
        intent.putExtra("imagePath", mFile.getAbsolutePath());
        // setup() drives create, start and resume, so the screen has read the extra and set its
        // button visibility before the test inspects them.
        return Robolectric.buildActivity(ActivitySavedImage.class, intent).setup().get();
    }

    @Test
    public void showsTheSavedImageSharesItAndAsksBeforeGoingBack() throws Exception {
        final ActivitySavedImage activity = start("com.twitter.android");
        final ImageView picture = (ImageView) activity.findViewById(R.id.image_picture);
        // The picture loads asynchronously, so the test polls until the ImageView has a drawable
        // before reading the bitmap width.
        waitUntil(() -> picture.getDrawable() != null);
        assertEquals(640, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        // buttons only for the apps that are installed, and "other" always
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_share_twitter).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_share_fb).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_share_instagram).getVisibility());
        activity.findViewById(R.id.btn_share_other).performClick();
        // getNextStartedActivity pops the intent the click started; the generic share must be
        // ACTION_SEND with the file URI as EXTRA_STREAM.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(mFile), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // A back key press shows a dialog rather than finishing at once, which the isFinishing
        // check below confirms.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_return_title), shadowOf(dialog).getMessage());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing is checked with waitUntil, so it may complete after the positive button's
        // click returns.
        waitUntil(activity::isFinishing);
    }

    @Test
    public void theLineButtonShowsWhenLineIsInstalled() throws Exception {
        ActivitySavedImage activity = start("jp.naver.line.android");
        View line = activity.findViewById(R.id.btn_share_line);
        assertEquals(View.VISIBLE, line.getVisibility());
        line.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("jp.naver.line.android", share.getComponent().getPackageName());
        assertEquals(Uri.parse("file://" + mFile.getAbsolutePath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
