/*
 * Draws one dot per page of items in a single row, and highlights the dot at indicatorPosition
 * with a second bitmap. The constructor works out the dot count from the item totals and sizes the
 * view to fit the dots exactly, centred horizontally. updateLayout resizes it for a new height or
 * top margin. setIndicatorPosition moves the highlight and redraws.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class PageIndicator extends View {
	private FrameLayout.LayoutParams lp;
	private int dotCount;
	private int totalItems;
	private Bitmap dotBitmap;
	private int dotHeight;
	private Paint dotPaint;
	private int dotSpacing;
	private int dotWidth;
	private int indicatorPosition = 0;
	private int indicatorHeight;
	private Bitmap selectedDotBitmap;

	public PageIndicator(Context context, int height, int totalItems, int lineItems, int topMargin) {
		super(context);
		this.totalItems = totalItems;
		this.indicatorHeight = height;
		// Rounds pages up: 23 items at 10 per line gives ceil(2.3) = 3 dots.
		this.dotCount = (int)Math.ceil(totalItems * 1.0f / lineItems * 1.0f);
        this.dotPaint = new Paint(1);
        this.dotWidth = ScreenUtils.scaleWidthPx(10);
        this.dotHeight = ScreenUtils.scaleWidthPx(10);
        this.dotSpacing = ScreenUtils.scaleWidthPx(11);
        this.dotBitmap = ScreenUtils.loadScaledBitmap(context, ResourceIdsPrimary.btn_os7_presentation_indicator_n, this.dotWidth, this.dotHeight);
        this.selectedDotBitmap = ScreenUtils.loadScaledBitmap(context, ResourceIdsPrimary.btn_os7_presentation_indicator_h, this.dotWidth, this.dotHeight);
        
        // The width covers the dots plus the gaps between them: 3 dots of 10 px with 11 px gaps
        // give 30 + 22 = 52. Gravity 1 centres the view horizontally in its FrameLayout parent.
        this.lp = new FrameLayout.LayoutParams((this.dotWidth * this.dotCount) + ((this.dotCount - 1) * this.dotSpacing), height, 1);
        this.lp.topMargin = topMargin;
        setLayoutParams(this.lp);
	}
	
	/**
	 * Keeps the dot count and sizes from the constructor; only the height and top margin change.
	 */
	public void updateLayout(Context context, int height, int topMargin) {
		this.indicatorHeight = height;
		this.lp = new FrameLayout.LayoutParams((this.dotWidth * this.dotCount) + ((this.dotCount - 1) * this.dotSpacing), height, 1);
        this.lp.topMargin = topMargin;
        setLayoutParams(this.lp);
        
        invalidate();
	}
	
	protected void onDraw(Canvas c) {
		for (int i = 0; i < this.dotCount; i++) {
			if (i != this.indicatorPosition) {
				// Dot i starts at i * (dotWidth + dotSpacing), so dot 2 in the example above sits
				// at x = 42.
				c.drawBitmap(this.dotBitmap, (i * this.dotWidth) + (i * this.dotSpacing), 0.0f, this.dotPaint);
			} else {
				c.drawBitmap(this.selectedDotBitmap, (i * this.dotWidth) + (i * this.dotSpacing), 0.0f, this.dotPaint);
			}
		}

		super.onDraw(c);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, this.indicatorHeight);
	}

	public void setIndicatorPosition(int position) {
		// A position at or above dotCount is ignored and the old highlight stays; a negative
		// position highlights no dot.
		if (position < this.dotCount) {
			this.indicatorPosition = position;
			invalidate();
		}
	}
}
