/*
 * Feeds hand-built points into PenStrokeFilter and LargePenStrokeFilter and checks what reaches
 * the sink, which collects every emitted point into out. point sets the action, x, y and rawX
 * these tests vary and fixes the other fields. stroke() turns the output into one line of action@x
 * entries, with x cut to an int, so a single string compares a whole stroke. A rawX of 20000 marks
 * a point the filters treat as out of range, and a lone jump in x between two close neighbours is
 * the spike they drop.
 */
package stroke.filter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stroke.model.PenAction;

public class PenStrokeFilterTest {
    private static final int DOWN = PenAction.PEN_ACTION_DOWN.code();
    private static final int MOVE = PenAction.PEN_ACTION_MOVE.code();
    private static final int UP = PenAction.PEN_ACTION_UP.code();
    private static final int START = PenAction.PEN_ACTION_START.code();

    private final List<StrokePoint> out = new ArrayList<>();
    private final PenPointSink sink = new PenPointSink() {
        @Override
        public void emit(StrokePoint point) {
            out.add(point);
        }
    };

    private static StrokePoint point(int action, float x, float y, int rawX) {
        return new StrokePoint(x, y, 0, action, 0, 0, 0, rawX, 0, 0, 0, 1, 0, 0);
    }

    private String stroke() {
        StringBuilder s = new StringBuilder();
        for (StrokePoint p : out) s.append(p.action).append('@').append((int) p.x).append(' ');
        return s.toString().trim();
    }

    @Test
    public void dropsSpikeAndIgnoresRawOutOfRange() {
        PenStrokeFilter filter = new PenStrokeFilter(sink);
        filter.accept(point(DOWN, 10, 10, 0));
        filter.accept(point(MOVE, 11, 11, 0));
        // x goes 11, 20, 12: the 20 is the spike and is missing from the expected output.
        filter.accept(point(MOVE, 20, 12, 0));
        filter.accept(point(MOVE, 12, 13, 0));
        // rawX 20000 drops this point whatever its position, so x 40 never shows up.
        filter.accept(point(MOVE, 40, 40, 20000));
        filter.accept(point(MOVE, 13, 14, 0));
        filter.accept(point(UP, 14, 15, 0));
        assertEquals(DOWN + "@10 " + MOVE + "@11 " + MOVE + "@12 " + MOVE + "@13 " + UP + "@14", stroke());
    }

    @Test
    public void largeFilterStartsFromStartPoint() {
        LargePenStrokeFilter filter = new LargePenStrokeFilter(sink);
        // The large filter passes nothing before the START: output begins at 101, and the later
        // jump to 150 is dropped as a spike.
        filter.accept(point(DOWN, 100, 100, 0));
        filter.accept(point(START, 101, 101, 0));
        filter.accept(point(MOVE, 102, 102, 0));
        filter.accept(point(MOVE, 150, 103, 0));
        filter.accept(point(MOVE, 104, 104, 0));
        filter.accept(point(UP, 105, 105, 0));
        assertEquals(START + "@101 " + MOVE + "@102 " + MOVE + "@104 " + UP + "@105", stroke());
    }

    /** A first stroke whose DOWN was dropped as out of range still ends with its UP. */
    @Test
    public void largeFilterEndsAFirstStrokeWithoutDown() {
        LargePenStrokeFilter filter = new LargePenStrokeFilter(sink);
        filter.accept(point(DOWN, 10, 10, 20000));
        filter.accept(point(MOVE, 11, 11, 0));
        filter.accept(point(UP, 12, 12, 0));
        // The first kept point, x 11, is emitted twice: once as the DOWN that opens the stroke and
        // again as its own MOVE.
        assertEquals(DOWN + "@11 " + MOVE + "@11 " + UP + "@12", stroke());
    }

    /** A spike at the DOWN is dropped and the next point opens the stroke as its DOWN. */
    @Test
    public void largeFilterOpensWithDownAfterStartSpike() {
        LargePenStrokeFilter filter = new LargePenStrokeFilter(sink);
        filter.accept(point(DOWN, 10, 10, 0));
        // 50 is 40 away from the DOWN but then moves by 1 a step, so the DOWN at 10 is the outlier
        // and 50 takes its place as the stroke's DOWN.
        filter.accept(point(MOVE, 50, 50, 0));
        filter.accept(point(MOVE, 51, 51, 0));
        filter.accept(point(MOVE, 52, 52, 0));
        filter.accept(point(UP, 53, 53, 0));
        assertEquals(DOWN + "@50 " + MOVE + "@51 " + MOVE + "@52 " + UP + "@53", stroke());
    }
}
