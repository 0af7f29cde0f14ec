package stroke;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * One dab of a stroke: a filled circle of the given width at a page-bitmap point. The brush has
 * already folded pressure into the width, so area, pressure and source only describe the sample.
 */
public class StrokeSegment {

    public enum SampleSource { PRESSURE, VELOCITY }

    private final float x;
    private final float y;
    private final float width;

    public StrokeSegment(float x, float y, float width, float area, float pressure, SampleSource source) {
        this.x = x;
        this.y = y;
        this.width = width;
    }

    /**
     * A new Rect each call, rounded out by one pixel for the anti-aliased edge.
     */
    public Rect getBounds() {
        float r = width / 2;
        return new Rect((int) Math.floor(x - r) - 1, (int) Math.floor(y - r) - 1,
                (int) Math.ceil(x + r) + 1, (int) Math.ceil(y + r) + 1);
    }

    /**
     * Draws the dab in the colour argb. The dab replaces what is under it, so a translucent
     * stroke keeps one alpha where its dabs overlap.
     */
    public void drawToBitmap(Bitmap b, int argb) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(argb);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        drawToCanvas(new Canvas(b), p);
    }

    public void drawToCanvas(Canvas c, Paint p) {
        c.drawCircle(x, y, width / 2, p);
    }

    /**
     * Outlines the dab on the screen canvas, mapped from the page by m.
     */
    public void drawPreview(Canvas c, Matrix m, Paint p) {
        float[] pt = {x, y};
        m.mapPoints(pt);
        c.drawCircle(pt[0], pt[1], m.mapRadius(width / 2), p);
    }
}
