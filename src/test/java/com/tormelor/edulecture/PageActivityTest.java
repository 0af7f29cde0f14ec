/*
 * Robolectric tests of PageActivity's page editing, each driven through the screen's own controls
 * on an 800 × 1280 mdpi display, where one dp is one pixel. A test creates notes with note(...) or
 * paperNote(...), opens one with open(index) as the board would, then taps, strokes, pinches, keys
 * and presses dialog buttons through helpers that search the view tree depth first. Results are
 * read back from storage: ink from the saved page's thumbnail after exit() has saved and finished
 * the activity, and page order, counts and dates from a freshly loaded NoteDocument. Export tests
 * answer the folder picker, name the file, then open the archive in the player's storage mode.
 */
package com.tormelor.edulecture;

import static com.rallavio.lib.streaming.PenEvents.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import R.Pen;
import R.PenStore;
import app.download.DownloadResult;
import app.note.NoteDocument;
import app.note.NotePdfTest;
import app.note.NotePreferences;
import app.note.NoteStorage;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.storage.AppStorage;
import app.storage.FolderDocuments;
import app.storage.NoteManager;
import app.sylavik.SylaVikView;
import app.sylavik.ThumbPickerDialog;
import app.util.ScreenUtils;
import app.widget2.PressableButton;
import com.tormelor.edulecture.view.GradientSeekBar;
import com.tormelor.edulecture.view.MagnifierView;
import com.tormelor.edulecture.view.MenuBar;
import com.tormelor.edulecture.view.PaletteSwitcherView;
import com.tormelor.edulecture.view.PenBlockView;
import com.tormelor.edulecture.view.PenMenuView;
import com.tormelor.edulecture.view.PenToolbar;
import com.tormelor.edulecture.view.SwipePageView;
import com.tormelor.edulecture.view.ToolBoxView;
import media.ui.ActionItemsView;
import media.ui.BrowserView;
import server.StandInServer;
import view.NoteView;

