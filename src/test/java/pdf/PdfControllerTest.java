/*
 * Checks PdfController, the shared instance from getInstance, against a two-page PDF written by
 * NotePdfTest.writeSlides, a text file and a missing path. The first test opens the PDF, moves to
 * its second page, reads that page's size and renders it into a bitmap filled with red first, so
 * any pixel the page doesn't cover stays visibly red. The second test expects open to throw a
 * PdfException whose message is a string-resource key: one key for bytes that aren't a PDF and
 * another for a path that doesn't exist.
 */
package pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;

import app.note.NotePdfTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensPagesWithTheirSizesAndRendersThemUpright() throws Throwable {
        PdfController pdf = PdfController.getInstance();
        pdf.open(NotePdfTest.writeSlides(tmp.newFile("two.pdf")).getPath());
        assertEquals(2, pdf.getPageCount());
        // Pages count from zero, so 1 is the second and last page and goToPage(2) is refused;
        // renderPage then draws page 1, the 400 x 200 one.
        assertTrue(pdf.goToPage(1));
        assertEquals(400f, pdf.getPageWidth(), 0.01f);
        assertEquals(200f, pdf.getPageHeight(), 0.01f);
        assertFalse(pdf.goToPage(2));

        // The landscape page fits a 200x200 bitmap as 200x100, centred: rows 50..100 black,
        // 100..150 white, and the rows above and below keep the bitmap's own colour.
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        pdf.renderPage(bmp);
        assertEquals(Color.RED, bmp.getPixel(100, 20));
        assertEquals(Color.BLACK, bmp.getPixel(100, 70));
        assertEquals(Color.WHITE, bmp.getPixel(100, 130));
        assertEquals(Color.RED, bmp.getPixel(100, 180));
    }

    @Test
    public void nonPdfAndMissingFilesGiveTheirErrors() throws Exception {
        File text = tmp.newFile("notes.pdf");
        Files.write(text.toPath(), "not a pdf".getBytes());
        File missing = new File(tmp.getRoot(), "missing.pdf");
        assertOpenFails(text, "string_err_pdf_dmg_or_inv_format");
        assertOpenFails(missing, "string_err_pdf_denied_or_inv_path");
        // A failed open of the missing path must not create the file.
        assertFalse(missing.exists());
    }

    private static void assertOpenFails(File file, String messageKey) {
        try {
            PdfController.getInstance().open(file.getPath());
            // Reached only when open returned without throwing; the file name in the failure shows
            // which case slipped through.
            fail(file.getName());
        } catch (PdfException e) {
            assertEquals(messageKey, e.getMessage());
        }
    }
}
