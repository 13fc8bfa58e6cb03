package jp.co.vellato.android.collon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import com.parse.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/** The recent and popular tabs: likes, paging, the popular order. */
@RunWith(RobolectricTestRunner.class)
public class FragmentPopularTest extends GalleryTestCase {

    FragmentPopular openTab(int position) throws Exception {
        ActivityGallery gallery = browse();
        waitUntil(() -> tab(gallery, position) != null && ((FragmentPopular)tab(gallery, position)).getListAdapter() != null);
        return tab(gallery, position);
    }

    @Test
    public void likeAndUnlikeFromATab() throws Exception {
        ParseUser author = signUp(unique("Author"));
        ParseObject picture = picture(author, 0);
        ParseUser me = signUp(unique("Liker"));
        View row = waitForRow(openTab(2), picture);
        View like = row.findViewById(R.id.imageView_like);
        TextView count = (TextView)row.findViewById(R.id.textView_like);
        ParseQuery<ParseObject> favors = new ParseQuery<>("Favor").whereEqualTo("user", me).whereEqualTo("picture", picture);

        like.performClick();
        waitUntil(like::isSelected);
        assertEquals("1", count.getText().toString());
        assertTrue(CollonApplication.getMyFavors().containsKey(picture.getObjectId()));
        assertEquals(author.getObjectId(), favors.getFirst().getParseUser("target").getObjectId());
        assertEquals(1, serverFavor(picture));

        like.performClick();
        waitUntil(() -> !like.isSelected());
        assertEquals("0", count.getText().toString());
        assertFalse(CollonApplication.getMyFavors().containsKey(picture.getObjectId()));
        assertEquals(0, favors.count());
        assertEquals(0, serverFavor(picture));
    }

    @Test
    public void recentPagesUntilTheLastPageAndDropsTheFooter() throws Exception {
        ParseUser author = signUp(unique("Pager"));
        for (int i = 0; i < 21; i++) {
            picture(author, 0);
        }
        FragmentPopular recent = openTab(2);
        assertEquals(20, recent.getListAdapter().getCount());
        ListView list = recent.getListView();
        waitUntil(() -> {
            for (int i = 0; i < 10; i++) {
                list.scrollListBy(list.getHeight());
            }
            return list.getFooterViewsCount() == 0;
        });
        assertEquals(new ParseQuery<>("PictureImage").whereExists("author").count(), recent.getListAdapter().getCount());
    }

    @Test
    public void popularCoversThirtyDaysOrderedByFavor() throws Exception {
        ParseUser author = signUp(unique("Popular"));
        // above every favor count stored by earlier runs
        long base = System.currentTimeMillis() / 1000;
        ParseObject older = picture(author, base);
        ParseObject newer = picture(author, base);
        ParseObject top = picture(author, base + 1);
        age(picture(author, base + 2), 31);

        ListAdapter rows = openTab(3).getListAdapter();
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            shown[i] = ((ParseObject)rows.getItem(i)).getObjectId();
        }
        assertEquals(Arrays.asList(top.getObjectId(), newer.getObjectId(), older.getObjectId()), Arrays.asList(shown));
    }

    @Test
    public void rowsDrawnAgainOrRestartedWhileTheirPictureLoadsStillShowIt() throws Exception {
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        ParseUser author = signUp(unique("Loading"));
        ParseObject first = picture(author, 0);
        FragmentPopular recent = openTab(2);
        View row = waitForRow(recent, first);
        // drawn again for the same picture, as after the next page arrives
        recent.getListAdapter().getView(recent.getListView().getPositionForView(row), row, recent.getListView());
        waitUntil(() -> loads.runAll() >= 0 && loaded(row));

        ParseObject second = picture(author, 0);
        ActivityController<ActivityGallery> controller = gallery(browsing());
        waitUntil(() -> tab(controller.get(), 2) != null);
        View again = waitForRow(tab(controller.get(), 2), second);
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> loads.runAll() >= 0 && loaded(again));
    }

    static boolean loaded(View row) {
        return ((ImageView)row.findViewById(R.id.pictureView)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void aFirstPageThatFailedLoadsOnReturn() throws Exception {
        ParseUser me = signUp(unique("Returning"));
        for (int i = 0; i < 20; i++) {
            picture(me, 0);
        }
        ParseObject picture = picture(me, 0);
        endSessionElsewhere(me);
        ActivityController<ActivityGallery> controller = gallery(browsing());
        waitUntil(() -> tab(controller.get(), 2) != null);
        FragmentPopular recent = tab(controller.get(), 2);
        // the mypage, favorite, recent and popular pages all fail
        waitUntil(() -> ShadowToast.shownToastCount() == 4);
        assertEquals(app.getString(R.string.message_no_connection), ShadowToast.getTextOfLatestToast());

        ParseUser.logIn(me.getUsername(), "pw");
        controller.pause().stop().restart().start().resume();
        waitForRow(recent, picture);
        assertEquals(1, recent.getListView().getFooterViewsCount());
        ListView list = recent.getListView();
        waitUntil(() -> {
            list.scrollListBy(list.getHeight());
            return recent.getListAdapter().getCount() > 20;
        });
        assertNotEquals(picture.getObjectId(), ((ParseObject)recent.getListAdapter().getItem(20)).getObjectId());
    }

    /** Logs the user's session out on the server, as another device can: its queries fail. */
    static void endSessionElsewhere(ParseUser user) throws Exception {
        HttpURLConnection logout = (HttpURLConnection)new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", "collon");
        logout.setRequestProperty("X-Parse-Client-Key", "collon-client-key");
        logout.setRequestProperty("X-Parse-Session-Token", user.getSessionToken());
        logout.setDoOutput(true);
        logout.getOutputStream().close();
        assertEquals(200, logout.getResponseCode());
    }

    @Test
    public void aClosedGalleryLeavesNoImageThreads() throws Exception {
        ParseUser.logOut();
        int before = volleyThreads();
        ActivityController<ActivityGallery> controller = gallery(browsing());
        waitUntil(() -> tab(controller.get(), 3) != null);
        controller.pause().stop().destroy();
        waitUntil(() -> volleyThreads() == before);
    }

    static int volleyThreads() {
        int n = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            n += thread instanceof com.android.volley.NetworkDispatcher || thread instanceof com.android.volley.CacheDispatcher ? 1 : 0;
        }
        return n;
    }

    /** Moves the picture's createdAt back by the given days, in the server's database. */
    static void age(ParseObject picture, int days) throws Exception {
        Process psql = new ProcessBuilder("psql", "-q", "-v", "ON_ERROR_STOP=1", "-v", "id=" + picture.getObjectId(),
                "-v", "days=" + days, "postgres://collon:collon@127.0.0.1:5432/collon").redirectErrorStream(true).start();
        try (OutputStream in = psql.getOutputStream()) {
            in.write(("UPDATE \"PictureImage\" SET \"createdAt\" = now() - make_interval(days => :'days'::int)"
                    + " WHERE \"objectId\" = :'id';\n").getBytes("UTF-8"));
        }
        assertEquals(0, psql.waitFor());
    }
}
