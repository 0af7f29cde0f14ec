/*
 * Robolectric tests that drive PageActivity's media features through its menu bar and tool box.
 * They cover recording the page's WAV with timed strokes, appending to or overwriting it, and
 * playing audio and stroke replay together. They also cover cutting a range with the record-edit
 * panel, screen video into a picked folder, and page actions that open video, sound and web
 * players. Each test starts with open(...), which creates a note, may write its actions file,
 * installs a media info provider that takes a WAV's length from its header, and starts the
 * activity; tearDown closes the controller. record feeds microphone bytes and waits until all are
 * delivered before STOP, so assertWav can check exact sizes and times at 16000 bytes a second.
 */
package com.tormelor.edulecture;

import static com.tormelor.edulecture.PageScreen.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.download.DownloadResult;
import app.drawing.TimedSegment;
import app.media.AudioRecordView;
import app.media.AudioRecordViewTest;
import app.media.RangeSeekBar;
import app.note.NoteDocument;
import app.note.NotePage;
import app.note.NoteStorage;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.storage.AppStorage;
import app.storage.FolderDocuments;
import com.rallavio.lib.streaming.PenEvents;
import com.tormelor.edulecture.mp4rec.Mp4RecSrv;
import com.tormelor.edulecture.view.MenuBar;
import com.tormelor.edulecture.view.ToolBoxView;
import media.ui.ActionItemsView;
import media.ui.BrowserView;
import media.ui.SoundPlayerView;
import media.ui.VideoPlayerView;
import view.NoteView;

