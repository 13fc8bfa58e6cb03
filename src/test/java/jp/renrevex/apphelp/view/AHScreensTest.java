/*
 * Robolectric tests that drive the help-desk screens against the stub server. They step activities
 * through their lifecycle with ActivityController and wait on the list views until the server's
 * answers arrive. Cases covered: the inquiry list shows cached issues on create and server issues
 * after resume; nickname to new inquiry, checked against what the server stored; a conversation's
 * two sides and sending; fetching only messages newer than the cache; and toasts on failed
 * requests. conversation builds a messages screen for one issue id, and rowText reads one text
 * view from an adapter row.
 */
package jp.renrevex.apphelp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.co.vellato.android.collon.R;
import jp.renrevex.apphelp.HelpDeskTestCase;
import jp.renrevex.apphelp.database.IssueEntity;
import jp.renrevex.apphelp.database.MessageEntity;

@RunWith(RobolectricTestRunner.class)
public class AHScreensTest extends HelpDeskTestCase {

    @Test
    public void inquiryListShowsTheCacheThenTheServersIssues() throws Exception {
        // installed leaves a registered UUID and the installed flag set, so the screens skip
        // initialization.
        String uuid = installed();
        IssueEntity cached = new IssueEntity();
        // The cached issue's id matches none the server gives, so the later one-row list shows the
        // cached row was replaced, not merged.
        cached.setIssueId("cached-" + uuid);
        cached.setMessage("from the cache");
        mCache.saveIssueToCache(cached);
        String issueId = registerIssue(uuid, "from the server");

        ActivityController<AHMainActivity> controller = Robolectric.buildActivity(AHMainActivity.class).create();
        AHMainActivity main = controller.get();
        ListView list = main.findViewById(R.id.ah_main_activity_list_view);
        // Right after create, before start and resume, the list already holds the cached issue.
        assertEquals("from the cache", ((IssueEntity) list.getItemAtPosition(0)).getMessage());
        controller.start().resume().visible();
        // After resume the list holds exactly the one server issue; the cached one is gone.
        waitUntil(() -> list.getCount() == 1 && "from the server".equals(((IssueEntity) list.getItemAtPosition(0)).getMessage()));

        // The adapter builds a row view for position 0 so the click has a view to pass.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent conversation = shadowOf(main).getNextStartedActivity();
        assertEquals(AHMessagesActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(issueId, conversation.getStringExtra("issue_id"));
        // No nickname saved: the footer's new inquiry starts with it.
        main.findViewById(R.id.ah_main_activity_footer_button).performClick();
        assertEquals(AHRegisterProfileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newInquiryWithNicknameAndDeviceData() throws Exception {
        String uuid = installed();
        AHRegisterProfileActivity profile = Robolectric.buildActivity(AHRegisterProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.ah_register_profile_activity_edit_name)).setText(" Hanako ");
        profile.findViewById(R.id.ah_register_profile_activity_header_next).performClick();
        // The profile screen starts the issue screen for a result, which is fed back at the end of
        // the test.
        ShadowActivity.IntentForResult next = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(AHRegisterIssueActivity.class.getName(), next.intent.getComponent().getClassName());

        // A sticky battery broadcast at level 40 of scale 100; the server later stores batt_level
        // "40" for the new issue.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
        AHRegisterIssueActivity issue = Robolectric.buildActivity(AHRegisterIssueActivity.class, next.intent).setup().get();
        Button send = issue.findViewById(R.id.ah_register_issue_activity_header_send);
        EditText body = issue.findViewById(R.id.ah_register_issue_activity_edit_body);
        // A body of only spaces keeps send disabled, so blank inquiries cannot be sent.
        body.setText("   ");
        assertFalse(send.isEnabled());
        body.setText(" The stamp does not move ");
        issue.findViewById(R.id.ah_register_issue_activity_checked).performClick();
        send.performClick();
        // The issue screen finishing is the sign that the post has succeeded.
        waitUntil(issue::isFinishing);

        assertEquals(AHRegisterIssueActivity.RESULT_CODE_SUCCESS_REGISTER_ISSUE, shadowOf(issue).getResultCode());
        assertEquals(mApp.getString(R.string.success_register_issue), ShadowToast.getTextOfLatestToast());
        List<IssueEntity> cached = mCache.getIssuesFromCache();
        // The new issue is the last one in the cache.
        IssueEntity saved = cached.get(cached.size() - 1);
        // The cached message has its surrounding spaces trimmed.
        assertEquals("The stamp does not move", saved.getMessage());
        // A fresh installation has only this issue, at index 0.
        JSONObject onServer = installation(uuid).getJSONArray("issues").getJSONObject(0);
        assertEquals(saved.getIssueId(), onServer.getString("issue_id"));
        assertEquals("Hanako", onServer.getString("app_user_name"));
        assertEquals("The stamp does not move", onServer.getString("message"));
        assertEquals("android", onServer.getString("platform"));
        assertEquals("40", onServer.getString("batt_level"));

        // Passing the success result back makes the profile screen finish as well, so both screens
        // close together.
        shadowOf(profile).receiveResult(next.intent, AHRegisterIssueActivity.RESULT_CODE_SUCCESS_REGISTER_ISSUE, null);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void conversationShowsBothSidesAndSends() throws Exception {
        String issueId = registerIssue(installed(), "Hello");
        adminReply(issueId, "How can we help?");
        AHMessagesActivity messages = conversation(issueId).setup().get();
        ListView list = messages.findViewById(R.id.ah_messages_activity_list_view);
        // One user message and one admin reply.
        waitUntil(() -> list.getCount() == 2);
        assertEquals("Hello", rowText(list, 0, R.id.ah_messages_list_item_user_text));
        assertEquals("How can we help?", rowText(list, 1, R.id.ah_messages_list_item_admin_text));

        EditText input = messages.findViewById(R.id.ah_messages_activity_footer_message);
        Button send = messages.findViewById(R.id.ah_messages_activity_footer_send);
        // Empty input keeps send disabled.
        assertFalse(send.isEnabled());
        input.setText("It crashes");
        send.performClick();
        waitUntil(() -> list.getCount() == 3);
        assertEquals("It crashes", rowText(list, 2, R.id.ah_messages_list_item_user_text));
        // A successful send clears the input.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void messagesAreFetchedOnlyAfterTheNewestKnown() throws Exception {
        String issueId = registerIssue(installed(), "Hello");
        ActivityController<AHMessagesActivity> first = conversation(issueId).setup();
        ListView list = first.get().findViewById(R.id.ah_messages_activity_list_view);
        waitUntil(() -> list.getCount() == 1);
        adminReply(issueId, "one");
        // Pausing and resuming fetches again, picking up the reply sent in between.
        first.pause().resume();
        waitUntil(() -> list.getCount() == 2);
        // The cache keeps the two rows after the first screen is destroyed.
        first.pause().stop().destroy();

        // A new screen starts from the cached rows and adds only what came after them.
        adminReply(issueId, "two");
        ActivityController<AHMessagesActivity> second = conversation(issueId).create();
        ListView again = second.get().findViewById(R.id.ah_messages_activity_list_view);
        // The two cached rows show on create, before any request is made.
        assertEquals(2, again.getCount());
        second.start().resume();
        // Resume fetches only "two", giving 3 rows rather than repeating the cached ones.
        waitUntil(() -> again.getCount() == 3);
        List<MessageEntity> cached = mCache.getMessagesFromCache(issueId);
        assertEquals(3, cached.size());
        long previous = 0;
        // Message ids rise strictly along the list and match the cache row by row, so the screen
        // and the cache share one order.
        for (int i = 0; i < again.getCount(); i++) {
            long id = Long.parseLong(((MessageEntity) again.getItemAtPosition(i)).getMessageId());
            assertTrue(id > previous);
            assertEquals(id, Long.parseLong(cached.get(i).getMessageId()));
            previous = id;
        }
        // the same messages saved again, as a refresh answering them again does, stay single rows
        mCache.saveMessagesToCache(cached);
        assertEquals(3, mCache.getMessagesFromCache(issueId).size());
    }

    @Test
    public void failedRequestsToastAndKeepTheScreen() throws Exception {
        // A wrong app key makes every request fail.
        mCache.saveAppKeyToCache("not-" + appKey());
        Robolectric.buildActivity(AHMainActivity.class).setup();
        // The main screen's failed issue fetch shows the error_http_get toast.
        waitUntil(() -> mApp.getString(R.string.error_http_get).equals(ShadowToast.getTextOfLatestToast()));

        AHRegisterIssueActivity issue = Robolectric.buildActivity(AHRegisterIssueActivity.class).setup().get();
        ((EditText) issue.findViewById(R.id.ah_register_issue_activity_edit_body)).setText("Help");
        // Sending with the wrong key fails with the error_http_post toast.
        issue.findViewById(R.id.ah_register_issue_activity_header_send).performClick();
        waitUntil(() -> mApp.getString(R.string.error_http_post).equals(ShadowToast.getTextOfLatestToast()));
        // A failed post keeps the screen open and caches no issue.
        assertFalse(issue.isFinishing());
        assertTrue(mCache.getIssuesFromCache().isEmpty());
    }

    private ActivityController<AHMessagesActivity> conversation(String issueId) {
        // The issue_id extra names the conversation the screen loads.
        return Robolectric.buildActivity(AHMessagesActivity.class,
                new Intent(mApp, AHMessagesActivity.class).putExtra("issue_id", issueId));
    }

    private static String rowText(ListView list, int position, int textId) {
        // User and admin rows hold different text views, so assertNotNull also checks that the row
        // is on the expected side.
        TextView text = list.getAdapter().getView(position, null, list).findViewById(textId);
        assertNotNull(text);
        return text.getText().toString();
    }
}
