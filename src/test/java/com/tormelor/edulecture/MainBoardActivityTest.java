/*
 * Drives MainBoardActivity under Robolectric through its home-screen jobs: folder and note
 * creation, the settings drawer, the notice popup, the Send & Play picker, intent-driven launch
 * tasks, rotation, Back handling and saving pens on destroy. Each test begins from prepare(),
 * which resets storage through PageScreen.prepare(), deletes the notices file and clears
 * AppState.penManager; setUp then wipes the HOME_SETTING preferences the board reads and writes.
 * start() builds a new activity with a USER_ID extra and drains the main looper, so a second start
 * in one test sees whatever the first left in storage and preferences. Views are reached through
 * all(), a depth-first collector, and button(), a label match, while dialogs come from
 * Robolectric's latest-dialog shadows.
 */
package com.tormelor.edulecture;

import static com.rallavio.lib.streaming.PenEvents.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.image.DeviceStorage;
import app.importer.HomeMenuView;
import app.importer.ImportDialog;
import app.importer.NoticeView;
import app.login.LoginSettingDialog;
import app.note.NoteDatabase;
import app.note.NoteDocument;
import app.note.NoteItem.ItemType;
import app.note.NotePdfTest;
import app.note.NoteStorage;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.storage.NoteManager;
import app.ui.BoardPanel;
import app.ui.ItemGridView;
import app.ui.PaletteView;
import app.util.ScreenUtils;
import app.velsazo.VelsaZoView;
import feature.AppState;
import feature.TouchTransform;
import server.StandInServer;

