package app.alrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PointCalibratorTest {

    /** The whole-unit sample a digitizer turned by a and scaled by s reports for screen point (x, y). */
    private static PointF pen(float x, float y, double a, float s) {
        return new PointF(Math.round(s * (x * Math.cos(a) - y * Math.sin(a))) + 3000,
                Math.round(s * (x * Math.sin(a) + y * Math.cos(a))) + 500);
    }

    /** Targets t: top-left, top-right, bottom-right, bottom-left. */
    private static void calibrateAndMap(float[] t, double a, float s) {
        PointCalibrator calibrator = new PointCalibrator(RuntimeEnvironment.getApplication());
        calibrator.setOriginPoints(new PointF(t[0], t[1]), new PointF(t[2], t[3]), new PointF(t[4], t[5]), new PointF(t[6], t[7]));
        calibrator.saveCalibration(pen(t[0], t[1], a, s), pen(t[2], t[3], a, s), pen(t[4], t[5], a, s), pen(t[6], t[7], a, s));

        // PageActivity2 builds a new calibrator from the saved preferences when it starts.
        PointCalibrator loaded = new PointCalibrator(RuntimeEnvironment.getApplication());
        assertTrue(PointCalibrator.isCalibrated());
        for (float[] p : new float[][]{{500, 900}, {918, 1632}, {300, 1500}}) {
            PointF screen = loaded.transformPoint(pen(p[0], p[1], a, s));
            assertEquals(p[0], screen.x, 1);
            assertEquals(p[1], screen.y, 1);
        }
    }

    /** Targets on the screen's left edge (x = 0) calibrate as well. */
    @Test
    public void targetsOnTheLeftEdgeCalibrate() {
        calibrateAndMap(new float[] {0, 288, 918, 288, 918, 1632, 0, 1632}, 0, 2.5f);

        // Two corners taken at one spot leave an edge without an intersection: that calibration
        // fails, and the pen is left uncalibrated.
        PointCalibrator.getInstance().saveCalibration(new PointF(100, 100), new PointF(100, 100), new PointF(1000, 600), new PointF(200, 600));
        assertFalse(PointCalibrator.isCalibrated());
    }

    /** A pen point beyond the top edge, on the left edge's line, maps onto the left edge. */
    @Test
    public void pointBeyondTheTopEdgeStaysOnTheLeftEdge() {
        PointCalibrator calibrator = new PointCalibrator(RuntimeEnvironment.getApplication());
        calibrator.setOriginPoints(new PointF(100, 100), new PointF(600, 100), new PointF(600, 350), new PointF(100, 350));
        // The pen sees the screen as a trapezoid, wider at the top.
        calibrator.saveCalibration(new PointF(100, 100), new PointF(1100, 100), new PointF(1000, 600), new PointF(200, 600));
        PointF screen = new PointCalibrator(RuntimeEnvironment.getApplication()).transformPoint(new PointF(80, 0));
        assertEquals(100, screen.x, 1);
        assertEquals(50, screen.y, 1);
    }
}
