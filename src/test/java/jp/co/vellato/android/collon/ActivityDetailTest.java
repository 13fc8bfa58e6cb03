package jp.co.vellato.android.collon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.*;

import com.parse.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.*;

import jp.co.vellato.android.collon.util.CategoryNameHashMap;

/** Picture detail, opened from the gallery, a browser link and the saved works. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityDetailTest extends GalleryTestCase {

    /**
     * Runs create, start and resume through setup(), then waits on a condition that already holds
     * before returning the screen.
     */
    static ActivityDetail detail(Intent intent) throws Exception {
        ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class, intent).setup().get();
        waitUntil(() -> true);
        return detail;
    }

    /** Taps the first picture of a grid and gives the detail intent it started. */
    static Intent openFirst(Activity activity, GridView grid) {
        // No convert view is passed, so the adapter inflates a fresh row for position 0. Clicking
        // its pictureView runs the same handler that a user's tap on the grid would run.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.pictureView).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only activities started after this point.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), open.getComponent().getClassName());
        return open;
    }

    /** Deletes the shown picture and gives the result. */
    static Intent delete(ActivityDetail detail) throws Exception {
        detail.findViewById(R.id.button_delete).performClick();
        // Delete asks for confirmation first, so nothing is removed and no result is set until the
        // dialog's positive button is pressed.
        clickPositive();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        Intent result = shadowOf(detail).getResultIntent();
        // The result must carry picture_request with the value 18. The opening screen's result
        // handler receives this same intent later in the test.
        assertEquals(18, result.getIntExtra("picture_request", 0));
        return result;
    }

    @Test
    public void deletingOwnPictureRefreshesTheGallery() throws Exception {
        // The picture has 0 likes and belongs to the user who is signed in afterwards, so the
        // detail treats it as the viewer's own picture.
        ParseObject mine = picture(signUp(unique("Owner")), 0);
        // The upload record maps picture object ids to local file paths. Writing an entry now lets
        // the test check that the gallery removes it once the deletion result comes back.
        File uploads = new File(app.getExternalFilesDir("Data"), "updateImage");
        Map<String, String> posted = new HashMap<>();
        posted.put(mine.getObjectId(), "/sdcard/CollonImage/collon_1.jpg");
        CategoryNameHashMap.saveMapForFile(posted, uploads);
        ActivityGallery gallery = browse();
        waitUntil(() -> tab(gallery, 0) != null);
        Intent open = openFirst(gallery, grid(GalleryTestCase.<Fragment>tab(gallery, 0).getView()));

        ActivityDetail detail = detail(open);
        // The detail tags pictureView with "loaded" once its image arrives, so assertions before
        // this point could run against an empty view.
        waitUntil(() -> "loaded".equals(detail.findViewById(R.id.pictureView).getTag()));
        assertEquals("0", text(detail, R.id.textView_like));
        // The author's name is hidden for the viewer's own picture. Compare the other-author test,
        // where it shows the name.
        assertEquals(View.GONE, detail.findViewById(R.id.textView_username).getVisibility());
        Intent result = delete(detail);
        assertEquals(mine.getObjectId(), result.getStringExtra("objectID"));
        // The deletion is already on the server before the gallery sees the result, so the gallery
        // only has to update its local state.
        assertEquals(0, new ParseQuery<>("PictureImage").whereEqualTo("objectId", mine.getObjectId()).count());

        shadowOf(gallery).receiveResult(open, Activity.RESULT_OK, result);
        // Delivering the result removes the deleted id from the upload record file, then finishes
        // the gallery and restarts it.
        assertFalse(CategoryNameHashMap.loadMapForFile(uploads).containsKey(mine.getObjectId()));
        assertTrue(gallery.isFinishing());
        assertEquals(ActivityGallery.class.getName(), started(gallery));
    }

    @Test
    public void browserLinkShowsOthersPictureWithAuthorAndShares() throws Exception {
        String name = unique("Author");
        ParseUser author = signUp(name);
        // The avatar is 32 pixels wide, and the picture is wider than that. The width check
        // further down relies on this difference.
        ParseFile avatar = new ParseFile("a.jpg", jpeg(32, 0xFFFF0000));
        avatar.save();
        author.put("profileImage", avatar);
        author.save();
        ParseObject theirs = picture(author, 5);
        // Signing up a second user makes the current user different from the author, so the
        // owner-only buttons must stay hidden.
        signUp(unique("Viewer"));
        // setClass pins the component so that Robolectric builds the detail directly. The id in
        // the link's query is the only way the screen learns which picture to show.
        ActivityDetail detail = detail(new Intent(Intent.ACTION_VIEW, Uri.parse("collon://picture?id=" + theirs.getObjectId()))
                .setClass(app, ActivityDetail.class));
        ImageView picture = (ImageView)detail.findViewById(R.id.pictureView);
        ImageView icon = (ImageView)detail.findViewById(R.id.imageView_userImage);
        // Both the picture and the author icon load on their own, and each one tags its view
        // "loaded" when done.
        waitUntil(() -> "loaded".equals(picture.getTag()) && "loaded".equals(icon.getTag()));
        assertEquals(name, text(detail, R.id.textView_username));
        assertEquals("5", text(detail, R.id.textView_like));
        assertEquals(View.GONE, detail.findViewById(R.id.button_delete).getVisibility());
        // Both delete and print are hidden for another user's picture. Share stays available.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_share_pomrie).getVisibility());
        // each view keeps its own image
        assertTrue(((BitmapDrawable)picture.getDrawable()).getBitmap().getWidth()
                > ((BitmapDrawable)icon.getDrawable()).getBitmap().getWidth());

        // Share sends a JPEG file together with the fixed share message. The 64-pixel width check
        // below shows the file holds the full picture, not the avatar.
        detail.findViewById(R.id.btn_share_other).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(app.getString(R.string.message_share), share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(64, BitmapFactory.decodeFile(stream.getPath()).getWidth());
    }

    @Test
    public void savedWorksOpenInDetailWhereDeleteRemovesTheFile() throws Exception {
        // Three files: only the 640-wide file named collon_ is expected to survive the saved-works
        // scan.
        File work = savedWork("collon_work.jpg", 640);
        File small = savedWork("collon_small.jpg", 320);
        File other = savedWork("other.jpg", 640);
        // gallery_type 1 opens the saved-works mode of the local gallery, not the picker used for
        // posting.
        Intent saved = new Intent(app, ActivityLocalGallery.class).putExtra("gallery_type", 1);
        ActivityLocalGallery local = Robolectric.buildActivity(ActivityLocalGallery.class, saved).setup().get();
        GridView grid = grid(local.getWindow().getDecorView());
        assertEquals(1, grid.getAdapter().getCount());
        // After setup, the 320-wide file and the file without the collon_ prefix no longer exist,
        // so the scan removes them instead of just skipping them.
        assertFalse(small.exists() || other.exists());
        Intent open = openFirst(local, grid);

        ActivityDetail detail = detail(open);
        // A saved work has no like count, but it can still be deleted locally.
        assertEquals(View.GONE, detail.findViewById(R.id.textView_like).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.button_delete).getVisibility());
        Intent result = delete(detail);
        // For a saved work, delete removes the file on disk.
        assertFalse(work.exists());
        shadowOf(local).receiveResult(open, Activity.RESULT_OK, result);
        assertTrue(local.isFinishing());
        // The saved-works screen finishes and restarts itself with the same gallery_type 1, so the
        // list is rebuilt without the deleted file.
        assertEquals(1, shadowOf(local).getNextStartedActivity().getIntExtra("gallery_type", 0));
    }

    @Test
    public void savedWorksScannedAgainOnRestartAreListedOnce() throws Exception {
        // Twelve files take the list past a single screen's worth of cells.
        for (int i = 0; i < 12; i++) {
            savedWork("collon_" + i + ".jpg", 640);
        }
        ActivityController<ActivityLocalGallery> controller = Robolectric.buildActivity(ActivityLocalGallery.class,
                new Intent(app, ActivityLocalGallery.class).putExtra("gallery_type", 1)).setup();
        // A full stop-and-restart cycle scans the folder again. The count must stay 12; with
        // duplicated entries it would be 24.
        controller.pause().stop().restart().start().resume();
        assertEquals(12, grid(controller.get().getWindow().getDecorView()).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "ja")
    public void printGoesToTheStampAppInJapanese() throws Exception {
        // The ParseObject is never saved; its image field holds a local path instead of a file.
        // This is how the detail is given a local picture through the application's shared object.
        ParseObject local = new ParseObject("PictureImage");
        local.put("image", savedWork("collon_print.jpg", 640).getAbsolutePath());
        CollonApplication.setParseObject(local);
        ActivityDetail detail = detail(new Intent(app, ActivityDetail.class));
        waitUntil(() -> ((ImageView)detail.findViewById(R.id.pictureView)).getDrawable() instanceof BitmapDrawable);
        View print = detail.findViewById(R.id.btn_share_pomrie);
        // Without the stamp app installed, print only shows the dialog_no_pomrie message and
        // starts nothing.
        print.performClick();
        assertEquals(app.getString(R.string.dialog_no_pomrie),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Installing a package with this name and version makes print offer a list of choices
        // instead of the missing-app message.
        PackageInfo stampApp = new PackageInfo();
        stampApp.packageName = "jp.co.casio.vp.stcad10";
        stampApp.versionName = "2.0";
        stampApp.applicationInfo = new ApplicationInfo();
        stampApp.applicationInfo.packageName = stampApp.packageName;
        shadowOf(app.getPackageManager()).installPackage(stampApp);
        print.performClick();
        // Choosing list item 1 starts the stamp app's SelectEffectTypeActivity with Collon_Stamp
        // set to 1.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent stamp = shadowOf(detail).getNextStartedActivity();
        assertEquals(new ComponentName(stampApp.packageName, stampApp.packageName + ".SelectEffectTypeActivity"),
                stamp.getComponent());
        assertEquals(1, stamp.getIntExtra("Collon_Stamp", -1));
        // The 640-wide saved work reaches the stamp app as a file 240 pixels wide.
        assertEquals(240, BitmapFactory.decodeFile(stamp.getStringExtra("Collon_Image")).getWidth());
    }

    @Test
    public void localPictureShowsAgainAfterLeavingAndComingBack() throws Exception {
        ParseObject local = new ParseObject("PictureImage");
        local.put("image", savedWork("collon_back.jpg", 640).getAbsolutePath());
        CollonApplication.setParseObject(local);
        ActivityController<ActivityDetail> controller = Robolectric.buildActivity(ActivityDetail.class,
                new Intent(app, ActivityDetail.class)).setup();
        ImageView picture = (ImageView)controller.get().findViewById(R.id.pictureView);
        waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
        // The view is looked up once, before the restart, so the wait proves that the same view
        // shows a bitmap again after the screen comes back.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
    }
}
