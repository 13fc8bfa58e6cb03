/*
 * Drives the account and profile screens under Robolectric. Results are checked through ParseUser,
 * Parse queries, toasts, started intents and the static state in CollonApplication and
 * ActivityGallery. The screens finish their work in the background, so each step waits with
 * waitUntil for a visible outcome, such as a started activity, a toast count or a finishing flag,
 * instead of asserting at once. Toast counts are taken before an action so that only the toasts it
 * raises are counted.
 */
package jp.co.vellato.android.collon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.parse.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

/** Accounts (ActivityAccount) and profile editing (ActivityEditMyProfile). */
@RunWith(RobolectricTestRunner.class)
public class ActivityAccountTest extends GalleryTestCase {

    /**
     * Types the name and password into the account form, then clicks the given button as a user
     * would.
     */
    static void press(Activity account, int button, String name, String password) {
        ((EditText)account.findViewById(R.id.account_user_name)).setText(name);
        ((EditText)account.findViewById(R.id.account_password)).setText(password);
        account.findViewById(button).performClick();
    }

    /**
     * Sign-up and login answer asynchronously, so this waits until the screen has started another
     * activity before reading it with started.
     */
    static String next(Activity activity) throws Exception {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return started(activity);
    }

    @Test
    public void signUpGoesOnToTheProfileThenLogsOut() throws Exception {
        // Starts logged out so the account screen offers its sign-up and login form.
        ParseUser.logOut();
        ActivityController<ActivityAccount> controller = Robolectric.buildActivity(ActivityAccount.class).setup();
        ActivityAccount account = controller.get();
        String name = unique("new");
        press(account, R.id.account_signup, name, "secret");
        assertEquals(ActivityEditMyProfile.class.getName(), next(account));
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(name, user.getUsername());
        assertEquals(name, user.getString("screenName"));
        assertTrue(ActivityGallery.sRefreshFlag);
        // Calling isEmpty requires the Favor map to be loaded, not null, right after sign-up.
        assertTrue(CollonApplication.getMyFavors().isEmpty());

        // Pausing and resuming makes the screen show the current user again, which must now carry
        // the new screen name.
        controller.pause().resume();
        assertEquals(name, text(account, R.id.account_screen_name));
        // The flag is cleared first, so the later check proves that logout itself sets it again.
        ActivityGallery.sRefreshFlag = false;
        account.findViewById(R.id.account_logout).performClick();
        waitUntil(() -> account.findViewById(R.id.account_login_layout).getVisibility() == View.VISIBLE);
        assertNull(ParseUser.getCurrentUser());
        assertTrue(ActivityGallery.sRefreshFlag);
        // other users see the new account in the gallery
        assertEquals(name, ParseUser.getQuery().get(user.getObjectId()).getString("screenName"));
    }

