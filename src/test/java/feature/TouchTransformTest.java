package feature;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import render.PageRenderer;

@RunWith(RobolectricTestRunner.class)
public class TouchTransformTest {

    /** The renderer is static: later tests start with no pen receiver. */
    @After
    public void dropRenderer() {
        TouchTransform.viewController = null;
    }

    private static void assertMaps(float penX, float penY, float x, float y) {
        PointF p = TouchTransform.toPagePoint(penX, penY);
        assertEquals(x, p.x, 0.01);
        assertEquals(y, p.y, 0.01);
    }

    /** The four-point calibration's ORIGIN_SETTING values, applied as PageActivity applies them, map the pen onto the page. */
    @Test
    public void penPointsLandWhereTheCalibrationPutThem() {
        TouchTransform.viewController = new PageRenderer(RuntimeEnvironment.getApplication());

        // Portrait: page handles (120,170)-(680,960), pen samples (3010,520)-(3890,1700).
        TouchTransform.setStartPoints(120, 170, 680, 960);
        TouchTransform.setEndPoints(3010, 520, 3890, 1700);
        TouchTransform.setPageSize(800, 1131, false);
        assertMaps(3010, 520, 120, 170);
        assertMaps(3450, 1110, 400, 565);

        // Landscape handles (200,150)-(900,650) on the 800 x 1131 page turned, pen samples (1000,2000)-(3000,4000):
        // the handles are stored in portrait coordinates and the pen box by its other diagonal.
        TouchTransform.setStartPoints(150, 1131 - 900, 650, 1131 - 200);
        TouchTransform.setEndPoints(3000, 2000, 1000, 4000);
        TouchTransform.setPageSize(800, 1131, true);
        assertMaps(1000, 2000, 200, 150);
        assertMaps(2000, 3000, 550, 400);
        assertMaps(3000, 4000, 900, 650);
    }
}
