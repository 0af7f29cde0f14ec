/*
 * Computes the CRC32 of a file in 16 KB chunks and reports each chunk's byte count to an optional
 * progress monitor. Between chunks it stops if the monitor asks to cancel all tasks.
 */
package app.zip.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

public abstract class CrcUtils {
    public static long computeCrc32(File file, ProgressMonitor monitor) throws IOException {
        // A missing, unreadable or null file is rejected with a ZipException before any stream is
        // opened.
        if (file == null || !file.exists() || !file.canRead()) {
            throw new ZipException("input file is null or does not exist or cannot read. Cannot calculate CRC for the file");
        }
        byte[] buffer = new byte[16384];
        CRC32 crc32 = new CRC32();
        // try-with-resources closes the stream on every exit, including the cancel return.
        try (InputStream fileInputStream = new FileInputStream(file)) {
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read != -1) {
                    crc32.update(buffer, 0, read);
                    if (monitor != null) {
                        monitor.updateWorkCompleted(read);
                        // On cancel, the monitor is marked CANCELLED and READY, and 0 is returned.
                        // Callers must check the monitor's result to tell a cancel from a real
                        // checksum of 0.
                        if (monitor.isCancelAllTasks()) {
                            monitor.setResult(ProgressMonitor.Result.CANCELLED);
                            monitor.setState(ProgressMonitor.State.READY);
                            return 0;
                        }
                    }
                } else {
                    return crc32.getValue();
                }
            }
        }
    }
}
