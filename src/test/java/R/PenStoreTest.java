/*
 * Robolectric tests of settings that must outlast a restart: the pens PenStore keeps in
 * pen_data.json in the app's external files directory, and RecordSettings. setUp deletes that file
 * so every test starts from the default pens. A restart is simulated by clearing PenStore's static
 * instance by reflection, which makes getInstanceFrom build a new store from whatever the file
 * holds.
 */
package R;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.note.RecordSettings;

@RunWith(RobolectricTestRunner.class)
public class PenStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The app loads the pens once per process; a new process is a dropped instance. */
    private PenStore newProcess() throws Exception {
        // Reflection is the only way to reach the private static instance field; setting it to
        // null makes the next getInstanceFrom call load from disk again.
        Field field = PenStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        return PenStore.getInstanceFrom(context);
    }

    @Before
    public void setUp() {
        // File.delete returns false when no file exists, so this works on a first run as well.
        new File(context.getExternalFilesDir(null), "pen_data.json").delete();
    }

    /** Pen settings are saved to pen_data.json and read back on the next start. */
    @Test
    public void penSettingsSurviveARestart() throws Exception {
        PenStore store = newProcess();
        // Checks a default before anything is changed, so the asserts after the second newProcess
        // can only pass on values read back from the file.
        assertEquals(Color.argb(0xff, 0xff, 0xde, 0x00), store.getPen(3).getCurrentColor());
        store.setCurrentPen(2);
        Pen pen = store.getPen(2);
        pen.setStroke(42.5f);
        pen.setCurrentColor(Color.BLUE);
        pen.setTab(1);
        pen.getColorEntry(5).setH(200f);
        store.save(context);

        store = newProcess();
        assertEquals(2, store.getCurrentPen());
        assertEquals(42.5f, store.getPen(2).getStroke(), 0.001f);
        assertEquals(Color.BLUE, store.getPen(2).getCurrentColor());
        assertEquals(1, store.getPen(2).getTab());
        assertEquals(200f, store.getPen(2).getColorEntry(5).getHsb()[0], 0.001f);
    }

    /** A damaged file gives the default pens instead of failing the start. */
    @Test
    public void unreadableFileGivesDefaultPens() throws Exception {
        try (FileWriter writer = new FileWriter(new File(context.getExternalFilesDir(null), "pen_data.json"))) {
            // JSON cut off in the middle of a value, so the load cannot parse it.
            writer.write("{\"CurrentPen\":1,\"PenDataAry\":[{\"Stroke\":");
        }
        PenStore store = newProcess();
        // Default values for pens 0 and 3, showing the whole set of defaults was used and not part
        // of the damaged file.
        assertEquals(11.087f, store.getPen(0).getStroke(), 0.001f);
        assertEquals(33, store.getPen(3).getSwatchPos());
    }

    /** Record settings are kept in REC_SETTING; a fresh install has 8000 Hz, mono, 16 bit. */
    @Test
    public void recordSettingsSurviveARestart() {
        RecordSettings settings = new RecordSettings();
        settings.load(context);
        assertEquals(8000, settings.getSampleRate());
        // Arguments are sample rate, channels and bits per sample, matching the three getters
        // asserted below.
        settings.set(44100, (short) 2, (short) 8);
        settings.save(context);

        RecordSettings loaded = new RecordSettings();
        loaded.load(context);
        assertEquals(44100, loaded.getSampleRate());
        assertEquals(2, loaded.getChannels());
        assertEquals(8, loaded.getBitsPerSample());
        // Two channels are reported as the stereo input channel mask.
        assertEquals(android.media.AudioFormat.CHANNEL_IN_STEREO, loaded.getEncodingBits());
    }
}
