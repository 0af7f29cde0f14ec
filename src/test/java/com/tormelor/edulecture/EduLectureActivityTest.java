/*
 * Starts EduLectureActivity under Robolectric against a StandInServer that serves a temporary site
 * and accepts one account, then follows each launch until the activity finishes and reads the next
 * screen it started. setUp prepares note storage, writes an empty Notices.xml into the site and
 * points the app at the server through a system property. tearDown undoes that and restores the
 * storage cache limit. The helpers poll the main looper with short real sleeps, so background and
 * UI work both advance, and they count the requests the server saw. Tests cover the version 3 to 4
 * board upgrade, sign-in, notices, registration, launch intents, old-data migration and failure
 * alerts.
 */
package com.tormelor.edulecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import app.download.DownloadResult;
import app.image.DeviceStorage;
import app.login.LoginDialog;
import app.note.NoteDatabase;
import app.note.NoteDocument;
import app.note.NotePack;
import app.note.NoteStorage;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.storage.AppStorage;
import app.velsazo.VelsaZoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EduLectureActivityTest {
    /**
     * Saved so tearDown can undo lowStorageAlertExits raising the limit. The field is static, so
     * the raised value would otherwise carry into later tests.
     */
    private final long cacheLimit = DeviceStorage.cacheLimit;
    private Context context;
    private File notices;
    private StandInServer server;
    private EduLectureActivity activity;

    @Before
    public void setUp() throws Exception {
        context = NoteStorage.init();
        File site = Files.createTempDirectory("site").toFile();
        notices = new File(site, "data/Lecture/Notices.xml");
        notices.getParentFile().mkdirs();
        // The app fetches this file after sign-in. noticesFetchedAfterSignIn later deletes it so
        // the fetch fails.
        Files.write(notices.toPath(), "<Notices/>".getBytes(StandardCharsets.UTF_8));
        // This account matches the USER_ID and USER_PWD extras that signedIn adds.
        server = new StandInServer(site, "tester", "pass1234");
        server.start(0);
        // The activity is pointed at the running server through this property, which tearDown
        // clears.
        System.setProperty("edulecture.server", server.address());
    }

    @After
    public void tearDown() {
        DeviceStorage.cacheLimit = cacheLimit;
        System.clearProperty("edulecture.server");
        server.stop();
    }

    /** Starts the launcher activity with the intent, as Android does. */
    private void launch(Intent intent) {
        activity = Robolectric.buildActivity(EduLectureActivity.class, intent).setup().get();
    }

    /** The launcher's intent with the stand-in account, which signs in by itself. */
    private static Intent signedIn(String action) {
        return new Intent(action).putExtra("USER_ID", "tester").putExtra("USER_PWD", "pass1234");
    }

    /** Runs the UI thread (up to 10 s) until the app starts its next screen. */
    private Intent nextScreen() throws InterruptedException {
        // 400 rounds of a 25 ms real sleep give the 10 s bound. The loop ends early once the
        // activity is finishing, which it is after handing over to the next screen.
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            idle();
        }
        // This is null if the activity finished, or the rounds ran out, without starting anything,
        // as happens after Cancel.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void idle() throws InterruptedException {
        // The real sleep gives background threads time to progress, and idleFor then runs the
        // main-looper tasks due within the next 50 ms of the shadow clock.
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the UI thread until the sign-in dialog shows, and gives its form. */
    private FrameLayout signInForm() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown instanceof LoginDialog && shown.isShowing()) {
                    // The form is the first child of the dialog's content frame. The tests use its
                    // children by index: 1 is the id field, 2 the password, 3 the auto-login
                    // toggle, 4 sign in, 5 cancel and 6 register.
                    return (FrameLayout) ((FrameLayout) shown.findViewById(android.R.id.content)).getChildAt(0);
                }
            }
            idle();
        }
        throw new AssertionError("no sign-in dialog");
    }

    private int count(String request) {
        int n = 0;
        for (String r : server.requests()) {
            // This is a prefix match, so a request with more text after the given one still
            // counts.
            n += r.startsWith(request) ? 1 : 0;
        }
        return n;
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A board left by an older version: a note and a folder holding a note with a dot-paper address range. */
    private String[] writeVersion3Board() throws Exception {
        NoteDocument loose = NoteStorage.createNote("Loose", ResourceIdsPrimary.styleFirst, false);
        NoteDocument inner = NoteStorage.createNote("Inner", ResourceIdsPrimary.styleFirst, false);
        // The pack is saved and added to the database so that moveNoteToPack can place the Inner
        // note in it; the upgrade test later finds that note as the pack's first.
        NotePack folder = new NotePack(3, null);
        folder.setPackName("Folder");
        folder.save();
        NoteDatabase db = NoteDatabase.getInstance();
        db.addPack(folder);
        db.moveNoteToPack(1, 2);
        for (NoteDocument note : new NoteDocument[] {loose, inner}) {
            note.setDbVersion(3);
            // Both texts are set to "unknown" so the upgrade's rewrite shows. The loose note's
            // texts become NoteStorage.DEVICE_ID, while the folder note keeps "unknown" in its
            // first text.
            note.setText("unknown", true);
            note.setText("unknown", false);
            note.writeJson();
        }
        File file = AppStorage.getNoteFile(inner.getNoteId());
        // The note file is stored in DownloadResult's encoding, so after writeJson has written it,
        // it is decoded, given a start and stop address, and encoded again in place.
        JSONObject json = new JSONObject(DownloadResult.decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        json.put("startAddress64", "1000").put("stopAddress64", "2000");
        Files.write(file.toPath(), DownloadResult.encode(json.toString()).getBytes(StandardCharsets.UTF_8));
        // The database is marked version 3 and reloaded, so the launch finds an old board to
        // upgrade.
        db.setDbVersion(3);
        db.save();
        NoteStorage.reloadDatabase();
        // The returned ids let the upgrade test check which note kept its id and which got a new
        // one.
        return new String[] {loose.getNoteIdString(), inner.getNoteIdString()};
    }

    /** The first start copies the dot templates, upgrades the board to version 4, signs in and opens the board. */
    @Test
    public void firstStartUpgradesAndReachesBoard() throws Exception {
        String[] ids = writeVersion3Board();
        launch(signedIn(Intent.ACTION_MAIN));
        Intent board = nextScreen();
        assertEquals(MainBoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("tester", board.getStringExtra("USER_ID"));
        assertTrue(activity.isFinishing());
        // There is exactly one login request, because the intent's credentials sign in without the
        // form.
        assertEquals(1, count("/edu_login_v2.asp?id=tester&pwd=pass1234"));
        File templates = new File(activity.getExternalFilesDir(null), "omni_dot_template");
        assertTrue(new File(templates, "NL/paper/a4_paper/fbActions.xml").isFile());
        assertTrue(new File(templates, "PG/fbActions.xml").isFile());
        // A stored asset version of 2 goes with the templates copied above.
        assertEquals(2, prefs("HOME_SETTING").getInt("DOT_ASSET_VER", 0));

        NoteDatabase db = NoteStorage.reloadDatabase();
        assertEquals(4, db.getDbVersion());
        NoteDocument loose = db.getNote(0);
        assertEquals(ids[0], loose.getNoteIdString());
        assertEquals(4, loose.getDbVersion());
        assertEquals(NoteStorage.DEVICE_ID, loose.getText(true));
        assertEquals(NoteStorage.DEVICE_ID, loose.getText(false));
        // The folder's note lost its address range, so it was renamed and the folder lists the new id.
        NoteDocument inner = db.getPack(1).getNote(0);
        assertEquals(4, inner.getDbVersion());
        assertFalse(inner.hasAddressRange());
        assertNotEquals(ids[1], inner.getNoteIdString());
        // The renamed note keeps "unknown" in its first text and has only its second text
        // replaced.
        assertEquals("unknown", inner.getText(true));
        assertEquals(NoteStorage.DEVICE_ID, inner.getText(false));
    }

    /** A typed account signs in; with auto-login kept, the next start signs in by itself. */
    @Test
    public void typedSignInIsKeptForNextStart() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        FrameLayout form = signInForm();
        ((EditText) form.getChildAt(1)).setText("tester");
        ((EditText) form.getChildAt(2)).setText("pass1234");
        ((ToggleButton) form.getChildAt(3)).setChecked(true);
        form.getChildAt(4).performClick();
        assertEquals("tester", nextScreen().getStringExtra("USER_ID"));

        // Because sign-in was clicked with the auto-login toggle on, this bare launch reaches the
        // board without the form, and the server sees a second login.
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("tester", nextScreen().getStringExtra("USER_ID"));
        assertEquals(2, count("/edu_login_v2.asp?id=tester&pwd=pass1234"));
    }

    /** Cancel on the sign-in leaves the app. */
    @Test
    public void cancelExits() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Index 5 of the form is cancel, and one idle is enough for the click to finish the
        // activity.
        signInForm().getChildAt(5).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Notices are fetched after sign-in; only a new file raises the flag, and a failed fetch still opens the board. */
    @Test
    public void noticesFetchedAfterSignIn() throws Exception {
        launch(signedIn(Intent.ACTION_MAIN));
        assertEquals(MainBoardActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("<Notices/>", new String(Files.readAllBytes(DeviceStorage.noticesFile.toPath()), StandardCharsets.UTF_8));
        // On the first start there is no stored notices file, so the fetched one counts as new and
        // raises NEW_NOTICE.
        assertTrue(prefs("HOME_SETTING").getBoolean("NEW_NOTICE", false));

        // With the flag cleared, a second fetch of the same content must leave it false.
        prefs("HOME_SETTING").edit().putBoolean("NEW_NOTICE", false).commit();
        launch(signedIn(Intent.ACTION_MAIN));
        assertEquals(MainBoardActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertFalse(prefs("HOME_SETTING").getBoolean("NEW_NOTICE", false));

        notices.delete();
        launch(signedIn(Intent.ACTION_MAIN));
        assertEquals(MainBoardActivity.class.getName(), nextScreen().getComponent().getClassName());
        // All three launches fetched the notices, including the one that found the file gone, and
        // that launch still reached the board.
        assertEquals(3, count("/data/Lecture/Notices.xml"));
    }

    private VelsaZoView registerPage() {
        // The activity's own layout is the first child of the content frame. The register page is
        // a VelsaZoView among its children, and once it is removed this returns null.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof VelsaZoView) {
                return (VelsaZoView) root.getChildAt(i);
            }
        }
        return null;
    }

    /** Register opens the register page; the id it registers is offered at the sign-in that returns. */
    @Test
    public void registeredIdReturnsToSignIn() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        signInForm().getChildAt(6).performClick();
        idle();
        WebView web = (WebView) registerPage().getChildAt(0);
        // The register page opens with an empty user_id, because nothing was typed.
        assertEquals(server.address() + "/edu_register.asp?user_id=", shadowOf(web).getLastLoadedUrl());
        // The page reports the new account by opening its "velsazo:" address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "velsazo://registered?id=newbie");
        // The new id fills the id field and SAVE_ID is switched on, while the activity stays open
        // for the user to sign in.
        FrameLayout form = signInForm();
        assertEquals("newbie", ((EditText) form.getChildAt(1)).getText().toString());
        assertNull(registerPage());
        assertFalse(activity.isFinishing());
        assertTrue(prefs("LOGIN_SETTING").getBoolean("SAVE_ID", false));
    }

    /** A play task goes straight to the player with the intent's user; an edit and a view task reach the board with their extras. */
    @Test
    public void launchIntentsReachTheirScreens() throws Exception {
        // A play task needs no sign-in. The player gets the intent's USER_ID and link, and the
        // server sees no request.
        launch(new Intent(Intent.ACTION_VIEW).putExtra("EXT_TASK", "DOWNLOAD_AND_PLAY")
                .putExtra("FILE_DOWNLOAD_LINK", "http://127.0.0.1/a.lec").putExtra("FILE_VELSAZO_ID", 7).putExtra("USER_ID", "tester"));
        Intent player = nextScreen();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("DOWNLOAD_AND_PLAY", player.getStringExtra("EXT_TASK"));
        assertEquals("tester", player.getStringExtra("USER_ID"));
        assertEquals("http://127.0.0.1/a.lec", player.getStringExtra("FILE_DOWNLOAD_LINK"));
        assertEquals(7, player.getIntExtra("FILE_VELSAZO_ID", 0));
        assertTrue(server.requests().isEmpty());

        // ACTION_EDIT becomes the board's OPEN_FROM_FUNNY_LANG task, with NOTE_ID and PAGE_NO
        // passed on.
        launch(signedIn(Intent.ACTION_EDIT).putExtra("NOTE_ID", "note-1").putExtra("PAGE_NO", 3));
        Intent board = nextScreen();
        assertEquals("OPEN_FROM_FUNNY_LANG", board.getStringExtra("EXT_TASK"));
        assertEquals("note-1", board.getStringExtra("NOTE_ID"));
        assertEquals(3, board.getIntExtra("PAGE_NO", 0));

        // A view intent with another task keeps that task and its extras, and it reaches the board
        // after sign-in.
        launch(signedIn(Intent.ACTION_VIEW).putExtra("EXT_TASK", "DOWNLOAD_AND_CREATE_NOTE")
                .putExtra("FILE_DOWNLOAD_LINK", "http://127.0.0.1/b.lec").putExtra("FILE_VELSAZO_ID", 9));
        board = nextScreen();
        assertEquals(MainBoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("DOWNLOAD_AND_CREATE_NOTE", board.getStringExtra("EXT_TASK"));
        assertEquals("http://127.0.0.1/b.lec", board.getStringExtra("FILE_DOWNLOAD_LINK"));
        assertEquals(9, board.getIntExtra("FILE_VELSAZO_ID", 0));
    }

    /** Old data that can't be moved into place (it is on another file system) is copied there, and the start goes on. */
    @Test
    public void oldDataIsCopiedWhenItCannotBeMoved() throws Exception {
        // A directory under /dev/shm sits on a memory file system, separate from the app's files.
        // Moving the old data into DataRoot therefore fails, and the copy path is taken.
        File sdcard = Files.createTempDirectory(Paths.get("/dev/shm"), "sdcard").toFile();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        // Old data lives under the package name on external storage. DataRoot is deleted so the
        // start finds nothing in place and migrates the old data.
        File old = new File(sdcard, context.getPackageName() + "/dataFiles/old.txt");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        AppStorage.deleteRecursively(new File(context.getExternalFilesDir(null), "DataRoot"));
        launch(signedIn(Intent.ACTION_MAIN));
        assertEquals(MainBoardActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(new File(context.getExternalFilesDir(null), "DataRoot/dataFiles/old.txt").isFile());
        // After the copy, the original is removed, just as a move would leave it.
        assertFalse(old.exists());
        sdcard.delete();
    }

    /** A refused permission (phone state is asked for too) is told as such, and the alert's one button says it closes the app. */
    @Test
    public void refusedPermissionAlertSaysWhatHappens() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // The permission callback is called directly with a denial of the phone-state permission.
        activity.onRequestPermissionsResult(9001, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("phone"));
        assertEquals("Close", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /** With too little free space the upgrade stops at an alert, and its OK leaves the app for a later retry. */
    @Test
    public void lowStorageAlertExits() throws Exception {
        writeVersion3Board();
        // No amount of free space can meet a limit of Long.MAX_VALUE, so the upgrade's storage
        // check fails.
        DeviceStorage.cacheLimit = Long.MAX_VALUE;
        launch(new Intent(Intent.ACTION_MAIN));
        AlertDialog alert = null;
        // Polls until a showing alert carries the storage message; any other alert shown in the
        // meantime is passed over.
        for (int i = 0; i < 400 && alert == null; i++) {
            idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest.isShowing() && context.getString(ResourceIdsSecondary.storageAlertMessage)
                    .equals(String.valueOf(shadowOf(latest).getMessage()))) {
                alert = latest;
            }
        }
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // VERSION_CODE stays 0, the database stays at version 3 and no server request is made, so
        // the next start will try the upgrade again.
        assertEquals(0, prefs("HOME_SETTING").getInt("VERSION_CODE", -1));
        assertEquals(3, NoteStorage.reloadDatabase().getDbVersion());
        assertTrue(server.requests().isEmpty());
    }

    /** An old data path that is a file (no listing) is left alone, and the start goes on to the board. */
    @Test
    public void oldDataPathThatIsAFileIsLeftAlone() throws Exception {
        File sdcard = Files.createTempDirectory("sdcard").toFile();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        // The package's path on the fake external storage is a plain file, so there is no listing
        // to move.
        File old = new File(sdcard, context.getPackageName());
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        AppStorage.deleteRecursively(new File(context.getExternalFilesDir(null), "DataRoot"));
        launch(signedIn(Intent.ACTION_MAIN));
        assertEquals(MainBoardActivity.class.getName(), nextScreen().getComponent().getClassName());
        // The file is still there afterwards, and the temporary files are removed here because
        // nothing else deletes them.
        assertTrue(old.isFile());
        old.delete();
        sdcard.delete();
    }
}
