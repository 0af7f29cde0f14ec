/*
 * Drives the home screen's board through Robolectric. setUp writes a note, a notebook and a folder
 * to storage, starts the main activity, and picks out the board, its grid and the grid's cell
 * view. Gestures are raw MotionEvents sent to whichever ItemGridView cells points at, with the
 * main looper advanced by fixed times so long-press, click and layout callbacks run. point finds a
 * cell's part by hit-testing every pixel, so taps land on that part however the cell is laid out.
 * Results are read back from the reloaded note database, from started intents and from the latest
 * dialogs.
 */
package app.ui;

import static com.tormelor.edulecture.PageScreen.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.download.DownloadResult.ResultCode;
import app.image.DeviceStorage;
import app.note.NoteDatabase;
import app.note.NoteDocument;
import app.note.NoteItem.ItemType;
import app.note.NotePack;
import app.note.NoteStorage;
import app.note.RecordSettings;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.storage.AppStorage;
import com.tormelor.edulecture.MainBoardActivity;
import com.tormelor.edulecture.MainBoardActivityTest;
import com.tormelor.edulecture.PageActivity;
import com.rallavio.lib.streaming.PenEvents;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class BoardPanelTest {
    /**
     * Rebuilt by unreadableNoteKeepsItsRow, so later lookups in that test go through this field.
     */
    private Activity activity;
    private BoardPanel board;
    /**
     * Child 1 of the board; its gridView and model are the board's own cells and item list.
     */
    private BoardView grid;
    /** The grid the gestures go to: the board's, or the open folder's. */
    private ItemGridView cells;
    /**
     * The first note created, kept so its directory and id can be found after it is moved or
     * renamed.
     */
    private NoteDocument one;

    /** Notes "One" and notebook "Two", then "Folder", as board.json holds them; the home screen shows them. */
    @Before
    public void setUp() throws Exception {
        // Storage is prepared before the notes are created; the creation order fixes positions 0,
        // 1 and 2, which the tests tap as One, Two and Folder.
        MainBoardActivityTest.prepare();
        one = NoteStorage.createNote("One", ResourceIdsPrimary.styleFirst, false);
        NoteStorage.createNote("Two", ResourceIdsPrimary.styleFirst, true);
        NoteStorage.createFolder("Folder");
        // Reloaded so that the activity built next reads the three new items.
        NoteStorage.reloadDatabase();
        activity = Robolectric.buildActivity(MainBoardActivity.class).setup().get();
        board = find(activity.getWindow().getDecorView(), BoardPanel.class);
        // The board's children by position: 0 is the toolbar frame, 1 this grid and 2 the list.
        grid = (BoardView) board.getChildAt(1);
        cells = grid.gridView;
        // Lets the first layout pass run, so cells have bounds before point scans them.
        idle();
    }

    /** The page screen's start from a tap on a cell: {folder index, note index}. */
    private int[] opened() {
        // getNextStartedActivity consumes the intent, so a later call sees only a later start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), intent.getComponent().getClassName());
        // The default 9 matches none of the expected values, so a missing extra fails the
        // comparison instead of passing.
        return new int[] {intent.getIntExtra("SELECTED_PACK_INDEX", 9), intent.getIntExtra("CURRENTNOTEINDEX", 9)};
    }

    /** Runs what is due, and the next layout pass. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void touch(View view, int action, Point p) {
        // Both stamps are the current uptime; a hold's length comes only from the looper time that
        // passes between calls.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p.x, p.y, 0));
    }

    /** The middle of a cell's part, in the grid's coordinates. */
    private Point point(int position, ItemView.ClickTarget target) {
        ItemView cell = (ItemView) cells.getChildAt(position);
        Rect area = null;
        // Grows a rectangle over every pixel whose hit target matches; for a part covering x 10 to
        // 30 and y 5 to 15 the centre is (20, 10).
        for (int y = 0; y < cell.getHeight(); y++) {
            for (int x = 0; x < cell.getWidth(); x++) {
                if (cell.getHitTarget(x, y) == target) {
                    if (area == null) {
                        area = new Rect(x, y, x, y);
                    }
                    area.union(x, y);
                }
            }
        }
        // Fails with the target and position named when no pixel of the cell hits that part.
        assertTrue(target + " on cell " + position, area != null);
        // The cell-local centre is shifted by the cell's offset, because the events go to the
        // grid, not to the cell.
        return new Point(cell.getLeft() + area.centerX(), cell.getTop() + area.centerY());
    }

    private void tap(int position, ItemView.ClickTarget target) {
        Point p = point(position, target);
        touch(cells, MotionEvent.ACTION_DOWN, p);
        touch(cells, MotionEvent.ACTION_UP, p);
        // 200 ms lets the click, and any dialog or activity start it posts, run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Holds a cell for the system long press (a drag in edit mode) or a longer one (edit mode on/off). */
    private Point press(int position, ItemView.ClickTarget target, long extra) {
        Point p = point(position, target);
        touch(cells, MotionEvent.ACTION_DOWN, p);
        // Looper time past the long press timeout fires the long press; extra adds 200 ms in drag
        // and 600 ms in enterEditMode on top of it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + extra));
        return p;
    }

    /** Drags a cell's icon to a point: a cell's middle is a drop target, its left edge an insert slot. */
    private void drag(int from, Point p) {
        // The hold starts on the icon, then one move and an up at the destination; idle lets the
        // drop and its save finish.
        press(from, ItemView.ClickTarget.ITEM_BMP, 200);
        touch(cells, MotionEvent.ACTION_MOVE, p);
        touch(cells, MotionEvent.ACTION_UP, p);
        idle();
    }

    private void enterEditMode() {
        // Holds the first cell's label for long press plus 600 ms, then releases at the same
        // point.
        Point p = press(0, ItemView.ClickTarget.ITEM_LABEL, 600);
        touch(cells, MotionEvent.ACTION_UP, p);
        idle();
    }

    /** Confirms the convert question and waits for the conversion thread's done message. */
    private void convert() throws InterruptedException {
        // Captured before the click, so the wait can tell the result dialog apart from the
        // question.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String done = activity.getString(ResourceIdsSecondary.CONVERT_DONE);
        // Polls until a newer alert dialog exists whose message is the done text.
        PenEvents.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != question
                && done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    private static View dialogChild(int i) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Child i of the frame layout inside the dialog's content view; the tests pick name
        // fields, buttons and texts by this position.
        return ((FrameLayout) ((FrameLayout) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    /** The grid shows board.json's items, a folder opens over it, and the list shows the same after the toggle. */
    @Test
    public void showsTheBoardAsGridAndList() {
        // One cell per top-level item: One, Two and Folder.
        assertEquals(3, grid.gridView.getChildCount());
        // Position 2 is the folder, so a tap opens its DragGridDialog instead of the page screen.
        tap(2, ItemView.ClickTarget.ITEM_LABEL);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DragGridDialog);

        // Dismissed so the toolbar click below reaches the board.
        ShadowDialog.getLatestDialog().dismiss();
        ((FrameLayout) board.getChildAt(0)).getChildAt(6).performClick();
        idle();
        PaletteView list = (PaletteView) board.getChildAt(2);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list shows the same three items as the grid.
        assertEquals(3, list.getChildCount());
    }

    /** A tapped note opens on the page screen; without enough free space only an alert comes. */
    @Test
    public void tappedNoteOpensWhenThereIsSpace() {
        // Position 1 is the notebook Two, at top level.
        tap(1, ItemView.ClickTarget.ITEM_BMP);
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        // Folder index -1 for a top-level note, against {0, 1} for a note inside a folder in
        // folderOpensReordersMovesOutAndDeletes.
        assertArrayEquals(new int[] {-1, 1}, opened());
        assertEquals("", intent.getStringExtra("SELECTED_NOTE_ID"));
        assertEquals("RunPageActivity", intent.getStringExtra("PAGEDEFINE"));

        // With the cache limit at its maximum the free-space check fails; finally restores the old
        // value for the tests after this one.
        long limit = DeviceStorage.cacheLimit;
        DeviceStorage.cacheLimit = Long.MAX_VALUE;
        try {
            tap(1, ItemView.ClickTarget.ITEM_BMP);
        } finally {
            DeviceStorage.cacheLimit = limit;
        }
        // No activity start is recorded, only the low-storage alert.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(ResourceIdsSecondary.lowStorageMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A long press turns edit mode on; rename, drop onto the folder, reorder and delete are saved. */
    @Test
    public void editModeRenamesMovesAndDeletes() throws Exception {
        // Taken before the delete, so the directory's absence can be checked afterwards.
        File oneDir = AppStorage.getNoteDir(one.getNoteId());
        enterEditMode();
        assertTrue(board.isSelecting());

        tap(0, ItemView.ClickTarget.RENAME);
        assertTrue(ShadowDialog.getLatestDialog() instanceof app.dialog.FileNameDialog);
        ((EditText) dialogChild(0)).setText("Renamed");
        // Confirms the name dialog; the new name is read back from reloaded storage.
        dialogChild(1).performClick();
        idle();
        assertEquals("Renamed", NoteStorage.reloadDatabase().getNote(0).getNoteName());

        // Passing over the folder and letting go below the row drops into no folder.
        Point folder = point(2, ItemView.ClickTarget.ITEM_BMP);
        // Holds Two's icon long enough to start a drag in edit mode.
        press(1, ItemView.ClickTarget.ITEM_BMP, 200);
        touch(cells, MotionEvent.ACTION_MOVE, folder);
        // 20 px below the folder cell's bottom, outside the row.
        Point below = new Point(folder.x, cells.getChildAt(2).getBottom() + 20);
        touch(cells, MotionEvent.ACTION_MOVE, below);
        touch(cells, MotionEvent.ACTION_UP, below);
        idle();
        // Still three top-level items, so nothing went into the folder.
        assertEquals(3, NoteStorage.reloadDatabase().getItemCount());

        // A drop on the folder's middle moves Two into it; the folder, now at position 1, holds it
        // as its first note.
        drag(1, folder);
        NoteDatabase db = NoteStorage.reloadDatabase();
        assertEquals(2, db.getItemCount());
        assertEquals("Two", db.getPack(1).getNote(0).getNoteName());

        View first = grid.gridView.getChildAt(0);
        // A point one px inside the first cell's left edge is its insert slot, so the folder moves
        // before One, to position 0.
        drag(1, new Point(first.getLeft() + 1, first.getTop() + first.getHeight() / 2));
        assertEquals(ItemType.PACK, NoteStorage.reloadDatabase().getItemType(0));

        // Position 1 is One after the reorder; confirming deletes it along with its directory.
        tap(1, ItemView.ClickTarget.DELETE);
        dialogChild(1).performClick();
        assertEquals(1, NoteStorage.reloadDatabase().getItemCount());
        assertFalse(oneDir.exists());
    }

    /** A note becomes a notebook; a notebook, after its record settings, a note again; the cells then draw. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void convertsNotesAndNotebooks() throws Exception {
        enterEditMode();
        // Position 0 is One, a plain note, so the question offers to make it a notebook.
        tap(0, ItemView.ClickTarget.CONVERT);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("to a notebook"));
        convert();
        assertTrue(NoteStorage.reloadDatabase().getNote(0).isNotebookMode());

        // Position 1 is Two, a notebook; the neutral button opens its record settings before the
        // conversion.
        tap(1, ItemView.ClickTarget.CONVERT);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ((RadioGroup) dialogChild(6)).check(((RadioGroup) dialogChild(6)).getChildAt(1).getId());
        // Child 7 confirms the settings once the second choice in radio group 6 is checked.
        dialogChild(7).performClick();
        idle();
        convert();
        NoteDatabase db = NoteStorage.reloadDatabase();
        assertEquals(ItemType.NOTE, db.getItemType(1));
        assertFalse(db.getNote(1).isNotebookMode());
        RecordSettings saved = new RecordSettings();
        saved.load(activity);
        // The second radio choice is saved as 2 channels.
        assertEquals(2, saved.getChannels());
        // Draws the whole grid into a bitmap of its size after both conversions; the test passes
        // if drawing throws nothing.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A folder opens over the board; a tap opens its note; its notes reorder, leave it, are renamed and deleted. */
    @Test
    public void folderOpensReordersMovesOutAndDeletes() throws Exception {
        // Items are One, Two, Folder: One goes into the folder at 2, leaving Two at 0 and the
        // folder at 1, then Two follows, so one folder holds One and Two.
        grid.model.moveItemToFolder(0, 2);
        grid.model.moveItemToFolder(0, 1);
        // Refresh and idle so the grid lays out its cells again from the changed model.
        grid.refresh();
        idle();
        tap(0, ItemView.ClickTarget.ITEM_BMP);
        DragGridDialog folder = (DragGridDialog) ShadowDialog.getLatestDialog();
        // From here cells points into the folder's grid, so tap, press and drag act inside the
        // folder.
        cells = find(folder.getWindow().getDecorView(), ItemGridView.class);
        assertEquals(2, cells.getChildCount());
        tap(1, ItemView.ClickTarget.ITEM_BMP);
        // Folder index 0, note index 1: Two, the folder's second note.
        assertArrayEquals(new int[] {0, 1}, opened());

        enterEditMode();
        View first = cells.getChildAt(0);
        // Two is dropped on One's insert slot and goes before it.
        drag(1, new Point(first.getLeft() + 1, first.getTop() + first.getHeight() / 2));
        NotePack pack = NoteStorage.reloadDatabase().getPack(0);
        assertEquals("Two", pack.getNote(0).getNoteName());

        // A point 10 px to the right of the folder grid is outside it, so One, dropped there,
        // leaves the folder and becomes top-level item 1.
        drag(1, new Point(cells.getWidth() + 10, 10));
        NoteDatabase db = NoteStorage.reloadDatabase();
        assertEquals(2, db.getItemCount());
        assertEquals(one.getNoteId(), db.getNote(1).getNoteId());
        assertEquals(1, db.getPack(0).size());

        // Position 0 in the folder is Two.
        tap(0, ItemView.ClickTarget.RENAME);
        ((EditText) dialogChild(0)).setText("Two renamed");
        dialogChild(1).performClick();
        idle();
        assertEquals("Two renamed", NoteStorage.reloadDatabase().getPack(0).getNote(0).getNoteName());
        tap(0, ItemView.ClickTarget.DELETE);
        dialogChild(1).performClick();
        idle();
        assertEquals(0, NoteStorage.reloadDatabase().getPack(0).size());
        // The model's folder item also has no children left, matching storage.
        assertEquals(0, grid.model.getItem(0).childCount);
    }

    /** An imported note that is already on the board is removed first, in a folder or at the top. */
    @Test
    public void loadFileRemovesTheExistingCopy() throws Exception {
        grid.model.moveItemToFolder(0, 2);
        // One sits in the folder at item 1; loading its id takes that copy out of the folder.
        assertEquals(ResultCode.OK, board.loadFile(one.getNoteIdString()));
        assertEquals(0, grid.model.getItem(1).childCount);
        assertEquals(0, NoteStorage.reloadDatabase().getPack(1).size());
        // A second load of the same id now reports FILE_NOT_FOUND.
        assertEquals(ResultCode.FILE_NOT_FOUND, board.loadFile(one.getNoteIdString()));
        // Two is at the top; loading it removes it there, leaving only the folder.
        assertEquals(ResultCode.OK, board.loadFile(NoteStorage.reloadDatabase().getNote(0).getNoteIdString()));
        assertEquals(1, NoteStorage.reloadDatabase().getItemCount());
    }

    /** List mode checks, deletes the checked, renames one, enters and leaves a folder; nothing checked is told. */
    @Test
    public void listModeChecksDeletesRenamesAndBacksOut() throws Exception {
        FrameLayout toolbar = (FrameLayout) board.getChildAt(0);
        PaletteView list = (PaletteView) board.getChildAt(2);
        // Child 6 switches to the list, as in showsTheBoardAsGridAndList.
        toolbar.getChildAt(6).performClick();
        toolbar.getChildAt(0).performClick();
        idle();
        // With nothing checked, child 4 brings only a message dialog, whose text is checked next.
        toolbar.getChildAt(4).performClick();
        assertEquals(activity.getString(ResourceIdsSecondary.r), ((TextView) dialogChild(1)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Checks One and Two.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);
        // Child 2, once its dialog is confirmed, deletes both checked items, leaving Folder.
        toolbar.getChildAt(2).performClick();
        dialogChild(1).performClick();
        idle();
        assertEquals(1, NoteStorage.reloadDatabase().getItemCount());
        assertEquals(1, list.getChildCount());

        // Checks Folder, now row 0, so child 4 renames it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        toolbar.getChildAt(4).performClick();
        ((EditText) dialogChild(0)).setText("Lectures");
        dialogChild(1).performClick();
        assertEquals("Lectures", NoteStorage.reloadDatabase().getPack(0).getPackName());

        assertTrue(board.exitSelection());
        // Outside selection a row click opens the folder, and child 5 shows the folder's name.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(board.isFolderOpen());
        assertEquals("Lectures", ((TextView) toolbar.getChildAt(5)).getText().toString());
        // Child 3 closes the folder.
        toolbar.getChildAt(3).performClick();
        assertFalse(board.isFolderOpen());
    }

    /** A note whose note.json lacks its fields keeps its row, so the rows after it stay on their own items; a failed delete keeps it too. */
    @Test
    public void unreadableNoteKeepsItsRow() throws Exception {
        // An empty JSON object replaces One's note.json, so the file has none of its fields.
        Files.writeString(new File(AppStorage.getNoteDir(one.getNoteId()), "note.json").toPath(), "{}");
        NoteStorage.reloadDatabase();
        // A new activity, so the board is built from the reloaded database.
        activity = Robolectric.buildActivity(MainBoardActivity.class).setup().get();
        grid = (BoardView) find(activity.getWindow().getDecorView(), BoardPanel.class).getChildAt(1);
        cells = grid.gridView;
        idle();
        NoteListModel model = grid.model;
        // The model's count and its item list agree, so Two stays at row 1.
        assertEquals(model.getCount(), model.getItems().size());
        assertEquals("Two", model.getItem(1).name);

        enterEditMode();
        tap(0, ItemView.ClickTarget.DELETE);
        dialogChild(1).performClick();
        // Deleting the unreadable One fails, so all three items remain and the rows do not shift.
        assertEquals(3, model.getCount());
        assertEquals("Two", model.getItem(1).name);
    }
}
