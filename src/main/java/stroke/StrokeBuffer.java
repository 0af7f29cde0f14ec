package stroke;

import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * The touch points of the stroke being drawn, in page coordinates, that a brush has not yet turned
 * into segments.
 */
public class StrokeBuffer {

    public int count;
    public float[] xs = new float[16];
    public float[] ys = new float[16];
    public float[] pressures = new float[16];
    public float[] areas = new float[16];

    public void clear() {
        count = 0;
    }

    /**
     * Maps the event itself with m (when m is given), so its caller reads page coordinates from it
     * afterwards, then appends its historical samples and its current point. A move (keep false)
     * that has not left the last point adds nothing; a touch down or up (keep true) always adds.
     */
    public void addEvent(MotionEvent e, Matrix m, boolean keep) {
        if (m != null) {
            e.transform(m);
        }
        for (int i = 0; i < e.getHistorySize(); i++) {
            add(e.getHistoricalX(i), e.getHistoricalY(i), e.getHistoricalPressure(i), e.getHistoricalSize(i), keep);
        }
        add(e.getX(), e.getY(), e.getPressure(), e.getSize(), keep);
    }

    private void add(float x, float y, float pressure, float area, boolean keep) {
        if (!keep && count > 0 && xs[count - 1] == x && ys[count - 1] == y) {
            return;
        }
        if (count == xs.length) {
            int n = count * 2;
            xs = java.util.Arrays.copyOf(xs, n);
            ys = java.util.Arrays.copyOf(ys, n);
            pressures = java.util.Arrays.copyOf(pressures, n);
            areas = java.util.Arrays.copyOf(areas, n);
        }
        xs[count] = x;
        ys[count] = y;
        pressures[count] = pressure;
        areas[count] = area;
        count++;
    }

    /**
     * Drops the first n points and moves the rest to the front.
     */
    public void trim(int n) {
        count -= n;
        System.arraycopy(xs, n, xs, 0, count);
        System.arraycopy(ys, n, ys, 0, count);
        System.arraycopy(pressures, n, pressures, 0, count);
        System.arraycopy(areas, n, areas, 0, count);
    }
}
