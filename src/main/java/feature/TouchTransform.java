/*
 * Holds static, shared corner points and a page size that turn a point into page coordinates. It
 * scales each axis linearly and applies axis swaps and quarter turns chosen by viewController's
 * mode, the corner directions and the rotated flag. setStartPoints must precede setEndPoints,
 * which derives scale from both pairs. viewController and both pairs must be set before
 * setPageSize or toPagePoint.
 */
package feature;

import android.graphics.PointF;

import render.PageRenderer;

import java.util.Date;

public abstract class TouchTransform {
    public static PageRenderer viewController;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    // 缩放比例
    public static float scale = 10.0F;
    private static float sensitivity = 15.0F;
    public static boolean drawing = false;
    public static long lastTime = 0;
    private static PointF pointA;
    private static PointF pointB;
    private static PointF pointC;
    private static PointF pointD;
    private static int pageW;
    private static int pageH;
    private static boolean rotated;

    /**
     * Gives whole seconds since the epoch; integer division drops the milliseconds.
     */
    public static long nowSeconds() {
        return new Date().getTime() / 1000;
    }

    // Maps a point from the pointC/pointD frame into the pointA/pointB frame
    public static PointF toPagePoint(float x, float y) {
        float xp;
        float yp;
        if (viewController.getMode() == 4) {
            // With C=(0,0), D=(100,200), A=(0,0) and B=(50,100), the point (20,40) maps to
            // (10,20).
            float nx = (x - pointC.x) * (pointB.x - pointA.x) / (pointD.x - pointC.x) + pointA.x,
                    ny = (y - pointC.y) * (pointB.y - pointA.y) / (pointD.y - pointC.y) + pointA.y;
            xp = nx;
            yp = ny;
        } else {
            // A negative product means C to D runs backwards on exactly one axis. The else branch
            // then feeds y into page x and x into page y.
            if ((pointD.x - pointC.x) * (pointD.y - pointC.y) >= 0.0F) {
                xp = (x - pointC.x) * (pointB.x - pointA.x) / (pointD.x - pointC.x) + pointA.x;
                yp = (y - pointC.y) * (pointB.y - pointA.y) / (pointD.y - pointC.y) + pointA.y;
                // Makes a quarter turn using pageW: (10,20) with pageW 100 becomes (20,90).
                if (rotated) {
                    float t = pageW - xp;
                    xp = yp;
                    yp = t;
                }
            } else {
                xp = (y - pointC.y) * (pointB.x - pointA.x) / (pointD.y - pointC.y) + pointA.x;
                yp = (x - pointC.x) * (pointB.y - pointA.y) / (pointD.x - pointC.x) + pointA.y;
                if (rotated) {
                    // Makes a quarter turn using pageH: (10,20) with pageH 100 becomes (80,10).
                    float t = xp;
                    xp = pageH - yp;
                    yp = t;
                }
            }
        }

        return new PointF(xp, yp);
    }

    public static void setPageSize(int pageW, int pageH, boolean rotated) {
        TouchTransform.pageW = pageW;
        TouchTransform.pageH = pageH;
        TouchTransform.rotated = rotated;
        // This rewrites the corners in place, so every call in mode 4 with rotated true turns them
        // once more.
        if (viewController.getMode() == 4 && rotated) {
            float x1 = pointA.y;
            float x2 = pointB.y;
            pointA = new PointF(TouchTransform.pageH - x2, pointA.x);
            pointB = new PointF(TouchTransform.pageH - x1, pointB.x);
            float x3 = pointC.x;
            float y1 = pointC.y;
            float x4 = pointD.x;
            float y2 = pointD.y;
            float midx = (x3 + x4) / 2;
            float midy = (y1 + y2) / 2;
            float halfX = Math.abs(x3 - x4) / 2;
            float halfY = Math.abs(y1 - y2) / 2;
            // C and D keep their centre and direction but trade half-extents: C=(0,0), D=(100,50)
            // becomes C=(25,-25), D=(75,75).
            float tempx3 = x4 > x3 ? midx - halfY : midx + halfY;
            float tempx4 = x4 > x3 ? midx + halfY : midx - halfY;
            float tempy1 = y2 > y1 ? midy - halfX : midy + halfX;
            float tempy2 = y2 > y1 ? midy + halfX : midy - halfX;
            pointC = new PointF(tempx3, tempy1);
            pointD = new PointF(tempx4, tempy2);
        }
    }

    public static void setStartPoints(float x1, float y1, float x2, float y2) {
        pointA = new PointF(x1, y1);
        pointB = new PointF(x2, y2);
    }

    public static void setEndPoints(float x1, float y1, float x2, float y2) {
        pointC = new PointF(x1, y1);
        pointD = new PointF(x2, y2);
        // Averages the two axis ratios of the A-B extent to the C-D extent, times sensitivity.
        // Extents (100,200) over (1000,2000) give (1.5+1.5)/2 = 1.5, and a zero C-D extent yields
        // infinity.
        scale = (Math.abs(pointB.x - pointA.x) * sensitivity / Math.abs(pointD.x - pointC.x) + Math.abs(pointB.y - pointA.y) * sensitivity / Math.abs(pointD.y - pointC.y)) / 2;
    }


}
