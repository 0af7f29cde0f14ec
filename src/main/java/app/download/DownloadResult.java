package app.download;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Result codes shared by downloads, imports and note storage, and the text codecs the app's files
 * use: encode/decode for note.dat and serial lines (one line of text), encrypt/decrypt for the
 * saved password, encodeValue/decodeValue for the action values in fbActions.xml.
 */
public class DownloadResult {
    public enum ResultCode {
        OK, URL_ERROR, FILE_NOT_FOUND, IO_EXCEPTION, JSON_ERROR, NOT_ENOUGH_SPACE,
        NOT_ENOUGH_SPACE_CTRL_DONE, WRONG_PASS, WRONG_LEC, NO_PERMITTED, EXPIRE_LIMIT, PDF_ERROR,
        UNKNOWN, ILLEGAL_STATE, FILE_IS_NOT_FOR_IMPORT, NOTE_ALREADY_IMPORTED, OLD_VER_VELSAZO
    }

    private static final byte[] KEY = "EduLecturePwdKey".getBytes(StandardCharsets.US_ASCII);

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static String encrypt(String text) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    public static String encodeValue(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String decodeValue(String value) {
        return new String(Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