/** The home board's own jobs: its buttons, drawer, notice popup, launch tasks and lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class MainBoardActivityTest {
    /**
     * Controller of the most recent start(); configurationChange and destroy act on it, so a later
     * start() changes which activity those calls reach.
     */
    private ActivityController<MainBoardActivity> controller;
    private MainBoardActivity activity;
    /**
     * The board's HOME_SETTING preferences, through which tests seed flags such as NEW_NOTICE and
     * read back TOUCH_HELPER and NEW_NOTICE_ALERT_SHOW.
     */
    private SharedPreferences home;

    /** What the start screen leaves for the board: PageScreen.prepare()'s, no notice file and no pen manager. */
    public static Context prepare() throws Exception {
        Context context = PageScreen.prepare();
        // With no notices file there is nothing to pop up at start, so tests that expect no popup
        // rely on this; notice() writes a new file when one is wanted.
        DeviceStorage.noticesFile.delete();
        // Clearing the static pen manager keeps one set by an earlier test from carrying over into
        // the next board.
        AppState.penManager = null;
        return context;
    }

    /** The pen flags are static: later tests start with no pen on. */
    @After
    public void penOff() {
        // The drawer's first row takes its label from this flag, which
        // drawerOpensNoticesLoginAndFlipBook sets to true.
        TouchTransform.drawing = false;
    }

    @Before
    public void setUp() throws Exception {
        // Opened on the context prepare() returns, the same named store the activity opens.
        home = prepare().getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE);
        // commit writes synchronously, unlike apply, so the activity built next reads no leftover
        // keys.
        home.edit().clear().commit();
    }

    private MainBoardActivity start(Intent intent) {
        // setClass fills in the component on the caller's own intent, so launch-task extras the
        // test put there are kept.
        intent.setClass(RuntimeEnvironment.getApplication(), MainBoardActivity.class);
        // setup() takes the activity through create, start, resume and visible; every start
        // carries USER_ID "user", which launchTaskOpensANoteAtAPage expects back on the
        // PageActivity intent.
        controller = Robolectric.buildActivity(MainBoardActivity.class, intent.putExtra("USER_ID", "user")).setup();
        activity = controller.get();
        // Running due main-looper work here lets start-up jobs such as the notice popup or a
        // launch task begin before the test looks.
        idle(0);
        return activity;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every post due by then, so
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Adds view and then its descendants in pre-order to found and returns that same list, so
     * indexes such as rows.get(3) follow the layout's child order; isInstance also matches
     * subclasses, so Buttons count as TextViews.
     */
    private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private <T extends View> T find(Class<T> type) {
        // Searches only from the activity window's decor view; a dialog has its own window, so
        // dialog contents are searched from that dialog's decor view instead.
        return PageScreen.find(activity.getWindow().getDecorView(), type);
    }

    /** A top button by its label. */
    private View button(String label) {
        // Returns the first TextView, Buttons included, whose text equals label exactly; a missing
        // label fails the test with the label as its message.
        for (TextView view : all(activity.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (label.equals(view.getText().toString())) {
                return view;
            }
        }
        throw new AssertionError(label);
    }

    private static String latestMessage() {
        // Message of the most recently created AlertDialog, which is where the board reports
        // outcomes such as a missing note or no network.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Uri shared(File file) {
        // Makes a content URI through the app's FileProvider authority, packageName plus
        // .fileprovider, the form a document picker hands back.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    /** New Folder saves a named folder and shows it; an empty name gives "noname"; not while a folder is open. */
    @Test
    public void newFolderIsSavedAndShown() throws Exception {
        start(new Intent());
        ItemGridView cells = find(ItemGridView.class);
        button("New Folder").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        PageScreen.find(dialog.getWindow().getDecorView(), EditText.class).setText("Lectures");
        // The dialog's first Button confirms the typed name; idle(100) then lets the dialog close
        // and the grid refresh.
        all(dialog.getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(0).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals(1, cells.getChildCount());
        // Reloading from storage shows the folder was persisted, not only drawn.
        NoteDatabase db = NoteStorage.reloadDatabase();
        assertEquals(ItemType.PACK, db.getItemType(0));
        assertEquals("Lectures", db.getPack(0).getPackName());

        button("New Folder").performClick();
        // Confirming with the name left empty stores the second folder as noname, at index 1 after
        // Lectures.
        all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(0).performClick();
        assertEquals("noname", NoteStorage.reloadDatabase().getPack(1).getPackName());

        // In the list, inside a folder, New Folder only says so.
        BoardPanel board = find(BoardPanel.class);
        ((FrameLayout) board.getChildAt(0)).getChildAt(6).performClick();
        // Child 6 of the board's first frame switched the board to its list, a PaletteView;
        // clicking row 0 opens the Lectures folder.
        PaletteView list = find(PaletteView.class);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(board.isFolderOpen());
        button("New Folder").performClick();
        // TextView 1 of the dialog holds its message; the item count staying at 2 shows no folder
        // was added.
        assertEquals(activity.getString(ResourceIdsSecondary.editModeMessage),
                all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()).get(1).getText().toString());
        assertEquals(2, NoteStorage.reloadDatabase().getItemCount());
    }

    /** New Note, the note mode, a PDF picked with the browse button becomes a note. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newNoteFromAPickedPdf() throws Exception {
        start(new Intent());
        button("New Note").performClick();
        ListView modes = PageScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The New Note dialog offers exactly two modes; row 0 opens the ImportDialog.
        assertEquals(2, modes.getAdapter().getCount());
        modes.performItemClick(modes.getChildAt(0), 0, 0);
        ImportDialog dialog = (ImportDialog) ShadowDialog.getLatestDialog();
        List<Button> buttons = all(dialog.getWindow().getDecorView(), Button.class, new ArrayList<Button>());

        // Button 0 is browse: it starts an ACTION_OPEN_DOCUMENT picker for a result, and
        // receiveResult returns the shared PDF as the picked document.
        buttons.get(0).performClick();
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File pdf = NotePdfTest.writeSlides(new File(activity.getExternalFilesDir(null), "Slides.pdf"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(shared(pdf)));
        // The name field is filled from the file name, Slides.pdf giving Slides.
        assertEquals("Slides", PageScreen.find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        // Button 1 starts the import; its progress dialog is taken now because the wait below ends
        // on the grid reaching one cell, not on the dialog.
        buttons.get(1).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        ItemGridView cells = find(ItemGridView.class);
        idleUntil(() -> cells.getChildCount() == 1);

        // The progress message reads 100.0% at its end once the import is done.
        assertTrue(shadowOf(progress).getMessage().toString().endsWith(" 100.0%"));
        NoteDocument note = NoteStorage.reloadDatabase().getNote(0);
        assertEquals("Slides", note.getNoteName());
        assertEquals(2, note.getPageCount());
        // The imported note's page resource is style_10, and assertDrawnPages then checks its two
        // rendered pages at the window width.
        assertTrue(note.getPageResource().endsWith(":drawable/style_10"));
        NotePdfTest.assertDrawnPages(note, ScreenUtils.windowWidth, 0, false, true);
    }

    /** The drawer's labels and touch helper, its notices clear the dot, login settings open, the flip book's link downloads. */
    @Test
    public void drawerOpensNoticesLoginAndFlipBook() throws Exception {
        // The first start saves the touch helper off on a large screen; the drawer reads it at the next start.
        start(new Intent());
        // The key's default here is true, so reading false proves the first start wrote it.
        assertFalse(home.getBoolean("TOUCH_HELPER", true));
        // Seeding NEW_NOTICE before the second start makes the dot beside Settings visible.
        home.edit().putBoolean("NEW_NOTICE", true).commit();
        start(new Intent());
        // The dot is the second child of the Settings button's parent.
        View dot = ((ViewGroup) button("Settings").getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, dot.getVisibility());
        HomeMenuView menu = find(HomeMenuView.class);
        // Rows are collected once, in tree order; this test uses 0 for the pen label, 3 touch
        // helper, 4 login settings, 5 flip book and 6 notices.
        List<Button> rows = all(menu, Button.class, new ArrayList<Button>());
        // Set before opening so row 0 shows the drawing-on label; penOff() resets the flag after
        // the test.
        TouchTransform.drawing = true;
        button("Settings").performClick();
        assertTrue(menu.isMenuOpen());
        assertEquals(activity.getString(ResourceIdsSecondary.drawingOnLabel), rows.get(0).getText().toString());
        // Tapping row 3 turns the helper on, saving true and relabelling the row.
        rows.get(3).performClick();
        assertTrue(home.getBoolean("TOUCH_HELPER", false));
        assertEquals(activity.getString(ResourceIdsSecondary.touchHelperOnLabel), rows.get(3).getText().toString());
        // Row 6 shows the notices inside the drawer; idle(200) gives time for exactly one
        // NoticeView to be added.
        rows.get(6).performClick();
        idle(200);
        assertEquals(1, all(menu, NoticeView.class, new ArrayList<NoticeView>()).size());
        // Two Back presses are needed to leave the notices and the drawer; idle(500) lets the
        // drawer finish closing, and the dot is hidden because the notices were read.
        activity.onBackPressed();
        activity.onBackPressed();
        idle(500);
        assertFalse(menu.isMenuOpen());
        assertEquals(View.INVISIBLE, dot.getVisibility());

        button("Settings").performClick();
        // Row 4 opens LoginSettingDialog, dismissed so it does not lie over the next steps.
        rows.get(4).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginSettingDialog);
        ShadowDialog.getLatestDialog().dismiss();

        File served = new File(activity.getCacheDir(), "served");
        served.mkdirs();
        // The server serves the served directory with these credentials; start(0) is paired with
        // address() for the URL, so no port is hard-coded.
        StandInServer server = new StandInServer(served, "user", "pw");
        server.start(0);
        try {
            button("Settings").performClick();
            rows.get(5).performClick();
            VelsaZoView book = find(VelsaZoView.class);
            WebView web = (WebView) book.getChildAt(0);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "velsazo://open?link=" + Uri.encode(server.address() + "/Missing.lec") + "&id=-999");
            // The download shows its progress in a dialog of its own.
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        } finally {
            // Stopping in finally frees the server even if the wait times out.
            server.stop();
        }
        // After the failed download the flip book view has been removed and the board shows
        // fileNotFoundMessage.
        assertTrue(all(activity.getWindow().getDecorView(), VelsaZoView.class, new ArrayList<VelsaZoView>()).isEmpty());
        assertEquals(activity.getString(ResourceIdsSecondary.fileNotFoundMessage), latestMessage());
    }

    /** The flip book needs a network; without one it only says so. */
    @Test
    public void flipBookWithoutNetworkSaysSo() {
        start(new Intent());
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        // With both Wi-Fi and mobile info cleared, the shadow ConnectivityManager reports no
        // network.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        button("Settings").performClick();
        // Row 5 is the flip book; with no network it only shows noNetworkMessage and adds no
        // VelsaZoView.
        all(find(HomeMenuView.class), Button.class, new ArrayList<Button>()).get(5).performClick();
        assertEquals(activity.getString(ResourceIdsSecondary.noNetworkMessage), latestMessage());
        assertTrue(all(activity.getWindow().getDecorView(), VelsaZoView.class, new ArrayList<VelsaZoView>()).isEmpty());
    }

    /**
     * Writes two notices, Update dated by the argument and Old dated 2019-01-02, so the popup must
     * choose Update as the newest; Update's body holds literal backslash-n pairs, a tab, a
     * bracketed marker and a trailing space and newline, which the popup is expected to turn into
     * a real newline and trim.
     */
    private static void notice(String date) throws Exception {
        Files.write(DeviceStorage.noticesFile.toPath(), ("<Notices><Notice title=\"Update\" date=\"" + date + "\">"
                + "\\n\t[\uc911\uc694] New pens\\nsupported \n</Notice><Notice title=\"Old\" date=\"2019-01-02\">Hi</Notice>"
                + "</Notices>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Today minus days as yyyy-MM-dd in Locale.US, the date form the notices file uses; daysAgo(0)
     * is today.
     */
    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    /** The newest notice pops up at start, its marker in red, until "don't show again" is ticked. */
    @Test
    public void noticePopsUpUntilToldNotTo() throws Exception {
        notice(daysAgo(0));
        start(new Intent());
        // The popup is the latest AlertDialog after start; NEW_NOTICE_ALERT_SHOW at 1 records one
        // showing.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals(1, home.getInt("NEW_NOTICE_ALERT_SHOW", 0));
        List<TextView> texts = all(popup.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>());
        // TextView 1 is the header, title then two spaces then date; TextView 2 is the body.
        assertEquals("Update  " + daysAgo(0), texts.get(1).getText().toString());
        Spanned body = (Spanned) texts.get(2).getText();
        assertEquals("[\uc911\uc694] New pens\nsupported", body.toString());
        // The first four characters, the bracketed marker, carry exactly one ForegroundColorSpan.
        assertEquals(1, body.getSpans(0, 4, ForegroundColorSpan.class).length);

        // Ticking the toggle before OK raises the counter to 2, after which a new start shows
        // nothing: the latest AlertDialog is still the old popup.
        PageScreen.find(popup.getWindow().getDecorView(), ToggleButton.class).performClick();
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(2, home.getInt("NEW_NOTICE_ALERT_SHOW", 0));
        start(new Intent());
        assertEquals(popup, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A notice seen once comes again only while it is less than a week old. */
    @Test
    public void seenNoticeComesAgainOnlyWithinAWeek() throws Exception {
        // Seeding the counter at 1 marks the notice as seen once; a three-day-old notice still
        // pops up, a ten-day-old one does not, and the counter ends at 2.
        home.edit().putInt("NEW_NOTICE_ALERT_SHOW", 1).commit();
        notice(daysAgo(3));
        start(new Intent());
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        popup.dismiss();
        notice(daysAgo(10));
        start(new Intent());
        assertEquals(popup, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, home.getInt("NEW_NOTICE_ALERT_SHOW", 0));
    }

    /** A picked lecture can be sent through the share chooser or played; another file only sent. */
    @Test
    public void pickedLectureIsSentOrPlayed() throws Exception {
        start(new Intent());
        File file = new File(activity.getExternalFilesDir(null), "Course.lec");
        Files.write(file.toPath(), "lecture".getBytes(StandardCharsets.UTF_8));
        // Content URI of the written lecture, the same value the send intent must carry later.
        Uri uri = shared(file);
        button("Send & Play").performClick();
        // Send & Play starts an ACTION_OPEN_DOCUMENT picker; receiveResult feeds the chosen URI
        // back to the board.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The message names the picked file, Course.lec, taken from the URI.
        assertEquals(activity.getString(ResourceIdsSecondary.sendPlayMessage, "Course.lec"), latestMessage());
        // The positive button sends: the board wraps an ACTION_SEND carrying the URI as
        // EXTRA_STREAM in a chooser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The same pick again; this time the neutral button plays, starting PlayerActivity with
        // IS_PLAY_WITH_URI, the file name and the URI as data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("IS_PLAY_WITH_URI", false));
        assertEquals("Course.lec", play.getStringExtra("FILE_NAME_OR_PATH"));
        assertEquals(uri, play.getData());

        File pdf = new File(activity.getExternalFilesDir(null), "Slides.pdf");
        Files.write(pdf.toPath(), "slides".getBytes(StandardCharsets.UTF_8));
        // A .pdf pick hides the neutral play button, so only sending is offered.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(shared(pdf)));
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    /** A launch task downloads a lecture from the server and imports it as a new note. */
    @Test
    public void launchTaskDownloadsAndImportsALecture() throws Exception {
        NoteDocument note = NoteStorage.createNote("Course", ResourceIdsPrimary.styleFirst, false);
        // A second blank page gives the note two pages, and writeJson saves it before the export
        // reads it.
        note.appendBlankPage("two");
        note.writeJson();
        File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
        served.mkdirs();
        Activity exporter = Robolectric.buildActivity(Activity.class).setup().get();
        // exportPlain writes the note as Course.lec into the served directory through a separate
        // plain activity, before the board exists.
        NoteManager.getInstance().exportPlain(exporter, note, null, new File(served, "Course.lec").getPath(), 0, 1);
        StandInServer server = new StandInServer(served, "user", "pw");
        server.start(0);
        try {
            // EXT_TASK DOWNLOAD_AND_CREATE_NOTE with FILE_DOWNLOAD_LINK makes the board download
            // at start; the grid grows to two cells, the original note and the import.
            start(new Intent().putExtra("EXT_TASK", "DOWNLOAD_AND_CREATE_NOTE")
                    .putExtra("FILE_DOWNLOAD_LINK", server.address() + "/Course.lec"));
            ItemGridView cells = find(ItemGridView.class);
            idleUntil(() -> cells.getChildCount() == 2);
        } finally {
            server.stop();
        }
        NoteDocument imported = NoteStorage.reloadDatabase().getNote(1);
        assertEquals("Course", imported.getNoteName());
        assertEquals(2, imported.getPageCount());
        // The import gets its own note id rather than the exported note's.
        assertFalse(imported.getNoteId().equals(note.getNoteId()));
    }

    /** A launch task opens a note at a page; a note that isn't here gives its message. */
    @Test
    public void launchTaskOpensANoteAtAPage() throws Exception {
        NoteDocument note = NoteStorage.createNote("Paper", ResourceIdsPrimary.styleFirst, false);
        // OPEN_FROM_FUNNY_LANG with a known NOTE_ID makes the board start PageActivity at once at
        // PAGE_NO.
        start(new Intent().putExtra("EXT_TASK", "OPEN_FROM_FUNNY_LANG").putExtra("NOTE_ID", note.getNoteIdString())
                .putExtra("PAGE_NO", 2));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(note.getNoteIdString(), page.getStringExtra("SELECTED_NOTE_ID"));
        assertEquals(2, page.getIntExtra("START_PAGE_NUM", 0));
        // On this path both index extras are -99.
        assertEquals(-99, page.getIntExtra("CURRENTNOTEINDEX", 0));
        assertEquals(-99, page.getIntExtra("SELECTED_PACK_INDEX", 0));
        assertEquals("user", page.getStringExtra("USER_ID"));

        start(new Intent().putExtra("EXT_TASK", "OPEN_FROM_FUNNY_LANG").putExtra("NOTE_ID", "not-here").putExtra("PAGE_NO", 2));
        // An unknown id starts no activity and shows noteNotFoundMessage instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(ResourceIdsSecondary.noteNotFoundMessage), latestMessage());
    }

    /** Whether white, the colour of the board's labels, reads on the board as drawn (at its foot, below the cells). */
    private boolean whiteReads() {
        View root = activity.getWindow().getDecorView();
        // The whole decor view is drawn into an ARGB bitmap, which renders real pixels only under
        // the native graphics mode the calling test enables.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // Samples the pixel two in from the bottom-left corner; 4.5 is the WCAG AA contrast ratio
        // for normal text.
        return ColorUtils.calculateContrast(Color.WHITE, screen.getPixel(2, screen.getHeight() - 2)) >= 4.5;
    }

    /** Rotation moves the buttons, white labels read in both; Back leaves edit mode, closes the drawer, then finishes; closing saves the pens. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotationBackAndClose() throws Exception {
        // One saved note gives the grid a cell to long-press later.
        NoteStorage.createNote("One", ResourceIdsPrimary.styleFirst, false);
        start(new Intent());
        View folder = button("New Folder");
        View note = button("New Note");
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(100);
        // In landscape New Note sits above New Folder at the same left; in portrait they share a
        // top, New Folder to the left.
        assertEquals(folder.getLeft(), note.getLeft());
        assertTrue(note.getTop() < folder.getTop());
        assertTrue(whiteReads());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        idle(100);
        assertEquals(folder.getTop(), note.getTop());
        assertTrue(folder.getLeft() < note.getLeft());
        assertTrue(whiteReads());

        ItemGridView cells = find(ItemGridView.class);
        View cell = cells.getChildAt(0);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getBottom() - 10;
        // A down near the cell's bottom held past the long-press timeout plus 600 ms, then an up,
        // puts the board into selection.
        long now = SystemClock.uptimeMillis();
        cells.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(ViewConfiguration.getLongPressTimeout() + 600);
        cells.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        BoardPanel board = find(BoardPanel.class);
        assertTrue(board.isSelecting());
        // Back order: the first press ends selection, the next closes the open drawer, and only a
        // press with neither finishes the activity.
        activity.onBackPressed();
        assertFalse(board.isSelecting());
        button("Settings").performClick();
        activity.onBackPressed();
        assertFalse(find(HomeMenuView.class).isMenuOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        File pens = new File(activity.getExternalFilesDir(null), "pen_data.json");
        // Deleting pen_data.json and then destroying a fresh board checks that closing writes the
        // pens file again.
        pens.delete();
        start(new Intent());
        controller.destroy();
        assertTrue(pens.isFile());
    }

    /** A notice whose text is only blanks and newlines pops up with an empty body. */
    @Test
    public void blankNoticePopsUpEmpty() throws Exception {
        // The body holds only escaped newlines and spaces, so after escapes become newlines and
        // the text is trimmed nothing is left, yet the popup still shows.
        Files.write(DeviceStorage.noticesFile.toPath(), ("<Notices><Notice title=\"Blank\" date=\"" + daysAgo(0)
                + "\">\\n \\n </Notice></Notices>").getBytes(StandardCharsets.UTF_8));
        start(new Intent());
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        List<TextView> texts = all(popup.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>());
        assertEquals("", texts.get(2).getText().toString());
    }
}
