/*
 * Robolectric tests against the Parse backend that GalleryTestCase prepares. run turns a
 * callback-style call into a blocking one and returns the error it reported. The favor tests
 * delete the server-side object first so the call fails. They then check that only the favor count
 * is rolled back, that the comment count is untouched and that the favors map keeps its entry. Two
 * smaller tests cover a bare user's profile image and which users count as available.
 */
package jp.co.vellato.android.parseutil;

import static org.junit.Assert.*;

import com.parse.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.function.Consumer;

import jp.co.vellato.android.collon.GalleryTestCase;

/** The favor counter on failures, who counts as logged in, and a user without a profile image. */
@RunWith(RobolectricTestRunner.class)
public class ParseUtilsExTest extends GalleryTestCase {

    /**
     * The lambda is handed to the call as its SaveCallback; one-element arrays let it record the
     * result from another thread, and waitUntil polls until it has fired.
     */
    static ParseException run(Consumer<SaveCallback> call) throws Exception {
        ParseException[] error = new ParseException[1];
        boolean[] done = new boolean[1];
        call.accept(e -> {
            error[0] = e;
            done[0] = true;
        });
        waitUntil(() -> done[0]);
        return error[0];
    }

    @Test
    public void failedFavorRevertsOnlyTheFavorCounter() throws Exception {
        ParseUser me = signUp(unique("Fan"));
        Map<String, ParseObject> favors = new HashMap<>();
        ParseObject gone = picture(me, 0);
        // Deleting the server copy makes the following favor save fail while the local object
        // keeps its id.
        ParseObject.createWithoutData("PictureImage", gone.getObjectId()).delete();
        assertNotNull(run(cb -> ParseUtilsEx.addFavor(gone, me, favors, cb)));
        assertEquals(0, gone.getInt("favor"));
        assertEquals(0, gone.getInt("commentCount"));

        ParseObject liked = picture(me, 0);
        assertNull(run(cb -> ParseUtilsEx.addFavor(liked, me, favors, cb)));
        ParseObject.createWithoutData("PictureImage", liked.getObjectId()).delete();
        // The picture is gone on the server, so removal fails; favor stays at 1 and the map still
        // holds the picture's entry.
        assertNotNull(run(cb -> ParseUtilsEx.removeFavor(liked, favors, cb)));
        assertEquals(1, liked.getInt("favor"));
        assertEquals(0, liked.getInt("commentCount"));
        assertTrue(favors.containsKey(liked.getObjectId()));

        // a favor already removed elsewhere: the failed delete leaves the counter as it was
        ParseObject kept = picture(me, 0);
        assertNull(run(cb -> ParseUtilsEx.addFavor(kept, me, favors, cb)));
        // Only the Favor row is deleted, found through the entry that addFavor stored under the
        // picture's id.
        ParseObject.createWithoutData("Favor", favors.get(kept.getObjectId()).getObjectId()).delete();
        assertNotNull(run(cb -> ParseUtilsEx.removeFavor(kept, favors, cb)));
        assertEquals(1, kept.getInt("favor"));
    }

    @Test
    public void aUserWithoutAProfileImageHasNone() throws Exception {
        assertNull(ParseUtilsEx.getMyProfileImage(new ParseUser()));
    }

    @Test
    public void anAvailableUserHasAScreenName() {
        // null, a user with no screenName and one with an empty screenName all count as
        // unavailable; only a non-empty name counts.
        assertFalse(ParseUtilsEx.isAvailableUser(null));
        ParseUser user = new ParseUser();
        assertFalse(ParseUtilsEx.isAvailableUser(user));
        user.put("screenName", "");
        assertFalse(ParseUtilsEx.isAvailableUser(user));
        user.put("screenName", "Ann");
        assertTrue(ParseUtilsEx.isAvailableUser(user));
    }
}
