/*
 * Robolectric tests for ActivityTextInput, the screen that edits a DecoTextImage and returns it
 * under the "TXTDT" extra. The settings it covers are text, colours, font, speech balloon,
 * direction and outline. pick clicks a grid cell through performItemClick, and nextPreview polls
 * the preview ImageView until it shows a new drawable that then stays unchanged for half a second.
 * The tests check the returned settings and that a passed-in text preloads the controls. They also
 * cover choosing local and server fonts, including download and delete, and that the preview
 * redraws after a stop/start cycle and after an outline toggle.
 */
package jp.co.vellato.android.collon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.parse.ParseFile;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import jp.co.vellato.android.collon.model.DecoTextImage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityTextInputTest extends ServerTestCase {

    private static void pick(Activity activity, int grid, int position) {
        GridView view = (GridView) activity.findViewById(grid);
        // The cell view comes from the adapter itself, and the position is passed again as the
        // item id.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    /** Waits for the preview to show a new rendering, then for it to stay for half a second, and returns it. */
    private static Drawable nextPreview(Activity activity, final Drawable previous) throws Exception {
        final ImageView preview = (ImageView) activity.findViewById(R.id.sampleImageView);
        // First wait: a drawable exists and differs from previous; with previous null, any
        // drawable qualifies.
        waitUntil(() -> preview.getDrawable() != null && preview.getDrawable() != previous);
        // One-element arrays let the lambda keep these values between polls.
        final Drawable[] last = {null};
        final long[] since = {0};
        // Each time the drawable changes the timer restarts, so this returns only after 500 ms
        // without a change; redraws at 0 and 300 ms mean returning about 800 ms in.
        waitUntil(() -> {
            if (preview.getDrawable() != last[0]) {
                last[0] = preview.getDrawable();
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 500;
        });
        return last[0];
    }

    @Test
    public void decideReturnsTheChosenTextSettings() throws Exception {
        Activity activity = Robolectric.buildActivity(ActivityTextInput.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_text_field)).setText("Hello");
        // Colour buttons are found by ids equal to their colour index, so 40 and 3 come back as
        // the text and edge colours.
        activity.findViewById(R.id.mainColorButtonLayout).findViewById(40).performClick(); // a pattern
        activity.findViewById(R.id.edgeColorButtonLayout).findViewById(3).performClick();
        activity.findViewById(R.id.fontSelectContaints).findViewWithTag("ipaexm").performClick();
        pick(activity, R.id.balloonSelect_step01, 3);
        pick(activity, R.id.balloonSelect_step02, 2);
        pick(activity, R.id.balloonSelect_step03, 5);
        // dirButton6 yields arrow direction 6 in the result.
        activity.findViewById(R.id.dirButton6).performClick();
        activity.findViewById(R.id.outlineButton).performClick();
        final View decide = activity.findViewById(R.id.decideButton);
        // The decide button becomes enabled asynchronously, so the test polls for it and for a
        // settled preview before clicking.
        waitUntil(decide::isEnabled);
        nextPreview(activity, null);

        decide.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        DecoTextImage text = (DecoTextImage) shadowOf(activity).getResultIntent().getSerializableExtra("TXTDT");
        assertEquals("Hello", text.getText());
        // The three balloon grids map to base type, arrow type and pattern in that order, matching
        // picks 3, 2 and 5.
        assertEquals(Arrays.asList(40, 3, 3, 2, 5, 6), Arrays.asList(text.getTextColor(), text.getEdgeColor(),
                text.getSbBaseType(), text.getSbArrowType(), text.getSbPattern(), text.getSbArrowDir()));
        assertEquals("ipaexm", text.getFontName());
        // After the single outline click above, the result has no outline.
        assertFalse(text.hasOutline());
    }

    @Test
    public void aGivenTextOpensWithItsSettingsAndComesBackUnchanged() throws Exception {
        DecoTextImage given = new DecoTextImage();
        given.setText("Hi");
        given.setTextColor(45);
        given.setEdgeColor(7);
        given.setFontName("freebooter");
        given.setSbBaseType(2);
        given.setOutline(false);
        // The given text comes in under the same "TXTDT" key that carries the result back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTextInput.class).putExtra("TXTDT", given);
        Activity activity = Robolectric.buildActivity(ActivityTextInput.class, intent).setup().get();
        assertEquals("Hi", ((EditText) activity.findViewById(R.id.input_text_field)).getText().toString());
        assertTrue(activity.findViewById(R.id.mainColorButtonLayout).findViewById(45).isSelected());
        assertTrue(activity.findViewById(R.id.edgeColorButtonLayout).findViewById(7).isSelected());
        assertTrue(activity.findViewById(R.id.fontSelectContaints).findViewWithTag("freebooter").isSelected());
        assertFalse(activity.findViewById(R.id.outlineButton).isSelected());

        activity.findViewById(R.id.decideButton).performClick();
        DecoTextImage back = (DecoTextImage) shadowOf(activity).getResultIntent().getSerializableExtra("TXTDT");
        // With no edits, decide returns settings that isEqualto reports as equal to the input.
        assertTrue(back.isEqualto(given));
    }

    @Test
    public void aDownloadedFontMissingFromTheListGivesWayToATappedOne() throws Exception {
        // A real font file is copied from assets into the app's Fonts folder under a name that has
        // no entry in the font list.
        File font = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Fonts"), "unlistedfont");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("atwriter.ttf")) {
            Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        DecoTextImage given = new DecoTextImage();
        given.setText("Hi");
        given.setFontName(font.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTextInput.class).putExtra("TXTDT", given);
        Activity activity = Robolectric.buildActivity(ActivityTextInput.class, intent).setup().get();
        View cell = activity.findViewById(R.id.fontSelectContaints).findViewWithTag("ipaexm");
        // Tapping a listed local font must replace the unlisted current one in the result.
        cell.performClick();
        assertTrue(cell.isSelected());
        activity.findViewById(R.id.decideButton).performClick();
        DecoTextImage back = (DecoTextImage) shadowOf(activity).getResultIntent().getSerializableExtra("TXTDT");
        assertEquals("ipaexm", back.getFontName());
    }

    @Test
    public void remoteFontIsListedDownloadedSelectedAndDeleted() throws Exception {
        // This bare Activity only supplies the assets used to read the font bytes.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        byte[] ttf;
        try (InputStream in = activity.getAssets().open("atwriter.ttf")) {
            // available() is taken as the whole asset size; the read count is asserted to confirm
            // it.
            ttf = new byte[in.available()];
            assertEquals(ttf.length, in.read(ttf));
        }
        // nanoTime makes the font name unique across runs.
        String name = "toolsfont" + System.nanoTime();
        ParseFile file = new ParseFile(name + ".ttf", ttf);
        file.save();
        ParseObject[] fonts = new ParseObject[2];
        // Both records share the uploaded file; only the first has publish true, and the second
        // must stay out of the list.
        for (int i = 0; i < 2; i++) {
            boolean publish = i == 0;
            ParseObject font = fonts[i] = new ParseObject("Fonts");
            font.put("fontName", publish ? name : name + "_hidden");
            font.put("displayName_en", "Tools font");
            font.put("displayName_jp", "Tools font");
            font.put("publish", publish);
            font.put("fontFile", file);
            font.save();
        }

        ActivityTextInput input = Robolectric.buildActivity(ActivityTextInput.class).setup().get();
        final View list = input.findViewById(R.id.fontSelectContaints);
        waitUntil(() -> list.findViewWithTag(name) != null);
        assertNull(list.findViewWithTag(name + "_hidden"));
        final View cell = list.findViewWithTag(name);
        cell.performClick(); // not downloaded yet: not selectable
        assertFalse(cell.isSelected());

        final View download = cell.findViewById(R.id.fontDownloadButton);
        download.performClick();
        final File saved = new File(input.getExternalFilesDir("Fonts"), name);
        // A download saves the file under the font name in the Fonts folder; the wait also
        // requires the progress view tagged "Progress_<name>" to be gone.
        waitUntil(() -> saved.exists() && cell.findViewWithTag("Progress_" + name).getVisibility() == View.GONE);
        assertEquals(ttf.length, saved.length());
        cell.performClick();
        assertTrue(cell.isSelected());

        // A long click asks whether to delete; confirming removes the file and brings the download
        // button back.
        cell.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !saved.exists());
        assertEquals(View.VISIBLE, download.getVisibility());
        assertTrue(list.findViewWithTag("ipaexg").isSelected()); // the deleted font was in use
        // Removes the two font records this test created on the server.
        for (ParseObject font : fonts) {
            font.delete();
        }
    }

    @Test
    public void previewFollowsEditsAfterStopAndStart() throws Exception {
        ActivityController<ActivityTextInput> controller = Robolectric.buildActivity(ActivityTextInput.class).setup();
        Activity activity = controller.get();
        Drawable first = nextPreview(activity, null);
        // Runs a full pause/stop/restart/start/resume cycle before editing; the next colour click
        // must still refresh the preview.
        controller.pause().stop().restart().start().resume();

        activity.findViewById(R.id.mainColorButtonLayout).findViewById(2).performClick();
        nextPreview(activity, first);
    }

    @Test
    public void outlineToggleRefreshesThePreview() throws Exception {
        Activity activity = Robolectric.buildActivity(ActivityTextInput.class).setup().get();
        Drawable shown = nextPreview(activity, null);

        // Toggling only the outline must still produce a new preview drawable.
        activity.findViewById(R.id.outlineButton).performClick();
        nextPreview(activity, shown);
    }
}
