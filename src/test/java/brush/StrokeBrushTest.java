package brush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StrokeBrushTest {

    private final Bitmap layer = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    private final Bitmap page = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);

    /** Draws a horizontal stroke at y=100 from x=20 to x=180, given in view coordinates (half size). */
    private Rect stroke(StrokeBrush brush, Matrix viewToPage) {
        Rect dirty = new Rect();
        brush.onTouchDown(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0), viewToPage);
        for (int x = 15; x <= 85; x += 5) {
            brush.onTouchMove(MotionEvent.obtain(0, x, MotionEvent.ACTION_MOVE, x, 50, 0), viewToPage);
            dirty.union(brush.renderToBitmaps(layer, page));
        }
        brush.onTouchUp(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 90, 50, 0), viewToPage);
        dirty.union(brush.renderToBitmaps(layer, page));
        return dirty;
    }

    private static Matrix doubled() {
        Matrix m = new Matrix();
        m.setScale(2, 2);
        return m;
    }

    /** A pen draws its colour along the stroke into the stroke layer, and reports where. */
    @Test
    public void penDrawsItsColourWhereTheStrokeWent() {
        StrokeBrush pen = new SplineStrokeBrush();
        pen.setWidth(6);
        pen.setPrecision(Color.RED);
        Rect dirty = stroke(pen, doubled());

        assertEquals(Color.RED, layer.getPixel(100, 100));
        assertEquals(0, layer.getPixel(100, 120));
        assertEquals(0, page.getPixel(100, 100));
        assertTrue(dirty.contains(new Rect(40, 97, 160, 103)));
    }

    /** A translucent colour keeps its alpha where the dabs overlap. */
    @Test
    public void translucentStrokeKeepsOneAlpha() {
        StrokeBrush marker = new VelocityBrush();
        marker.setWidth(20);
        marker.setPrecision(0x80FFFF00);
        stroke(marker, doubled());

        assertEquals(0x80, Color.alpha(layer.getPixel(100, 100)));
    }

    /** The eraser clears the page itself along the stroke and leaves the rest. */
    @Test
    public void eraserClearsThePageWhereItWent() {
        page.eraseColor(Color.BLUE);
        StrokeBrush eraser = new EraserBrush();
        eraser.setWidth(20);
        stroke(eraser, doubled());

        assertEquals(0, page.getPixel(100, 100));
        assertEquals(Color.BLUE, page.getPixel(100, 150));
    }

    /** A tap without a move leaves a dot at the mapped point. */
    @Test
    public void tapLeavesADot() {
        StrokeBrush pen = new SplineStrokeBrush();
        pen.setWidth(8);
        pen.setPrecision(Color.BLACK);
        pen.onTouchDown(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0), doubled());
        pen.onTouchUp(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 30, 40, 0), doubled());
        pen.renderToBitmaps(layer, page);

        assertEquals(Color.BLACK, layer.getPixel(60, 80));
    }
}
