/*
 * Erasing brush that reuses the spline stroke pipeline but draws every queued segment with a CLEAR
 * transfer mode onto the brush-picture bitmap, so the covered pixels become transparent instead of
 * painted. It renders through the base class's canvas path, not its bitmap path.
 */
package brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class EraserBrush extends SplineStrokeBrush {
    private Paint clearPaint;
    private Paint strokePaint;

    //  Ластик: стирает пиксели во втором буфере с помощью режима CLEAR.
    public EraserBrush() {
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR ignores the paint colour and sets every covered pixel to fully transparent.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);

        setUseSecondBuffer(true);
        // With keepHistory set, onTouchDown marks the brush active, so drawCurrentSegment previews
        // the last segment until touch up.
        setKeepHistory(true);
    }

    @Override
    public Rect renderToBitmaps(Bitmap originalBitmap, Bitmap brushPictureBitmap) {
        // The original bitmap is ignored. renderOnCanvas drains the queue and returns the changed
        // rect merged with the last preview rect.
        Canvas cv = new Canvas(brushPictureBitmap);

        return renderOnCanvas(cv, clearPaint);
    }

    @Override
    public void setWidth(float width) {
        super.setWidth(width);
    }
}
