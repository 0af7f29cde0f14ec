/*
 * Stand-in for the Radaee PDF SDK's Document: reads a PDF from a PDFStream and hands page count,
 * page sizes and rendering on to PDFBox.
 */
package com.radaee.pdf;

import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Document {
    /** Random-access bytes of a PDF file. */
    public interface PDFStream {
        boolean writeable();

        int get_size();

        int read(byte[] data);

        int write(byte[] data);

        void seek(int pos);

        int tell();
    }

    PDDocument doc;
    PDFRenderer renderer;

    /**
     * 0 when opened; -1 when a password is needed or wrong, -3 when the bytes are no readable PDF.
     */
    public int OpenStream(PDFStream stream, String password) {
        byte[] data = new byte[stream.get_size()];
        byte[] buf = new byte[8192];
        stream.seek(0);
        int off = 0;
        while (off < data.length) {
            int n = stream.read(buf);
            if (n <= 0) return -3;
            n = Math.min(n, data.length - off);
            System.arraycopy(buf, 0, data, off, n);
            off += n;
        }
        try {
            doc = Loader.loadPDF(data, password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return -3;
        }
        renderer = new PDFRenderer(doc);
        return 0;
    }

    public int GetPageCount() {
        return doc.getNumberOfPages();
    }

    public Page GetPage(int pageno) {
        return new Page(this, pageno);
    }

    /** Width as shown, in page units: the crop box turned by the page's rotation. */
    public float GetPageWidth(int pageno) {
        PDPage page = doc.getPage(pageno);
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight();
    }

    public float GetPageHeight(int pageno) {
        PDPage page = doc.getPage(pageno);
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? box.getHeight() : box.getWidth();
    }

    public void Close() {
        try {
            if (doc != null) doc.close();
        } catch (IOException e) {
        }
        doc = null;
        renderer = null;
    }
}
