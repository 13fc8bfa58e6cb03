/*
 * Robolectric tests that drive ActivityDeco through its buttons and touches. The helpers write
 * solid PNG materials into per-type, per-category external folders and answer the photo pick with
 * a file Uri. They also tap cells in the material grid, build each tool the editor starts from its
 * own intent and hand that tool's result back with receiveResult. The tests read the canvas's
 * DecoItemView children and its last child, the ScalingView handle, to check position, scale,
 * rotation and selection. tool() must run before deliver(), because deliver() answers the request
 * that tool() recorded in mStarted.
 */
package jp.co.vellato.android.collon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.collon.model.DecoTextImage;
import jp.co.vellato.android.collon.widget.DecoItemView;
import jp.co.vellato.android.collon.widget.ScalingView;
import jp.co.vellato.android.extension.FileEx;

/**
 * The decoration editor, driven through its buttons, the material picker and the real tools'
 * results (ActivityCut, ActivityFilter, ActivityTextInput), delivered as activity results.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityDecoTest extends ServerTestCase {

    private ActivityDeco mDeco;
    /**
     * Set by tool() and by one test directly; deliver() reuses its intent so the result goes back
     * to the request that started the tool.
     */
    private ShadowActivity.IntentForResult mStarted;

    @Before
    public void start() {
        mDeco = Robolectric.buildActivity(ActivityDeco.class).setup().get();
        // Runs the work that setup posted to the main looper before a test starts clicking.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A solid picture, with a transparent border of {@code margin} px. */
    private File png(File dir, String name, int w, int h, int color, int margin) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Only pixels at least margin px from each edge are set, so the border stays transparent.
        // For example, 300x200 with margin 50 leaves an opaque 200x100 centre, which is what the
        // cut test expects after trimming.
        for (int y = margin; y < h - margin; y++) {
            for (int x = margin; x < w - margin; x++) {
                bitmap.setPixel(x, y, color);
            }
        }
        File file = new File(dir, name);
        FileEx.writeBitmapAsPng(bitmap, file.getAbsolutePath());
        return file;
    }

    /** Puts one material of the type's folder into a category the picker shows with a built-in thumbnail. */
    private File material(String type, String category, int color) throws Exception {
        // The file goes to <external files>/<type>/<category>/m.png and is 100x60 px; several
        // tests rely on its width of 100 and its centre pixel (50,30).
        return png(new File(mDeco.getExternalFilesDir(type), category), "m.png", 100, 60, color, 0);
    }

    private void pickPhoto(File image) {
        mDeco.findViewById(R.id.deco_btn_photo).performClick();
        Intent pick = shadowOf(mDeco).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(mDeco).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** Opens the picker with a button and taps grid cell {@code position}. */
    private void choose(int button, int position) {
        mDeco.findViewById(button).performClick();
        GridView grid = (GridView) mDeco.findViewById(R.id.stamplist);
        // Passes the position as the item id too, with no cell view.
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Brings up the tool the editor has just started, with the editor's intent. */
    private <T extends Activity> T tool(Class<T> type) {
        mStarted = shadowOf(mDeco).getNextStartedActivityForResult();
        // The started component must be the expected tool class; the tool is then built with that
        // same intent, so it receives the editor's extras.
        assertEquals(type.getName(), mStarted.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, mStarted.intent).setup().get();
    }

    /** Hands the finished tool's result back to the editor. */
    private void deliver(Activity tool) throws Exception {
        waitUntil(tool::isFinishing);
        // Passes the tool's own result code and intent, so a Cancel would reach the editor as well
        // as an OK.
        shadowOf(mDeco).receiveResult(mStarted.intent, shadowOf(tool).getResultCode(), shadowOf(tool).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<DecoItemView> items() {
        ViewGroup canvas = (ViewGroup) mDeco.findViewById(R.id.deco_canvas);
        List<DecoItemView> items = new ArrayList<DecoItemView>();
        // The canvas holds more than items, so only DecoItemView children are kept, in child
        // order, which makes index 0 the earliest item.
        for (int i = 0; i < canvas.getChildCount(); i++) {
            if (canvas.getChildAt(i) instanceof DecoItemView) {
                items.add((DecoItemView) canvas.getChildAt(i));
            }
        }
        return items;
    }

    private ScalingView handle() {
        ViewGroup canvas = (ViewGroup) mDeco.findViewById(R.id.deco_canvas);
        // Relies on the handle being the canvas's last child.
        return (ScalingView) canvas.getChildAt(canvas.getChildCount() - 1);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static Bitmap shown(ImageView view) {
        // Null when the view shows nothing; otherwise the drawable is cast to BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Taps an item and chooses the menu entry with the given label. */
    private void menu(DecoItemView item, int label) {
        // DOWN and UP at the same point with no move count as a tap, which brings up the item's
        // menu dialog.
        touch(item, MotionEvent.ACTION_DOWN, 5, 5);
        touch(item, MotionEvent.ACTION_UP, 5, 5);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are matched by their label text; a missing entry fails the test.
            if (mDeco.getString(label).equals(list.getItemAtPosition(i))) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + mDeco.getString(label));
    }

    /** Replaces the text in the real ActivityTextInput the editor started, decides and delivers it. */
    private void writeText(String before, String text) throws Exception {
        ActivityTextInput input = tool(ActivityTextInput.class);
        EditText field = (EditText) input.findViewById(R.id.input_text_field);
        // Checks the text the input opened with: empty for a new item, the current text when
        // editing.
        assertEquals(before, field.getText().toString());
        field.setText(text);
        input.findViewById(R.id.decideButton).performClick();
        deliver(input);
    }

    @Test
    public void thePickedPhotoBecomesTheEditedPictureAndTheTutorialShowsOnce() throws Exception {
        pickPhoto(png(mDeco.getCacheDir(), "photo.png", 300, 200, Color.RED, 0));

        Bitmap edit = BitmapFactory.decodeFile(mDeco.getFileStreamPath("img_edit").getAbsolutePath());
        assertEquals(300, edit.getWidth());
        assertEquals(200, edit.getHeight());
        Bitmap shown = shown((ImageView) mDeco.findViewById(R.id.deco_picture));
        assertEquals(300, shown.getWidth());
        View canvas = mDeco.findViewById(R.id.deco_canvas);
        assertTrue(canvas.getWidth() > 0);
        // The canvas must be laid out and square.
        assertEquals(canvas.getWidth(), canvas.getHeight());

        // the settings outlive a test, so the first visit is set up here
        SettingManager settings = SettingManager.getInstance(mDeco);
        // Marks the screen as unvisited, so the next editor shows exactly one tutorial dialog and
        // the one after it shows none.
        settings.setFirstShow(SettingManager.SCREEN_DECO, true);
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(ActivityDeco.class).setup();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Robolectric.buildActivity(ActivityDeco.class).setup();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theMaterialsGoOnTheCanvas() throws Exception {
        material("Stamp", "def", Color.BLUE);
        material("Frame", "frame", Color.GREEN);
        material("Background", "bg", Color.YELLOW);

        // In the stamp grid, position 0 is the material. In the frame and background grids,
        // position 1 is the material and position 0 removes it, as the next test shows.
        choose(R.id.deco_btn_stamp, 0);
        assertEquals(1, items().size());
        // The new item keeps the material's width of 100 px and starts selected, with the handle
        // visible.
        assertEquals(100, items().get(0).mWidth);
        assertTrue(items().get(0).isSelected());
        assertEquals(View.VISIBLE, handle().getVisibility());

        choose(R.id.deco_btn_frame, 1);
        assertEquals(Color.GREEN, shown((ImageView) mDeco.findViewById(R.id.deco_frame)).getPixel(50, 30));
        choose(R.id.deco_btn_background, 1);
        assertEquals(Color.YELLOW, shown((ImageView) mDeco.findViewById(R.id.deco_background)).getPixel(50, 30));
    }

    @Test
    public void noFrameOrNoBackgroundRemovesIt() throws Exception {
        material("Frame", "frame", Color.GREEN);
        material("Background", "bg", Color.YELLOW);
        choose(R.id.deco_btn_frame, 1);
        choose(R.id.deco_btn_background, 1);

        choose(R.id.deco_btn_frame, 0);
        assertNull(((ImageView) mDeco.findViewById(R.id.deco_frame)).getDrawable());
        assertNotNull(((ImageView) mDeco.findViewById(R.id.deco_background)).getDrawable());
        choose(R.id.deco_btn_background, 0);
        assertNull(((ImageView) mDeco.findViewById(R.id.deco_background)).getDrawable());
    }

    /** The colour of a picker cell's thumbnail once it is loaded. */
    private static int thumbnail(View cell) throws Exception {
        ImageView icon = (ImageView) cell.findViewById(R.id.material_icon);
        // Thumbnails load asynchronously, so this waits until a BitmapDrawable arrives before
        // reading a pixel.
        waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable);
        return shown(icon).getPixel(10, 10);
    }

    @Test
    public void eachThumbnailShowsItsOwnFile() throws Exception {
        // the same file name in two categories
        material("Stamp", "00", Color.BLUE);
        // Both "00" and "def" hold an m.png, blue and green, so a thumbnail looked up by file name
        // alone would show the wrong colour.
        File def = material("Stamp", "def", Color.GREEN).getParentFile();
        png(def, "n.png", 100, 60, Color.RED, 0);
        png(def, "o.png", 100, 60, Color.YELLOW, 0);
        mDeco.findViewById(R.id.deco_btn_stamp).performClick();
        View categories = mDeco.findViewById(R.id.categoryLayout);
        GridView grid = (GridView) mDeco.findViewById(R.id.stamplist);
        // Category buttons are found by a tag equal to the folder name.
        categories.findViewWithTag("00").performClick();
        assertEquals(Color.BLUE, thumbnail(grid.getAdapter().getView(0, null, grid)));
        // the cells of "def" are made here alone: the grid goes back to "00" before it lays out
        categories.findViewWithTag("def").performClick();
        // This adapter was captured while "def" was chosen; after switching back to "00" its first
        // cell must still show def's green m.png.
        ListAdapter cells = grid.getAdapter();
        categories.findViewWithTag("00").performClick();
        assertEquals(Color.GREEN, thumbnail(cells.getView(0, null, grid)));

        // a cell still loading n.png is reused for the cached m.png; n.png's load ends before o.png's
        View reused = cells.getView(1, null, grid);
        cells.getView(0, reused, grid);
        assertEquals(Color.YELLOW, thumbnail(cells.getView(2, null, grid)));
        assertEquals(Color.GREEN, thumbnail(reused));
    }

    @Test
    public void theStoreButtonOpensTheStoreOnTheMaterialType() throws Exception {
        int[] buttons = {R.id.deco_btn_stamp, R.id.deco_btn_frame, R.id.deco_btn_background};
        String[] types = {"Stamp", "Frame", "Background"};
        for (int i = 0; i < buttons.length; i++) {
            mDeco.findViewById(buttons[i]).performClick();
            // button_add opens ActivityStore with materialType naming the open picker's folder
            // type.
            mDeco.findViewById(R.id.button_add).performClick();
            Intent store = shadowOf(mDeco).getNextStartedActivity();
            assertEquals(ActivityStore.class.getName(), store.getComponent().getClassName());
            assertEquals(types[i], store.getStringExtra("materialType"));
        }
    }

    @Test
    public void itemsMoveScaleAndTurnByTouchAndTheHandleFollows() throws Exception {
        material("Stamp", "def", Color.BLUE);
        choose(R.id.deco_btn_stamp, 0);
        // Adding a second stamp selects it and deselects the first.
        choose(R.id.deco_btn_stamp, 0);
        DecoItemView first = items().get(0), second = items().get(1);
        assertFalse(first.isSelected());
        assertTrue(second.isSelected());

        // drag the second; the first stays still meanwhile, and no menu comes up after a drag
        float x = second.getLeft(), y = second.getTop(), firstX = first.mCurrentX;
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Touches on the first item are interleaved while the second is held; only the held item
        // moves. From DOWN at (10,10) to (40,30), it moves by (30,20).
        touch(second, MotionEvent.ACTION_DOWN, 10, 10);
        touch(first, MotionEvent.ACTION_DOWN, 10, 10);
        touch(first, MotionEvent.ACTION_MOVE, 60, 60);
        touch(second, MotionEvent.ACTION_MOVE, 40, 30);
        touch(second, MotionEvent.ACTION_UP, 40, 30);
        assertEquals(x + 30, second.mCurrentX, 0.01);
        assertEquals(y + 20, second.mCurrentY, 0.01);
        assertEquals(firstX, first.mCurrentX, 0.01);
        // No new dialog after a drag, so a tap is told apart from a drag.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertHandleAtTheCorner(second);

        // two fingers moving twice as far apart double the scale
        float scale = second.mScale;
        // Second finger down 20 px from the first, then moved out to 40 px: twice the spread, so
        // twice the scale.
        second.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20));
        second.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 40));
        assertEquals(scale * 2, second.mScale, 0.01);
        touch(second, MotionEvent.ACTION_UP, 0, 0);

        // dragging the handle away from the centre grows and turns the item, then it snaps to
        // the item's corner
        ScalingView handle = handle();
        scale = second.mScale;
        float hx = handle.getLeft(), hy = handle.getTop();
        // Dragging the handle grows the item and turns it; the handle then sits on the turned
        // corner again.
        touch(handle, MotionEvent.ACTION_DOWN, hx, hy);
        touch(handle, MotionEvent.ACTION_MOVE, hx + 10, hy + 60);
        touch(handle, MotionEvent.ACTION_UP, hx + 10, hy + 60);
        assertTrue(second.mScale > scale);
        assertNotEquals(0, second.mRotation, 0.01);
        assertHandleAtTheCorner(second);

        // a tap offers removing the item; with nothing selected the handle is hidden
        menu(second, R.string.deco_menu_delete);
        assertEquals(1, items().size());
        assertSame(first, items().get(0));
        assertEquals(View.GONE, handle.getVisibility());
    }

    private static MotionEvent twoFingers(int action, float distance) {
        // Two fingers on one horizontal line, the first at (10,10) and the second distance px to
        // its right.
        return fingers(action, 10, 10, 10 + distance, 10);
    }

    /** A touch of one finger at (x0, y0), or two when the second is given. */
    static MotionEvent fingers(int action, float... xy) {
        // Each x,y pair becomes one pointer with id 0, 1 and so on; an odd trailing value is
        // ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // One pointer per pair; the trailing arguments are meta state, button state, x and y
        // precision of 1, device id, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void assertHandleAtTheCorner(DecoItemView item) {
        ScalingView handle = handle();
        // The expected handle centre is the item's centre plus its scaled half size (w,h) turned
        // by the rotation. For example, a 100x60 item at scale 1 turned 90 degrees puts it at (cx
        // - 30, cy + 50). A tolerance of 1.5 px is allowed.
        double a = Math.toRadians(item.mRotation);
        float cx = item.mCurrentX + item.mWidth / 2f, cy = item.mCurrentY + item.mHeight / 2f;
        float w = item.mWidth * item.mScale / 2, h = item.mHeight * item.mScale / 2;
        assertEquals(cx + w * Math.cos(a) - h * Math.sin(a), handle.getLeft() + handle.mWidth / 2f, 1.5);
        assertEquals(cy + w * Math.sin(a) + h * Math.cos(a), handle.getTop() + handle.mHeight / 2f, 1.5);
    }

    @Test
    public void everyPinchScalesAndTurnsByTheFingersOnly() throws Exception {
        material("Stamp", "def", Color.BLUE);
        choose(R.id.deco_btn_stamp, 0);
        DecoItemView item = items().get(0);
        // through the canvas, as a screen hands touches on: the item gets them in its own
        // scaled and turned coordinates
        View canvas = mDeco.findViewById(R.id.deco_canvas);
        float cx = item.mCurrentX + item.mWidth / 2f, cy = item.mCurrentY + item.mHeight / 2f;
        // Run twice, so the second gesture must scale and turn from the item's current state, not
        // reset it.
        for (int gesture = 0; gesture < 2; gesture++) {
            float scale = item.mScale, angle = item.mRotation;
            // The first finger is 10 px left of the centre and the second 90 px right, 100 px
            // apart. Three moves take the second finger to 150 px away at 30 degrees, which gives
            // 1.5x and +30 degrees. With y pointing down, that turn is clockwise on screen.
            canvas.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, cx - 10, cy));
            canvas.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN
                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 10, cy, cx + 90, cy));
            // the second finger goes out to 150 px away, turning 30 degrees clockwise on the way
            for (int step = 1; step <= 3; step++) {
                double d = 100 + step * 50 / 3.0, a = Math.toRadians(step * 10);
                canvas.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, cx - 10, cy,
                        (float) (cx - 10 + d * Math.cos(a)), (float) (cy + d * Math.sin(a))));
            }
            // The second finger lifts back at the centre before the first lifts, so that last
            // position must not change the result.
            canvas.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP
                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 10, cy, cx, cy));
            canvas.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, cx - 10, cy));
            assertEquals(scale * 1.5, item.mScale, 0.01);
            assertEquals(angle + 30, item.mRotation, 0.1);
            assertHandleAtTheCorner(item);
        }
    }

    @Test
    public void theTextInputResultBecomesATextItemEditedInPlace() throws Exception {
        mDeco.findViewById(R.id.deco_btn_text).performClick();
        writeText("", "Hello");
        assertEquals(1, items().size());
        DecoItemView item = items().get(0);
        assertEquals(DecoItemView.EditMode.TEXT, item.getEditMode());
        assertEquals("Hello", item.getDecoText().getText());
        int width = item.mWidth;

        menu(item, R.string.deco_menu_edit);
        writeText("Hello", "Hello, world");

        assertEquals(1, items().size());
        assertSame(item, items().get(0));
        assertEquals("Hello, world", item.getDecoText().getText());
        // The longer text makes the item wider, and the same view is kept.
        assertTrue(item.mWidth > width);
    }

    @Test
    public void aTextItemWhoseFontWasDeletedIsEditedInTheFirstBuiltInFont() throws Exception {
        // A bundled font is copied into the Fonts folder under the name "deletedfont". The item is
        // made straight from a "TXTDT" result that names it, and the file is then deleted before
        // editing.
        File font = new File(mDeco.getExternalFilesDir("Fonts"), "deletedfont");
        try (InputStream in = mDeco.getAssets().open("atwriter.ttf")) {
            Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        DecoTextImage text = new DecoTextImage();
        text.setText("Hi");
        text.setFontName(font.getName());
        mDeco.findViewById(R.id.deco_btn_text).performClick();
        mStarted = shadowOf(mDeco).getNextStartedActivityForResult();
        shadowOf(mDeco).receiveResult(mStarted.intent, Activity.RESULT_OK, new Intent().putExtra("TXTDT", text));
        DecoItemView item = items().get(0);
        assertTrue(font.delete());

        menu(item, R.string.deco_menu_edit);
        ActivityTextInput input = tool(ActivityTextInput.class);
        // The input preselects the first built-in font, and deciding stores that font on the item.
        assertTrue(input.findViewById(R.id.fontSelectContaints).findViewWithTag(DecoTextImage.DEFAULT_FONT_LIST[0]).isSelected());
        input.findViewById(R.id.decideButton).performClick();
        deliver(input);
        assertEquals(DecoTextImage.DEFAULT_FONT_LIST[0], item.getDecoText().getFontName());
    }

    @Test
    public void cutAndFilterResultsAreReloadedAsThePicture() throws Exception {
        pickPhoto(png(mDeco.getCacheDir(), "photo.png", 300, 200, Color.RED, 50));
        ImageView picture = (ImageView) mDeco.findViewById(R.id.deco_picture);

        mDeco.findViewById(R.id.deco_btn_cut).performClick();
        ActivityCut cut = tool(ActivityCut.class);
        // Done with nothing drawn keeps the whole picture but trims its 50 px transparent border,
        // leaving about 200x100.
        cut.findViewById(R.id.edit_btn_done).performClick();
        deliver(cut);
        // the cut trims the transparent border away
        assertEquals(200, shown(picture).getWidth(), 1);
        assertEquals(100, shown(picture).getHeight(), 1);

        mDeco.findViewById(R.id.deco_btn_filter).performClick();
        ActivityFilter filter = tool(ActivityFilter.class);
        ViewGroup filters = (ViewGroup) filter.findViewById(R.id.filterListLayout);
        // The third filter entry is applied while a dialog shows, so the test waits for the dialog
        // to close before pressing Done.
        filters.getChildAt(2).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        filter.findViewById(R.id.edit_btn_done).performClick();
        deliver(filter);
        // monochrome: the red picture turns grey
        int pixel = shown(picture).getPixel(50, 50);
        assertNotEquals(Color.RED, pixel);
        // Equal red and green channels mean the red picture came back grey.
        assertEquals(Color.red(pixel), Color.green(pixel));
    }

    @Test
    public void saveWritesA640SquareCollonJpegAndOpensTheSavedImage() throws Exception {
        pickPhoto(png(mDeco.getCacheDir(), "photo.png", 200, 200, Color.RED, 0));
        material("Stamp", "def", Color.BLUE);
        choose(R.id.deco_btn_stamp, 0);
        // The saved count before saving; it must rise by one.
        int saved = SettingManager.getInstance(mDeco).getSavedCount();

        mDeco.findViewById(R.id.deco_btn_save).performClick();

        Intent next = shadowOf(mDeco).getNextStartedActivity();
        assertEquals(ActivitySavedImage.class.getName(), next.getComponent().getClassName());
        File file = new File(next.getStringExtra("imagePath"));
        // The JPEG goes to <external storage>/CollonImage/collon_<digits>.jpg, and its path is
        // passed to ActivitySavedImage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "CollonImage"), file.getParentFile());
        assertTrue(file.getName().matches("collon_\\d+\\.jpg"));
        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(640, image.getWidth());
        assertEquals(640, image.getHeight());
        // the stamp in the middle over the red picture, without the selection tint
        int middle = image.getPixel(320, 320), corner = image.getPixel(20, 20);
        // Channel thresholds, not exact colours, since JPEG does not keep pixels exact; the corner
        // shows the red photo and the centre shows the blue stamp.
        assertTrue(Color.blue(middle) > 200 && Color.red(middle) < 60);
        assertTrue(Color.red(corner) > 200 && Color.blue(corner) < 60);
        assertEquals(saved + 1, SettingManager.getInstance(mDeco).getSavedCount());
        assertTrue(mDeco.isFinishing());
    }
}