    @Test
    public void logInLoadsTheFavorsAndReturns() throws Exception {
        // The user, a picture and the user's own Favor on it exist before login, so the reloaded
        // Favor map has a known key to look for.
        ParseUser user = signUp(unique("Back"));
        ParseObject picture = picture(user, 0);
        favor(user, picture, user);
        ParseUser.logOut();
        ActivityAccount account = Robolectric.buildActivity(ActivityAccount.class).setup().get();
        int toasts = ShadowToast.shownToastCount();
        press(account, R.id.account_login, "", "");
        waitForToast(toasts, R.string.message_account_empty);
        press(account, R.id.account_login, user.getUsername(), "wrong");
        // The empty-field toast is already counted, so the wrong password must raise the count
        // past toasts + 1; only the start of its text is compared.
        waitUntil(() -> ShadowToast.shownToastCount() > toasts + 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.message_account_failed)));

        press(account, R.id.account_login, user.getUsername(), "pw");
        waitUntil(account::isFinishing);
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        // Login must reload the Favors, so the favored picture's objectId has to be a key of the
        // map.
        assertTrue(CollonApplication.getMyFavors().containsKey(picture.getObjectId()));
        assertTrue(ActivityGallery.sRefreshFlag);
    }

    @Test
    public void profileSavesTheScreenNameAndTheCroppedAvatar() throws Exception {
        ParseUser me = signUp(unique("Before"));
        int toasts = ShadowToast.shownToastCount();
        ActivityEditMyProfile edit = Robolectric.buildActivity(ActivityEditMyProfile.class).setup().get();
        EditText name = (EditText)edit.findViewById(R.id.editProfile_editName);
        assertEquals(me.getString("screenName"), name.getText().toString());
        // the avatar load of a user without one ends, with no failure shown, instead of crashing
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // A name of spaces only counts as empty and is shown as an error on the field instead of
        // being saved.
        name.setText("  ");
        edit.findViewById(R.id.editProfile_save).performClick();
        assertEquals(app.getString(R.string.message_username_empty), name.getError().toString());

        // a crop app that answers without an image leaves nothing to upload: saving says so and stays
        edit.findViewById(R.id.editProfile_selectImageBitton).performClick();
        // The first result answers the image picker and the second answers the crop request
        // without data; getNextStartedActivity removes each intent, so each result goes to its own
        // request.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.provider/images/3")));
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        name.setText(unique("Lost"));
        int failed = ShadowToast.shownToastCount();
        edit.findViewById(R.id.editProfile_save).performClick();
        // Waits for either a failure toast or the screen closing; the screen must still be open
        // afterwards.
        waitUntil(() -> ShadowToast.shownToastCount() > failed || edit.isFinishing());
        assertFalse(edit.isFinishing());

        for (int color : new int[] {Color.BLUE, Color.RED}) { // the last choice is the one saved
            // Each round checks that the picker asks for any image and the crop asks for 100 px
            // output, then returns a solid 100x100 bitmap of the round's colour as the crop
            // result.
            edit.findViewById(R.id.editProfile_selectImageBitton).performClick();
            Intent pick = shadowOf(edit).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());
            shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.provider/images/3")));
            Intent crop = shadowOf(edit).getNextStartedActivity();
            assertEquals("com.android.camera.action.CROP", crop.getAction());
            assertEquals(100, crop.getIntExtra("outputX", 0));
            Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            cropped.eraseColor(color);
            shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        }

        String newName = unique("After");
        name.setText(newName);
        edit.findViewById(R.id.editProfile_save).performClick();
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Reading the user back with a query checks what actually reached the server, not the
        // local copy.
        ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
        assertEquals(newName, saved.getString("screenName"));
        byte[] avatar = saved.getParseFile("profileImage").getData();
        Bitmap uploaded = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        assertEquals(100, uploaded.getWidth());
        assertEquals(Color.RED, uploaded.getPixel(50, 50));

        // the avatar is downloaded on the next visit, then shown from its cache file
        for (int visit = 0; visit < 2; visit++) {
            int before = ShadowToast.shownToastCount();
            ImageView shown = (ImageView)Robolectric.buildActivity(ActivityEditMyProfile.class).setup().get().findViewById(R.id.editProfile_profileImage);
            // The wait also ends on a new toast, so a failed load stops waiting early and the
            // assertNotNull reports it.
            waitUntil(() -> ((BitmapDrawable)shown.getDrawable()).getBitmap() != null || ShadowToast.shownToastCount() > before);
            assertNotNull(((BitmapDrawable)shown.getDrawable()).getBitmap());
        }
    }

    @Test
    public void profileWithoutAUserCloses() throws Exception {
        // Without a current user, the profile screen finishes during setup and shows
        // toast_failed_user.
        ParseUser.logOut();
        int toasts = ShadowToast.shownToastCount();
        ActivityEditMyProfile edit = Robolectric.buildActivity(ActivityEditMyProfile.class).setup().get();
        assertTrue(edit.isFinishing());
        waitForToast(toasts, R.string.toast_failed_user);
    }
}
