/*
 * Tests AudioRecordView under Robolectric: recording a page's audio while touch strokes are timed,
 * appending and overwriting, cutting a range from audio and strokes with the seek bar, and opening
 * a file the player can't read. setUp puts a NoteView and the recorder in one activity, runs the
 * view's surface callbacks by hand and sets 22050 Hz mono 16-bit recording. record() scripts the
 * microphone, draws one stroke, waits until every byte is read, then saves and waits for the
 * listener.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.download.DownloadResult.ResultCode;
import app.drawing.PenColor;
import app.drawing.PenStroke;
import app.drawing.StrokePoint;
import app.drawing.TimedSegment;
import app.note.NoteDocument;
import app.note.NotePage;
import app.note.RecordSettings;
import app.note.NoteStorage;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;
import com.rallavio.lib.streaming.PenEvents;
import view.NoteView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntUnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordViewTest {
    // 22050 Hz, mono, 16 bit: 44.1 bytes a millisecond, so times fall between samples
    private static final int BYTE_RATE = 44100;
    private AudioRecordView recorder;
    private NotePage page;
    private NoteView noteView;
    /**
     * The save worker adds to this list through onSaveFinished while record() polls its size from
     * the test thread.
     */
    private final List<ResultCode> saved = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        NoteStorage.init();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenUtils.initDisplayMetrics(activity);
        ScreenUtils.initWindowMetrics(activity);
        NoteDocument note = NoteStorage.createNote("Lecture", ResourceIdsPrimary.styleFirst, false);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        noteView = new NoteView(activity, 60, 80);
        noteView.setPenType(NoteView.PenType.PEN);
        root.addView(noteView);
        recorder = new AudioRecordView(activity, noteView);
        // Hidden until needed; the cut test shows it before reading the seek bar's width.
        recorder.setVisibility(View.INVISIBLE);
        root.addView(recorder);
        noteView.swapNoteManager(note);
        page = note.getPage(0);
        // A 300 by 400 surface is created and sized by hand, so the NoteView has one to draw on.
        SurfaceHolder holder = shadowOf(noteView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(noteView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 300, 400);
        }
        recorder.setRecordSettingData(new RecordSettings(22050, (short) 1, (short) 16));
        recorder.setOnRecStoppedListener(new AudioRecordView.OnRecordStopListener() {
            public void onRecordStopped() {}
            public void onSaveFinished(ResultCode result) { saved.add(result); }
        });
        // the speaker stand-in knows a WAV's length from its header
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) (wav(page.getRecordFile()).getInt(40) * 1000L / BYTE_RATE), 0));
        idle();
    }

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bytes of a WAV file, little-endian; a 44-byte header of zeros when it can't be read. */
    public static ByteBuffer wav(File file) {
        try {
            return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    /** The stand-in microphone gives bytes bytes, byte i being sample(i), then none; returns the count given so far. */
    public static int[] microphone(final int bytes, final IntUnaryOperator sample) {
        final int[] given = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Serves at most what is left: with 1001 bytes and a 4096-byte request, the first
                // read returns 1001 and each later read returns 0.
                int n = Math.min(size, bytes - given[0]);
                // The index counts across reads, so sample sees each byte's place in the whole
                // stream; the value keeps only its low 8 bits.
                for (int i = 0; i < n; i++) data[offset + i] = (byte) sample.applyAsInt(given[0] + i);
                given[0] += n;
                return n;
            }
        });
        return given;
    }

    /** Records the bytes the microphone gives (byte i is sample(i)) while a finger writes a stroke, then saves. */
    private void record(boolean append, final int bytes, final IntUnaryOperator sample) throws Exception {
        final int[] given = microphone(bytes, sample);
        assertEquals(ResultCode.OK, append ? recorder.startAppendRecording() : recorder.startRecording());
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // Actions 0, 2 and 1 are ACTION_DOWN, ACTION_MOVE and ACTION_UP: one stroke over 20
            // ms, with x going 50, 70, 90 at a fixed y of 60.
            MotionEvent e = MotionEvent.obtain(now, now + i * 10, i == 0 ? 0 : i == 2 ? 1 : 2, 50 + 20 * i, 60, 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            noteView.dispatchTouchEvent(e);
        }
        // Saving only after every byte was read makes the data size exactly bytes.
        PenEvents.idleUntil(() -> given[0] >= bytes);
        // The count is taken before the save, so the wait ends on this save's result and not an
        // earlier one.
        int before = saved.size();
        if (append) recorder.appendTempToRecording(); else recorder.saveRecording();
        PenEvents.idleUntil(() -> saved.size() > before);
        // the worker's dismiss of the progress dialog, posted before it told the listener: a
        // dismiss left for later would close the next save's dialog, and that save would tell no one
        idle();
    }

    /** The page's stroke records as start-end times. */
    private List<String> times() {
        List<String> times = new ArrayList<>();
        for (Object r : page.getRecords())
            times.add(((TimedSegment) r).getStartTime() + "-" + ((TimedSegment) r).getEndTime());
        return times;
    }

    private static void assertWav(ByteBuffer wav, int dataBytes) {
        assertEquals(44 + dataBytes, wav.capacity());
        assertEquals(dataBytes + 36, wav.getInt(4));
        assertEquals(22050, wav.getInt(24));
        assertEquals(BYTE_RATE, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals(dataBytes, wav.getInt(40));
    }

    /** Record a page, append to it, then overwrite it; the WAV and the page's length follow. */
    @Test
    public void recordAppendAndOverwrite() throws Exception {
        record(false, BYTE_RATE, i -> 1);
        assertWav(wav(page.getRecordFile()), BYTE_RATE);
        assertEquals(1000, page.getElapsed());
        assertEquals(List.of("0-1", "0-20"), times());

        // Half a second more gives 66150 data bytes in all. The last old byte is still 1 and the
        // first new one is 2. The new stroke is timed from 1000, where the old audio ended.
        record(true, BYTE_RATE / 2, i -> 2);
        ByteBuffer both = wav(page.getRecordFile());
        assertWav(both, BYTE_RATE * 3 / 2);
        assertEquals(1, both.get(44 + BYTE_RATE - 1));
        assertEquals(2, both.get(44 + BYTE_RATE));
        assertEquals(1500, page.getElapsed());
        assertEquals(List.of("0-1", "0-20", "1000-1020"), times());

        // Overwriting with 8820 bytes drops the appended audio and its 1000-1020 record, leaving
        // 200 ms and the first two records.
        record(false, BYTE_RATE / 5, i -> 3);
        assertWav(wav(page.getRecordFile()), BYTE_RATE / 5);
        assertEquals(200, page.getElapsed());
        assertEquals(List.of("0-1", "0-20"), times());
        assertEquals(List.of(ResultCode.OK, ResultCode.OK, ResultCode.OK), saved);
    }

    private float field(String name) throws Exception {
        // Reads a private field of the recorder's seek bar by reflection, as a float.
        Field f = RangeSeekBar.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(recorder.seekBar)).floatValue();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        recorder.seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the thumb whose left edge is at the field to x. */
    private void drag(String thumbX, float x) throws Exception {
        // The press goes to the thumb's center: its left edge plus half its width, at the vertical
        // middle of the thumbs.
        float y = field("thumbOffsetY") + field("thumbHalfHeight");
        touch(MotionEvent.ACTION_DOWN, field(thumbX) + field("thumbHalfWidth"), y);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private AlertDialog tapCut() throws Exception {
        float x = field("cutButtonX") + field("cutHalfWidth"), y = field("cutY") + field("cutHalfHeight");
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Two points at start and end, in a segment of the same range, to place a stroke on the
     * timeline by hand.
     */
    private static TimedSegment stroke(long start, long end) {
        return new TimedSegment(start, end, new PenStroke.StrokeBuilder().setColor(new PenColor(0)).setPenType(100)
                .addPoint(new StrokePoint(1, 1, start)).addPoint(new StrokePoint(2, 2, end)).build());
    }

    /** A cut leaving under a second is refused; a cut drops exactly its range from the WAV and its strokes, and shifts the later ones. */
    @Test
    public void cutRemovesTheRangeFromAudioAndStrokes() throws Exception {
        // Five seconds is 220500 bytes. i / 2 * 7 gives both bytes of a sample one value and each
        // sample a different one: bytes 0 and 1 are 0, bytes 2 and 3 are 7. A cut one byte off
        // would therefore show.
        record(false, 5 * BYTE_RATE, i -> i / 2 * 7);
        byte[] original = Files.readAllBytes(page.getRecordFile().toPath());
        // the editor shows the panel for editing
        recorder.setVisibility(View.VISIBLE);
        int width = recorder.seekBar.getWidth();

        // Selecting the whole recording leaves nothing, so the cut is refused with that title.
        drag("rightThumbX", width);
        drag("leftThumbX", 0);
        AlertDialog refused = tapCut();
        assertEquals(recorder.getContext().getString(ResourceIdsSecondary.cutNotAllowedTitle),
                shadowOf(refused).getTitle().toString());
        refused.dismiss();

        // The selection's times are read back from the seek bar, not worked out from the thumb
        // positions.
        drag("leftThumbX", width * 0.3f);
        drag("rightThumbX", width * 0.7f);
        long start = (long) field("startTime"), end = (long) field("endTime");
        page.addRecord(stroke(start - 300, start - 100));
        page.addRecord(stroke(start + 50, start + 150));
        page.addRecord(stroke(end + 100, end + 300));
        tapCut().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The cut is over once the most recently shown dialog has closed; the idle calls run the
        // work posted around it.
        PenEvents.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
        idle();

        // the cut falls on whole samples
        int from = (int) Math.round(start * BYTE_RATE / 1000.0) / 2 * 2, to = (int) Math.round(end * BYTE_RATE / 1000.0) / 2 * 2;
        ByteBuffer cut = wav(page.getRecordFile());
        assertWav(cut, original.length - 44 - (to - from));
        for (int i = 44; i < cut.capacity(); i++)
            assertEquals("byte " + i, original[i < 44 + from ? i : i + to - from], cut.get(i));
        // The stroke inside the range is gone and the one before keeps its times. The one after
        // moves back by end - start, so end + 100 becomes start + 100.
        assertEquals(List.of("0-1", "0-20", (start - 300) + "-" + (start - 100), (start + 100) + "-" + (start + 300)), times());
        assertEquals(5000 - (end - start), page.getElapsed());
    }

    /** A recording the player can't open leaves the play button stopped. */
    @Test
    public void unplayableRecordingStaysStopped() throws Exception {
        record(false, BYTE_RATE, i -> 1);
        // From here no file has media info, so the player cannot open the recording.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // The panel's third view is the play button.
        View play = ((ViewGroup) recorder.getChildAt(0)).getChildAt(2);
        long now = SystemClock.uptimeMillis();
        play.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        play.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(AudioRecordView.RecordPlayState.PLAY_STOP, recorder.playState);
    }
}
