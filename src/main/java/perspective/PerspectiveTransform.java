/*
 * Builds 3x3 projective matrices from four-corner quads and combines them. computeMatrix fills a
 * matrix from a quad's corners and fromQuad returns it. inverseFromQuad returns that matrix's
 * adjoint, and fromQuads multiplies the mapped quad's adjoint by the source quad's matrix. Entries
 * are public fields named by row and column, and a new instance starts as the identity.
 */
package perspective;

import android.graphics.PointF;

/**
 * 2D perspective transform stored as a 3x3 matrix:
 * <blockquote><code>
 * [ m00, m01, m02 ]
 * <p>
 * [ m10, m11, m12 ]
 * <p>
 * [ m20, m21, m22 ]
 * </code></blockquote>
 */
public final class PerspectiveTransform implements Cloneable {
    private final double epsilon = 1.0e-10;
    public PointF startPoint = null;
    public PointF endPoint = null;

    public double m22 = 1.0;
    public double m11 = 1.0;
    public double m00 = 1.0;
    public double m21 = 0;
    public double m20 = 0;
    public double m12 = 0;
    public double m10 = 0;
    public double m02 = 0;
    public double m01 = 0;

    public PerspectiveTransform() {
    }

    /**
     * The first eight arguments are the mapped quad's corners and go into inverseFromQuad; the
     * last eight go into fromQuad, and multiply puts that second matrix on the left of the
     * product.
     */
    public static PerspectiveTransform fromQuads(double mappedX0, double mappedY0, double mappedX1, double mappedY1, double mappedX2, double mappedY2, double mappedX3, double mappedY3, double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
        PerspectiveTransform ret = inverseFromQuad(mappedX0, mappedY0, mappedX1, mappedY1, mappedX2, mappedY2, mappedX3, mappedY3);
        ret.multiply(fromQuad(x0, y0, x1, y1, x2, y2, x3, y3));
        return ret;
    }

    public static PerspectiveTransform inverseFromQuad(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
        PerspectiveTransform ret = new PerspectiveTransform();
        computeMatrix(x0, y0, x1, y1, x2, y2, x3, y3, ret);

        ret.invert();
        return ret;
    }

    public static PerspectiveTransform fromQuad(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
        PerspectiveTransform ret = new PerspectiveTransform();
        computeMatrix(x0, y0, x1, y1, x2, y2, x3, y3, ret);

        return ret;
    }

    private static final void computeMatrix(double x0, double y0, double x1, double y1,
                                            double x2, double y2, double x3, double y3,
                                            PerspectiveTransform ret) {
        // dx3 and dy3 are both zero exactly when corner 0 minus corner 1 equals corner 3 minus
        // corner 2, that is, when the quad is a parallelogram, which needs no perspective terms.
        double dx3 = x0 - x1 + x2 - x3;
        double dy3 = y0 - y1 + y2 - y3;

        ret.m22 = 1.0;

        if ((dx3 == 0.0) && (dy3 == 0.0)) {
            // In the affine case, with points as columns (u, v, 1), unit-square corners (0,0),
            // (1,0) and (1,1) land on corners 0, 1 and 2. The square (0,0),(2,0),(2,2),(0,2) gives
            // m00=2, m11=2 and zero for m01, m02, m10 and m12, a plain doubling.
            ret.m00 = x1 - x0;
            ret.m01 = x2 - x1;
            ret.m02 = x0;
            ret.m10 = y1 - y0;
            ret.m11 = y2 - y1;
            ret.m12 = y0;
            ret.m20 = 0.0;
            ret.m21 = 0.0;
        } else {
            double dx1 = x1 - x2;
            double dy1 = y1 - y2;

            double dx2 = x3 - x2;
            double dy2 = y3 - y2;

            // When the sides from corner 2 to corners 1 and 3 are parallel, the denominator is
            // zero, and this becomes infinity rather than throwing.
            double invDeterminant = 1.0 / (dx1 * dy2 - dx2 * dy1);

            ret.m20 = (dx3 * dy2 - dx2 * dy3) * invDeterminant;
            ret.m21 = (dx1 * dy3 - dx3 * dy1) * invDeterminant;

            // The first two rows fold in the perspective terms so corners still come out after
            // dividing by the third row. Point (1,0) gives x1·(1+m20) over weight 1+m20, which is
            // x1.
            ret.m00 = x1 - x0 + ret.m20 * x1;
            ret.m01 = x3 - x0 + ret.m21 * x3;
            ret.m02 = x0;

            ret.m10 = y1 - y0 + ret.m20 * y1;
            ret.m11 = y3 - y0 + ret.m21 * y3;
            ret.m12 = y0;
        }
    }

