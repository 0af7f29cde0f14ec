/*
 * Derives zip header fields from ZipParameters: the version-made-by value and the version needed
 * to extract.
 */
package app.zip.util;

import net.lingala.zip4j.headers.VersionMadeBy;
import net.lingala.zip4j.headers.VersionNeededToExtract;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.lingala.zip4j.util.FileUtils;
import net.lingala.zip4j.util.RawIO;

public abstract class ZipHeaderUtils {
    public static int writeVersionAndHost(ZipParameters fileHeader, RawIO rawIO) {
        // Byte 0 is the specification version and byte 1 the host system. Read as a little-endian
        // short, byte 0 becomes the low byte.
        Object value = new byte[]{VersionMadeBy.SPECIFICATION_VERSION.getCode(), VersionMadeBy.UNIX.getCode()};
        int offset = 0;
        // The host byte becomes Windows only on Windows and only when unix mode is off.
        if (FileUtils.isWindows() && !fileHeader.isUnixMode()) {
            ((byte[]) value)[1] = VersionMadeBy.WINDOWS.getCode();
        }
        return rawIO.readShortLittleEndian((byte[]) value, offset);
    }

    public static VersionNeededToExtract resolveHeaderFormat(ZipParameters fileHeader) {
        Object value = VersionNeededToExtract.DEFAULT;
        if (fileHeader.getCompressionMethod() == CompressionMethod.DEFLATE) {
            value = VersionNeededToExtract.DEFLATE_COMPRESSED;
        }
        // 4294967295 is the largest unsigned 32-bit size; a larger entry needs the ZIP64 format.
        if (fileHeader.getEntrySize() > 4294967295L) {
            value = VersionNeededToExtract.ZIP_64_FORMAT;
        }
        // Later checks override earlier ones, so the order of precedence is AES, then ZIP64, then
        // DEFLATE, then DEFAULT.
        if (fileHeader.isEncryptFiles() && fileHeader.getEncryptionMethod().equals(EncryptionMethod.AES)) {
            value = VersionNeededToExtract.AES_ENCRYPTED;
        }
        return (VersionNeededToExtract) value;
    }
}
