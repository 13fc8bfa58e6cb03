/*
 * Robolectric tests of the help-desk entry class against the local stub server that
 * HelpDeskTestCase sets up. install is checked through the cache flags it sets and the
 * installation record the server's admin endpoint returns. getNotificationCount reports through
 * Handlers from keeping, which store the message object; it is run first with a wrong app key, so
 * initialization and the request fail, then with the right key. Notification pending intents are
 * read back through Robolectric shadows. showRegisterIssue is checked for which screen it starts
 * with and without a saved nickname.
 */
package jp.renrevex.apphelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.vellato.android.collon.R;
import jp.renrevex.apphelp.view.AHMainActivity;
import jp.renrevex.apphelp.view.AHMessagesActivity;
import jp.renrevex.apphelp.view.AHRegisterIssueActivity;
import jp.renrevex.apphelp.view.AHRegisterProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class AppHelpTest extends HelpDeskTestCase {

    private Activity activity() {
        // A launcher intent on a plain Activity, run by setup to the resumed state, gives the
        // library a live activity to use.
        return Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    @Test
    public void installRegistersWithTheServerAndSendsThePushToken() throws Exception {
        String senderId = mApp.getString(R.string.apphelp_sender_id);
        new AppHelp(mApp).install(activity(), senderId, appKey());
        // Polling both flags waits for the whole install, including sending the push token.
        waitUntil(() -> mCache.getInstalledFromCache() && mCache.getSentRegistrationIdFromCache());

        // The server only takes its own app key: with the two swapped, nothing was installed.
        JSONObject server = installation(mCache.getUUIDFromCache());
        assertEquals(appKey(), server.getString("app_key"));
        String token = mCache.getDeviceTokenFromCache();
        // The token is the failure message, so a mismatch shows it; it must start with "gcm:", the
        // sender id and a colon.
        assertTrue(token, token.startsWith("gcm:" + senderId + ":"));
        assertEquals(token, server.getString("push_token"));
    }

    @Test
    public void eachRequestInitializesFirstUntilOneSucceeds() throws Exception {
        AppHelp appHelp = new AppHelp(mApp);
        Activity activity = activity();
        AtomicReference<Object> count = new AtomicReference<>();
        AtomicReference<Object> error = new AtomicReference<>();

        // A key the server does not serve: initialize fails, the request goes anyway and fails.
        mCache.saveAppKeyToCache("not-" + appKey());
        appHelp.getNotificationCount(activity, keeping(count), keeping(error));
        waitUntil(() -> error.get() != null);
        // The error object is an HttpResponseException carrying the server's 403.
        assertEquals(403, ((HttpResponseException) error.get()).getStatusCode());
        assertNull(count.get());
        // The failed initialize leaves the installed flag false, so the next request initializes
        // again.
        assertFalse(mCache.getInstalledFromCache());

        mCache.saveAppKeyToCache(appKey());
        // Two rounds: the first initializes and the second finds the installed flag set, so
        // initialize_count is 1 after both.
        for (int i = 0; i < 2; i++) {
            // Clearing the count makes the wait below see this round's answer, not the last one.
            count.set(null);
            appHelp.getNotificationCount(activity, keeping(count), keeping(error));
            waitUntil(() -> count.get() != null && mCache.getInstalledFromCache());
            assertEquals(0, count.get());
            assertEquals(1, installation(mCache.getUUIDFromCache()).getInt("initialize_count"));
        }
    }

    @Test
    public void notificationCountAndTapAction() throws Exception {
        // installed registers directly with the server, so this count does not depend on install.
        String issueId = registerIssue(installed(), "unread");
        adminReply(issueId, "first");
        adminReply(issueId, "second");
        AtomicReference<Object> count = new AtomicReference<>();
        AtomicReference<Object> error = new AtomicReference<>();
        AppHelp appHelp = new AppHelp(mApp);
        appHelp.getNotificationCount(activity(), keeping(count), keeping(error));
        waitUntil(() -> count.get() != null);
        // Two admin replies, neither read yet, give a count of 2.
        assertEquals(2, count.get());
        assertNull(error.get());

        PendingIntent tap = appHelp.getPendingIntentForNotification(mApp, new Intent().putExtra("issue_id", issueId));
        // The intent saved in the PendingIntent shows which screen a tap would open.
        Intent opens = shadowOf(tap).getSavedIntent();
        assertEquals(AHMessagesActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(issueId, opens.getStringExtra("issue_id"));
        // a second issue's notification opens its own conversation
        tap = appHelp.getPendingIntentForNotification(mApp, new Intent().putExtra("issue_id", issueId + "2"));
        assertEquals(issueId + "2", shadowOf(tap).getSavedIntent().getStringExtra("issue_id"));
        // A notification without issue_id opens the main inquiry list instead of a conversation.
        tap = appHelp.getPendingIntentForNotification(mApp, new Intent().putExtra("message", "news"));
        assertEquals(AHMainActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newInquiryAsksTheNicknameWhileNoneIsSaved() {
        AppHelp appHelp = new AppHelp(mApp);
        Activity activity = activity();
        appHelp.showRegisterIssue(activity);
        // No nickname is saved yet, so the profile screen comes first.
        assertEquals(AHRegisterProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        appHelp.setUserName("Hanako");
        appHelp.showRegisterIssue(activity);
        assertEquals(AHRegisterIssueActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
