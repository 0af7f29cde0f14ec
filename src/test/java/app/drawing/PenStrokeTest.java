/*
 * Checks that DrawAction keeps only the action names it knows. It also checks that slicing,
 * shifting and splitting a clear-all stroke keep its name.
 */
package app.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PenStrokeTest {

    /**
     * Builds a clear-all stroke through buildClear, with one point at (-1, -1) for each given
     * time, so a test can choose where its samples fall in time.
     */
    private static PenStroke clearAt(long... times) {
        PenStroke.StrokeBuilder b = new PenStroke.StrokeBuilder().setColor(new PenColor(0)).setPenType(100);
        for (long t : times) {
            b.addPoint(new StrokePoint(-1, -1, t));
        }
        return b.buildClear();
    }

    /** Only "line" and "AllClear" are stroke actions; another or a missing name gives no action. */
    @Test
    public void withActionNameDropsOtherNames() {
        assertEquals("AllClear", DrawAction.withActionName("AllClear", clearAt(1)).getActionName());
        assertNull(DrawAction.withActionName("circle", clearAt(1)));
        assertNull(DrawAction.withActionName(null, clearAt(1)));
    }

    /** Cutting a recording keeps a clear-all a clear-all. */
    @Test
    public void cutsKeepTheActionName() {
        PenStroke clear = clearAt(100, 200, 300);
        assertEquals("AllClear", clear.slice(150, 100).getActionName());
        assertEquals("AllClear", clear.shiftTime(50).getActionName());
        // Splitting at 200 gives two parts, and each must still carry the clear-all name.
        DrawAction[] parts = clear.splitAt(200);
        assertEquals("AllClear", parts[0].getActionName());
        assertEquals("AllClear", parts[1].getActionName());
    }
}
