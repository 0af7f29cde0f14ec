/*
 * A base view for a drag overlay. While visible and given an indicator bitmap, it draws a filled
 * green highlight rectangle, clipped to clipArea when that is set, and then draws the bitmap at
 * offsetX and offsetY. Subclasses supply indicatorBitmap and set visible; hide clears visibility
 * and highlight together.
 */
package app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public abstract class OverlayView extends View {
    protected Context context;
    protected int offsetX, offsetY;
    protected Rect highlightRect;
    protected Paint highlightPaint;
    protected Rect clipArea;
    protected Bitmap indicatorBitmap;
    protected Paint bitmapPaint;
    protected boolean visible = false;

public OverlayView(Context context) {
    super(context);
    this.context = context;
    this.highlightRect = new Rect();
    this.clipArea = new Rect();
    this.indicatorBitmap = null;
    this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    highlightPaint = new Paint();
    highlightPaint.setStyle(Paint.Style.FILL);
    highlightPaint.setColor(Color.GREEN);
}

public void clearHighlight() {
    highlightRect.setEmpty();
    invalidate();
}

public boolean isVisible() {
    return visible;
}
public void hide() {
    visible = false;
    highlightRect.setEmpty();
    invalidate();
}

/**
 * A width or height of zero or less clears the highlight. No redraw is requested, so the change
 * appears on the next invalidate.
 */
public void setHighlightRect(int x, int y, int width, int height) {
    if (width > 0 && height > 0) {
        highlightRect.set(x, y, x + width, y + height);
    } else {
        highlightRect.setEmpty();
    }
}

/**
 * indicatorBitmap must already be set. The offsets centre the bitmap on the given point.
 */
public void setIndicatorPosition(int screenX, int screenY) {
    offsetX = screenX - (indicatorBitmap.getWidth() / 2);
    offsetY = screenY - (indicatorBitmap.getHeight() / 2);
    invalidate();
}

@Override
protected void onDraw(Canvas c) {
    super.onDraw(c);
    if (visible && indicatorBitmap != null) {
        if (highlightRect != null && !highlightRect.isEmpty()) {
            // save and restore confine the clip to the highlight, so the indicator bitmap is never
            // clipped.
            c.save();
            if (clipArea != null && !clipArea.isEmpty()) {
                c.clipRect(clipArea);
            }
            c.drawRect(highlightRect, highlightPaint);
            c.restore();
        }
        c.drawBitmap(indicatorBitmap, offsetX, offsetY, bitmapPaint);
    }
}

public void setIndicatorClipArea(Rect rect) {
    // The Rect is copied, so later changes to the caller's Rect do not move the clip.
    clipArea = new Rect(rect);
}
}
