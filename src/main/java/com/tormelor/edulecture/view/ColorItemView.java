/*
 * Draws one colour swatch: a white rounded outline, an inner rounded fill in the swatch colour,
 * and a "selected" overlay bitmap on top when selected. A tap made of a down followed by an up
 * marks an unselected swatch selected, redraws it and reports to the registered listener.
 * Deselecting other swatches is left to the owner, which does it from that listener. select and
 * deselect change the flag and redraw without notifying anyone.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class ColorItemView extends View {

    /**
     * Fired only when a tap moves the swatch from unselected to selected; tapping a swatch that is
     * already selected reports nothing.
     */
    protected interface OnColorItemTouchedListener {
        void onColorItemTouched(int itemSerialNumber, boolean isSelected, MotionEvent event, int blockColor);
    }

    private OnColorItemTouchedListener colorItemTouchedListener;
    private Paint overlayPaint;
    private Paint fillPaint;
    private Paint borderPaint;
    /**
     * Geometry in scaled units: the outline spans 4 to 34 and the fill 5 to 33, inside a 38 by 39
     * box, so the fill sits just inside the 1-unit stroke.
     */
    private float cornerRadiusX = ScreenUtils.scaleWidth(5f);
    private float cornerRadiusY = ScreenUtils.scaleWidth(5f);
    private final int blockWidth = ScreenUtils.scaleWidthPx(38);
    private final int blockHeight = ScreenUtils.scaleWidthPx(39);
    private final float strokeWidth = ScreenUtils.scaleWidth(1f);
    private final float fillLeft = ScreenUtils.scaleWidth(5f);
    private final float fillTop = ScreenUtils.scaleWidth(5f);
    private final float borderLeft = ScreenUtils.scaleWidth(4f);
    private final float borderTop = ScreenUtils.scaleWidth(4f);
    private final float borderRight = ScreenUtils.scaleWidth(34f);
    private final float borderBottom = ScreenUtils.scaleWidth(34f);
    private final float fillRight = ScreenUtils.scaleWidthPx(33);
    private final float fillBottom = ScreenUtils.scaleWidthPx(33);
    private RectF fillRect;
    private RectF borderRect;
    private Bitmap selectedBitmap;
    private int itemSerialNumber;
    private int blockColor;
    /**
     * True between an accepted ACTION_DOWN and the following ACTION_UP or ACTION_CANCEL.
     */
    private boolean touchDown;
    private boolean selected;

    private FrameLayout.LayoutParams layoutParams;
    private int viewXpos;
    private int viewYpos;

    public ColorItemView(Context context, int viewXpos, int viewYpos, int blockColor, int itemSerialNumber) {
        super(context);
        this.viewXpos = viewXpos;
        this.viewYpos = viewYpos;
        this.blockColor = blockColor;
        this.itemSerialNumber = itemSerialNumber;
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);// painter of color indicator
        fillPaint.setColor(this.blockColor);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);// painter of color item border
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        selectedBitmap = ScreenUtils.loadScaledBitmap(context, ResourceIdsPrimary.colorItemSelected, blockWidth, blockHeight);
        fillRect = new RectF(fillLeft,fillTop,fillRight,fillBottom);
        borderRect = new RectF(borderLeft, borderTop, borderRight, borderBottom);
        layoutParams = new FrameLayout.LayoutParams(blockWidth, blockHeight);
        layoutParams.leftMargin = viewXpos;
        layoutParams.topMargin = viewYpos;
        setLayoutParams(layoutParams);
    }

    /**
     * Clears the overlay without calling the listener.
     */
    public void deselect() {
        selected = false;
        invalidate();
    }

    public void select() {
        selected = true;
        invalidate();
    }

    public int getBlockColor() {
        return blockColor;
    }

    public int getItemSerialNumber() {
        return itemSerialNumber;
    }

    public int getViewXpos() {
        return viewXpos;
    }

    public int getViewYpos() {
        return viewYpos;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Outline first, then fill, then overlay, so the selection bitmap covers both.
        canvas.drawRoundRect(borderRect, cornerRadiusX, cornerRadiusY, borderPaint);
        canvas.drawRoundRect(fillRect, cornerRadiusX, cornerRadiusY, fillPaint);
        if (selected)
            canvas.drawBitmap(selectedBitmap, 0f, 0f, overlayPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(blockWidth, blockHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on the first down claims the gesture so the later up is delivered
                // here; a down while one is already pending returns false.
                if (!touchDown) {
                    touchDown = true;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                touchDown = false;
                return false;
            // The up event is still reported unconsumed after the selection is handled; moves and
            // other actions fall through to View's own handling.
            case MotionEvent.ACTION_UP:
                if (touchDown) {
                    if (!selected) {
                        selected = true;
                        invalidate();
                        if (colorItemTouchedListener != null) {
                            colorItemTouchedListener.onColorItemTouched(itemSerialNumber, selected, event, blockColor);
                        }
                    }
                    touchDown = false;
                }
                return false;
        }
        return super.onTouchEvent(event);
    }

    public void setBlockColor(int blockColor) {
        // Formats the colour as eight hex digits; for example 0x80FF6600 gives "80FF6600" and then
        // "#FFFF6600". The fill is therefore always drawn opaque, while blockColor keeps the value
        // that was passed in, alpha included.
        String hexString = String.format("%08X", blockColor);
        // replace the alpha byte with FF
        String transformedString = "#" + "FF" + new String(hexString.substring(2));
        this.fillPaint.setColor(Color.parseColor(transformedString));
        this.blockColor = blockColor;
        invalidate();
    }

    public void setItemSerialNumber(int itemSerialNumber) {
        this.itemSerialNumber = itemSerialNumber;
    }

    /**
     * Protected, so only classes in this package, such as ColorPaletteView, can register.
     */
    protected void setOnColorItemTouchedListener(OnColorItemTouchedListener colorItemTouchedListener) {
        this.colorItemTouchedListener = colorItemTouchedListener;
    }

    /**
     * Only stores the number; the view's margins are not changed.
     */
    public void setViewXpos(int viewXpos) {
        this.viewXpos = viewXpos;
    }

    public void setViewYpos(int viewYpos) {
        this.viewYpos = viewYpos;
    }
}
