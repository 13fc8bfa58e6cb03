/*
 * A single Robolectric test walks the settings menu of ActivitySetting. It checks that the menu
 * has six rows built from the setting_menu string array and that the version label is shown. It
 * then clicks each button in order and checks what that button opens: a view intent, a mail
 * chooser, a dialog or another activity. The static next helper pops the most recently started
 * intent and asserts its action, so each click that starts an activity is paired with one read of
 * the intent it started.
 */
package jp.co.vellato.android.collon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.renrevex.apphelp.view.AHMainActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingTest extends ServerTestCase {

    @Test
    public void menuOpensLinksMailPolicyTheHelpDeskAndLicenses() {
        ActivitySetting activity = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        String[] menu = activity.getResources().getStringArray(R.array.setting_menu);
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.scrollContaintsLayout);
        assertEquals(6, layout.getChildCount());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.versionText)).getText().toString());
        Button[] buttons = new Button[menu.length];
        for (int i = 0; i < menu.length; i++) {
            // Each row's button is found by an id equal to its index in the menu array, so the
            // menu order and these ids must agree.
            buttons[i] = (Button) layout.getChildAt(i).findViewById(i);
            assertEquals(menu[i], buttons[i].getText().toString());
        }

        buttons[0].performClick();
        assertEquals("https://www.facebook.com/examplepage/", next(activity, Intent.ACTION_VIEW).getDataString());
        buttons[1].performClick();
        assertEquals("https://twitter.com/exampleaccount/", next(activity, Intent.ACTION_VIEW).getDataString());
        buttons[2].performClick();
        // The mail entry is wrapped in a chooser; the SENDTO intent with address and subject sits
        // in the chooser's EXTRA_INTENT.
        Intent mail = next(activity, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        assertEquals("[Support]Collon", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        buttons[3].performClick();
        // Entries 3 and 5 open dialogs instead of activities, so they are checked through
        // ShadowDialog rather than the started-intent queue.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.webView) != null);
        buttons[4].performClick();
        assertEquals(AHMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        buttons[5].performClick();
        Dialog license = ShadowDialog.getLatestDialog();
        assertEquals("file:///android_asset/license.html",
                shadowOf((WebView) license.findViewById(R.id.webView)).getLastLoadedUrl());
        // The license dialog's own close button must dismiss it.
        license.findViewById(R.id.btn_close).performClick();
        assertFalse(license.isShowing());
    }

    private static Intent next(ActivitySetting activity, String action) {
        // Fails the test with a null pointer if the click started nothing, since the action is
        // read from the popped intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }
}
