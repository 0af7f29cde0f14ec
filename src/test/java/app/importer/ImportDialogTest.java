/*
 * Covers the note-making and import dialog with Robolectric. It makes blank notes by typing a
 * title and tapping a style in the swipe grid, imports exported lecture archives, follows a
 * download that lets a refused lecture import, and checks the record settings and the clearing of
 * a picked file. Each result is checked through the listener calls collected in registered,
 * through files on disk and through a database reloaded from storage. Views are found by their
 * order in a depth-first walk of the dialog window, so the indices used depend on the dialog
 * layouts.
 */
package app.importer;

import static app.storage.NoteManagerTest.date;
import static com.rallavio.lib.streaming.PenEvents.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.download.DownloadResult;
import app.image.DeviceStorage;
import app.note.NoteDatabase;
import app.note.NoteDocument;
import app.note.NoteItem.ItemType;
import app.note.NoteStorage;
import app.note.RecordSettings;
import app.note.SegmentRegistry;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.storage.AppStorage;
import app.storage.FolderDocuments;
import app.storage.NoteManager;
import app.ui.ItemData;
import app.util.Delays;
import app.util.ScreenUtils;
import com.tormelor.edulecture.view.SwipePageView;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ImportDialogTest {
    private Activity activity;
    /**
     * One entry per onRegister call, in the form "TYPE title pageCount"; the tests compare its
     * string form and watch its size to learn when a note was added.
     */
    private final List<String> registered = new ArrayList<String>();
    /**
     * The note id passed to onOpenNote, checked when an archive's note already exists.
     */
    private String opened;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoteStorage.init();
        ScreenUtils.initDisplayMetrics(activity);
        ScreenUtils.initWindowMetrics(activity);
    }

    /**
     * The flag is passed on to the dialog; with true, the note made is registered as NOTE_BOOK.
     * onCancel is left empty because no test cancels.
     */
    private ImportDialog dialog(boolean ntb) {
        ImportDialog dialog = new ImportDialog(activity, NoteDatabase.getInstance(), ntb);
        dialog.setListener(new ImportDialog.ImportListener() {
            @Override
            public void onOpenNote(String noteId) {
                opened = noteId;
            }

            @Override
            public void onRegister(ItemData.ItemType type, String title, int pageCount) {
                registered.add(type + " " + title + " " + pageCount);
            }

            @Override
            public void onCancel() {
            }
        });
        return dialog;
    }

    /**
     * Depth-first, each view before its children, so the position of a match in the list follows
     * the layout order that the index arguments rely on.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Returns the index-th view of that type in the dialog window. Button index 1 is the OK button
     * and 3 opens the record settings, as the tests use them.
     */
    private static <T extends View> T view(Dialog dialog, Class<T> type, int index) {
        return views(dialog.getWindow().getDecorView(), type, new ArrayList<T>()).get(index);
    }

    /** Types the title, taps a style of the grid and presses OK, as a user makes a note. */
    private void makeNote(ImportDialog dialog, String title, int block, int index) throws Exception {
        dialog.show();
        view(dialog, EditText.class, 0).setText(title);
        SwipePageView grid = view(dialog, SwipePageView.class, 0);
        grid.setCurrentBlockIndex(block);
        // Horizontal centre of the index-th thumbnail on the current page: each step is one bitmap
        // width plus a 48-unit gap scaled by ScreenUtils. With a width of 100 and an unchanged
        // gap, index 1 gives 1 * 148 + 50 = 198.
        float x = index * (grid.getBitmapWidth() + ScreenUtils.scaleInt(true, 48)) + grid.getBitmapWidth() / 2f;
        float y = grid.getBitmapHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap that selects that style.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The count is taken before OK so the wait below ends only on the registration this note
        // makes.
        int before = registered.size();
        view(dialog, Button.class, 1).performClick();
        idleUntil(() -> registered.size() > before);
    }

    /** Opens an archive as the board does with a downloaded lecture; returns when the import ended. */
    private void importArchive(File archive) throws Exception {
        int before = registered.size();
        // The alert shown before the import is kept so that a new alert can be told apart from it.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        dialog(false).showForPath(archive.getPath());
        // The progress dialog is an AlertDialog too; an error shows a plain one.
        idleUntil(() -> registered.size() > before || (ShadowAlertDialog.getLatestAlertDialog() != alert
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        // The task status must be left at 2000 whether the import registered a note or showed an
        // error.
        assertEquals(2000, Delays.taskStatus);
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Blank notes from a portrait style, a landscape style and as a notebook, read back from their files. */
    @Test
    public void blankNotesFromEachKindOfStyle() throws Exception {
        // Block 0 index 0 gives the portrait style_01, and block 3 index 0 gives the landscape
        // style_10, as the checks below confirm.
        makeNote(dialog(false), "Portrait", 0, 0);
        makeNote(dialog(false), "Landscape", 3, 0);
        makeNote(dialog(true), "Book", 0, 1);
        assertEquals("[NOTE Portrait 1, NOTE Landscape 1, NOTE_BOOK Book 1]", registered.toString());

        // The database is read back from storage, so these checks cover what was written to disk
        // and not only the state in memory.
        NoteDatabase db = NoteStorage.reloadDatabase();
        assertEquals(3, db.getItemCount());
        NoteDocument portrait = db.getNote(0);
        NoteDocument landscape = db.getNote(1);
        NoteDocument book = db.getNote(2);
        assertTrue(portrait.getPageResource().endsWith(":drawable/style_01"));
        assertFalse(portrait.getPage(0).isHorizontal());
        assertTrue(landscape.getPageResource().endsWith(":drawable/style_10"));
        assertTrue(landscape.getPage(0).isHorizontal());
        assertEquals(ItemType.NOTE_BOOK, db.getItemType(2));
        assertTrue(book.isNotebookMode());
        assertEquals("Book", book.getNoteName());

        assertTrue(new File(AppStorage.getNoteDir(portrait.getNoteId()), "note.dat").isFile());
        File page = AppStorage.getPageDir(UUID.fromString(portrait.getPageId(0)));
        assertTrue(new File(page, "page.json").isFile());
        assertTrue(new File(page, "OLEvents.json").isFile());
        assertTrue(new File(page, "image/drawImage.dat").isFile());
        // The page's record file is named with a wav_ prefix.
        assertTrue(portrait.getPage(0).getRecordFile().getName().startsWith("wav_"));
        // The notebook's page has no OLEvents.json, unlike the portrait note's page checked above.
        assertFalse(new File(AppStorage.getPageDir(UUID.fromString(book.getPageId(0))), "OLEvents.json").exists());
        assertTrue(AppStorage.getBoardFile().isFile());
    }

    /** Without a style picked, OK only asks for one. */
    @Test
    public void okWithoutAStyleMakesNoNote() {
        ImportDialog dialog = dialog(false);
        dialog.show();
        // No style was tapped, so OK only shows the style-not-selected message and the database
        // stays empty.
        view(dialog, Button.class, 1).performClick();
        assertEquals(activity.getString(ResourceIdsSecondary.styleNotSelectedMessage), latestMessage());
        assertEquals(0, NoteDatabase.getInstance().getItemCount());
    }

    /** Exported lectures come back as new notes; one made for another device is refused. */
    @Test
    public void exportedLecturesImportAsNewNotes() throws Exception {
        // A two-page note to export; the second page is appended and the JSON rewritten before any
        // export reads it.
        NoteDocument note = NoteStorage.createNote("Lecture", ResourceIdsPrimary.styleFirst, false);
        note.appendBlankPage("two");
        note.writeJson();
        NoteManager manager = NoteManager.getInstance();
        File plain = new File(activity.getCacheDir(), "Plain.lec");
        File mine = new File(activity.getCacheDir(), "Mine.lec");
        File other = new File(activity.getCacheDir(), "Other.lec");
        manager.exportPlain(activity, note, null, plain.getPath(), 0, 1);
        // One archive is encrypted for this device's serial and one for a different serial, so
        // that the third import must be refused.
        manager.exportEncrypted(activity, note, null, mine.getPath(), DeviceStorage.getSerial(), date(30), 1);
        manager.exportEncrypted(activity, note, null, other.getPath(), "0a0b0c0d0e0f1011", date(30), 1);

        importArchive(plain);
        importArchive(mine);
        // On failure the message shows the latest alert text, or an empty string when no alert
        // exists, to explain why the imports did not register. The plain archive brings back both
        // pages, while the one encrypted for this device registers one page.
        assertEquals(ShadowAlertDialog.getLatestAlertDialog() == null ? "" : latestMessage(), "[NOTE Plain 2, NOTE Mine 1]", registered.toString());
        importArchive(other);
        assertEquals(activity.getString(ResourceIdsSecondary.noPermissionMessage, "LEC"), latestMessage());

        NoteDatabase db = NoteStorage.reloadDatabase();
        // Three items: the original note and the two imported ones. The refused archive adds
        // nothing.
        assertEquals(3, db.getItemCount());
        NoteDocument imported = db.getNote(1);
        // An import gets a fresh note id and is not merged into the exported note.
        assertFalse(imported.getNoteId().equals(note.getNoteId()));
        assertEquals("Plain", imported.getNoteName());
        assertEquals(2, imported.getPageCount());
        assertEquals(DeviceStorage.getSerial(), db.getNote(2).getText(true));
        // The import folder is empty or absent, so no unpacked files are left after the imports.
        assertEquals(0, AppStorage.getImportDir().exists() ? AppStorage.getImportDir().list().length : 0);
    }

    /** A lecture refused on import is downloaded, which registers this device, and then imports. */
    @Test
    public void downloadedLectureImportsOnceRegistered() throws Exception {
        NoteDocument note = NoteStorage.createNote("Lecture", ResourceIdsPrimary.styleFirst, false);
        File served = new File(activity.getCacheDir(), "served");
        served.mkdirs();
        File lecture = new File(served, "Course.lec");
        NoteManager.getInstance().exportEncrypted(activity, note, null, lecture.getPath(), "0a0b0c0d0e0f1011", date(30), 0);
        // Encrypted for another serial, the lecture is first refused, as the message check shows.
        importArchive(lecture);
        assertEquals(activity.getString(ResourceIdsSecondary.noPermissionMessage, "LEC"), latestMessage());

        StandInServer server = new StandInServer(served, "user", "pw");
        server.start(0);
        // A one-element array lets the callback hand the file back, because the anonymous class
        // can only capture effectively final locals.
        final File[] downloaded = new File[1];
        try {
            // The download uses the same user name the server was started with, and onError is
            // ignored, so the wait below ends only when a file arrives.
            NoteManager.getInstance().downloadAndImport(activity, server.address() + "/Course.lec", -999, "user",
                    new NoteManager.ImportCallback() {
                        @Override
                        public void onResult(boolean hasPassword, File file) {
                            downloaded[0] = file;
                        }

                        @Override
                        public void onError(DownloadResult.ResultCode code, String message) {
                        }
                    });
            idleUntil(() -> downloaded[0] != null);
        } finally {
            // The server is stopped before the import, so the import below reads only the
            // downloaded file.
            server.stop();
        }
        importArchive(downloaded[0]);
        assertEquals("[NOTE Course 1]", registered.toString());
        // The imported note's text holds this device's serial, so the same lecture that was
        // refused before now imports.
        assertEquals(DeviceStorage.getSerial(), NoteDatabase.getInstance().getNote(1).getText(false));
    }

    /** An archive whose note is already on the board offers to open that note instead. */
    @Test
    public void alreadyImportedArchiveOpensTheExistingNote() throws Exception {
        NoteDocument note = NoteStorage.createNote("Paper", ResourceIdsPrimary.styleFirst, false);
        File archive = new File(activity.getCacheDir(), "Paper.lec");
        NoteManager.getInstance().exportPlain(activity, note, null, archive.getPath(), 0);
        // The archive is opened with its fixed password so a file can be added beside the note's
        // note.dat entry.
        ZipFile zip = new ZipFile(archive, "DEFAULT_ARCHIVE_PASSWORD".toCharArray());
        String noteDir = null;
        for (FileHeader header : zip.getFileHeaders()) {
            // The folder prefix of note.dat is kept, in the form "Notes/<id>/".
            if (header.getFileName().endsWith("note.dat")) noteDir = header.getFileName().replace("note.dat", "");
        }
        File actions = new File(activity.getCacheDir(), "fbActions.xml");
        Files.write(actions.toPath(), "<VelsaZoActions version=\"1\"><GlobalActions/></VelsaZoActions>".getBytes());
        ZipParameters params = new ZipParameters();
        params.setFileNameInZip(noteDir + "fbActions.xml");
        zip.addFile(actions, params);
        // The board registers every dot-paper note at start.
        String id = noteDir.substring("Notes/".length(), noteDir.length() - 1);
        SegmentRegistry.getInstance().addSegment(id, true, 100, 200);

        dialog(false).showForPath(archive.getPath());
        // The looper is idled so that the already-imported alert has been shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(ResourceIdsSecondary.alreadyImportedMessage), latestMessage());
        // Confirming the alert opens the existing note by id, and the item count of 1 shows that
        // nothing was imported.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, opened);
        assertEquals(1, NoteDatabase.getInstance().getItemCount());
    }

    /** The dialog's record settings are saved to REC_SETTING and used for the next note. */
    @Test
    public void recordSettingsAreSavedAndUsed() throws Exception {
        ImportDialog dialog = dialog(false);
        dialog.show();
        view(dialog, Button.class, 3).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Every TextView is searched, and the entries reading 44100 or Stereo are clicked.
        for (TextView choice : views(settings.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (choice.getText().toString().equals("44100") || choice.getText().toString().equals("Stereo")) {
                choice.performClick();
            }
        }
        // Its OK button comes first after the radio buttons.
        List<Button> buttons = views(settings.getWindow().getDecorView(), Button.class, new ArrayList<Button>());
        // RadioButton is a Button subclass, so the radio buttons come first in this list and push
        // the OK button to this index. For example, with three sample rates the index is 3 + 2 + 2
        // = 7.
        buttons.get(RecordSettings.sampleRates.length + 2 + 2).performClick();
        // A new RecordSettings loads from storage, which proves the choices were saved and are not
        // only held by the dialog.
        RecordSettings saved = new RecordSettings();
        saved.load(activity);
        assertEquals(44100, saved.getSampleRate());
        assertEquals(2, saved.getChannels());

        // makeNote shows the same dialog again, so the next note is made after the settings were
        // saved.
        dialog.dismiss();
        makeNote(dialog, "Stereo", 0, 0);
        assertEquals(44100, NoteDatabase.getInstance().getNote(0).getAudioFormat().getSampleRate());
        assertEquals(2, NoteDatabase.getInstance().getNote(0).getAudioFormat().getChannels());
    }

    /** A file picked and then cleared leaves a blank note of the style picked, not the file's note. */
    @Test
    public void clearedFileMakesABlankNote() throws Exception {
        NoteDocument note = NoteStorage.createNote("Lecture", ResourceIdsPrimary.styleFirst, false);
        note.appendBlankPage("two");
        note.writeJson();
        File picked = new File(activity.getCacheDir(), "picked");
        picked.mkdirs();
        NoteManager.getInstance().exportPlain(activity, note, null, new File(picked, "Plain.lec").getPath(), 0, 1);
        // Makes the picked folder's files available, so that document() can return a reference to
        // Plain.lec.
        FolderDocuments.install(picked);

        ImportDialog dialog = dialog(false);
        dialog.show();
        dialog.importFromUri(FolderDocuments.document("Plain.lec"));
        // The clear button beside the file name.
        view(dialog, ImageView.class, 0).performClick();
        // After the file is cleared, the note made has one page, so it is the blank style note and
        // not the two-page note from the file.
        makeNote(dialog, "Blank", 0, 0);
        assertEquals("[NOTE Blank 1]", registered.toString());
    }
}