    // Replaces the matrix by its adjoint, which inverts it up to a scale factor
    private final void invert() {
        // Each t(r,c) is the cofactor of entry (c,r), and all nine are computed before any field
        // is overwritten.
        double t00 = m22 * m11 - m21 * m12;
        double t01 = -m22 * m01 + m21 * m02;
        double t02 = m12 * m01 - m11 * m02;
        double t10 = -m22 * m10 + m20 * m12;
        double t11 = m22 * m00 - m20 * m02;
        double t12 = -m12 * m00 + m10 * m02;
        double t20 = m21 * m10 - m20 * m11;
        double t21 = -m21 * m00 + m20 * m01;
        double t22 = m11 * m00 - m10 * m01;

        m00 = t00;
        m01 = t01;
        m02 = t02;
        m10 = t10;
        m11 = t11;
        m12 = t12;
        m20 = t20;
        m21 = t21;
        m22 = t22;
    }

    public void multiply(PerspectiveTransform t) {
        // Entry (r,c) of the result is the sum over k of t(r,k)·this(k,c), so this becomes t times
        // this, with t on the left. Every sum uses old values, which is why the temporaries come
        // first.
        double t00 = m00 * t.m00 + m10 * t.m01 + m20 * t.m02;
        double t01 = m01 * t.m00 + m11 * t.m01 + m21 * t.m02;
        double t02 = m02 * t.m00 + m12 * t.m01 + m22 * t.m02;

        double t10 = m00 * t.m10 + m10 * t.m11 + m20 * t.m12;
        double t11 = m01 * t.m10 + m11 * t.m11 + m21 * t.m12;
        double t12 = m02 * t.m10 + m12 * t.m11 + m22 * t.m12;

        double t20 = m00 * t.m20 + m10 * t.m21 + m20 * t.m22;
        double t21 = m01 * t.m20 + m11 * t.m21 + m21 * t.m22;
        double t22 = m02 * t.m20 + m12 * t.m21 + m22 * t.m22;

        m00 = t00;
        m10 = t10;
        m20 = t20;
        m01 = t01;
        m11 = t11;
        m21 = t21;
        m02 = t02;
        m12 = t12;
        m22 = t22;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the nine entries, with ==, and returns false for null.
        if (!(o instanceof PerspectiveTransform)) {
            return false;
        }

        PerspectiveTransform t = (PerspectiveTransform) o;

        return (m00 == t.m00) && (m01 == t.m01) && (m02 == t.m02) && (m10 == t.m10) && (m11 == t.m11) && (m12 == t.m12) && (m20 == t.m20) && (m21 == t.m21) && (m22 == t.m22);
    }

    /**
     * Reads m as m[row][col]; it needs at least three rows of three values.
     */
    public void setMatrix(double[][] m) {
        m00 = m[0][0];
        m01 = m[0][1];
        m02 = m[0][2];

        m10 = m[1][0];
        m11 = m[1][1];
        m12 = m[1][2];

        m20 = m[2][0];
        m21 = m[2][1];
        m22 = m[2][2];
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("Perspective transform matrix\n");
        buf.append(m00).append("\t").append(m01).append("\t").append(m02).append("\n");
        buf.append(m10).append("\t").append(m11).append("\t").append(m12).append("\n");
        buf.append(m20).append("\t").append(m21).append("\t").append(m22).append("\n");

        return new String(buf);
    }
}
