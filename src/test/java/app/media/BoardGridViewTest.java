/*
 * Checks that BoardGridView, used on its own as a recorder, writes a PCM WAV file. The microphone
 * helper from AudioRecordViewTest feeds in 1001 counting bytes, then the header fields and the
 * data are compared one by one.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.note.RecordSettings;
import com.rallavio.lib.streaming.PenEvents;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class BoardGridViewTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    /** The microphone's bytes land after a 44-byte PCM header whose sizes count them, in whole frames. */
    @Test
    public void recordsWavWithHeaderFromTheSamples() throws Exception {
        // the stand-in microphone gives 1001 bytes (one odd byte, half a 16-bit frame), then silence
        final int[] given = AudioRecordViewTest.microphone(1001, i -> i);
        File out = tmp.newFile("rec.wav");
        BoardGridView recorder = BoardGridView.create(false, new RecordSettings(22050, (short) 1, (short) 16));
        recorder.setOutputPath(out.getPath());
        // Recording only starts after a successful prepare.
        assertTrue(recorder.prepare());
        recorder.start();
        PenEvents.idleUntil(() -> given[0] >= 1001);
        recorder.stop();
        recorder.release();
        assertEquals(BoardGridView.RecorderState.STOPPED, recorder.getState());

        ByteBuffer wav = AudioRecordViewTest.wav(out);
        // Only 1000 bytes are kept, because the 1001st byte is half a 2-byte frame.
        assertEquals(44 + 1000, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // 1036 is the 1000 data bytes plus the 36 header bytes after the RIFF size field.
        assertEquals(1036, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(22050, wav.getInt(24));
        assertEquals(44100, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(1000, wav.getInt(40));
        assertEquals(0, wav.get(44));
        // Byte i was (byte) i, so byte 999 holds 999 cut to 8 bits, which is -25.
        assertEquals((byte) 999, wav.get(44 + 999));
    }
}
