/*
 * Turns buffered touch samples into a smooth stroke with a uniform cubic B-spline. For each span
 * it samples x, y, pressure and area at evenly spaced t values and queues one segment per sample.
 * The number of samples per span grows with the span's length relative to the brush width. After
 * each pass the buffer is trimmed, so the next call continues from the newest points.
 */
package brush;

import stroke.StrokeBuffer;
import stroke.StrokeSegment;

public class SplineStrokeBrush extends StrokeBrush {

    //  Позволяет рисовать переменной шириной, на основании давления стилуса.
    public SplineStrokeBrush() {
        // Segments built by this brush are tagged as pressure-sourced.
        source = StrokeSegment.SampleSource.PRESSURE;
    }

    //  Вычисляет параметр "b-spline basis" для интерполяции между 4 ключевыми точками.
    private float splineBasis(int i, float t) {
        switch (i) {
            case -2:
                return (((-t + 3) * t - 3) * t + 1) / 6.0f;
            case -1:
                return ((3 * t - 6) * t * t + 4) / 6.0f;
            case 0:
                return (((-3 * t + 3) * t + 3) * t + 1) / 6.0f;
            case 1:
                return t * t * t / 6.0f;
        }
        return 0;
    }

    //  Значение сплайна в точке t по четырём соседним точкам вокруг индекса i.
    private float splineSample(int i, float t, float[] x) {
        float v = 0;
        for (int c = -2; c <= 1; c++) {
            float b = splineBasis(c, t);
            v += x[i + c] * b;
        }
        return v;
    }

    @Override
    protected void updateStroke() {
        StrokeBuffer strokeData = strokeBuffer;
        int count = strokeData.count;
        int i;

        // At least four points (count > 3) are needed to form one span.
        if (count - 1 > 2) {
            // The start of the first span is taken at i=2, t=0, and queued as the first segment.
            float lx = splineSample(2, 0, strokeData.xs);
            float ly = splineSample(2, 0, strokeBuffer.ys);
            float lp = splineSample(2, 0, strokeBuffer.pressures);
            float la = splineSample(2, 0, strokeBuffer.areas);
            float lw = computeWidth(lx, ly, lp);

            addSegment(lx, ly, lw, la, lp, source);

            // Span i uses points i-2..i+1, and i < count-1 keeps i+1 inside the buffer.
            for (i = 2; i < count - 1; i++) {
                float ex = splineSample(i, 1, strokeBuffer.xs);
                float ey = splineSample(i, 1, strokeBuffer.ys);
                float ep = splineSample(i, 1, strokeBuffer.pressures);
                float ew = computeWidth(lx, ly, ep);

                float dx = ex - lx;
                float dy = ey - ly;
                // The step count is the distance divided by the average width, times 10, plus 1.
                // For a distance of 20 and widths of 4 and 4: 20/4*10 = 50, +1 = 51 samples. The
                // count is capped at 500.
                int steps = (int) ((float) Math.sqrt(dx * dx + dy * dy) / ((lw + ew) / 2) * 10) + 1;
                if (steps > 500) {
                    steps = 500;
                }

                // s starts at 1 because t=0 equals the previous span's end, which is already
                // queued.
                for (int s = 1; s <= steps; s++) {
                    float f = (float) s / (float) steps;

                    lx = splineSample(i, f, strokeBuffer.xs);
                    ly = splineSample(i, f, strokeBuffer.ys);
                    lp = splineSample(i, f, strokeBuffer.pressures);
                    la = splineSample(i, f, strokeBuffer.areas);
                    lw = computeWidth(lx, ly, lp);
                    addSegment(lx, ly, lw, la, lp, source);
                }
            }

            // Whenever the outer block runs, count > 3, so the trim argument is at least 1.
            if (count - 3 > 0) {
                strokeBuffer.trim(count - 3);
            }
        }
    }

    //  Вычисляет ширину для точки, учитывая текущую ширину кисти и давление.
    protected float computeWidth(float x, float y, float pressure) {
        return width; // ширина не зависит от давления.
    }

}
