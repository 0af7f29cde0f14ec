package crypto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import net.lingala.zip4j.crypto.StandardEncrypter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChecksumRandomTest {

    /** Seeded with the password, the key stream decrypts zip4j's header and reproduces its encrypted data. */
    @Test
    public void matchesZip4jStandardEncrypter() throws Exception {
        char[] password = "Lecture-Pässwort".toCharArray();
        StandardEncrypter encrypter = new StandardEncrypter(password, 0x5a3c1f00L, true);
        byte[] data = "page 1 strokes".getBytes(UTF_8);
        byte[] encrypted = data.clone();
        encrypter.encryptData(encrypted);

        ChecksumRandom keys = new ChecksumRandom();
        keys.seed(password);
        byte plain = 0;
        for (byte b : encrypter.getHeaderBytes()) {
            plain = (byte) (b ^ keys.nextByte());
            keys.update(plain);
        }
        // The header's last byte is the check byte: the key's top byte.
        assertEquals((byte) 0x5a, plain);
        for (int i = 0; i < data.length; i++) {
            assertEquals(encrypted[i], (byte) (data[i] ^ keys.nextByte()));
            keys.update(data[i]);
        }
    }
}
