/*
 * Opens one PDF at a time through a FileStream and a Radaee Document, keeps one page loaded and
 * renders it into bitmaps; getInstance hands out a single shared instance. open loads no page, so
 * call goToPage before renderPage or the size getters. Until then page is null and the sizes keep
 * their earlier values, which start at 0.
 */
package pdf;

import android.graphics.Bitmap;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import stream.FileStream;
import text.LocalizedMessage;

public class PdfController {
    private static volatile PdfController instance = null;

    private Document document = null;
    private FileStream fileStream = null;
    private Page page = null;
    private int currentPage = 0;
    private int pageCount = 0;
    private float pageWidth = 0;
    private float pageHeight = 0;

    /**
     * Uses double-checked locking; the volatile field makes other threads see the instance only
     * once it is fully built.
     */
    public static PdfController getInstance() {
        if (PdfController.instance == null) {
            synchronized (PdfController.class) {
                if (PdfController.instance == null) {
                    PdfController.instance = new PdfController();
                }
            }
        }
        return PdfController.instance;
    }

    private void loadCurrentPage() {
        // The new page is fetched before the old one is closed, so page never holds a closed page.
        Page temp = page;
        page = document.GetPage(currentPage);
        pageWidth = document.GetPageWidth(currentPage);
        pageHeight = document.GetPageHeight(currentPage);
        if (temp != null) {
            temp.Close();
        }
    }

    public void renderPage(Bitmap bmp) {
        // Fits the whole page by taking the smaller ratio and centring the other axis. A 200x300
        // bitmap and a 100x100 page give scale 2, x offset 0 and y offset 50+200=250. With y scale
        // -2, page y 0 lands on row 250 and page y 100 on row 50.
        float scaleW = bmp.getWidth() / pageWidth;
        float scaleH = bmp.getHeight() / pageHeight;
        float scale = scaleW > scaleH ? scaleH : scaleW;
        Matrix mat = new Matrix(
                scale,
                -scale,
                (bmp.getWidth() - scale * pageWidth) / 2,
                (bmp.getHeight() - scale * pageHeight) / 2 + scale * pageHeight
        );
        page.RenderToBmp(bmp, mat);
    }

    public int getPageCount() {
        return pageCount;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    public float getPageWidth() {
        return pageWidth;
    }

    public boolean goToPage(int i) {
        // Rejects any index outside 0 to pageCount-1 and leaves the current page unchanged; with
        // no document open pageCount is 0, so every index fails.
        if (i >= 0 && i < pageCount) {
            currentPage = i;
            loadCurrentPage();
            return true;
        } else {
            return false;
        }
    }

    public void open(String filePath) throws PdfException {
        // Releases the previous page, document and stream in that order. pageCount is then
        // cleared, so goToPage fails if this open throws.
        if (page != null) {
            page.Close();
            page = null;
        }
        if (document != null) {
            document.Close();
            document = null;
        }
        if (fileStream != null) {
            fileStream.close();
            fileStream = null;
        }
        pageCount = 0;
        document = new Document();
        fileStream = new FileStream();
        if (!fileStream.open(filePath)) {
            throw new PdfException(PdfException.PdfErrorType.DENIED_OR_INVALID_PATH, new LocalizedMessage("string_err_pdf_denied_or_inv_path"));
        }
        // The null argument is the password. Each return code maps to an error type, and -10 is
        // treated like an unopenable path.
        int ret = document.OpenStream(fileStream, null);
        if (ret == -1) {
            throw new PdfException(PdfException.PdfErrorType.NEED_PASSWARD, new LocalizedMessage("string_err_pdf_need_pawd"));
        } else if (ret == -2) {
            throw new PdfException(PdfException.PdfErrorType.UNKOWN_ENCRYPTION, new LocalizedMessage("string_err_pdf_unknown_encr"));
        } else if (ret == -3) {
            throw new PdfException(PdfException.PdfErrorType.DMG_OR_INVALID_FORMAT, new LocalizedMessage("string_err_pdf_dmg_or_inv_format"));
        } else if (ret == -10) {
            throw new PdfException(PdfException.PdfErrorType.DENIED_OR_INVALID_PATH, new LocalizedMessage("string_err_pdf_denied_or_inv_path"));
        } else if (ret != 0) {
            throw new PdfException(PdfException.PdfErrorType.UNKNOWN_ERROR, new LocalizedMessage("string_err_pdf_unknown_err"));
        } else {
            pageCount = document.GetPageCount();
            currentPage = 0;
        }
    }
}
