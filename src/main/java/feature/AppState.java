package feature;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import app.pen.PenInfo;
import app.pen.PenManager;

/**
 * Static state of the PenGen pen: its connection manager, the pen it connects to, whether it is
 * connected, and the mapping from its page-bounds box into the view-bounds box.
 */
public abstract class AppState {
    public static PenManager penManager = null;
    public static PenInfo penInfo = null;
    public static boolean penConnected = false;
    private static PointF viewTopLeft;
    private static PointF viewBottomRight;
    private static PointF pageTopLeft;
    private static PointF pageBottomRight;

    /**
     * penInfo is created once and keeps the last pen's details across calls.
     */
    public static void initPenManager(Context context) {
        penManager = PenManager.getInstance(context);
        if (penInfo == null) {
            penInfo = new PenInfo();
        }
    }

    public static void setViewBounds(float x1, float y1, float x2, float y2) {
        viewTopLeft = new PointF(x1, y1);
        viewBottomRight = new PointF(x2, y2);
    }

    public static void setPageBounds(float x1, float y1, float x2, float y2) {
        pageTopLeft = new PointF(x1, y1);
        pageBottomRight = new PointF(x2, y2);
    }

    public static RectF getVisibleRect() {
        // Null until view bounds with a positive right edge have been set.
        if (viewBottomRight != null && viewBottomRight.x > 0) {
            return new RectF(viewTopLeft.x, viewTopLeft.y, viewBottomRight.x, viewBottomRight.y);
        }
        return null;
    }

    /**
     * Maps a pen point from the page bounds into the view bounds; both setters must run first.
     */
    public static PointF toScreenPoint(float x, float y) {
        return mapBetween(pageTopLeft, pageBottomRight, viewTopLeft, viewBottomRight, x, y);
    }

    /**
     * The mapping of both pens' bounds (see PenDeviceBridge.mapToPage).
     */
    static PointF mapBetween(PointF pageTopLeft, PointF pageBottomRight, PointF viewTopLeft,
                             PointF viewBottomRight, float x, float y) {
        float xp;
        float yp;
        // When the page spans differ in sign, the axes are swapped, as in
        // TouchTransform.toPagePoint.
        if ((pageBottomRight.x - pageTopLeft.x) * (pageBottomRight.y - pageTopLeft.y) >= 0.0F) {
            xp = (x - pageTopLeft.x) * (viewBottomRight.x - viewTopLeft.x) / (pageBottomRight.x - pageTopLeft.x) + viewTopLeft.x;
            yp = (y - pageTopLeft.y) * (viewBottomRight.y - viewTopLeft.y) / (pageBottomRight.y - pageTopLeft.y) + viewTopLeft.y;
        } else {
            xp = (y - pageTopLeft.y) * (viewBottomRight.x - viewTopLeft.x) / (pageBottomRight.y - pageTopLeft.y) + viewTopLeft.x;
            yp = (x - pageTopLeft.x) * (viewBottomRight.y - viewTopLeft.y) / (pageBottomRight.x - pageTopLeft.x) + viewTopLeft.y;
        }
        return new PointF(xp, yp);
    }
}
