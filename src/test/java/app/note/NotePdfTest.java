/*
 * Tests PDF import into notes, with native graphics so that page backgrounds render to real
 * bitmaps. writeSlides builds a two-page PDF with PDFBox, one portrait page and one landscape. The
 * tests make a note from it, add its pages to an existing note, and check that a non-PDF or absent
 * file leaves everything unchanged. assertDrawnPages reloads pages by id and counts dark pixels to
 * show that each background was drawn and saved.
 */
package app.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import app.download.DownloadResult.ResultCode;
import app.res.ResourceIdsPrimary;
import app.storage.AppStorage;

/** PDF import through the note model: a note from a PDF, PDF pages added to a note. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotePdfTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File pdf;

    @Before
    public void setUp() throws Exception {
        NoteStorage.init();
        pdf = writeSlides(tmp.newFile("slides.pdf"));
    }

    /** A portrait and a landscape page, each black in its upper half. */
    public static File writeSlides(File pdf) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            // Sizes are in PDF points: 200 wide by 400 high, then 400 by 200.
            for (PDRectangle box : new PDRectangle[] {new PDRectangle(200, 400), new PDRectangle(400, 200)}) {
                PDPage page = new PDPage(box);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // A PDF's origin is its lower left corner, so a rectangle from half the height
                    // up to the top is the upper half; the fill uses the default black.
                    cs.addRect(0, box.getHeight() / 2, box.getWidth(), box.getHeight() / 2);
                    cs.fill();
                }
            }
            doc.save(pdf);
        }
        return pdf;
    }

    private static int darkPixels(Bitmap bitmap) {
        int dark = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Dark means a red channel below 64 and mostly opaque; the black fill has red 0.
                if (Color.red(bitmap.getPixel(x, y)) < 64 && Color.alpha(bitmap.getPixel(x, y)) > 200) dark++;
            }
        }
        return dark;
    }

    /** The page backgrounds as saved, read again from the page files, as wide as the note's pages. */
    public static void assertDrawnPages(NoteDocument note, int width, int from, boolean... landscape) throws Exception {
        // The cache is set up before getBitmap reads the backgrounds.
        BitmapCache.init(RuntimeEnvironment.getApplication());
        for (int i = from; i < from + landscape.length; i++) {
            // Built from the id, so the page comes from its saved files rather than from the note
            // in memory.
            NotePage page = new NotePage(note.getPageId(i));
            assertEquals(landscape[i - from], page.isHorizontal());
            Bitmap background = page.getBitmap();
            // Both orientations are drawn as wide as the note, 60 pixels here.
            assertEquals(width, background.getWidth());
            // At least 300 dark pixels count as drawn, since each source page is half black.
            assertTrue("page " + i + " is blank", darkPixels(background) > 300);
        }
    }

    /** One page per PDF page, drawn, the landscape one in landscape style. */
    @Test
    public void noteFromPdfHasOneDrawnPagePerPdfPage() throws Exception {
        NoteDocument.Builder builder = new NoteDocument.Builder().setNoteName("Slides")
                .setResourceId(ResourceIdsPrimary.styleFirst).setWidth(60).setHeight(80)
                .setAudioFormat(new RecordSettings()).setPdfFile(pdf.getPath());
        NoteDocument note = builder.build();
        // The builder keeps the import's result for the caller to read after build.
        assertEquals(ResultCode.OK, builder.importResult);
        assertEquals(2, note.getPageCount());
        assertTrue(note.getPageResource().endsWith(":drawable/style_10"));
        note.writeJson();
        // Read back from note.json: portrait first, then landscape.
        assertDrawnPages(new NoteDocument(note.getNoteId()), 60, 0, false, true);
    }

    /** The PDF's pages go in after the current page, the first of them current. */
    @Test
    public void replacePdfAddsPagesAfterTheCurrentPage() throws Exception {
        NoteDocument note = NoteStorage.createNote("Notes", ResourceIdsPrimary.styleFirst, false);
        note.appendBlankPage("last");
        String first = note.getPageId(0);
        String last = note.getPageId(1);
        // The current page is the first one, so the PDF pages go between first and last.
        note.selectPage(0);
        final List<String> progress = new ArrayList<String>();
        // Collects the "PerStr" string of each progress message the import sends.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                progress.add(msg.getData().getString("PerStr"));
            }
        };
        assertEquals(ResultCode.OK, note.replacePdf(false, pdf.getPath(), handler));
        // Delivers the progress messages posted to the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Two pages plus the PDF's two: first, the two imported pages, then last.
        assertEquals(4, note.getPageCount());
        assertEquals(first, note.getPageId(0));
        assertEquals(last, note.getPageId(3));
        // The first imported page, at index 1, becomes current.
        assertEquals(1, note.getCurrentIndex());
        assertEquals("100.0", progress.get(progress.size() - 1));
        // Here both imported pages are expected to be portrait, unlike in a note built from the
        // PDF.
        assertDrawnPages(note, 60, 1, false, false);
    }

    /** A file that is no PDF, or no file, leaves the note as it was. */
    @Test
    public void nonPdfAndMissingFilesLeaveTheNoteAsItWas() throws Exception {
        NoteDocument note = NoteStorage.createNote("Notes", ResourceIdsPrimary.styleFirst, false);
        File text = tmp.newFile("notes.pdf");
        // A text file that only has a .pdf name.
        Files.write(text.toPath(), "not a pdf".getBytes());
        Handler handler = new Handler(Looper.getMainLooper());
        assertEquals(ResultCode.PDF_ERROR, note.replacePdf(false, text.getPath(), handler));
        assertEquals(ResultCode.PDF_ERROR, note.replacePdf(true, new File(tmp.getRoot(), "gone.pdf").getPath(), handler));
        assertEquals(1, note.getPageCount());
        // One page directory remains, so neither failed import leaves pages behind.
        assertEquals(1, AppStorage.getPagesRoot().list().length);

        NoteDocument.Builder builder = new NoteDocument.Builder().setNoteName("Text")
                .setResourceId(ResourceIdsPrimary.styleFirst).setWidth(60).setHeight(80)
                .setAudioFormat(new RecordSettings()).setPdfFile(text.getPath());
        // build still returns a note, with no pages, and records PDF_ERROR.
        assertEquals(0, builder.build().getPageCount());
        assertEquals(ResultCode.PDF_ERROR, builder.importResult);
        try {
            // A path to no file is refused as soon as it is set.
            builder.setPdfFile(new File(tmp.getRoot(), "gone.pdf").getPath());
            fail("a missing file is refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
