/*
 * Tests DownloadResult's text codecs on a JSON text with an escaped newline, a real line break and
 * non-ASCII characters. Encoding gives a single line that JsonFileReader reads back into the same
 * values. encode, encodeValue and encrypt each round-trip with their inverse.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import app.note.JsonFileReader;

@RunWith(RobolectricTestRunner.class)
public class DownloadResultTest {
    /**
     * The JSON escape puts a newline inside the title's value, while the break after the comma
     * lies between fields. The Korean text, dash, umlaut and euro sign cover characters outside
     * ASCII.
     */
    private static final String TEXT = "{\"title\":\"Zeile 1\\nLine 2\",\n \"note\":\"강의 노트 – ü €\"}";

    /** note.dat holds the encoded JSON on one line, and JsonFileReader decodes it back. */
    @Test
    public void encodedNoteDatReadsBack() throws Exception {
        String encoded = DownloadResult.encode(TEXT);
        assertFalse(encoded.contains("\n") || encoded.contains("\r"));

        File dat = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.dat");
        try (FileWriter writer = new FileWriter(dat)) {
            writer.write(encoded);
        }
        JSONObject json = (JSONObject) JsonFileReader.readJsonFile(dat);
        assertEquals("강의 노트 – ü €", json.getString("note"));
        assertEquals("Zeile 1\nLine 2", json.getString("title"));
    }

    @Test
    public void eachPairRoundTrips() throws Exception {
        assertEquals(TEXT, DownloadResult.decode(DownloadResult.encode(TEXT)));
        assertEquals(TEXT, DownloadResult.decodeValue(DownloadResult.encodeValue(TEXT)));
        String encrypted = DownloadResult.encrypt(TEXT);
        // LoginDialog stores IS_ENC only when encrypt changed the text.
        assertNotEquals(TEXT, encrypted);
        assertEquals(TEXT, DownloadResult.decrypt(encrypted));
    }
}
