package jp.co.vellato.android.collon;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.*;

import com.parse.*;

import org.junit.Before;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.UUID;

/** Gallery fixtures: unique users and pictures on the local parse-server, waits on the screens. */
@Config(shadows = {GalleryTestCase.RealTabHost.class, GalleryTestCase.RealTabSpec.class})
public abstract class GalleryTestCase extends ServerTestCase {
    /** Robolectric's TabHost shadow keeps tabs in a list and adds no tab views: the real TabHost runs. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    protected Application app;

    @Before
    public void freshGalleryState() {
        app = RuntimeEnvironment.getApplication();
        ActivityGallery.sRefreshFlag = false;
    }

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs up a new user (now the current user), with its favors loaded. */
    protected static ParseUser signUp(String screenName) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(unique("u"));
        user.setPassword("pw");
        if (screenName != null) {
            user.put("screenName", screenName);
        }
        user.signUp();
        CollonApplication.fetchMySocialLink(true);
        return user;
    }

    Intent browsing() {
        return new Intent(app, ActivityGallery.class).putExtra("gallery_type", 2);
    }

    static ActivityController<ActivityGallery> gallery(Intent intent) throws Exception {
        ActivityController<ActivityGallery> controller = Robolectric.buildActivity(ActivityGallery.class, intent).setup();
        waitUntil(() -> true);
        return controller;
    }

    ActivityGallery browse() throws Exception {
        return gallery(browsing()).get();
    }

    static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static void favor(ParseUser user, ParseObject picture, ParseUser target) throws Exception {
        ParseObject favor = new ParseObject("Favor");
        favor.put("user", user);
        favor.put("picture", picture);
        favor.put("target", target);
        favor.save();
    }

    static byte[] jpeg(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A posted 64x64 picture, stored as ActivityGallery.addNewImage stores one. */
    protected static ParseObject picture(ParseUser author, long favor) throws Exception {
        ParseFile image = new ParseFile("p.jpg", jpeg(64, 0xFF3366CC));
        ParseFile thumb = new ParseFile("p_thumb.jpg", jpeg(24, 0xFF3366CC));
        image.save();
        thumb.save();
        ParseObject picture = new ParseObject("PictureImage");
        picture.put("author", author);
        picture.put("image", image);
        picture.put("thumbnail", thumb);
        picture.put("favor", favor);
        picture.put("commentCount", 0);
        picture.save();
        return picture;
    }

    static File savedWork(String name, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "CollonImage/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(size, 0xFF22AA44));
        }
        return file;
    }

    protected static int serverFavor(ParseObject picture) throws Exception {
        return ParseQuery.getQuery("PictureImage").get(picture.getObjectId()).getInt("favor");
    }

    /** The fragment of a gallery tab (0 mypage, 1 favorite, 2 recent, 3 popular). */
    @SuppressWarnings("unchecked")
    static <T> T tab(ActivityGallery gallery, int position) {
        return (T)gallery.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static GridView grid(View root) throws Exception {
        GridView grid = (GridView)root.findViewById(android.R.id.list);
        waitUntil(() -> grid.getAdapter() != null);
        return grid;
    }

    /** The row on screen that shows the picture, or null. */
    static View row(FragmentPopular fragment, ParseObject picture) {
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View pictureView = list.getChildAt(i).findViewById(R.id.pictureView);
            if (pictureView != null && picture.getObjectId().equals(pictureView.getTag())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static View waitForRow(FragmentPopular fragment, ParseObject picture) throws Exception {
        waitUntil(() -> fragment.getListAdapter() != null && row(fragment, picture) != null);
        return row(fragment, picture);
    }

    /** Chooses an item of the popup menu shown last (the support PopupMenu shows a list popup). */
    void choosePopupItem(int position) {
        ListView list = (ListView)shadowOf(app).getLatestPopupWindow().getContentView();
        list.performItemClick(null, position, position);
    }

    static void clickPositive() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    void waitForToast(int countBefore, int stringId) throws Exception {
        waitUntil(() -> ShadowToast.shownToastCount() > countBefore
                && app.getString(stringId).equals(ShadowToast.getTextOfLatestToast()));
    }
}
