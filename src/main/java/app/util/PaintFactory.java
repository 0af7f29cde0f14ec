package app.util;

import android.graphics.Paint;

/**
 * The paint every bitmap is drawn with when it is scaled into a rect.
 */
public abstract class PaintFactory {
    private static final Paint bitmapPaint =
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    public static Paint getBitmapPaint() {
        return bitmapPaint;
    }
}
