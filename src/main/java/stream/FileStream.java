/*
 * Adapts a RandomAccessFile opened for reading to Radaee's Document.PDFStream, so PdfController
 * can have a PDF read from a path. open must succeed before the other calls. Each method catches
 * its own exceptions and reports failure as 0 or false.
 */
package stream;

import com.radaee.pdf.Document;

import java.io.RandomAccessFile;

public class FileStream implements Document.PDFStream {
    private RandomAccessFile file;

    /**
     * Ignores close errors and clears file, so later calls fall into their catch blocks and return
     * 0.
     */
    public void close() {
        try {
            if (file != null) file.close();
        } catch (Exception e) {
        }
        file = null;
    }

    public boolean open(String path) {
        try {
            // Mode "r" fails on a missing file instead of creating an empty one.
            file = new RandomAccessFile(path, "r");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public int get_size() {
        int i;
        try {
            // The long length is cast to int, and a negative result is reported as 0; tell does
            // the same with the file position.
            i = (int) file.length();
            if (i < 0) {
                return 0;
            } else {
                return i;
            }
        } catch (Exception e) {
            e.getMessage();
            return 0;
        }
    }

    public int read(byte[] data) {
        int i;
        try {
            i = file.read(data);
            // RandomAccessFile.read returns -1 at end of file, which this reports as 0 bytes read.
            if (i < 0) {
                return 0;
            } else {
                return i;
            }
        } catch (Exception e) {
            e.getMessage();
            return 0;
        }
    }

    public void seek(int pos) {
        try {
            file.seek(pos);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public int tell() {
        try {
            int i = (int) file.getFilePointer();
            if (i < 0) {
                return 0;
            } else {
                return i;
            }
        } catch (Exception ex) {
            ex.getMessage();
            return 0;
        }
    }

    public int write(byte[] data) {
        try {
            // In mode "r" this write throws, so the method returns 0.
            file.write(data);
            return data.length;
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean writeable() {
        // Matches the "r" mode used by open.
        return false;
    }
}
