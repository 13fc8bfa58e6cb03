/*
 * Tests the gallery screen against a server, mostly in browsing mode: four tabs, the user header
 * with like counts, the my-page, favorites and popular tabs, and the page carried over from one
 * gallery to the next. Further tests cover the logged-out state, posting through the local
 * gallery, pick mode returning a scanned Uri, reports and the messages shown on returning to the
 * screen. The tests share the signed-in ParseUser, the upload record file and ActivityGallery's
 * static sUploadImages, and one test resets that static field through reflection. Most flows tap a
 * row, then wait for a toast, a dialog or finishing, because the work completes off the main
 * thread.
 */
package jp.co.vellato.android.collon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.parse.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.List;

import jp.co.vellato.android.collon.util.CategoryNameHashMap;
import jp.co.vellato.android.extension.FileEx;

@RunWith(RobolectricTestRunner.class)
public class ActivityGalleryTest extends GalleryTestCase {

    @Test
    public void browseShowsTabsHeaderAndPictures() throws Exception {
        ParseUser other = signUp(unique("Other"));
        ParseObject theirs = picture(other, 0);
        String name = unique("Me");
        ParseUser me = signUp(name);
        ParseObject mine = picture(me, 0);
        // Each user likes the other's picture, so the header can show 1 for likes given and 1 for
        // likes received.
        favor(me, theirs, other);
        favor(other, mine, me);
        // My social links are fetched before the gallery exists, so the likes-given count can be
        // read at once. The likes-received count fills in later and has to be waited for.
        CollonApplication.fetchMySocialLink(true);

        ActivityController<ActivityGallery> controller = gallery(browsing());
        ActivityGallery gallery = controller.get();
        TabHost tabHost = (TabHost)gallery.findViewById(android.R.id.tabhost);
        assertEquals(4, tabHost.getTabWidget().getTabCount());
        assertEquals(name, text(gallery, R.id.textView_username));
        assertEquals("1", text(gallery, R.id.num_like_take));
        waitUntil(() -> "1".equals(text(gallery, R.id.num_like_get)));
        for (int i = 0; i < 2; i++) {
            GridView grid = grid(GalleryTestCase.<Fragment>tab(gallery, i).getView());
            assertEquals(1, grid.getAdapter().getCount());
            assertEquals((i == 0 ? mine : theirs).getObjectId(), ((ParseObject)grid.getAdapter().getItem(0)).getObjectId());
        }
        tabHost.setCurrentTab(2);
        ViewPager pager = (ViewPager)gallery.findViewById(R.id.pager);
        // Selecting a tab moves the pager to the same page, so the tab host and the pager stay in
        // step.
        assertEquals(2, pager.getCurrentItem());
        waitForRow(GalleryTestCase.<FragmentPopular>tab(gallery, 2), mine);
        gallery.findViewById(R.id.btn_profile_setting).performClick();
        assertEquals(ActivityAccount.class.getName(), started(gallery));

        controller.pause().stop();
        // A new gallery opens on page 2, the page the previous one was on, so the chosen page
        // outlives the screen that chose it.
        ActivityGallery next = browse();
        assertEquals(2, ((ViewPager)next.findViewById(R.id.pager)).getCurrentItem());
        // reload
        ((LinearLayout)next.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_menu))
                .getChildAt(0).performClick();
        // The reload button restarts the gallery with the current page as gallery_type and
        // finishes this one.
        assertEquals(2, shadowOf(next).getNextStartedActivity().getIntExtra("gallery_type", 0));
        assertTrue(next.isFinishing());
    }

    @Test
    public void loggedOutSeesLoginHeaderWelcomeOnceAndIsAskedToLogInToLike() throws Exception {
        ParseObject picture = picture(signUp(unique("Author")), 0);
        ParseUser.logOut();
        ActivityGallery gallery = browse();
        // When logged out, the header shows a login message and turns the profile button into a
        // login button.
        assertEquals(app.getString(R.string.gallery_not_login), text(gallery, R.id.message_like_take));
        assertEquals(app.getString(R.string.gallery_btn_login), text(gallery, R.id.btn_profile_setting));
        assertEquals(app.getString(R.string.message_welcome_gallery),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickPositive();
        assertEquals(ActivityAccount.class.getName(), started(gallery));
        int toasts = ShadowToast.shownToastCount();
        // Liking while logged out shows please_login and opens the account screen instead of
        // sending a like.
        waitForRow(tab(gallery, 2), picture).findViewById(R.id.imageView_like).performClick();
        waitForToast(toasts, R.string.please_login);
        assertEquals(ActivityAccount.class.getName(), started(gallery));
        int shown = ShadowDialog.getShownDialogs().size();
        gallery(browsing());
        // A second gallery adds no dialog, so the welcome message is shown only once.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void postFromMypageUploadsPictureAndThumbnail() throws Exception {
        ParseUser me = signUp(unique("Poster"));
        File work = savedWork("collon_post.jpg", 640);
        ActivityGallery gallery = browse();
        // The post button on my page starts the local gallery as a picker instead of uploading
        // directly.
        GalleryTestCase.<FragmentMypage>tab(gallery, 0).getView().findViewById(R.id.btn_post).performClick();
        Intent pick = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ActivityLocalGallery.class.getName(), pick.getComponent().getClassName());

        ActivityLocalGallery local = Robolectric.buildActivity(ActivityLocalGallery.class, pick).setup().get();
        GridView grid = (GridView)local.findViewById(android.R.id.list);
        waitUntil(() -> grid.getAdapter() != null);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.pictureView).performClick();
        // Tapping the work asks for confirmation; the positive button returns the file path in
        // picture_upload.
        clickPositive();
        Intent answer = shadowOf(local).getResultIntent();
        assertEquals(work.getAbsolutePath(), answer.getStringExtra("picture_upload"));

        int toasts = ShadowToast.shownToastCount();
        // Feeding the picker's answer back starts the upload. post_complete is toasted and the
        // gallery finishes when it is done.
        shadowOf(gallery).receiveResult(pick, shadowOf(local).getResultCode(), answer);
        waitForToast(toasts, R.string.post_complete);
        waitUntil(gallery::isFinishing);
        List<ParseObject> posted = new ParseQuery<>("PictureImage").whereEqualTo("author", me).find();
        assertEquals(1, posted.size());
        ParseObject picture = posted.get(0);
        // The uploaded image is the file's exact bytes, while the thumbnail is a 240-pixel-wide
        // copy made from the 640-wide work.
        assertArrayEquals(FileEx.readByteArray(work), picture.getParseFile("image").getData());
        byte[] thumb = picture.getParseFile("thumbnail").getData();
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(240, thumbnail.getWidth());
        assertEquals(0, picture.getInt("favor"));
        assertEquals(0, picture.getInt("commentCount"));
        // The upload record gains an entry from the new object id to the local path. Deleting from
        // the detail screen later removes it.
        assertEquals(work.getAbsolutePath(), CategoryNameHashMap.loadMapForFile(
                new File(app.getExternalFilesDir("Data"), "updateImage")).get(picture.getObjectId()));
    }

    /** The device's media scanner as the pick mode sees it: it hands back a content Uri. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScannerStandIn {
        /**
         * A fixed content Uri that the pick test compares with the gallery's result data.
         */
        static final Uri SCANNED = Uri.parse("content://media/external/images/media/7");

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], SCANNED);
        }
    }

    @Test
    @Config(shadows = MediaScannerStandIn.class)
    public void pickModeAnswersWithTheScannedPicture() throws Exception {
        // The picker needs no sign-in; the picture comes from the popular tab.
        ParseObject picture = picture(signUp(unique("Author")), 0);
        ParseUser.logOut();
        Intent intent = new Intent(Intent.ACTION_PICK).setClass(app, ActivityGallery.class).setType("image/*");
        ActivityGallery gallery = gallery(intent).get();
        waitForRow(tab(gallery, 2), picture).findViewById(R.id.gallery_containts).performClick();
        waitUntil(gallery::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(MediaScannerStandIn.SCANNED, shadowOf(gallery).getResultIntent().getData());
        // Pick mode copies the chosen picture to CollonImage/collon_temp.jpg before scanning it.
        // The 64-pixel width shows the whole picture was copied.
        File temp = new File(Environment.getExternalStorageDirectory(), "CollonImage/collon_temp.jpg");
        assertEquals(64, BitmapFactory.decodeFile(temp.getAbsolutePath()).getWidth());
    }

    @Test
    @Config(shadows = MediaScannerStandIn.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickingACachedPictureThatDoesNotDecodeKeepsTheGalleryOpen() throws Exception {
        ParseObject picture = picture(signUp(unique("Author")), 0);
        // Three bytes in the image cache under the picture's id make the picker's decode fail.
        File cached = new File(CollonApplication.sImageCache.getCacheDir(), picture.getObjectId());
        FileEx.writeByteArray(new byte[] {1, 2, 3}, cached.getAbsolutePath());
        CollonApplication.sImageCache.putImagePath(picture.getObjectId(), cached.getAbsolutePath());
        ActivityGallery gallery = gallery(new Intent(Intent.ACTION_PICK).setClass(app, ActivityGallery.class)).get();
        waitForRow(tab(gallery, 2), picture).findViewById(R.id.gallery_containts).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog closes after the failure, and the gallery stays open without
        // returning a result.
        waitUntil(() -> !progress.isShowing());
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void galleryTypesWithoutTabsOpen() throws Exception {
        ActivityGallery gallery = gallery(new Intent(app, ActivityGallery.class).putExtra("gallery_type", 1)).get();
        // gallery_type 1 builds the gallery with no tabs at all.
        assertEquals(0, ((TabHost)gallery.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
    }

    @Test
    public void anUnreadableUploadRecordIsReplacedByTheNextPost() throws Exception {
        signUp(unique("Poster"));
        File work = savedWork("collon_post.jpg", 640);
        File uploads = new File(app.getExternalFilesDir("Data"), "updateImage");
        // Three bytes make the stored upload record unreadable.
        FileEx.writeByteArray(new byte[] {1, 2, 3}, uploads.getAbsolutePath());
        java.lang.reflect.Field loaded = ActivityGallery.class.getDeclaredField("sUploadImages");
        loaded.setAccessible(true);
        // Clearing the static copy makes the gallery read the record file again, as it would on a
        // fresh start.
        loaded.set(null, null); // as on a fresh start of the app
        // Passing picture_upload in the starting intent posts at once, without going through the
        // picker.
        ActivityGallery gallery = gallery(browsing().putExtra("picture_upload", work.getAbsolutePath())).get();
        waitUntil(gallery::isFinishing);
        // The unreadable record is replaced by one that holds the new post's path.
        assertTrue(CategoryNameHashMap.loadMapForFile(uploads).containsValue(work.getAbsolutePath()));
    }

    @Test
    public void likesReceivedAreCountedPastAHundred() throws Exception {
        ParseUser fan = signUp(unique("Fan"));
        ParseUser me = signUp(unique("Liked"));
        // The picture's own like count is 101, and 101 separate like records are added to it.
        ParseObject mine = picture(me, 101);
        for (int i = 0; i < 101; i++) {
            favor(fan, mine, me);
        }
        ActivityGallery gallery = browse();
        // The received count must reach 101; a count that stopped at a hundred records would show
        // 100.
        waitUntil(() -> "101".equals(text(gallery, R.id.num_like_get)));
    }

    /**
     * Counts the live Volley NetworkDispatcher threads in the JVM.
     */
    static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void eachGalleryReusesTheProfileImageRequestThreads() throws Exception {
        ParseUser me = signUp(unique("Avatar"));
        ParseFile avatar = new ParseFile("a.jpg", jpeg(32, 0xFFFF0000));
        avatar.save();
        me.put("profileImage", avatar);
        me.save();
        // created only: no tab fragment (with queues of its own) is made yet
        Robolectric.buildActivity(ActivityGallery.class, browsing()).create();
        long threads = requestThreads();
        Robolectric.buildActivity(ActivityGallery.class, browsing()).create();
        // A second gallery starts no new dispatcher threads, so the profile image requests share
        // one queue between galleries.
        assertEquals(threads, requestThreads());
    }

    @Test
    public void reportSendsTheCategoryAndHonoursTheLimit() throws Exception {
        ParseObject picture = picture(signUp(unique("Author")), 0);
        ParseUser me = signUp(unique("Reporter"));
        ActivityGallery gallery = browse();
        waitForRow(tab(gallery, 2), picture).findViewById(R.id.imageView_setting).performClick();
        // Item 0 of the row's popup menu opens the report dialog.
        choosePopupItem(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.report_button_select).performClick();
        choosePopupItem(6);
        // Choosing category 6 puts report_detail_other into the detail text, and this category
        // also requires a written detail.
        assertEquals(app.getString(R.string.report_detail_other),
                ((TextView)dialog.findViewById(R.id.report_text_detail)).getText().toString());
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.report_button_send).performClick();
        // Sending with an empty detail gives report_error_detail and creates nothing.
        waitForToast(toasts, R.string.report_error_detail);
        ((EditText)dialog.findViewById(R.id.report_edit_text)).setText("spam");
        toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.report_button_send).performClick();
        waitForToast(toasts, R.string.toast_report_complete);
        assertFalse(dialog.isShowing());
        ParseQuery<ParseObject> reports = new ParseQuery<>("Report").whereEqualTo("image", picture);
        ParseObject sent = reports.getFirst();
        // The category is stored as its Japanese label text, not as its index.
        assertEquals("その他", sent.getString("reportType"));
        assertEquals("spam", sent.getString("detail"));
        assertEquals(me.getObjectId(), sent.getParseUser("reporter").getObjectId());

        // With reportLimit set on the user, a report fails with toast_report_failed. The row count
        // stays at the single earlier report.
        me.put("reportLimit", true);
        me.save();
        toasts = ShadowToast.shownToastCount();
        gallery.reportInappropriate(picture, 2, "");
        waitForToast(toasts, R.string.toast_report_failed);
        assertEquals(1, reports.count());
    }

    @Test
    public void eachReportDialogStartsWithNoReason() throws Exception {
        ParseObject picture = picture(signUp(unique("Author")), 0);
        signUp(unique("Reporter"));
        ActivityGallery gallery = browse();
        View row = waitForRow(tab(gallery, 2), picture);
        row.findViewById(R.id.imageView_setting).performClick();
        choosePopupItem(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.report_button_select).performClick();
        // A category is chosen and the dialog is closed without sending.
        choosePopupItem(3);
        dialog.findViewById(R.id.btn_close).performClick();

        row.findViewById(R.id.imageView_setting).performClick();
        choosePopupItem(0);
        int toasts = ShadowToast.shownToastCount();
        ShadowDialog.getLatestDialog().findViewById(R.id.report_button_send).performClick();
        // The new dialog has no category, so sending gives report_error_category and no Report row
        // is created.
        waitForToast(toasts, R.string.report_error_category);
        assertEquals(0, new ParseQuery<>("Report").whereEqualTo("image", picture).count());
    }

    @Test
    public void mypageAndFavoriteDropEarlierMessagesOnReturn() throws Exception {
        ParseUser other = signUp(unique("Other"));
        ParseObject theirs = picture(other, 0);
        ParseUser.logOut();
        ActivityController<ActivityGallery> controller = gallery(browsing());
        View mypage = GalleryTestCase.<Fragment>tab(controller.get(), 0).getView();
        View favorite = GalleryTestCase.<Fragment>tab(controller.get(), 1).getView();
        // Logged out, my page shows the not-logged-in message.
        assertEquals(app.getString(R.string.message_no_login_my), message(mypage));

        ParseUser me = signUp(unique("Me"));
        // After signing in and restarting, my page shows the start message and favorites shows the
        // no-favorite message, in place of the login message.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> app.getString(R.string.message_start).equals(message(mypage))
                && app.getString(R.string.message_no_favorite).equals(message(favorite)));
        assertEquals(View.GONE, mypage.findViewById(R.id.message_no_login).getVisibility());
        // The post button appears only once the user is signed in.
        assertEquals(View.VISIBLE, mypage.findViewById(R.id.btn_post).getVisibility());

        picture(me, 0);
        favor(me, theirs, other);
        // Once content exists, restarting fills both grids and clears both messages, so no earlier
        // message stays on screen.
        controller.pause().stop().restart().start().resume();
        for (View page : new View[] {mypage, favorite}) {
            assertEquals(1, grid(page).getAdapter().getCount());
            assertEquals("", message(page));
            assertEquals(View.GONE, page.findViewById(R.id.message_no_login).getVisibility());
        }
    }

    /**
     * Reads a tab page's message_info text; an empty string means no message is shown.
     */
    static String message(View page) {
        return ((TextView)page.findViewById(R.id.message_info)).getText().toString();
    }
}
