/*
 * Draws a filled circle centred in a fixed square box, optionally over a background bitmap, and is
 * placed inside a FrameLayout parent by its left and top margins. The box is 66 scaled units wide
 * both for layout and for measuring. Colour, opacity and radius setters only change the paint or
 * the field and then invalidate, so the next onDraw picks them up.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class CircleView extends View {
    private Bitmap bitmap;
    private Paint bitmapPaint;
    private Paint circlePaint;
    private FrameLayout.LayoutParams layoutParams;
    /**
     * Side of the square box; also the layout size and, halved, the circle's centre.
     */
    private final int circleDiameter = ScreenUtils.scaleWidthPx(66);
    /**
     * Radius in unscaled units, converted by ScreenUtils.scaleWidth at draw time; starts at 1.
     */
    private float circleSize;
    private int circleColor;
    private boolean showBitmap;

    private int viewXpos;
    private int viewYpos;

    public CircleView(Context context, int viewXpos, int viewYpos) {
        this(context, viewXpos, viewYpos, true);
    }

    public CircleView(Context context, int viewXpos, int viewYpos, boolean showBitmap) {
        super(context);
        this.showBitmap = showBitmap;
        this.viewXpos = viewXpos;
        this.viewYpos = viewYpos;
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleSize = 1f;
        circleColor = Color.BLACK;
        // The bitmap exists only when showBitmap is true, and onDraw checks the same flag, so a
        // null bitmap is never drawn.
        if (showBitmap)
            bitmap = ScreenUtils.loadScaledBitmap(context, ResourceIdsPrimary.circleBackground, ScreenUtils.scaleWidthPx(66), ScreenUtils.scaleWidthPx(66));
        circlePaint.setColor(circleColor);
        layoutParams = new FrameLayout.LayoutParams(circleDiameter, circleDiameter);
        layoutParams.leftMargin = viewXpos;
        layoutParams.topMargin = viewYpos;
        setLayoutParams(layoutParams);
    }

    /**
     * Moves the view by rewriting its margins; setting the layout params again makes the parent
     * lay it out anew.
     */
    public void setPosition(int xpos, int ypos) {
        this.viewXpos = xpos;
        this.viewYpos = ypos;
        layoutParams.leftMargin = xpos;
        layoutParams.topMargin = ypos;
        setLayoutParams(layoutParams);
    }

    public float getCircleSize() {
        return this.circleSize;
    }

    public int getViewXpos() {
        return viewXpos;
    }

    public int getViewYpos() {
        return viewYpos;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showBitmap)
            canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint);
        // Integer halving puts the centre at, say, 65 for a 131-pixel box; a radius larger than
        // half the box is clipped at the edges.
        canvas.drawCircle(circleDiameter/2, circleDiameter/2, ScreenUtils.scaleWidth(circleSize), circlePaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs from the parent are ignored; the view always asks for its fixed square.
        setMeasuredDimension(ScreenUtils.scaleWidthPx(66),ScreenUtils.scaleWidthPx(66));
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        circlePaint.setColor(circleColor);
        invalidate();
    }

    /**
     * Alpha runs 0 to 255; a later setCircleColor replaces it with that colour's own alpha,
     * because Paint.setColor sets alpha too.
     */
    public void setCircleOpacity(int alpha) {
        circlePaint.setAlpha(alpha);
        invalidate();
    }

    public void setCircleSize(float size) {
        this.circleSize = size;
        invalidate();
    }

    /**
     * Only stores the number; unlike setPosition it does not move the view.
     */
    public void setViewXpos(int viewXpos) {
        this.viewXpos = viewXpos;
    }

    public void setViewYpos(int viewYpos) {
        this.viewYpos = viewYpos;
    }
}
