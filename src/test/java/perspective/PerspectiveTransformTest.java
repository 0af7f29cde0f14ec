package perspective;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PerspectiveTransformTest {

    /** Corner i of from lands on corner i of to, with points as column vectors (x, y, 1). */
    private static void assertMapsCorners(double[] from, double[] to) {
        PerspectiveTransform t = PerspectiveTransform.fromQuads(from[0], from[1], from[2], from[3], from[4], from[5],
                from[6], from[7], to[0], to[1], to[2], to[3], to[4], to[5], to[6], to[7]);
        for (int i = 0; i < 8; i += 2) {
            double x = from[i], y = from[i + 1];
            double w = t.m20 * x + t.m21 * y + t.m22;
            assertEquals(to[i], (t.m00 * x + t.m01 * y + t.m02) / w, 1e-6);
            assertEquals(to[i + 1], (t.m10 * x + t.m11 * y + t.m12) / w, 1e-6);
        }
    }

    @Test
    public void fromQuadsMapsEachCornerOntoItsPartner() {
        // A pen's skewed view of the page onto the screen rectangle, and a parallelogram (no perspective terms).
        assertMapsCorners(new double[]{3010, 520, 3890, 560, 3850, 1700, 2990, 1650},
                new double[]{162, 288, 918, 288, 918, 1632, 162, 1632});
        assertMapsCorners(new double[]{0, 0, 2, 0, 3, 1, 1, 1}, new double[]{10, 10, 30, 10, 30, 50, 10, 50});
    }
}