/** The page editor's jobs, driven through PageActivity's own controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageActivityTest {
    /**
     * Set by each open call; a second open in the same test replaces both.
     */
    private ActivityController<PageActivity> controller;
    private PageActivity activity;

    @Before
    public void setUp() throws Exception {
        // A first start: default pens and no saved pages; no pen device is connected.
        PageScreen.prepare();
    }

    /** A note on the board with the given number of blank pages. */
    private static NoteDocument note(boolean ntb, int pages) throws Exception {
        // A pages value below 2 leaves the single page that createNote gives; each further page is
        // appended blank, and writeJson saves them all before any open.
        NoteDocument note = NoteStorage.createNote("Note", ResourceIdsPrimary.styleFirst, ntb);
        for (int i = 1; i < pages; i++) {
            note.appendBlankPage("p");
        }
        note.writeJson();
        return note;
    }

    private void open() {
        open(0);
    }

    /** Opens a note of the board as the board does; Android then gives the page view its surface. */
    private void open(int index) {
        // index picks the note on the board; a test that creates a second note opens it with
        // open(1).
        controller = PageScreen.open(PageScreen.fromBoard(RuntimeEnvironment.getApplication(), index));
        activity = controller.get();
    }

    private <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    /** The first view of a type below root, depth first. */
    private static <T extends View> T find(View root, Class<T> type) {
        // The root itself is skipped, so a search always returns a descendant. It returns null
        // when there is none, which assertNull uses to show that a view is absent.
        for (T view : all(root, type)) {
            if (view != root) {
                return view;
            }
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are in the view's own space. The down and up come 20 ms apart, then the main
        // looper runs what the tap queued.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps an item of the menu bar. */
    private void menu(int item) {
        // Items used: 0 eraser, 6 thumbnails, 7 previous page, 8 next page, 9 home (exit), 10
        // zoom, 11 the links layer. Each is tapped at (5, 5) inside the item.
        tap(find(MenuBar.class).getMenuTable().get(item), 5, 5);
    }

    /** A finger line on the screen from (x0, y0) to (x1, y1). */
    private void stroke(float x0, float y0, float x1, float y1) {
        // 21 events 10 ms apart: the down at i = 0, moves at 1 to 19 and the up at 20, each a
        // twentieth further along; stroke(100, 200, 700, 200) steps 30 px in x. The events go to
        // the activity, so they pass through the whole window as a finger's would.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 20; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, action, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            activity.dispatchTouchEvent(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The buttons of a dialog, in the order they were added. */
    private static List<Button> buttons(Dialog dialog) {
        // Depth first over the decor view, so the list order follows the layout order.
        return all(dialog.getWindow().getDecorView(), Button.class);
    }

    /** The views of a type under root, depth first. */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        // The root is included when it matches, and children are visited in index order, each
        // subtree fully before the next.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Lets ms of the main looper's time pass (layout passes and delayed taps run). */
    private static void idle(long ms) {
        // The looper's clock moves ms forward, and tasks that fall due in between run, as
        // long-press and delayed-tap timers need.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static AlertDialog alert() {
        // The latest dialog must be an AlertDialog, or the cast throws.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a button of the latest alert. */
    private static void press(int button) {
        alert().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The message set on the alert, read from its shadow.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Menu 9 and the exit dialog's OK: the page is saved and the screen closes. */
    private void exit() throws InterruptedException {
        // Home asks before leaving. OK saves and finishes, and idleUntil waits for the activity to
        // report finishing, so the saved data can be read next.
        menu(9);
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil(activity::isFinishing);
    }

    /** The ink of a page as saved. */
    private static Bitmap ink(NoteDocument note, int page) throws Exception {
        // A new NoteDocument reloads the note by its id, so the bitmap is the page as stored, not
        // as the open view holds it.
        return new NoteDocument(note.getNoteId()).getPage(page).getThumbnail();
    }

    private static boolean inked(Bitmap ink, int x, int y) {
        // Any alpha above 0 counts as ink, so faint strokes still count.
        return Color.alpha(ink.getPixel(x, y)) > 0;
    }

    /** The board opens a note at the page it was left on; leaving it keeps the page. */
    @Test
    public void opensTheNoteAtItsSavedPage() throws Exception {
        NoteDocument note = note(true, 3);
        String second = note.getPageId(1);
        // The stored page number is one-based: 2 opens index 1, and after one next the pause
        // stores 3.
        NotePreferences.getInstance().putInt(note.getNoteIdString(), 2);
        open();

        assertEquals(1, PageActivity.getCurrentPageIndex(activity));
        assertEquals(second, note.getPageId(note.getCurrentIndex()));
        // Previous (item 7) is enabled because the page is not the first.
        assertTrue(find(MenuBar.class).isMenuItemEnabled(7));
        menu(8);
        controller.pause();
        assertEquals(3, NotePreferences.getInstance().getInt(note.getNoteIdString()));
    }

    /** An expired note and a note for another device show why and close; nothing is shown. */
    @Test
    public void noteThatFailsItsCheckShowsItsAlertAndCloses() throws Exception {
        NoteDocument note = note(true, 1);
        // Both texts hold this device's id and the last date is in the past: the expired alert
        // shows, no NoteView is created, and OK finishes the activity.
        note.setText(NoteStorage.DEVICE_ID, true);
        note.setText(NoteStorage.DEVICE_ID, false);
        note.setLastDate("2001/2/3");
        note.writeJson();
        open();
        assertEquals(text(ResourceIdsSecondary.expired_note), message(alert()));
        assertNull(find(NoteView.class));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // The same note locked to another serial: the second open, with a new controller, shows
        // the permission alert instead.
        note.setText("0123456789abcdef", true);
        note.setText("0123456789abcdef", false);
        note.writeJson();
        open();
        assertEquals(text(ResourceIdsSecondary.no_permission_note), message(alert()));
        assertNull(find(NoteView.class));
    }

    /** Each pen and the eraser change the page where the stroke went; the ink is saved and back on reopening. */
    @Test
    public void eachPenAndTheEraserInkWhereTheStrokeWentAndTheInkComesBack() throws Exception {
        NoteDocument note = note(true, 1);
        open();
        PenBlockView pens = find(PenBlockView.class);
        // Pen blocks 0–3 match NoteView.PenType's order; pen i draws a line at y = 200 + 200 i,
        // from x 100 to 700.
        for (int i = 0; i < 4; i++) {
            tap(pens.getChildAt(i), 5, 5);
            assertEquals(NoteView.PenType.values()[i].ordinal(), PenStore.getInstance().getCurrentPen());
            stroke(100, 200 + 200 * i, 700, 200 + 200 * i);
        }
        // Menu 0 picks the eraser, and its vertical line at x 400 crosses all four lines.
        menu(0);
        stroke(400, 100, 400, 1000);
        exit();

        Bitmap ink = ink(note, 0);
        // For each line: ink at (200, y), none 100 px below it, and none where the eraser crossed
        // at x 400.
        for (int i = 0; i < 4; i++) {
            assertTrue("pen " + i, inked(ink, 200, 200 + 200 * i));
            assertFalse(inked(ink, 200, 300 + 200 * i));
            assertFalse("erased " + i, inked(ink, 400, 200 + 200 * i));
        }

        // Reopening shows the saved ink: the line at y 200 is still there beside the new one at y
        // 1100.
        open();
        stroke(100, 1100, 700, 1100);
        exit();
        ink = ink(note, 0);
        assertTrue(inked(ink, 200, 200));
        assertTrue(inked(ink, 200, 1100));
    }

    /** Taps a bar (thumb thumbWidth design px wide) where it reports the fraction f of 0..255. */
    private static void slide(GradientSeekBar bar, int thumbWidth, float f) {
        // PageScreen.along turns the fraction into an x inside the bar for its thumb width, and y
        // 5 is inside the bar.
        tap(bar, PageScreen.along(bar, thumbWidth, f), 5);
    }

    /** Swatch, size and opacity, then the HSB palette, change the next stroke; pen_data.json keeps them. */
    @Test
    public void penSettingsChangeTheNextStrokeAndAreKept() throws Exception {
        NoteDocument note = note(true, 1);
        open();
        FrameLayout swatches = find(find(PenToolbar.class), FrameLayout.class);
        // 3.5 widths of a 30-design-px swatch is the centre of the fourth swatch, index 3.
        tap(swatches, ScreenUtils.scaleWidthPx(30) * 3.5f, 5);   // red
        PenMenuView penMenu = find(PenMenuView.class);
        // Size at half and opacity at a quarter of their bars, before the first stroke at y 300.
        slide(penMenu.getPenSizeSeekBar(), 34, 0.5f);
        slide(penMenu.getPenOpacitySeekBar(), 34, 0.25f);
        stroke(100, 300, 700, 300);
        PaletteSwitcherView palettes = penMenu.getPaletteCv();
        // Every visible Button child of the switcher is clicked, and the test expects the HSB
        // palette to be showing afterwards.
        for (int i = 0; i < palettes.getChildCount(); i++) {
            if (palettes.getChildAt(i) instanceof Button && palettes.getChildAt(i).getVisibility() == View.VISIBLE) {
                palettes.getChildAt(i).performClick();   // the HSB tab
            }
        }
        // Hue at the middle of its bar with saturation and brightness at full; Color.HSVToColor of
        // the stored entry must then give CYAN, hue 180.
        slide(palettes.getHsbPaletteCv().getH_seekBar(), 14, 0.5f);
        slide(palettes.getHsbPaletteCv().getS_seekBar(), 14, 1f);
        slide(palettes.getHsbPaletteCv().getB_seekBar(), 14, 1f);
        stroke(100, 600, 700, 600);
        exit();
        Pen pen = PenStore.getInstance().getPen(PenStore.getInstance().getCurrentPen());
        int hsb = Color.HSVToColor(pen.getColorEntry(pen.getHsbPos()).getHsb());
        assertEquals(Color.CYAN, hsb);

        Bitmap ink = ink(note, 0);
        // The first stroke is red with an alpha of 191 ± 3, which is 255 less about a quarter of
        // 255. There is ink 4 px below the line and none 12 px below, which bounds the half width
        // that the size bar set.
        assertEquals(Color.RED & 0xffffff, ink.getPixel(400, 300) & 0xffffff);
        assertEquals(191, Color.alpha(ink.getPixel(400, 300)), 3);
        assertTrue(inked(ink, 400, 304));
        assertFalse(inked(ink, 400, 312));
        // The second stroke, at y 600, takes the HSB colour.
        assertEquals(hsb & 0xffffff, ink.getPixel(400, 600) & 0xffffff);

        // The board saves the pens when it closes; the next start reads them.
        PenStore.getInstance().save(RuntimeEnvironment.getApplication());
        PageScreen.prepare();
        open();
        stroke(100, 900, 700, 900);
        exit();
        ink = ink(note, 0);
        // The stroke after the fresh start matches the second stroke's colour and the first one's
        // opacity and width, so these came back from pen_data.json.
        assertEquals(hsb & 0xffffff, ink.getPixel(400, 900) & 0xffffff);
        assertEquals(191, Color.alpha(ink.getPixel(400, 900)), 3);
        assertTrue(inked(ink, 400, 904));
    }

    /** The eraser's "All Clear" asks first, then empties the page. */
    @Test
    public void clearAllEmptiesThePageAfterItsConfirm() throws Exception {
        NoteDocument note = note(true, 1);
        open();
        stroke(100, 300, 700, 300);
        menu(0);
        // The eraser's toolbar shows All Clear as its first PressableButton.
        PressableButton clear = find(find(PenToolbar.class), PressableButton.class);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals(text(ResourceIdsSecondary.msg_os7_clear), message(alert()));
        press(AlertDialog.BUTTON_POSITIVE);
        exit();
        // The line at y 300 is gone from the saved page.
        assertFalse(inked(ink(note, 0), 400, 300));
    }

    /** A two-finger spread from 200 to 400 px around the screen's centre. */
    private void pinch() {
        long t = SystemClock.uptimeMillis();
        // Each row is an action and the half distance between two fingers at (400 ± half, 640):
        // the first finger down at 100, the second finger down, a move out to 200, the second
        // finger up, then the first. Pointer index 1 goes into the action's bits from 8 up.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100},
                {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_POINTER_UP | (1 << 8), 200}, {MotionEvent.ACTION_UP, 200}};
        for (int[] step : steps) {
            // ACTION_DOWN and ACTION_UP carry one pointer and the other steps carry two; each
            // event comes 10 ms after the one before.
            int count = step[0] == MotionEvent.ACTION_DOWN || step[0] == MotionEvent.ACTION_UP ? 1 : 2;
            MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                ids[i] = new MotionEvent.PointerProperties();
                ids[i].id = i;
                ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                at[i] = new MotionEvent.PointerCoords();
                at[i].x = 400 + (i == 0 ? -step[1] : step[1]);
                at[i].y = 640;
            }
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, step[0], count, ids, at, 0, 0, 1, 1, 0, 0,
                    InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** The magnifier, pulled to the top, presses the zoom item it shows; a spread zooms, and strokes land where they show. */
    @Test
    public void magnifierTurnsZoomOnAndStrokesLandWhereTheZoomedPageShows() throws Exception {
        NoteDocument note = note(true, 1);
        open();
        MagnifierView magnifier = find(MagnifierView.class);
        long t = SystemClock.uptimeMillis();
        // Grabbed at its foot and pulled 166 px right, 1150 px up: at the top it magnifies menu items 10 and 11.
        magnifier.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 80, 0));
        magnifier.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 216, -1070, 0));
        magnifier.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 216, -1070, 0));
        // The tap at (37, 51) inside the moved magnifier hits the zoom item it shows, which
        // selects menu item 10.
        tap(magnifier, 37, 51);
        assertTrue(find(MenuBar.class).isMenuItemSelected(10));

        // The spread doubles the fingers' distance, then menu 10 is tapped before a stroke from x
        // 300 to 500 at y 640.
        pinch();
        menu(10);
        stroke(300, 640, 500, 640);
        exit();
        Bitmap ink = ink(note, 0);
        // Unzoomed, the line would cover x 300 to 500 and ink both 330 and 440; ink at 440 with
        // none at 330 shows the stroke was mapped through the zoom.
        assertTrue(inked(ink, 440, 640));
        assertFalse(inked(ink, 330, 640));
    }

    /** Next and previous on the menu bar and the volume keys move through the pages; next on the last page adds one. */
    @Test
    public void menuAndVolumeKeysMoveThroughThePagesAndNextAddsOneAtTheEnd() throws Exception {
        // Two pages: next goes to index 1, and next on the last page adds a third one and saves
        // it, which idleUntil waits for.
        NoteDocument note = note(false, 2);
        String second = note.getPageId(1);
        open();
        menu(8);
        assertEquals(1, PageActivity.getCurrentPageIndex(activity));
        menu(8);
        idleUntil(() -> PageActivity.getCurrentPageIndex(activity) == 2);
        assertEquals(3, new NoteDocument(note.getNoteId()).getPageCount());
        menu(7);
        assertEquals(1, PageActivity.getCurrentPageIndex(activity));
        // Volume up goes back a page and volume down goes forward, as previous and next do.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, PageActivity.getCurrentPageIndex(activity));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, PageActivity.getCurrentPageIndex(activity));
        // The test's own NoteDocument also reports index 1, the second page, as current.
        assertEquals(second, note.getPageId(note.getCurrentIndex()));
    }

    private void key(int code) {
        // A down and then an up make one key press, after which the looper runs what the key
        // queued.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    private void tool(int item) {
        // Tool box items used here: 2 PDF import, 3 templates, 4 delete page, 5 add page.
        tap(find(ToolBoxView.class).getChildAt(item), 5, 5);
    }

    /** The tool box adds a page after the current one and deletes the current page once confirmed. */
    @Test
    public void toolBoxAddsAPageAndDeletesItOnceConfirmed() throws Exception {
        NoteDocument note = note(true, 2);
        String second = note.getPageId(1);
        open();
        // Add puts a blank page after index 0 and moves to it, so the former second page becomes
        // third.
        tool(5);
        idleUntil(() -> PageActivity.getCurrentPageIndex(activity) == 1);
        NoteDocument saved = new NoteDocument(note.getNoteId());
        assertEquals(3, saved.getPageCount());
        assertEquals(second, saved.getPageId(2));

        tool(4);
        // Button 1 of the delete dialog cancels and the count stays 3. Button 0 confirms and
        // removes the current new page, which brings the second page back to index 1.
        buttons(ShadowDialog.getLatestDialog()).get(1).performClick();
        assertEquals(3, new NoteDocument(note.getNoteId()).getPageCount());
        tool(4);
        buttons(ShadowDialog.getLatestDialog()).get(0).performClick();
        saved = new NoteDocument(note.getNoteId());
        assertEquals(2, saved.getPageCount());
        assertEquals(second, saved.getPageId(1));
        // No tool action is left pending after the delete.
        assertEquals(LectureMenuController.ToolAction.NONE, PageActivity.getControlBar(activity).getPendingAction());
    }

    /** Picks template item (0..12) in the tool box's template dialog and presses OK. */
    private void template(int item) throws InterruptedException {
        tool(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SwipePageView templates = find(dialog.getWindow().getDecorView(), SwipePageView.class);
        // Templates are laid out three to a block. A swipe from x 400 to 100 is retried until the
        // block holding item / 3 is showing; item 10, for example, needs blocks 1 to 3 in turn.
        for (int block = 1; block <= item / 3; block++) {
            final int target = block;
            idleUntil(() -> {
                long t = SystemClock.uptimeMillis();
                for (int i = 0; i < 4; i++) {
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    templates.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 * i, action, 400 - 100 * i, 50, 0));
                }
                return templates.getCurrentBlockIndex() >= target;
            });
        }
        int cell = ScreenUtils.scaleWidthPx(122);
        // The x is the centre of column item % 3, with cells 122 design px wide and 48 px gaps;
        // item 10 is column 1, x = 170 + 61 = 231 design px before scaling. The tap repeats until
        // the view reports a selection, and button 0 is OK.
        int x = (cell + ScreenUtils.scaleWidthPx(48)) * (item % 3) + cell / 2;
        idleUntil(() -> {
            tap(templates, x, 10);
            return templates.getSelectedPosition() >= 0;
        });
        buttons(dialog).get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String style(NoteDocument note) throws Exception {
        // The file name of the saved background path, after its last '/'.
        String path = new NoteDocument(note.getNoteId()).getPageSummary(0).getBackgroundPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A page takes a template of its own orientation and refuses the other. */
    @Test
    public void templatesOfThePagesOrientationAreTakenOthersRefused() throws Exception {
        NoteDocument note = note(true, 1);
        open();
        // Item 1 gives style_02 on a portrait note; item 9 is refused with the portrait message,
        // and the page keeps style_02.
        template(1);
        // Waits until the activity's page jump dialog is no longer showing before the saved style
        // is read.
        idleUntil(() -> !PageActivity.getPageJumpDialog(activity).isShowing());
        assertEquals("style_02", style(note));
        template(9);
        assertEquals(text(ResourceIdsSecondary.portraitTemplateMessage), message(alert()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("style_02", style(note));
        assertEquals(LectureMenuController.ToolAction.NONE, PageActivity.getControlBar(activity).getPendingAction());
        exit();

        // The second, landscape note is opened with open(1), and its item 10 gives style_11.
        NoteDocument wide = NoteStorage.createNote("Wide", ResourceIdsPrimary.firstLandscapeTemplate, true);
        open(1);
        template(10);
        idleUntil(() -> !PageActivity.getPageJumpDialog(activity).isShowing());
        assertEquals("style_11", style(wide));
    }

    /** Menu 6: the thumbnail dialog, once its grid shows count pages. */
    private SylaVikView thumbnails(int count) throws InterruptedException {
        // Menu 6 shows a ThumbPickerDialog. The poll keeps the grid of the last such dialog still
        // showing and returns once that grid has count cells.
        menu(6);
        SylaVikView[] grid = {null};
        idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ThumbPickerDialog && dialog.isShowing()) {   // the last one shown wins
                    grid[0] = find(dialog.getWindow().getDecorView(), SylaVikView.class);
                }
            }
            return grid[0] != null && grid[0].getChildCount() == count;
        });
        return grid[0];
    }

    /** A touch on the grid at (dx, dy) inside a cell. */
    private static void touchCell(SylaVikView grid, int cell, int dx, int dy, int action) {
        View view = grid.getChildAt(cell);
        long t = SystemClock.uptimeMillis();
        // Coordinates are the cell's left and top in the grid plus (dx, dy).
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.getLeft() + dx, view.getTop() + dy, 0));
    }

    private static void tapCell(SylaVikView grid, int cell, int dx, int dy) {
        touchCell(grid, cell, dx, dy, MotionEvent.ACTION_DOWN);
        touchCell(grid, cell, dx, dy, MotionEvent.ACTION_UP);
        // 200 ms pass after the tap, so the grid's delayed reactions to it run.
        idle(200);
    }

    /** In the thumbnail dialog a page is previewed (opened), deleted once confirmed, and moved. */
    @Test
    public void thumbnailDialogOpensDeletesAndMovesPages() throws Exception {
        NoteDocument note = note(true, 4);
        String[] pages = {note.getPageId(0), note.getPageId(1), note.getPageId(2), note.getPageId(3)};
        open();
        stroke(100, 300, 700, 300);
        tapCell(thumbnails(4), 0, 20, 80);   // the page shown: nothing is left waiting
        assertEquals(LectureMenuController.ToolAction.NONE, PageActivity.getControlBar(activity).getPendingAction());
        // Opening cell 3 moves to the fourth page and saves the ink drawn before on page 0.
        tapCell(thumbnails(4), 3, 20, 80);
        assertEquals(3, PageActivity.getCurrentPageIndex(activity));
        assertTrue(inked(ink(note, 0), 400, 300));

        SylaVikView grid = thumbnails(4);
        View dialog = grid.getRootView();
        // The dialog's edit button is found by its label. In edit mode, the tap at (110, 5) in
        // cell 1 asks to delete that page, and button 0 confirms.
        for (Button edit : all(dialog, Button.class)) {
            if (edit.getText().toString().equals(text(ResourceIdsSecondary.editText))) {
                edit.performClick();
            }
        }
        idle(100);
        tapCell(grid, 1, 110, 5);
        buttons(ShadowDialog.getLatestDialog()).get(0).performClick();
        idle(100);
        assertEquals(List.of(pages[0], pages[2], pages[3]), new NoteDocument(note.getNoteId()).getPageIds());
        assertEquals(3, grid.getAdapter().getCount());

        // Cell 0 held down for 650 ms starts a drag; moving it to the right edge of the last cell
        // and lifting puts that page last.
        touchCell(grid, 0, 20, 80, MotionEvent.ACTION_DOWN);
        idle(650);
        View last = grid.getChildAt(2);
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, last.getRight() - 10, last.getTop() + 80, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, last.getRight() - 10, last.getTop() + 80, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(pages[2], pages[3], pages[0]), new NoteDocument(note.getNoteId()).getPageIds());
        // The page shown before, pages[3], is still the current one after the move.
        assertEquals(pages[3], note.getPageId(PageActivity.getCurrentPageIndex(activity)));
    }

    /** In the open thumbnail dialog: select mode, the given pages checked (all, if none given), the option as given, Confirm. */
    private void selectForExport(SylaVikView grid, boolean option, int... cells) {
        // The buttons are collected once from the dialog root, before select mode; a label that
        // matches no button in that list is not pressed.
        List<Button> buttons = all(grid.getRootView(), Button.class);
        press(buttons, ResourceIdsSecondary.selectText);
        idle(100);
        // With no cells given, Select All checks every page.
        if (cells.length == 0) {
            press(buttons, ResourceIdsSecondary.selectAllText);
        }
        for (int cell : cells) {
            tapCell(grid, cell, 20, 80);
        }
        if (option) {
            press(buttons, ResourceIdsSecondary.optionText);
        }
        press(buttons, ResourceIdsSecondary.confirmText);
    }

    private static void press(List<Button> buttons, int label) {
        // Every button whose text equals the label is clicked, then the main looper runs.
        for (Button button : buttons) {
            if (button.getText().toString().equals(text(label))) {
                button.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Whether the latest dialog is up and shows the text. */
    private static boolean latestDialogSays(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // False while no dialog has been shown or the latest one is closed; otherwise true when
        // any TextView in it shows the string.
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        for (TextView view : all(dialog.getWindow().getDecorView(), TextView.class)) {
            if (view.getText().toString().equals(text(id))) {
                return true;
            }
        }
        return false;
    }

    /** Answers the folder picker with the folder and names the export. */
    private void pick(File folder, String name) {
        // The folder picker must be the next started activity, and its result is the folder's Uri.
        // The name dialog's child 1 then takes the name, and child 2 confirms it.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderDocuments.install(folder)));
        ShadowLooper.idleMainLooper();
        ViewGroup nameDialog = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) nameDialog.getChildAt(1)).setText(name);
        nameDialog.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void exportTo(File folder, String name) throws InterruptedException {
        pick(folder, name);
        // Export runs until the done message shows in the latest dialog.
        idleUntil(() -> latestDialogSays(ResourceIdsSecondary.export_done_message));
    }

    /** Opens an exported archive as the player does. */
    private static NoteDocument exported(File archive, boolean secure) throws Exception {
        // Extraction works in the player's storage mode. The first note folder found there is
        // loaded, then the player's notes are deleted and the default mode restored, so one test
        // can call this twice.
        AppStorage.setMode(AppStorage.StorageMode.PLAYER);
        NoteManager manager = NoteManager.getInstance();
        assertEquals(DownloadResult.ResultCode.OK, secure ? manager.extractSecure(archive.getPath())
                : manager.extractDefault(archive.getPath()));
        File[] notes = AppStorage.getNotesRoot().listFiles();
        // The copy is built before its folder is deleted.
        NoteDocument copy = new NoteDocument(notes[0].getName());
        AppStorage.deleteRecursively(AppStorage.getNotesRoot());
        AppStorage.setMode(AppStorage.StorageMode.DEFAULT);
        return copy;
    }

    /** Checked pages go to the picked folder: as one plain .ntb, or with this device and a date, one .ntb a page. */
    @Test
    public void checkedPagesExportToThePickedFolderWithAndWithoutADate() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        folder.mkdirs();
        note(true, 3);
        open();
        // Pages 0 and 2 with no option, OK, named Week1: this gives one Week1.ntb with two pages
        // and no device text.
        selectForExport(thumbnails(3), false, 0, 2);
        press(AlertDialog.BUTTON_POSITIVE);
        exportTo(folder, "Week1");

        // Pages 1 and 2 with the option: the first radio group's first choice exports all, and the
        // second group's second choice sets an expiry date. DatePicker months start at 0, so 2030,
        // 0, 15 is saved as 2030/1/15.
        selectForExport(thumbnails(3), true, 1, 2);
        ViewGroup options = (ViewGroup) alert().getWindow().getDecorView();
        find(options, RadioGroup.class).getChildAt(0).performClick();   // export all: Yes
        all(options, RadioGroup.class).get(1).getChildAt(1).performClick();   // set an expiry date
        find(options, DatePicker.class).updateDate(2030, 0, 15);
        press(AlertDialog.BUTTON_POSITIVE);
        exportTo(folder, "Week2");

        NoteDocument plain = exported(new File(folder, "Week1.ntb"), false);
        assertEquals(2, plain.getPageCount());
        assertFalse(plain.hasText(true));
        // With the option, each page goes into a Week2 folder as its own file, numbered from 1, so
        // cells 1 and 2 become page2 and page3.
        assertTrue(new File(folder, "Week2/Week2_page2.ntb").isFile());
        // The dated file needs secure extraction and carries this device's id and the date.
        NoteDocument dated = exported(new File(folder, "Week2/Week2_page3.ntb"), true);
        assertEquals(1, dated.getPageCount());
        assertEquals(NoteStorage.DEVICE_ID, dated.getText(true));
        assertEquals("2030/1/15", dated.getLastDate());
    }

    /** A note locked to another device's serial exports at most 5 pages, and always with its own date. */
    @Test
    public void lockedNoteExportsAtMostFivePagesWithItsDate() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        folder.mkdirs();
        NoteDocument note = note(true, 6);
        // The serial text is locked to another device, the other text holds this device's id, and
        // the date lies far ahead.
        note.setText("0123456789abcdef", true);
        note.setText(NoteStorage.DEVICE_ID, false);
        note.setLastDate("2099/1/1");
        note.writeJson();
        open();
        // With all six pages selected, the alert formats the limit 5 with the count 6, and no
        // folder picker starts.
        selectForExport(thumbnails(6), false);
        assertEquals(String.format(text(ResourceIdsSecondary.exportPageLimitFormat), 5, 6), message(alert()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        press(AlertDialog.BUTTON_POSITIVE);

        selectForExport(thumbnails(6), false, 0, 1, 2, 3, 4);
        exportTo(folder, "Five");
        long size = new File(folder, "Five.ntb").length();
        // Page 6 exported under the same name is refused with file_exists_message, and the first
        // file's size does not change.
        selectForExport(thumbnails(6), false, 5);
        pick(folder, "Five");
        assertEquals(text(ResourceIdsSecondary.file_exists_message), message(alert()));
        assertEquals(size, new File(folder, "Five.ntb").length());
        // The kept file opens through secure extraction with its five pages and the note's own
        // date.
        NoteDocument copy = exported(new File(folder, "Five.ntb"), true);
        assertEquals(5, copy.getPageCount());
        assertEquals("2099/1/1", copy.getLastDate());
    }

    static String action(int code, double sx, double sy, String... values) {
        // The rectangle spans 0.1 of the width and 0.05 of the height from (sx, sy); each value
        // becomes value1, value2 and so on in order, encoded.
        StringBuilder xml = new StringBuilder("<Action code=\"" + code + "\" name=\"a\" sx=\"" + sx + "\" sy=\"" + sy
                + "\" ex=\"" + (sx + 0.1) + "\" ey=\"" + (sy + 0.05) + "\" shape=\"0\" useDefaultImg=\"true\"");
        for (int i = 0; i < values.length; i++) {
            xml.append(" value" + (i + 1) + "=\"" + DownloadResult.encodeValue(values[i]) + "\"");
        }
        return xml.append("/>").toString();
    }

    /** A lecture for printed dot paper, as an import leaves it: page addresses, fixed page bounds and the page actions. */
    private static NoteDocument paperNote(int pages, String pageActions) throws Exception {
        NoteDocument note = note(true, pages);
        File dat = AppStorage.findNoteFile(note.getNoteId());
        // The saved note file is decoded to JSON and given page addresses, isFB and page bounds of
        // 800 × 1280 with no margin, the same size as the test's screen. It is then written back
        // as plain note.json beside it.
        JSONObject json = new JSONObject(DownloadResult.decode(new String(Files.readAllBytes(dat.toPath()), StandardCharsets.UTF_8)));
        json.put("startAddress64", "1884628193382400").put("stopAddress64", "1884628193382401").put("isFB", true)
                .put("pgWidth", 800).put("pgHeight", 1280).put("pgMarginX", 0).put("pgMarginY", 0);
        Files.write(new File(dat.getParentFile(), "note.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // The global web link at (0.8, 0.9) counts on both pages, while the given page actions
        // belong to the first page only.
        Files.write(new File(dat.getParentFile(), "fbActions.xml").toPath(), ("<VelsaZoActions><GlobalActions>"
                + action(1002, 0.8, 0.9, "http://example.org/help") + "</GlobalActions><PageActions ID=\"" + note.getPageId(0)
                + "\">" + pageActions + "</PageActions></VelsaZoActions>").getBytes(StandardCharsets.UTF_8));
        // The storage database is reloaded so the activity reads the rewritten files.
        NoteStorage.reloadDatabase();
        return note;
    }

    /** The links layer shows the page's actions; links open in the browser view, the content server is asked, tools are picked. */
    @Test
    public void pageActionsShowAndRun() throws Exception {
        File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
        new File(served, "content").mkdirs();
        Files.write(new File(served, "content/7.html").toPath(), "<p>7</p>".getBytes(StandardCharsets.UTF_8));
        // The StandInServer serves the files under served for user and pw, and the
        // edulecture.server property points the app at it. The finally block clears the property
        // and stops the server even when an assertion fails.
        StandInServer server = new StandInServer(served, "user", "pw");
        server.start(0);
        System.setProperty("edulecture.server", server.address());
        try {
            // Four page actions plus the global one make five items on page 0.
            NoteDocument note = paperNote(2, action(1002, 0.1, 0.3, "http://example.org/notes") + action(1003, 0.4, 0.3, "7")
                    + action(1003, 0.7, 0.3, "8") + action(300, 0.1, 0.5, "pen", "#ff0000"));
            open();
            ActionItemsView links = find(ActionItemsView.class);
            assertEquals(View.VISIBLE, links.getVisibility());
            assertEquals(5, links.getTotalActionItemCount());
            // Menu 11 hides the links layer, and a second tap shows it again.
            menu(11);
            assertEquals(View.INVISIBLE, links.getVisibility());
            menu(11);
            menu(8);   // the second page has only the note's own action
            assertEquals(1, links.getTotalActionItemCount());
            menu(7);
            assertEquals(5, links.getTotalActionItemCount());
            assertEquals(View.VISIBLE, links.getVisibility());

            // As fractions of 800 × 1280, (120, 416) is (0.15, 0.325), inside the link at x
            // 0.1–0.2, y 0.3–0.35. x 360 and x 600 hit content actions 7 and 8, and (120, 672), at
            // y 0.525, hits the pen action.
            tap(links, 120, 416);
            WebView web = find(WebView.class);
            assertEquals("http://example.org/notes", shadowOf(web).getLastLoadedUrl());
            activity.onBackPressed();
            assertNull(find(BrowserView.class));

            tap(links, 360, 416);
            idleUntil(() -> find(WebView.class) != null);
            // Content 7 is loaded from the server after a request naming the user and the index;
            // content 8 has no file there, so the not-found alert shows.
            assertEquals(server.address() + "/content/7.html", shadowOf(find(WebView.class)).getLastLoadedUrl());
            assertTrue(server.requests().contains("/sd_data_view.asp?user_id=user&sd_con_idx=7"));
            activity.onBackPressed();
            tap(links, 600, 416);
            idleUntil(() -> alert() != null && alert().isShowing());
            assertEquals(text(ResourceIdsSecondary.content_not_found), message(alert()));
            press(AlertDialog.BUTTON_POSITIVE);

            // Pen block 3 is picked first, so the pen action's switch to pen 0 in #ff0000 shows in
            // the next stroke's red.
            tap(find(PenBlockView.class).getChildAt(3), 5, 5);
            tap(links, 120, 672);
            assertEquals(0, PenStore.getInstance().getCurrentPen());
            stroke(100, 900, 700, 900);
            exit();
            assertEquals(Color.RED & 0xffffff, ink(note, 0).getPixel(400, 900) & 0xffffff);
        } finally {
            System.clearProperty("edulecture.server");
            server.stop();
        }
    }

    /** The back key's exit saves the page, keeps its number and leaves for the board. */
    @Test
    public void exitSavesThePageAndReturnsToTheBoard() throws Exception {
        NoteDocument note = note(true, 2);
        open();
        menu(8);
        stroke(100, 500, 700, 500);
        // Back opens the same exit dialog as Home. After OK the page is saved, and the stored page
        // number is the one-based 2.
        activity.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil(activity::isFinishing);
        controller.pause().stop().destroy();

        assertTrue(inked(ink(note, 1), 400, 500));
        assertEquals(2, NotePreferences.getInstance().getInt(note.getNoteIdString()));
        // No activity is started; the page only finishes, back to the board.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** After a finger stroke the menu bar is back: a touch on the screen where Home stands opens the exit. */
    @Test
    public void menuBarComesBackWhenTheStrokeEnds() throws Exception {
        note(true, 1);
        open();
        stroke(100, 500, 700, 500);
        int[] home = new int[2];
        // A tap on the decor view at Home's window position, after the stroke, opens the exit
        // dialog, which shows that the menu bar takes touches again.
        find(MenuBar.class).getMenuTable().get(9).getLocationInWindow(home);
        tap(activity.getWindow().getDecorView(), home[0] + 5, home[1] + 5);
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil(activity::isFinishing);
    }

    /** Turning the device and back keeps the screen, its page and the ink not yet saved. */
    @Test
    public void rotationKeepsThePage() throws Exception {
        NoteDocument note = note(true, 2);
        // A stored page number of 2 opens index 1.
        NotePreferences.getInstance().putInt(note.getNoteIdString(), 2);
        open();
        stroke(100, 500, 700, 500);
        RuntimeEnvironment.setQualifiers("+land");
        // The same activity object after the change shows that it was not recreated; the page view
        // is given a landscape surface size before the checks.
        controller.configurationChange();
        NoteView page = find(NoteView.class);
        shadowOf(page).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 800);

        assertSame(activity, controller.get());
        assertEquals(1, PageActivity.getCurrentPageIndex(activity));
        // The stroke is still unsaved but kept. Turning back and exiting saves it to page 1.
        assertTrue(page.isModified());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        shadowOf(page).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 1280);
        exit();
        assertTrue(inked(ink(note, 1), 400, 500));
    }

    /** The tool box's PDF import puts the PDF's pages after the current page; a cancelled pick changes nothing. */
    @Test
    public void importedPdfPagesGoAfterTheCurrentPage() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        folder.mkdirs();
        // writeSlides puts a PDF in the folder; with the note's two pages, the import leaves four,
        // so the PDF adds two.
        NotePdfTest.writeSlides(new File(folder, "slides.pdf"));
        NoteDocument note = note(true, 2);
        List<String> pages = new ArrayList<>(note.getPageIds());
        open();
        tool(2);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", picker.getType());
        // A cancelled pick leaves no tool action pending.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(LectureMenuController.ToolAction.NONE, PageActivity.getControlBar(activity).getPendingAction());

        tool(2);
        // The folder is installed so that the document Uri for slides.pdf resolves to the file
        // written above.
        FolderDocuments.install(folder);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(FolderDocuments.document("slides.pdf")));
        idleUntil(() -> PageActivity.getControlBar(activity).getPendingAction() == LectureMenuController.ToolAction.NONE);
        NoteDocument saved = new NoteDocument(note.getNoteId());
        assertEquals(4, saved.getPageCount());
        assertEquals(pages.get(0), saved.getPageId(0));
        // The imported pages take indexes 1 and 2, with backgrounds that are not styles. The
        // former second page moves to index 3, and the current page is index 1, with previous
        // enabled.
        assertEquals(pages.get(1), saved.getPageId(3));
        assertFalse(saved.getPageSummary(1).isStyleBackground());
        assertFalse(saved.getPageSummary(2).isStyleBackground());
        assertEquals(1, PageActivity.getCurrentPageIndex(activity));
        assertTrue(find(MenuBar.class).isMenuItemEnabled(7));
    }
}
