/*
 * Draws finger strokes into a NoteView on a new note and checks the ink that was saved rather than
 * what the view shows. setUp creates the note through NoteStorage, hands it to the view and sizes
 * the surface. Each test then sets pen options, draws through stroke or touch, and reads page 0's
 * thumbnail from a NoteDocument reopened by the note's id. Strokes are given in view coordinates
 * and the ink is checked in page coordinates, twice as large. A pixel value of 0 is fully
 * transparent, where nothing was drawn or the eraser cleared the ink.
 */
package view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.note.NoteDocument;
import app.note.NoteStorage;
import app.res.ResourceIdsPrimary;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteViewTest {
    private NoteDocument note;
    private NoteView view;

    @Before
    public void setUp() throws Exception {
        NoteStorage.init();
        note = NoteStorage.createNote("Ink", ResourceIdsPrimary.styleFirst, true);
        // An 800 x 1000 page shown in a 400 x 500 view: view points are half the page's.
        view = new NoteView(RuntimeEnvironment.getApplication(), 800, 1000);
        view.swapNoteManager(note);
        view.surfaceChanged(view.getHolder(), 0, 400, 500);
    }

    /** A finger stroke across the view at height y, from x 20 to 380 (view coordinates). */
    private void stroke(float y) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, 20, y);
        // Moves every 20 view units, each stamped x ms after the DOWN, so event times rise along
        // the stroke.
        for (int x = 40; x <= 360; x += 20) {
            touch(MotionEvent.ACTION_MOVE, t + x, x, y);
        }
        touch(MotionEvent.ACTION_UP, t + 400, 380, y);
    }

    private void touch(int action, long time, float x, float y) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        view.onTouchEvent(e);
    }

    private Bitmap savedInk() throws Exception {
        // Saves first, then reads the note back through a new NoteDocument, so the asserts see
        // stored ink rather than the open note's.
        view.saveIfModified();
        return new NoteDocument(note.getNoteId()).getPage(0).getThumbnail();
    }

    /** Each pen leaves its colour where it went, the eraser clears, and the ink is saved. */
    @Test
    public void eachPenDrawsAndTheEraserClearsWhereTheyWent() throws Exception {
        NoteView.PenType[] pens = {NoteView.PenType.PEN, NoteView.PenType.BRUSH, NoteView.PenType.MARKER,
                NoteView.PenType.HIGHLIGHTER};
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < pens.length; i++) {
            view.setPenType(pens[i]);
            view.setPenColor(colours[i]);
            view.setPenWidth(4);
            // Lines fall at view y 50, 150, 250 and 350, which is page y 100, 300, 500 and 700.
            stroke(50 + 100 * i);
        }
        view.setEraserMode(true);
        view.setPenWidth(20);
        // An up-and-down stroke through every line at x 300 (page 600).
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, 300, 20);
        for (int y = 40; y <= 480; y += 20) {
            touch(MotionEvent.ACTION_MOVE, t + y, 300, y);
        }
        touch(MotionEvent.ACTION_UP, t + 500, 300, 490);

        Bitmap ink = savedInk();
        for (int i = 0; i < pens.length; i++) {
            // For i = 2: 2 * (50 + 200) = 500, the page row of the third line; 30 rows below it no
            // pen drew, and at x 600 the eraser passed.
            int y = 2 * (50 + 100 * i);
            assertEquals(colours[i], ink.getPixel(200, y));
            assertEquals(0, ink.getPixel(200, y + 30));
            // Only alpha is checked where the eraser went, so the colour bits left in an erased
            // pixel don't matter.
            assertEquals(0, Color.alpha(ink.getPixel(600, y)));
        }
    }

    /** Colour, size and opacity set between strokes change the next stroke only. */
    @Test
    public void penSettingsChangeTheNextStroke() throws Exception {
        // Settings changed after the first stroke must leave its blue line as it was drawn.
        view.setPenType(NoteView.PenType.MARKER);
        view.setPenColor(Color.BLUE);
        view.setPenWidth(4);
        stroke(100);
        view.setPenColor(Color.RED);
        view.setPenAlpha(128);
        view.setPenWidth(20);
        stroke(300);

        Bitmap ink = savedInk();
        assertEquals(Color.BLUE, ink.getPixel(400, 200));
        // Row 215 is 15 page units below the width-4 line at 200 and stays clear.
        assertEquals(0, ink.getPixel(400, 215));
        // Row 608 is 8 page units below the second line at 600, inside the wider stroke; red reads
        // back as 255 while alpha follows setPenAlpha(128), with 2 allowed for rounding.
        int red = ink.getPixel(400, 608);
        assertEquals(255, Color.red(red));
        assertEquals(128, Color.alpha(red), 2);
    }
}
