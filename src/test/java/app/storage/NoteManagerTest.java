/*
 * Tests NoteManager's lecture archives against a three-page note and a StandInServer that serves a
 * lectures folder. The cases cover plain and encrypted export, extraction into the player area,
 * the duplicate-import check, the last-date rule, and downloads through the server. setUp builds
 * fresh storage and the note, then starts the server and points the edulecture.server property at
 * it. tearDown clears the property and stops the server. Exports write straight into the served
 * folder, so a later download fetches them.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.download.DownloadResult.ResultCode;
import app.image.DeviceStorage;
import app.note.NoteDocument;
import app.note.NoteStorage;
import app.note.SegmentRegistry;
import app.res.ResourceIdsPrimary;
import com.rallavio.lib.streaming.PenEvents;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NoteManagerTest {
    private final NoteManager manager = NoteManager.getInstance();
    private StandInServer server;
    private File served;
    private NoteDocument note;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The activity gives the cache folder and the context passed to export and download.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoteStorage.init();
        // createNote makes one page and two blanks are appended, so the note has three pages, and
        // writeJson saves them.
        note = NoteStorage.createNote("Lecture", ResourceIdsPrimary.styleFirst, false);
        note.appendBlankPage("two");
        note.appendBlankPage("three");
        note.writeJson();
        served = new File(activity.getCacheDir(), "served");
        new File(served, "lectures").mkdirs();
        server = new StandInServer(served, "user", "pw");
        server.start(0);
        // tearDown clears the property, so the server address does not carry into other tests.
        System.setProperty("edulecture.server", server.address());
    }

    @After
    public void tearDown() {
        System.clearProperty("edulecture.server");
        server.stop();
    }

    /** A lecture's last date, daysFromToday from today, as the app writes it (y/m/d). */
    public static String date(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // Calendar.MONTH counts from 0, hence the +1. Month and day have no leading zeros.
        return day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH);
    }

    private File lecture(String name) {
        return new File(served, "lectures/" + name);
    }

    /** Extracts an archive into the player area and opens its one note. */
    private NoteDocument extract(File archive, boolean secure) throws Exception {
        // Player mode makes getNotesRoot point at the player area. Entry 0 is taken as the
        // archive's one note.
        AppStorage.setMode(AppStorage.StorageMode.PLAYER);
        ResultCode code = secure ? manager.extractSecure(archive.getPath()) : manager.extractDefault(archive.getPath());
        assertEquals(ResultCode.OK, code);
        return new NoteDocument(AppStorage.getNotesRoot().listFiles()[0].getName());
    }

    /** The chosen pages become a .lec; a lecture for a device needs the secure password. */
    @Test
    public void exportsChosenPagesPlainAndWithSerialAndDate() throws Exception {
        File plain = lecture("plain.lec");
        // Pages 0 and 2 are chosen, so the copy has two of the three pages.
        assertEquals(ResultCode.OK, manager.exportPlain(activity, note, null, plain.getPath(), 0, 2));
        // Export leaves storage in default mode.
        assertTrue(AppStorage.isDefaultMode());
        NoteDocument copy = extract(plain, false);
        assertEquals("Lecture", copy.getNoteName());
        assertEquals(2, copy.getPageCount());
        assertFalse(copy.hasText(true));

        // Through a destination Uri: one that opens gets the archive, a missing folder is reported.
        File copied = lecture("copied.lec");
        // With a Uri, the archive goes through the Uri and the fourth argument is only a name.
        assertEquals(ResultCode.OK, manager.exportPlain(activity, note, Uri.fromFile(copied), "copied.lec", 0));
        assertTrue(copied.length() > 0);
        assertEquals(ResultCode.IO_EXCEPTION, manager.exportPlain(activity, note, Uri.fromFile(new File(served, "missing/copied.lec")), "copied.lec", 0));

        File secured = lecture("secured.lec");
        assertEquals(ResultCode.OK, manager.exportEncrypted(activity, note, null, secured.getPath(),
                DeviceStorage.getSerial(), "2099/12/31", 1));
        AppStorage.setMode(AppStorage.StorageMode.PLAYER);
        // The encrypted archive is refused by the plain extraction, which gives WRONG_PASS.
        assertEquals(ResultCode.WRONG_PASS, manager.extractDefault(secured.getPath()));
        copy = extract(secured, true);
        assertEquals(1, copy.getPageCount());
        // The serial given to export comes back as the copy's text(true), and the last date is
        // kept too.
        assertEquals(DeviceStorage.getSerial(), copy.getText(true));
        assertTrue(copy.hasAnyText());
        assertEquals("2099/12/31", copy.getLastDate());

        // The import extracts in a thread and watches its progress; a small archive ends fast.
        final List<String> progress = new ArrayList<String>();
        // The handler is on the main looper, so messages wait until the idle below. Each carries
        // its percentage under PerStr.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progress.add(msg.getData().getString("PerStr"));
            }
        };
        for (int i = 0; i < 5; i++) {
            assertEquals(ResultCode.OK, manager.extractSecureWithProgress(secured.getPath(), handler));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Five imports are run, and the last message of the last one reads 100.0.
        assertEquals("100.0", progress.get(progress.size() - 1));
    }

    /** An archive that carries dot-paper actions is refused when its note was already imported. */
    @Test
    public void openArchiveFindsAnAlreadyImportedNote() throws Exception {
        File plain = lecture("paper.lec");
        manager.exportPlain(activity, note, null, plain.getPath(), 0);
        ZipFile zip = new ZipFile(plain, "DEFAULT_ARCHIVE_PASSWORD".toCharArray());
        String noteDir = null;
        for (FileHeader header : zip.getFileHeaders()) {
            // Cutting note.dat from its entry leaves the note's folder with a trailing slash,
            // where fbActions.xml is added.
            if (header.getFileName().endsWith("note.dat")) noteDir = header.getFileName().replace("note.dat", "");
        }
        File actions = new File(activity.getCacheDir(), "fbActions.xml");
        Files.write(actions.toPath(), "<VelsaZoActions version=\"1.0\"/>".getBytes());
        ZipParameters params = new ZipParameters();
        params.setFileNameInZip(noteDir + "fbActions.xml");
        zip.addFile(actions, params);

        assertEquals(ResultCode.OK, manager.openArchive(plain.getPath()).status);
        // Dropping Notes/ and the trailing slash leaves the folder name, for example Notes/abc/
        // gives abc.
        String id = noteDir.substring("Notes/".length(), noteDir.length() - 1);
        SegmentRegistry.getInstance().addSegment(id, true, 100, 200);
        // After a segment is registered under that id, the same archive is refused and the id
        // comes back as the message.
        NoteManager.ImportResult result = manager.openArchive(plain.getPath());
        assertEquals(ResultCode.NOTE_ALREADY_IMPORTED, result.status);
        assertEquals(id, result.message);
    }

    /** The last date counts as not expired until the day is over, in the download and the import check. */
    @Test
    public void lastDateRule() {
        // An empty date never expires. Today still counts, yesterday does not.
        assertTrue(manager.isNotExpired(""));
        assertTrue(manager.isNotExpired(date(0)));
        assertTrue(manager.isNotExpired(date(40)));
        assertFalse(manager.isNotExpired(date(-1)));
        assertFalse(manager.isNotExpired("2001/12/31"));

        // A note with no last date set passes any date.
        assertTrue(note.isBeforeLastDate("2001/12/31"));
        note.setLastDate("2024/3/10");
        // The last date itself and earlier days pass, while the next day and a later month fail.
        assertTrue(note.isBeforeLastDate("2024/3/10"));
        assertTrue(note.isBeforeLastDate("2023/12/31"));
        assertFalse(note.isBeforeLastDate("2024/3/11"));
        assertFalse(note.isBeforeLastDate("2024/4/1"));
    }

    private Object[] download(String url, int faIdx) throws Exception {
        // outcome[0] stays null until a callback fires. It then holds a Boolean from onResult or a
        // ResultCode from onError, and the wait polls until it is set.
        final Object[] outcome = new Object[2];
        manager.downloadAndImport(activity, url, faIdx, "user", new NoteManager.ImportCallback() {
            @Override
            public void onResult(boolean hasPassword, File file) {
                outcome[0] = hasPassword;
                outcome[1] = file;
            }

            @Override
            public void onError(ResultCode code, String message) {
                outcome[0] = code;
            }
        });
        PenEvents.idleUntil(() -> outcome[0] != null);
        return outcome;
    }

    /** A lecture comes from the file server with progress, and a device lecture is registered to this device. */
    @Test
    public void downloadsALectureAndRegistersItToThisDevice() throws Exception {
        // The lecture is encrypted for a serial that is not this device's, with a last date 30
        // days ahead, so the download does not stop on expiry.
        manager.exportEncrypted(activity, note, null, lecture("course.lec").getPath(), "0a0b0c0d0e0f1011", date(30), 0, 1);
        Object[] outcome = download(server.address() + "/lectures/course.lec", 7);
        // TRUE is the hasPassword flag that onResult received.
        assertEquals(Boolean.TRUE, outcome[0]);
        File file = (File) outcome[1];
        assertEquals("course.lec", file.getName());
        // The progress bar ran to the file's length and closed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.getMax() > 0);
        assertEquals(progress.getMax(), progress.getProgress());
        assertFalse(progress.isShowing());
        // The copy now names this device as its user.
        NoteDocument copy = extract(file, true);
        // The downloaded copy's text(false) now holds this device's serial.
        assertEquals(DeviceStorage.getSerial(), copy.getText(false));
        // The server sees the finish request with the user and the fa_idx 7 given to download. The
        // second supplier lists the requests if the wait fails.
        PenEvents.idleUntil(() -> server.requests().contains(
                "/process/VelsaZoCodeFinishProc.asp?user_id=user&fa_idx=7"), () -> server.requests().toString());

        // A plain lecture has no owner to check.
        manager.exportPlain(activity, note, null, lecture("open.lec").getPath(), 0);
        // A plain archive reports hasPassword false.
        assertEquals(Boolean.FALSE, download(server.address() + "/lectures/open.lec", -999)[0]);
    }

    /** An expired lecture, one registered to another device, a missing file and a bad address give their codes. */
    @Test
    public void refusedDownloadsGiveTheirCodes() throws Exception {
        manager.exportEncrypted(activity, note, null, lecture("old.lec").getPath(), "0a0b0c0d0e0f1011", date(-1), 0);
        // A last date of yesterday is refused with EXPIRE_LIMIT.
        assertEquals(ResultCode.EXPIRE_LIMIT, download(server.address() + "/lectures/old.lec", -999)[0]);

        // Registered on this device, then opened on another one.
        manager.exportEncrypted(activity, note, null, lecture("taken.lec").getPath(), "0a0b0c0d0e0f1011", date(30), 0);
        File registered = (File) download(server.address() + "/lectures/taken.lec", -999)[1];
        // The registered copy goes back over the served file, so the server now hands out a
        // lecture tied to this device.
        DeviceStorage.copyRecursive(registered, lecture("taken.lec"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "77aa77aa77aa77aa");
        // A new ANDROID_ID and a fresh init of DeviceStorage give this device another serial, so
        // the same lecture is refused.
        DeviceStorage.init(activity);
        assertEquals(ResultCode.NO_PERMITTED, download(server.address() + "/lectures/taken.lec", -999)[0]);

        assertEquals(ResultCode.FILE_NOT_FOUND, download(server.address() + "/lectures/none.lec", -999)[0]);
        // A link with no scheme or host fails as URL_ERROR before any file lookup.
        assertEquals(ResultCode.URL_ERROR, download("lectures/none.lec", -999)[0]);
    }

    /** A link whose file name has no extension gives a code, though the server's address has dots. */
    @Test
    public void linkWithoutExtensionGivesACode() throws Exception {
        // Without an extension on the file name, the dots in the server's address do not make it
        // look like a file, and the result is FILE_NOT_FOUND.
        assertEquals(ResultCode.FILE_NOT_FOUND, download(server.address() + "/lectures/none", -999)[0]);
    }
}
