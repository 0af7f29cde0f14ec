package feature;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PenDeviceBridgeTest {

    private static void assertPoint(PointF p, float x, float y) {
        assertEquals(x, p.x, 0.01);
        assertEquals(y, p.y, 0.01);
    }

    /** The rectangle and point calibrations set the handle box as view bounds and the pen box as page bounds. */
    @Test
    public void calibratedBoundsMapPenPointsOntoTheView() {
        PenDeviceBridge.setViewBounds(120, 170, 680, 960);
        PenDeviceBridge.setPageBounds(3010, 520, 3890, 1700);
        assertPoint(PenDeviceBridge.mapToPage(3010, 520), 120, 170);
        assertPoint(PenDeviceBridge.mapToPage(3450, 1110), 400, 565);

        // A pen turned a quarter: its y runs along the view's x.
        AppState.setViewBounds(120, 170, 680, 960);
        AppState.setPageBounds(5000, 1000, 1000, 9000);
        assertPoint(AppState.toScreenPoint(5000, 1000), 120, 170);
        assertPoint(AppState.toScreenPoint(3000, 5000), 400, 565);
        assertPoint(AppState.toScreenPoint(1000, 9000), 680, 960);
    }
}