@RunWith(RobolectricTestRunner.class)
public class PageActivityMediaTest {
    // the app's default format: 8000 Hz, mono, 16 bit
    private static final int BYTE_RATE = 16000;
    /**
     * Set by open(...). page is the first page of the note the page view holds, not of the
     * NoteDocument that open creates, so the media info provider and the assertions read the
     * record file and segments the activity itself updates.
     */
    private NoteDocument note;
    private NotePage page;
    private ActivityController<PageActivity> controller;
    private PageActivity activity;
    private NoteView pageView;
    /**
     * Gives a fresh folder to each test and deletes it afterwards; only
     * screenVideoIntoThePickedFolder takes one from it, as the folder that the picker returns.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The microphone permission is granted to the application before any test taps REC.
        PageScreen.prepare();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Opens a new note's page as the board does, and lets the display give the page view its surface. */
    private void open(boolean ntb, String... actions) throws Exception {
        // ntb goes straight to the new note; only screenVideoIntoThePickedFolder passes true.
        note = NoteStorage.createNote("Lecture", ResourceIdsPrimary.styleFirst, ntb);
        if (actions.length > 0) {
            // a lecture bound to a range of printed pages, with its actions file beside it
            ReflectionHelpers.setField(note, "hasAddressRange", true);
            ReflectionHelpers.setField(note, "startAddress", 1L);
            ReflectionHelpers.setField(note, "stopAddress", 2L);
            note.writeJson();
            // Each action string is appended inside the page element in the order given, and the
            // file is written into the note's own folder under the notes root.
            StringBuilder xml = new StringBuilder("<VelsaZoActions><GlobalActions/><PageActions ID=\"" + note.getPageId(0) + "\">");
            for (String action : actions) xml.append(action);
            Files.writeString(new File(new File(AppStorage.getNotesRoot(), note.getNoteIdString()), "fbActions.xml").toPath(),
                    xml.append("</PageActions></VelsaZoActions>").toString());
        }
        // the speaker stand-in knows a WAV's length from its header
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) (AudioRecordViewTest.wav(page.getRecordFile()).getInt(40) * 1000L / BYTE_RATE), 0));
        // The provider above is a lambda that reads the page field when a player asks for media
        // info, not when it is installed; page is assigned at the end of this method. The duration
        // is the data size at offset 40 over the byte rate: for example, 32000 × 1000 / 16000 =
        // 2000 ms.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class)
                .putExtra("CURRENTNOTEINDEX", -99).putExtra("SELECTED_NOTE_ID", note.getNoteIdString());
        controller = PageScreen.open(intent);
        activity = controller.get();
        pageView = PageActivity.getPageView(activity);
        // Index 0 of the view's current note, the page that every recording and playback here
        // works on.
        page = pageView.getCurrentNote().getPage(0);
    }

    @After
    public void tearDown() {
        // controller is still null when open was never reached or threw before assigning it, and
        // the guard keeps tearDown from adding a NullPointerException of its own.
        if (controller != null) controller.pause().stop().destroy();
        // Clears the audio source that ShadowAudioRecord hands to recorders, after every test.
        ShadowAudioRecord.clearSource();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int item) {
        // Items used here: 2 opens the tool box, 3 plays and pauses, 4 is REC and 5 is STOP.
        press(find(activity.getWindow().getDecorView(), MenuBar.class).getMenuTable().get(item));
    }

    private static void waitForDialog() throws Exception {
        // Polls until the latest dialog is no longer showing. A dialog must already have been
        // shown in this test, because getLatestDialog otherwise gives null.
        PenEvents.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps REC (and, when the page has audio, the dialog's overwrite (0) or append (1) button, which says so), writes a stroke while the microphone gives the bytes, then taps STOP. */
    private void record(final int bytes, int choice, long... strokesAt) throws Exception {
        // given[0] counts the bytes the microphone has handed out so far; the generator i -> 0
        // gives zero for every index.
        final int[] given = AudioRecordViewTest.microphone(bytes, i -> 0);
        menu(4);
        // A negative choice means the page has no audio yet, so REC brings up no dialog to answer.
        if (choice >= 0) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The first Button's parent holds the dialog's buttons in order, so choice indexes
            // straight into it; the label check makes a wrong index fail instead of silently
            // picking the other mode.
            ViewGroup frame = (ViewGroup) find(dialog.getWindow().getDecorView(), Button.class).getParent();
            assertEquals(choice == 0 ? "Record over" : "Add to recording", ((Button) frame.getChildAt(choice)).getText().toString());
            frame.getChildAt(choice).performClick();
        }
        // Each stroke is three touches 10 ms apart that share the down time now + at: a down (0)
        // at x 100, a move (2) at x 120 and an up (1) at x 140, all at y 200.
        long now = SystemClock.uptimeMillis();
        for (long at : strokesAt)
            for (int i = 0; i < 3; i++) {
                MotionEvent e = MotionEvent.obtain(now + at, now + at + i * 10, i == 0 ? 0 : i == 2 ? 1 : 2, 100 + 20 * i, 200, 0);
                e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                pageView.dispatchTouchEvent(e);
            }
        // STOP is tapped only once every requested byte has been delivered, so the WAV holds
        // exactly bytes of data and assertWav can check the exact size.
        PenEvents.idleUntil(() -> given[0] >= bytes);
        menu(5);
        // The file and segments are read only after the latest dialog has closed.
        waitForDialog();
    }

    private List<String> times() {
        List<String> times = new ArrayList<>();
        // The list keeps the page's record order, so the tests compare it with List.of in the
        // order the segments were added.
        for (Object r : page.getRecords())
            times.add(((TimedSegment) r).getStartTime() + "-" + ((TimedSegment) r).getEndTime());
        return times;
    }

    private void assertWav(int dataBytes) {
        ByteBuffer wav = AudioRecordViewTest.wav(page.getRecordFile());
        // A 44-byte header precedes the data: offset 4 holds data + 36, offset 24 the sample rate,
        // 28 the byte rate and 40 the data size. For example, 24000 data bytes give a 24044-byte
        // file, 24036 at offset 4 and an elapsed time of 1500 ms.
        assertEquals(44 + dataBytes, wav.capacity());
        assertEquals(0x46464952, wav.getInt(0));
        assertEquals(dataBytes + 36, wav.getInt(4));
        assertEquals(8000, wav.getInt(24));
        assertEquals(BYTE_RATE, wav.getInt(28));
        assertEquals(dataBytes, wav.getInt(40));
        assertEquals(dataBytes * 1000L / BYTE_RATE, page.getElapsed());
    }

    /** REC and STOP record the page's WAV with its strokes; REC again appends or overwrites, as chosen. */
    @Test
    public void recordAppendAndOverwriteFromTheMenu() throws Exception {
        open(false);
        // One second of audio (16000 bytes) with one stroke at 0 leaves two segments, 0-1 and
        // 0-20.
        record(BYTE_RATE, -1, 0);
        assertWav(BYTE_RATE);
        assertEquals(List.of("0-1", "0-20"), times());

        // Appending half a second grows the data to 24000 bytes. The new stroke, written at 0 of
        // the new take, is stored shifted by the first second's 1000 ms.
        record(BYTE_RATE / 2, 1, 0);
        assertWav(BYTE_RATE * 3 / 2);
        assertEquals(List.of("0-1", "0-20", "1000-1020"), times());

        // Overwriting with a quarter second leaves 4000 bytes (250 ms), and the appended segment
        // is gone.
        record(BYTE_RATE / 4, 0, 0);
        assertWav(BYTE_RATE / 4);
        assertEquals(List.of("0-1", "0-20"), times());
    }

    private void advance(long ms) throws Exception {
        // Moves the time seen by both the page view's replay and the recorder's player forward by
        // ms, through PageScreen.advance.
        PageScreen.advance(pageView, PageActivity.getRecorderView(activity), ms);
    }

    private static void assertAt(long ms, long position) {
        // A position may differ from the expected one by up to 40 ms.
        assertEquals(ms, position, 40);
    }

    /** PLAY starts, pauses and resumes the audio and the stroke replay together, STOP ends both; the edit panel's bar follows. */
    @Test
    public void playPauseResumeAndStopTogether() throws Exception {
        open(false);
        // Two seconds of audio, so the 500 ms that the edit panel plays at the end is a quarter of
        // it.
        record(2 * BYTE_RATE, -1, 0);
        AudioRecordView recorder = PageActivity.getRecorderView(activity);

        menu(3);
        advance(500);
        assertAt(500, recorder.player.getCurrentPosition());
        assertAt(500, pageView.getCurrentPosition());

        // A second tap on item 3 pauses: 500 ms later both positions are still at 500.
        menu(3);
        advance(500);
        assertEquals(AudioRecordView.RecordPlayState.PLAY_PAUSE, recorder.playState);
        assertAt(500, recorder.player.getCurrentPosition());
        assertAt(500, pageView.getCurrentPosition());

        // A third tap resumes from 500, so 300 ms later both are at 800.
        menu(3);
        advance(300);
        assertAt(800, recorder.player.getCurrentPosition());
        assertAt(800, pageView.getCurrentPosition());

        // STOP releases the player, leaving the field null, and resets the stroke replay, which
        // stays at 0 while time passes.
        menu(5);
        assertEquals(AudioRecordView.RecordPlayState.PLAY_STOP, recorder.playState);
        assertEquals(null, recorder.player);
        advance(300);
        assertEquals(0, pageView.getCurrentPosition());

        // the record-edit panel's own play button moves its bar with the audio
        tool(6);
        press(find(recorder, Button.class));
        advance(500);
        // 500 ms of the 2000 ms recording, so the bar's private percent field reads 25, within 2.
        assertEquals(25.0, (double) seekBarField("percent"), 2.0);
    }

    private void tool(int item) {
        // The tool box is opened from menu item 2 before its child at item is tapped; item 6 is
        // the record-edit tool.
        menu(2);
        View v = find(activity.getWindow().getDecorView(), ToolBoxView.class).getChildAt(item);
        press(v);
    }

    private static void press(View v) {
        // A down and an up at (5, 5) in the view's own coordinates, 10 ms apart, after which the
        // queued work runs.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private float seekBarField(String name) throws Exception {
        // RangeSeekBar keeps these values in private fields; they are read by reflection and
        // widened to float whatever their numeric type.
        Field f = RangeSeekBar.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(PageActivity.getRecorderView(activity).seekBar)).floatValue();
    }

    private void touchSeekBar(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are in the seek bar's own space.
        PageActivity.getRecorderView(activity).seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void drag(String thumbX, float x) throws Exception {
        // Grabs a thumb at its centre: its x plus half its width, and the thumb's y offset plus
        // half its height. The move and the up both land at x, so the thumb ends there.
        float y = seekBarField("thumbOffsetY") + seekBarField("thumbHalfHeight");
        touchSeekBar(MotionEvent.ACTION_DOWN, seekBarField(thumbX) + seekBarField("thumbHalfWidth"), y);
        touchSeekBar(MotionEvent.ACTION_MOVE, x, y);
        touchSeekBar(MotionEvent.ACTION_UP, x, y);
    }

    /** The tool box's record-edit tool opens the panel over the page (a notice when there is no audio); its cut takes exactly the range out of the page's WAV and shifts the later strokes. */
    @Test
    public void cutFromTheRecordEditTool() throws Exception {
        open(false);
        // With no audio on the page, the tool shows an alert titled noRecordingTitle instead of
        // the panel, and the alert is dismissed before recording.
        tool(6);
        assertEquals(activity.getString(ResourceIdsSecondary.noRecordingTitle),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Three seconds (48000 bytes) with strokes at 0 and 2500 ms; record index 2 is then the
        // later stroke, whose start t must move back by the cut's length.
        record(3 * BYTE_RATE, -1, 0, 2500);
        byte[] original = Files.readAllBytes(page.getRecordFile().toPath());
        long t = ((TimedSegment) page.getRecords().get(2)).getStartTime();
        tool(6);
        AudioRecordView recorder = PageActivity.getRecorderView(activity);
        assertEquals(View.VISIBLE, recorder.getVisibility());
        int width = recorder.seekBar.getWidth();
        // Thumbs are dragged to 30% and 60% of the bar's width, and the test reads the times the
        // bar computed from them rather than assuming them.
        drag("leftThumbX", width * 0.3f);
        drag("rightThumbX", width * 0.6f);
        long start = (long) seekBarField("startTime"), end = (long) seekBarField("endTime");
        // The centre of the cut button, taken from the bar's private geometry; the confirmation
        // that follows is answered with its positive button.
        float x = seekBarField("cutButtonX") + seekBarField("cutHalfWidth"), y = seekBarField("cutY") + seekBarField("cutHalfHeight");
        touchSeekBar(MotionEvent.ACTION_DOWN, x, y);
        touchSeekBar(MotionEvent.ACTION_UP, x, y);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitForDialog();

        // Milliseconds become byte offsets at 16 bytes per ms, rounded and brought down to an even
        // byte so the cut falls on a 16-bit sample; for example, a start of 900 ms gives byte
        // 14400.
        int from = (int) Math.round(start * BYTE_RATE / 1000.0) / 2 * 2, to = (int) Math.round(end * BYTE_RATE / 1000.0) / 2 * 2;
        byte[] cut = Files.readAllBytes(page.getRecordFile().toPath());
        // Exactly to − from bytes leave the file. The later stroke moves back by the cut's
        // duration, no segment is lost, and the elapsed time shrinks from 3000 ms by the same
        // amount.
        assertEquals(original.length - (to - from), cut.length);
        assertEquals(t - (end - start), ((TimedSegment) page.getRecords().get(2)).getStartTime());
        assertEquals(3, page.getRecords().size());
        assertEquals(3000 - (end - start), page.getElapsed());
    }

    /** The system's screen-capture consent: its result carries the projection it grants. */
    private static Intent consent() {
        // The result's extra carries a Binder whose queryLocalInterface returns the default
        // projection, so code that turns that binder into an IMediaProjection gets it locally
        // without a remote call.
        final IMediaProjection projection = new IMediaProjection.Default();
        Binder binder = new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) { return projection; }
        };
        Intent data = new Intent();
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return data.putExtras(extras);
    }

    /** In a notebook REC asks for consent, a folder and a name, starts the capture service and the recorder into a new .mp4 there; STOP stops both and names the video. */
    @Test
    public void screenVideoIntoThePickedFolder() throws Exception {
        open(true);
        // tree is the Uri handed back as the folder picker's answer for this folder.
        File folder = tmp.newFolder("Movies");
        Uri tree = FolderDocuments.install(folder);
        // the device's back camera and its encoder profile
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 4000000, 30, 1920, 1080, 3, 128000, 44100, 1));
        ShadowActivity shadow = shadowOf(activity);

        menu(4);
        // REC first asks for capture consent with startActivityForResult, and the answer carries
        // consent()'s projection. The folder picker follows, and then the name dialog.
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, consent());
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // The name dialog's content holds a FrameLayout whose child 1 is the name field and child
        // 2 the view that confirms it.
        FrameLayout name = (FrameLayout) ((FrameLayout) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) name.getChildAt(1)).setText("Week 1");
        name.getChildAt(2).performClick();
        idle();

        // The .mp4 exists in the picked folder as soon as the name is confirmed, before the
        // service has run.
        assertTrue(new File(folder, "Week 1.mp4").isFile());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("START_REC", start.getAction());
        // Robolectric only records a started service's intent, so the test builds Mp4RecSrv itself
        // with the START_REC intent. It then runs in the foreground with notification id 1000, and
        // the activity's private mediaRecorder is recording.
        ServiceController<Mp4RecSrv> service = Robolectric.buildService(Mp4RecSrv.class, start).create().startCommand(0, 1);
        idle();
        assertEquals(1000, shadowOf(service.get()).getLastForegroundNotificationId());
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // A tap on the service's notification: Android hands it to this page on top, which keeps recording.
        Intent tapped = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The notification's intent targets a singleTop activity, so controller.newIntent delivers
        // it to the existing page, and the recorder must still be recording afterwards.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, activity.getPackageManager().getActivityInfo(tapped.getComponent(), 0).launchMode);
        controller.newIntent(tapped);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());

        menu(5);
        // STOP returns the recorder to its initial state and sends STOP_REC, which the test
        // delivers to the same service instance; the service then stops itself, and the page
        // reports the saved file's name.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(recorder).getState());
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("STOP_REC", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(activity.getString(ResourceIdsSecondary.video_saved, "Week 1.mp4"),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /**
     * The action's rectangle spans 0.2 of the width and 0.1 of the height from (sx, sy), as
     * fractions of the page; value1 carries the encoded url and value4 an encoded value that ends
     * in the code.
     */
    private static String action(int code, float sx, float sy, String url) {
        return "<Action code=\"" + code + "\" name=\"a\" sx=\"" + sx + "\" sy=\"" + sy + "\" ex=\"" + (sx + 0.2f) + "\" ey=\"" + (sy + 0.1f)
                + "\" shape=\"0\" useDefaultImg=\"true\" value1=\"" + DownloadResult.encodeValue(url)
                + "\" value4=\"" + DownloadResult.encodeValue("99999|" + code) + "\"/>";
    }

    private void tapAction(float fx, float fy) {
        ActionItemsView items = find(activity.getWindow().getDecorView(), ActionItemsView.class);
        // fx and fy are fractions of the actions view's size, turned into pixels in its own space.
        float x = items.getWidth() * fx, y = items.getHeight() * fy;
        long now = SystemClock.uptimeMillis();
        items.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        items.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The page's actions from fbActions.xml are laid over the page where the file puts them; a video, a sound and a web action each open their player view. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pageActionsOpenTheirPlayers() throws Exception {
        // Rectangles: video at x 0.1–0.3, y 0.1–0.2; sound at y 0.4–0.5; web at y 0.7–0.8, all in
        // the same column.
        open(false, action(1001, 0.1f, 0.1f, "https://media.example/intro.mp4"),
                action(1004, 0.1f, 0.4f, "https://media.example/intro.mp3"),
                action(1002, 0.1f, 0.7f, "https://media.example/notes.html"));
        // The sound url gets a 60000 ms duration, so its player can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/intro.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActionItemsView items = find(activity.getWindow().getDecorView(), ActionItemsView.class);
        assertEquals(View.VISIBLE, items.getVisibility());
        assertEquals(3, items.getTotalActionItemCount());
        // Drawing the view into a bitmap gives real pixels under the native graphics mode. Each
        // triple is an x fraction, a y fraction, and 1 where an icon must cover the point.
        Bitmap shot = Bitmap.createBitmap(items.getWidth(), items.getHeight(), Bitmap.Config.ARGB_8888);
        items.draw(new Canvas(shot));
        // The first three points are the centres of the rectangles; (0.2, 0.3) lies between video
        // and sound and (0.6, 0.15) to the right of the video, so both stay transparent.
        for (float[] at : new float[][] {{0.2f, 0.15f, 1}, {0.2f, 0.45f, 1}, {0.2f, 0.75f, 1}, {0.2f, 0.3f, 0}, {0.6f, 0.15f, 0}})
            assertEquals(at[2] > 0, Color.alpha(shot.getPixel((int) (shot.getWidth() * at[0]), (int) (shot.getHeight() * at[1]))) > 0);

        // (0.5, 0.5) lies outside every rectangle, so neither player opens.
        tapAction(0.5f, 0.5f);
        VideoPlayerView video = find(activity.getWindow().getDecorView(), VideoPlayerView.class);
        SoundPlayerView sound = find(activity.getWindow().getDecorView(), SoundPlayerView.class);
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertEquals(View.INVISIBLE, sound.getVisibility());

        tapAction(0.2f, 0.15f);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals("https://media.example/intro.mp4", shadowOf(find(video, VideoView.class)).getVideoURIString());
        // Back closes the open player view, here the video.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, video.getVisibility());

        tapAction(0.2f, 0.45f);
        assertEquals(View.VISIBLE, sound.getVisibility());
        // The sound view's private player must already be playing after the tap, before back
        // closes the view.
        MediaPlayer player = ReflectionHelpers.getField(sound, "player");
        assertTrue(player.isPlaying());
        activity.onBackPressed();

        tapAction(0.2f, 0.75f);
        BrowserView web = find(activity.getWindow().getDecorView(), BrowserView.class);
        assertEquals("https://media.example/notes.html", shadowOf(find(web, WebView.class)).getLastLoadedUrl());
    }
}
