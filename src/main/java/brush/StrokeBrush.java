/*
 * Base of the brushes. Touch events feed a StrokeBuffer, subclasses turn it into StrokeSegments in
 * updateStroke, and the segments wait in a FIFO queue until a render call drains them onto a
 * bitmap or canvas. Each render returns the rect it changed, widened by the last preview rect, and
 * grows totalBounds for the whole stroke. onTouchDown resets the per-stroke state, and onTouchMove
 * and onTouchUp append samples and queue new segments.
 */
package brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import stroke.StrokeBuffer;
import stroke.StrokeSegment;

import java.util.LinkedList;
import java.util.Queue;

public abstract class StrokeBrush {

    /**
     * Raw queue holding only StrokeSegment objects, which are cast back when polled.
     */
    protected Queue queue;
    protected StrokeBuffer strokeBuffer;

    private int opacity;
    protected float width = 1;
    /**
     * Passed to StrokeSegment.drawToBitmap for every rendered segment.
     */
    protected int precision = 0;
    protected StrokeSegment.SampleSource source;

    private boolean useSecondBuffer = false;
    private boolean keepHistory = false;

    /**
     * True from touch down to touch up, but only when keepHistory is set; it gates the preview.
     */
    private boolean active = false;

    /**
     * Rect of the last previewed segment, grown by one pixel; it is null at stroke start and
     * merged into every render result.
     */
    private Rect bounds;
    /**
     * Union of every rect rendered since the last onTouchDown.
     */
    private Rect totalBounds;
    /**
     * Last segment drawn by a render call; it is the one previewed.
     */
    private StrokeSegment current;
    /**
     * Static, so it is shared by all brushes; the first constructor run creates it.
     */
    private static Paint sharedPaint;          // общая для всех кистей кисть предпросмотра.

    public StrokeBrush() {
        queue = new LinkedList();
        strokeBuffer = new StrokeBuffer();
        if (sharedPaint == null) {
            sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sharedPaint.setStyle(Paint.Style.STROKE);
        }
    }


    protected StrokeSegment addSegment(float x, float y, float width, float area, float pressure, StrokeSegment.SampleSource source) {
        StrokeSegment seg = new StrokeSegment(x, y, width, area, pressure, source);
        queue.offer(seg);
        return seg;
    }

    //  Рисует все сегменты очереди в битмап и возвращает их Rect.
    protected Rect renderQueueToBitmap(Queue q, Bitmap b) {
        // Peeks without removing so the first segment's rect can seed the union; the loop then
        // polls that same segment.
        StrokeSegment seg = (StrokeSegment) q.peek();

        if (seg == null) {
		    return new Rect();
        }

        Rect bounds = seg.getBounds();

        // Drains the queue completely; current ends as the last drawn segment.
        do {
            seg = (StrokeSegment) q.poll();
            if (seg == null) {
                break;
            }
            current = seg;
            seg.drawToBitmap(b, precision);
            bounds.union(seg.getBounds());
        } while (true);

        // The first render of a stroke copies the rect, and later renders accumulate into it.
        if (totalBounds != null) {
            if (!bounds.isEmpty()) {
                totalBounds.union(bounds);
            }
        } else {
            // копирование необходимо - bounds дальше меняется.
            totalBounds = new Rect(bounds);
        }

        return bounds;
    }


    //  Рисует все сегменты очереди на канвасе и возвращает их Rect.
    protected Rect renderQueueToCanvas(Queue q, Canvas c, Paint paint) {
        // Same as the bitmap variant, but draws with the caller's paint.
        StrokeSegment seg = (StrokeSegment) q.peek();

        if (seg == null) {
		    return new Rect();
        }
        
        Rect bounds = seg.getBounds();

        do {
            seg = (StrokeSegment) q.poll();
            if (seg == null) {
                break;
            }
            current = seg;
            seg.drawToCanvas(c, paint);
            bounds.union(seg.getBounds());
        } while (true);

        if (totalBounds != null) {
            if (!bounds.isEmpty()) {
                totalBounds.union(bounds);
            }
        } else {
            // копирование необходимо - bounds дальше меняется.
            totalBounds = new Rect(bounds);
        }

        return bounds;
    }

