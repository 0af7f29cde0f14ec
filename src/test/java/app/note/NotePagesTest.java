/*
 * Tests page handling in NoteDocument and saving in NotePage. setUp builds a 60 by 80 note with
 * the Builder and gives it one blank page. The tests insert, append, move, delete and select
 * pages, reload the order from note.dat, and check strokes, elapsed time and the trim selection
 * after a reload.
 */
package app.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.drawing.PenColor;
import app.drawing.PenStroke;
import app.drawing.StrokePoint;
import app.drawing.TimedSegment;
import app.res.ResourceIdsPrimary;
import app.storage.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class NotePagesTest {
    private NoteDocument note;

    @Before
    public void setUp() throws Exception {
        NoteStorage.init();
        note = new NoteDocument.Builder().setNoteName("Pages").setResourceId(ResourceIdsPrimary.styleFirst)
                .setWidth(60).setHeight(80).setAudioFormat(new RecordSettings()).build();
        // The built note has no pages until this one, so every test starts with exactly one.
        note.appendBlankPage("p");
    }

    private List<String> ids() {
        return new LinkedList<String>(note.getPageIds());
    }

    /** Insert, append, move, delete and select pages; the order is saved in note.dat. */
    @Test
    public void pageOperationsKeepOrderCurrentPageAndFiles() throws Exception {
        String a = note.getPageId(0);
        String b = note.insertBlankPage("p").getIdString();   // after the current page, becomes current
        note.selectPage(0);
        // c goes after the current page a, giving a, c, b.
        String c = note.insertBlankPage("p").getIdString();
        String d = note.appendBlankPage("p").getIdString();
        assertEquals(Arrays.asList(a, c, b, d), ids());

        // movePage returns where the current page went, which the board then selects: moving the
        // current page takes it along, moving another page shifts it.
        note.selectPage(3);
        // d moves from index 3 to the front; the returned 0 is selected, so d stays current.
        note.selectPage(note.movePage(3, 0));
        assertEquals(Arrays.asList(d, a, c, b), ids());
        // Moving b from 3 to 0 pushes the current page d from 0 to 1, which is returned.
        assertEquals(1, note.movePage(3, 0));
        assertEquals(Arrays.asList(b, d, a, c), ids());
        note.selectPage(1);
        // Moving b from 0 to 4, one past the last index, puts it at the end; the current page d
        // shifts from 1 to 0.
        assertEquals(0, note.movePage(0, 4));
        assertEquals(Arrays.asList(d, a, c, b), ids());

        File cDir = AppStorage.getPageDir(UUID.fromString(c));
        // Deleting a page also removes its directory.
        assertTrue(note.deletePage(2));
        assertFalse(cDir.exists());
        assertEquals(Arrays.asList(d, a, b), ids());
        assertEquals(d, note.selectPage(0).getIdString());
        assertEquals(a, note.nextPage().getIdString());

        note.writeJson();
        // A NoteDocument built from the id reads the saved page order and name back.
        NoteDocument reloaded = new NoteDocument(note.getNoteId());
        assertEquals(Arrays.asList(d, a, b), new LinkedList<String>(reloaded.getPageIds()));
        assertEquals("Pages", reloaded.getNoteName());
    }

    /** Deleting the only page leaves a fresh blank page, so a note never has none. */
    @Test
    public void deletingTheOnlyPageAppendsABlankOne() {
        String only = note.getPageId(0);
        assertTrue(note.deletePage(0));
        assertEquals(1, note.getPageCount());
        // The new page has a new id, not the deleted one.
        assertFalse(only.equals(note.getPageId(0)));
    }

    /** Strokes go to OLEvents.json and come back through StrokeJsonReader; the audio file keeps its run time. */
    @Test
    public void strokesAndAudioRunTimeSurviveAReload() throws Exception {
        NotePage page = note.getPage(0);
        PenStroke stroke = new PenStroke.StrokeBuilder().setPenType(1).setPenSize(3f)
                .setColor(new PenColor(Color.RED)).addPoint(new StrokePoint(1f, 2f, 100))
                .addPoint(new StrokePoint(5f, 6f, 400)).build();
        // The segment spans the stroke's first and last point times, 100 to 400.
        page.addRecord(new TimedSegment(100, 400, stroke));
        page.setElapsed(5000);
        page.save();

        File events = AppStorage.getOLEventsFile(page.getUuid());
        // Reads the saved file directly, without going through the page.
        LinkedList read = StrokeJsonReader.readStrokes(events);
        assertEquals(1, read.size());
        TimedSegment segment = (TimedSegment) read.get(0);
        assertEquals(400, segment.getEndTime());
        PenStroke readStroke = (PenStroke) segment.getAction();
        assertEquals(Color.RED, readStroke.getColorArgb());
        // Each nextPoint call moves on: the first returns (1, 2), the second (5, 6).
        assertEquals(1f, readStroke.nextPoint().getX(), 0.001f);
        assertEquals(6f, readStroke.nextPoint().getY(), 0.001f);

        // A NotePage made from an id holds nothing until load reads its files.
        NotePage reloaded = new NotePage(page.getUuid());
        reloaded.load();
        assertEquals(1, reloaded.getRecords().size());
        assertEquals(5000, reloaded.getElapsed());
        assertEquals(page.getRecordFile(), reloaded.getRecordFile());
        assertTrue(reloaded.getRecordFile().getName().matches("wav_.*\\.wav"));
        note.writeJson();
        // writeJson also stores each page's run time in the note, and it is read back here without
        // loading the page.
        assertEquals(5000, new NoteDocument(note.getNoteId()).getPageTime(0));

        // A trim selection shortens the page until playback is reset.
        reloaded.select(1000, 2000);
        // select(1000, 2000) takes its 1000 ms from the 5000, leaving 4000.
        assertEquals(4000, reloaded.getElapsed());
        reloaded.resetPlayback();
        assertEquals(5000, reloaded.getElapsed());
    }
}
