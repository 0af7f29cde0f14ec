/*
 * Drives PlayerActivity under Robolectric against lectures it builds itself. lecture() writes a
 * two-page note, with a one-minute WAV and one stroke per page, and exports it encrypted for a
 * given serial and last date. launch() starts the player and waits until either its ControlPanel
 * or a message dialog shows. The tests then tap panel buttons by label, drag the seek bar, let
 * worker threads and the clock run through advance(), and check page, audio state and positions
 * with assertAt(). Download tests point the app at a StandInServer through the edulecture.server
 * system property, which each test clears again in finally.
 */
package com.tormelor.edulecture;

import static app.storage.NoteManagerTest.date;
import static com.rallavio.lib.streaming.PenEvents.idleUntil;
import static com.tormelor.edulecture.PageScreen.find;
import static com.tormelor.edulecture.PageScreen.showPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.drawing.PenColor;
import app.drawing.PenStroke;
import app.drawing.StrokePoint;
import app.drawing.TimedSegment;
import app.image.DeviceStorage;
import app.media.AudioRecordView;
import app.note.NoteDocument;
import app.note.NotePage;
import app.note.NoteStorage;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.storage.FolderDocuments;
import app.storage.NoteManager;
import control.ControlPanel;
import server.StandInServer;
import view.NoteView;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * One page's audio length in milliseconds; the seek bar places page n's time t at n * PAGE_MS
     * + t.
     */
    private static final int PAGE_MS = 60000;
    /**
     * Holds the exported .lec files and the served folders, and is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A plain activity used as the Context for building intents, reading strings and exporting.
     */
    private Activity start;
    private PlayerActivity player;
    /**
     * Kept so tearDown can take the player through pause, stop and destroy; it stays null in a
     * test that never launches.
     */
    private ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        PageScreen.prepare();
        start = Robolectric.setupActivity(Activity.class);
        // each page's recording lasts a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PAGE_MS, 0));
    }

    @After
    public void tearDown() {
        // the player gives the storage back to the library
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Runs the tasks queued on the main looper; work on other threads is not waited for here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A two-page lecture, a minute of audio and a stroke on each page, exported by the app for the device with the serial. */
    private File lecture(String serial) throws Exception {
        return lecture(serial, date(30), tmp.newFile("course.lec"));
    }

    private File lecture(String serial, String lastDate, File lec) throws Exception {
        NoteDocument note = NoteStorage.createNote("Course", ResourceIdsPrimary.styleFirst, false);
        note.appendBlankPage("two");
        note.writeJson();
        for (int i = 0; i < 2; i++) {
            NotePage page = note.getPage(i);
            // Mono 16-bit audio at 8000 Hz is 16000 bytes a second, or 16 a millisecond, so a
            // minute is 60000 * 16 = 960000 bytes of samples.
            int bytes = PAGE_MS * 16;
            // A standard 44-byte little-endian WAV header: the RIFF size is the data plus the 36
            // header bytes after it, then a 16-byte PCM fmt chunk (one channel, 8000 Hz, 16000
            // bytes/s, block 2, 16 bits), then the data size.
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(bytes + 36).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(bytes);
            try (RandomAccessFile wav = new RandomAccessFile(page.getRecordFile(), "rw")) {
                wav.write(header.array());
                // Grows the file to header plus data, so its length matches the size the header
                // declares.
                wav.setLength(44 + bytes);
            }
            page.setElapsed(PAGE_MS);
            // One stroke from (0.1, 0.1) at 1000 ms to (0.5, 0.5) at 1200 ms, inside the page's
            // minute.
            page.addRecord(new TimedSegment(1000, 1200, new PenStroke.StrokeBuilder().setColor(new PenColor(0)).setPenType(100)
                    .addPoint(new StrokePoint(0.1f, 0.1f, 1000)).addPoint(new StrokePoint(0.5f, 0.5f, 1200)).build()));
            page.save();
        }
        // Removes the empty file newFile made, so the export writes to a path with no file on it.
        lec.delete();
        // Across the tests only the serial and the last date vary, and the refusal and expiry
        // cases rest on them.
        NoteManager.getInstance().exportEncrypted(start, note, null, lec.getPath(), serial, lastDate, 0, 1);
        return lec;
    }

    private ControlPanel launch(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume; the wait below covers
        // loading that finishes later.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
        // until the lecture is shown, or a message is
        idleUntil(() -> find(player.getWindow().getDecorView(), ControlPanel.class) != null
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        // The wait leaves out ProgressDialog, itself an AlertDialog, so a loading dialog can't end
        // it; a null panel therefore means a message is showing, which the refusal tests assert.
        ControlPanel panel = find(player.getWindow().getDecorView(), ControlPanel.class);
        if (panel != null) showPage(player);
        return panel;
    }

    /** Lets the worker threads of a control act, then moves the clock on. */
    private void advance(long ms) throws Exception {
        // Thirty rounds of a 10 ms sleep and a main-looper idle give worker threads about 300 ms
        // of real time to post their results before the clock moves.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle();
        }
        PageScreen.advance(find(player.getWindow().getDecorView(), NoteView.class), audio(), ms);
    }

    private static void tap(ControlPanel panel, String label) {
        // Clicks every Button whose text matches, not only the first; contentEquals compares the
        // CharSequence text directly.
        for (View v : all(panel))
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) v.performClick();
        idle();
    }

    /**
     * Lists the view and all its descendants depth first, the root ahead of its children.
     */
    private static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private AudioRecordView audio() {
        return find(player.getWindow().getDecorView(), AudioRecordView.class);
    }

    /** The page shown, the audio and the replay at the time on that page, and the panel's bar at the lecture's time. */
    private void assertAt(int page, long ms, ControlPanel panel, AudioRecordView.RecordPlayState state) throws Exception {
        // page and ms are within the page, while the bar checked last counts from the lecture's
        // start.
        NoteView view = find(player.getWindow().getDecorView(), NoteView.class);
        // the panel's controls act on worker threads
        idleUntil(() -> view.getCurrentNote().getCurrentIndex() == page && audio().playState == state
                && Math.abs(view.getCurrentPosition() - ms) <= 250, () -> where(panel));
        String at = where(panel);
        assertEquals(at, page, view.getCurrentNote().getCurrentIndex());
        assertEquals(at, state, audio().playState);
        // A stopped player's audio position is not checked; the replay and the bar still are.
        if (state != AudioRecordView.RecordPlayState.PLAY_STOP)
            assertEquals(at, ms, audio().player.getCurrentPosition(), 250);
        assertEquals(at, ms, view.getCurrentPosition(), 250);
        // The bar gets 500 ms of slack, twice the rest; for example page 1 at 16000 ms expects
        // progress 76000 ± 500.
        assertEquals(at, page * PAGE_MS + ms, find(panel, SeekBar.class).getProgress(), 500);
    }

    private static void drag(SeekBar bar, float fraction) {
        // x lies the fraction along the track between the paddings; for example, a width of 500
        // with 20 padding each side at 0.75 gives 20 + 460 * 0.75 = 365.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same x, 10 ms apart, make a tap on the bar at that point.
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 10, 0));
        idle();
    }

    private String where(ControlPanel panel) {
        NoteView view = find(player.getWindow().getDecorView(), NoteView.class);
        AudioRecordView audio = find(player.getWindow().getDecorView(), AudioRecordView.class);
        // -1 stands for no audio player; the text serves as the failure message of the waits and
        // asserts.
        return "page " + view.getCurrentNote().getCurrentIndex() + " at " + (audio.player == null ? -1 : audio.player.getCurrentPosition())
                + " replay " + view.getCurrentPosition() + " bar " + find(panel, SeekBar.class).getProgress() + " " + audio.playState;
    }

    /** A lecture this device exported plays from its file, page by page, under the control panel's play, pause, ±60 s, skip and stop. */
    @Test
    public void playsALectureFilePageByPage() throws Exception {
        // The device's own serial, so the player accepts the file.
        File lec = lecture(DeviceStorage.getSerial());
        ControlPanel panel = launch(new Intent(start, PlayerActivity.class).putExtra("FILE_NAME_OR_PATH", lec.getPath()));
        NoteView view = find(player.getWindow().getDecorView(), NoteView.class);
        // Play starts page 0 from its start, so ten seconds on, both audio and replay sit at 10000
        // ms.
        tap(panel, "Play");
        advance(10000);
        assertAt(0, 10000, panel, AudioRecordView.RecordPlayState.PLAYING);
        tap(panel, "Pause");
        // While paused, five seconds of clock leave the position at 10000 ms.
        advance(5000);
        assertAt(0, 10000, panel, AudioRecordView.RecordPlayState.PLAY_PAUSE);
        tap(panel, "Play");
        advance(5000);
        assertAt(0, 15000, panel, AudioRecordView.RecordPlayState.PLAYING);
        // +60s from page 0 at 15000 ms is lecture time 75000, that is page 1 at 15000; one more
        // second gives 16000.
        tap(panel, "+60s");
        advance(1000);
        assertAt(1, 16000, panel, AudioRecordView.RecordPlayState.PLAYING);
        // -60s from lecture time 76000 lands at 16000 on page 0, and one more second gives 17000.
        tap(panel, "-60s");
        advance(1000);
        assertAt(0, 17000, panel, AudioRecordView.RecordPlayState.PLAYING);
        // the first page plays out and the second follows
        advance(50000);
        // 17000 + 50000 = 67000 ms passes page 0's 60000 ms end, so page 1 must load and its audio
        // start playing.
        idleUntil(() -> view.getCurrentNote().getCurrentIndex() == 1 && audio().player != null && audio().player.isPlaying(),
                () -> where(panel));
        // Stop brings the page, the replay and the bar back to 0.
        tap(panel, "Stop");
        assertAt(0, 0, panel, AudioRecordView.RecordPlayState.PLAY_STOP);

        SeekBar bar = find(panel, SeekBar.class);
        // The three-quarter point is expected on the second page; target is read back from the
        // bar, so the page offset is target - PAGE_MS plus the second advanced.
        drag(bar, 0.75f);
        long target = bar.getProgress();
        advance(1000);
        assertAt(1, target - PAGE_MS + 1000, panel, AudioRecordView.RecordPlayState.PLAYING);
        // dragged to the very end, the lecture has played out
        drag(bar, 1f);
        advance(1000);
        assertAt(0, 0, panel, AudioRecordView.RecordPlayState.PLAY_STOP);
    }

    /** A lecture exported for another device, picked as a content Uri, is copied and extracted but refused with its message. */
    @Test
    public void refusesALectureForAnotherDevice() throws Exception {
        // A serial other than DeviceStorage.getSerial(), which the player has to refuse.
        File lec = lecture("0a0b0c0d0e0f1011");
        Uri picked = FolderDocuments.document(lec.getName());
        FolderDocuments.install(lec.getParentFile());
        // The IS_PLAY_WITH_URI extra makes the player open the picked Uri, with FILE_NAME_OR_PATH
        // holding only the file's name.
        assertEquals(null, launch(new Intent(start, PlayerActivity.class).putExtra("IS_PLAY_WITH_URI", true)
                .putExtra("FILE_NAME_OR_PATH", lec.getName()).setData(picked)));
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected text is the resource formatted with "LEC".
        assertEquals(player.getString(ResourceIdsSecondary.resIdPlayNotAllowed, "LEC"), shadowOf(refused).getMessage().toString());
        // The message's OK must close the player, which is checked once the click has been run.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(player.isFinishing());
    }

    private StandInServer serve(File lectures) throws Exception {
        // Serves the parent of lectures, so each file is at /lectures/<name>, with the account
        // "user" and "pw".
        StandInServer server = new StandInServer(lectures.getParentFile(), "user", "pw");
        server.start(0);
        System.setProperty("edulecture.server", server.address());
        return server;
    }

    private Intent download(StandInServer server, String link) {
        // USER_ID and FILE_VELSAZO_ID come back in the finish request the download test waits for:
        // "user" and 7 give user_id=user&fa_idx=7.
        return new Intent(start, PlayerActivity.class).putExtra("EXT_TASK", "DOWNLOAD_AND_PLAY").putExtra("FILE_DOWNLOAD_LINK", link)
                .putExtra("FILE_VELSAZO_ID", 7).putExtra("USER_ID", "user");
    }

    /** A lecture from a download link plays, and the service hears that the user has it. */
    @Test
    public void playsALectureFromADownloadLink() throws Exception {
        File lectures = tmp.newFolder("served", "lectures");
        // Exported for the serial the file test expects refused, yet from a link it is expected to
        // play.
        lecture("0a0b0c0d0e0f1011", date(30), new File(lectures, "course.lec"));
        StandInServer server = serve(lectures);
        try {
            ControlPanel panel = launch(download(server, server.address() + "/lectures/course.lec"));
            tap(panel, "Play");
            advance(1000);
            assertEquals(AudioRecordView.RecordPlayState.PLAYING, audio().playState);
            // The service call may come after playback starts, so the test waits for the request
            // instead of checking it once.
            idleUntil(() -> server.requests().contains("/process/VelsaZoCodeFinishProc.asp?user_id=user&fa_idx=7"), () -> server.requests().toString());
        } finally {
            System.clearProperty("edulecture.server");
            server.stop();
        }
    }

    /** A bad link, and a lecture past its last date, each show their message, whose OK closes the player. */
    @Test
    public void badLinkAndExpiredLectureShowTheirMessages() throws Exception {
        File lectures = tmp.newFolder("served", "lectures");
        // date(-1), against date(30) elsewhere, gives the expired case.
        lecture("0a0b0c0d0e0f1011", date(-1), new File(lectures, "old.lec"));
        StandInServer server = serve(lectures);
        try {
            // A link without the server's address is the bad one; the old.lec link reaches the
            // server but the lecture has expired, and its message is formatted with "lec".
            String[][] cases = {{"lectures/none.lec", start.getString(ResourceIdsSecondary.resIdUrlError)},
                    {server.address() + "/lectures/old.lec", start.getString(ResourceIdsSecondary.resIdExpired, "lec")}};
            for (String[] c : cases) {
                // Each case launches a new player, replacing controller and player.
                assertEquals(null, launch(download(server, c[0])));
                AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
                assertEquals(c[1], shadowOf(shown).getMessage().toString());
                shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                assertTrue(player.isFinishing());
            }
        } finally {
            System.clearProperty("edulecture.server");
            server.stop();
        }
    }
}