    //  Рисует очередь сегментов и возвращает изменённую область.
    public Rect renderToBitmaps(Bitmap original, Bitmap brushPicture) {
        Rect bounds;

        if (useSecondBuffer) {
            // рисуем во второй буфер.
            bounds = renderQueueToBitmap(queue, brushPicture);
        } else {
            // рисуем прямо в исходный битмап.
           bounds = renderQueueToBitmap(queue, original);
        }

        // Merges the preview rect. If nothing was drawn, the empty result becomes a copy of the
        // preview rect, so it still covers the preview area.
        if (this.bounds != null) {
            if (bounds.isEmpty()) {
                bounds.set(this.bounds);
            } else {
                bounds.union(this.bounds);
            }
        }

        return bounds;
    }

    /**
     * Canvas variant for subclasses that supply their own paint; it ignores useSecondBuffer.
     */
    protected Rect renderOnCanvas(Canvas canvas, Paint paint) {
        Rect bounds = renderQueueToCanvas(queue, canvas, paint);

        if (this.bounds != null) {
            if (bounds.isEmpty()) {
                bounds.set(this.bounds);
            } else {
                bounds.union(this.bounds);
            }
        }

        return bounds;
    }

    protected abstract void updateStroke();

    //  Рисует последний сегмент на канвасе как предпросмотр.
    public void drawCurrentSegment(Canvas canvas, Matrix transform) {
        if (active && current != null) {
            bounds = current.getBounds();
            // A negative inset grows the rect by one pixel on each side, e.g. (10,10,20,20)
            // becomes (9,9,21,21).
            bounds.inset(-1, -1);

            current.drawPreview(canvas, transform, sharedPaint);
        }
    }


    public void onTouchDown(MotionEvent event, Matrix transform) {
        // Starts a stroke by clearing the samples and the bounds from the previous stroke.
        strokeBuffer.clear();

        active = keepHistory;
        current = null;
        bounds = null;
        totalBounds = null;

        strokeBuffer.addEvent(event, transform, true);

        // The down event is added a second time, with a null transform.
        strokeBuffer.addEvent(event, null, true);

    }

    public void onTouchMove(MotionEvent event, Matrix transform) {
        strokeBuffer.addEvent(event, transform, false);
        // Each move appends one event and converts whatever the buffer now allows into queued
        // segments.
        updateStroke();
    }

    public void onTouchUp(MotionEvent event, Matrix transform) {
        // Ends the preview before the final update.
        active = false;
        strokeBuffer.addEvent(event, transform, true);
        updateStroke();

        // Если не добавлено ни одного сегмента - считаем, что это "точка"
        // и добавляем её.
        if (queue.size() < 1) {
            // The dot uses the raw event coordinates with area 1 and pressure 0. The check only
            // sees unrendered segments, so it fires when the final update queued nothing and the
            // queue was already drained.
            addSegment(event.getX(), event.getY(), width, 1 , 0, source);
        }
    }

    //  Очищает очередь сегментов и буфер точек.
    public void reset() {
        // Leaves bounds, totalBounds and current untouched; the next onTouchDown resets them.
        queue.clear();
        strokeBuffer.clear();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int value) {
        precision = value;
    }

    /**
     * Only subclasses choose where renderToBitmaps draws.
     */
    protected void setUseSecondBuffer(boolean b) {
        useSecondBuffer = b;
    }

    public boolean isSecondBuffer() {
        return useSecondBuffer;
    }

    protected void setKeepHistory(boolean b) {
        keepHistory = b;
    }


    public int getOpacity() {
	    return opacity;
    }

    public void setOpacity(int opacity) {
	    this.opacity = opacity;
    }
}
