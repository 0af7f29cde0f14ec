/*
 * Draws a horizontal slider as a bar bitmap with a thumb bitmap on top, optionally over a colour
 * gradient that is rendered once into an offscreen bitmap. The thumb's x position maps to a 0–255
 * value. The constructor fixes the thumb's travel range [minimumX, maximumX] and places the view
 * through margins. onTouchEvent moves thumbX within that range, recomputes position and reports
 * the value to the registered listener, adding the gradient colour under the thumb for serial
 * number 2. setThumbPosition and setSeekBarBgColor move the thumb or re-render the serial-3
 * gradient without touch input.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import app.util.ScreenUtils;

/**
 * thumbX decides where the thumb is drawn; position and the listener value are both derived from
 * it, relative to minimumX and maximumX.
 */
public class GradientSeekBar extends View {
	public interface OnSeekBarChangedListener {
		/**
		 * position is the 0–255 float value before truncation; color is 0 unless the serial number
		 * is 2 and a gradient bitmap exists.
		 */
		void onSeekBarChanged(int seekbarSerial, float position, int color, MotionEvent event);
	}

	private int barBitmapResId;
	private Bitmap barBitmap;
	private int barHeight;
	private int barWidth;
	private int thumbResId;
	private Bitmap thumbBitmap;
	private int thumbHeight;
	private int thumbWidth;

	/**
	 * Integer 0–255 value from the last touch; it stays 255 until the first touch, and
	 * setThumbPosition does not change it.
	 */
	private int position = 255;
	private int seekBarSerialNumber;
	private GradientDrawable gradientDrawable;
	private Bitmap gradientBitmap;
	private boolean hasGradient;
	private int seekBarBgColor;

	/**
	 * Limits for the thumb bitmap's left edge in view coordinates; every touch path clamps thumbX
	 * into [minimumX, maximumX].
	 */
	private float maximumX;
	private float minimumX;
	private float thumbX;
	private int viewX;
	private int viewY;

	private Paint paint;
	private boolean dragging;
	private float touchDownX;
	private float touchDownY;
	private FrameLayout.LayoutParams layoutParams;

	private OnSeekBarChangedListener seekListener;

	public GradientSeekBar(Context context, int viewx, int viewy, int barResId, int thumbResId, int barWidth,
			int barHeight, int thumbWidth, int thumbHeight, int serialNum, boolean hasGradient, float seekBarPosition) {
		super(context);
		this.viewX = viewx;
		this.viewY = viewy;
		this.barBitmapResId = barResId;
		this.thumbResId = thumbResId;
		this.barWidth = barWidth;
		this.barHeight = barHeight;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
		// Example: if scaleWidth(28) gives 28 and thumbWidth is 34, minimumX is 28 - 8 = 20
		// (integer division); with barWidth 362 and scaleWidth(5) giving 5, maximumX is 362 - (5 +
		// 25) = 332.
		this.minimumX = ScreenUtils.scaleWidth(28.0f) - (this.thumbWidth / 4);
		this.maximumX = this.barWidth - (ScreenUtils.scaleWidth(5.0f) + ((this.thumbWidth * 3) / 4));
		// Maps a 0–255 start value linearly onto the range: with the numbers above, 127.5 puts
		// thumbX at 20 + 312 * 0.5 = 176.
		this.thumbX = this.minimumX
				+ (Math.abs(this.maximumX - this.minimumX) * ((seekBarPosition == 0.0f) ? 0.0f : seekBarPosition / 255.0f));
		this.seekBarSerialNumber = serialNum;
		this.seekBarBgColor = Color.BLACK;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.barBitmap = ScreenUtils.loadScaledBitmap(context, barResId, this.barWidth, this.barHeight);
		this.thumbBitmap = ScreenUtils.loadScaledBitmap(context, thumbResId, this.thumbWidth, this.thumbHeight);
		// The margins in these FrameLayout params place the view at (viewx, viewy) in its parent;
		// setViewPosition rewrites the same object.
		this.layoutParams = new FrameLayout.LayoutParams(barWidth, barHeight);
		this.hasGradient = hasGradient;

		this.layoutParams.leftMargin = viewx;
		this.layoutParams.topMargin = viewy;
		setLayoutParams(this.layoutParams);

		if (hasGradient) {
			int[] colors = null;

			// Only serial numbers 2, 3 and 4 get gradient colours: 2 is a multi-stop hue sweep and
			// 4 runs from black to white.
			switch (serialNum) {
			case 2:
				colors = new int[] { Color.RED, Color.rgb(255, 168, 0), Color.rgb(255, 240, 0), Color.rgb(169, 255, 2),
						Color.GREEN, Color.GREEN, Color.rgb(0, 255, 198), Color.rgb(82, 196, 255), Color.BLUE,
						Color.rgb(96, 0, 255), Color.rgb(246, 0, 255), Color.rgb(246, 0, 255), Color.rgb(255, 2, 145),
						Color.RED };

				break;
			case 3:
				// Starts from black; setSeekBarBgColor redraws it with the current colour.
				colors = new int[] { Color.WHITE, this.seekBarBgColor };
				break;
			case 4:
				colors = new int[] { Color.BLACK, Color.WHITE };
				break;
			}

			// The gradient is rasterised once into a fixed-size ARGB bitmap so that touch handling
			// can sample colours with getPixel at x = thumbX - minimumX, on the middle row.
			gradientBitmap = Bitmap.createBitmap(ScreenUtils.scaleWidthPx(329), ScreenUtils.scaleWidthPx(12),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(gradientBitmap);
			gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			gradientDrawable.setBounds(0, 0, ScreenUtils.scaleWidthPx(329), ScreenUtils.scaleWidthPx(12));
			gradientDrawable.draw(canvas);
		}
	}

	public void setViewPosition(int xpos, int ypos) {
		this.viewX = xpos;
		this.viewY = ypos;

		this.layoutParams.leftMargin = viewX;
		this.layoutParams.topMargin = viewY;

		setLayoutParams(this.layoutParams);
	}

	public int getBarBitmapResId() {
		return this.barBitmapResId;
	}

	public int getBarThumbResId() {
		return this.thumbResId;
	}

	public float getMaximumXposition() {
		return this.maximumX;
	}

	public float getMinimumXposition() {
		return this.minimumX;
	}

	public int getPosition() {
		return this.position;
	}

	public int getSeekBarSerialNumber() {
		return this.seekBarSerialNumber;
	}

	public int getViewXpos() {
		return this.viewX;
	}

	public int getViewYpos() {
		return this.viewY;
	}

	/**
	 * Layers from back to front are gradient, bar, then thumb. The bar is centred vertically
	 * within the thumb's height: thumbHeight 34 and barHeight 21 give a top offset of 6 (integer
	 * division).
	 */
	protected void onDraw(Canvas canvas) {
		if (hasGradient) {
			canvas.drawBitmap(gradientBitmap, ScreenUtils.scaleWidth(28.0f),
					ScreenUtils.scaleWidth(4.0f) + (thumbHeight - this.barHeight) / 2, this.paint);
		}

		canvas.drawBitmap(barBitmap, 0.0f, (thumbHeight - this.barHeight) / 2, this.paint);
		canvas.drawBitmap(thumbBitmap, thumbX, 0.0f, this.paint);

		super.onDraw(canvas);
	}

	/**
	 * Ignores the parent's measure specs and always reports barWidth by thumbHeight.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(barWidth, this.thumbHeight);
	}

	/**
	 * A down event claims the gesture only inside the hit box. A move updates the thumb only while
	 * dragging. An up event reports the current value again and clears dragging. Down and move
	 * centre the thumb on the finger and clamp it before recomputing position and calling the
	 * listener.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int color = 0;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.touchDownX = event.getX();
			this.touchDownY = event.getY();

			// The hit box spans minimumX to maximumX + thumbWidth horizontally and the thumb
			// height vertically. A touch outside it returns false, so the gesture is not claimed
			// and its later move events are not delivered here.
			if (this.touchDownX >= this.minimumX && this.touchDownX <= this.maximumX + this.thumbWidth
					&& this.touchDownY >= 0 && this.touchDownY <= this.thumbHeight) {
				// Centres the thumb under the finger: a touch at x = 100 with thumbWidth 34 gives
				// thumbX 83 before clamping.
				thumbX = event.getX() - this.thumbWidth / 2;

				if (thumbX < this.minimumX) {
					thumbX = this.minimumX;
				} else if (thumbX > this.maximumX) {
					thumbX = this.maximumX;
				}

				invalidate();

				this.dragging = true;

				// Inverse of the constructor mapping, truncated: thumbX 176 with minimumX 20 and
				// maximumX 332 gives 156 * 255 / 312 = 127.5, stored as 127.
				this.position = (int) ((thumbX - this.minimumX) * 255.0f / Math.abs(this.maximumX - this.minimumX));

				if (seekListener != null) {
					if (gradientBitmap != null) {
						color = gradientBitmap.getPixel((int) (thumbX - this.minimumX),
								gradientBitmap.getHeight() / 2);
					}

					// The listener receives the untruncated value, so it can exceed position by
					// less than 1.
					seekListener.onSeekBarChanged(seekBarSerialNumber,
							(thumbX - this.minimumX) * 255.0f / Math.abs(this.maximumX - this.minimumX),
							(seekBarSerialNumber == 2) ? color : 0, event);
				}

				return true;
			}

			return false;
		case MotionEvent.ACTION_MOVE:
			// Moves are followed only after a down event inside the hit box has set dragging.
			if (dragging) {
				thumbX = event.getX() - this.thumbWidth / 2;

				if (thumbX < this.minimumX) {
					thumbX = this.minimumX;
				} else if (thumbX > this.maximumX) {
					thumbX = this.maximumX;
				}

				invalidate();

				this.position = (int) ((thumbX - this.minimumX) * 255.0f / Math.abs(this.maximumX - this.minimumX));

				if (seekListener != null) {
					if (gradientBitmap != null) {
						color = gradientBitmap.getPixel((int) (thumbX - this.minimumX),
								gradientBitmap.getHeight() / 2);
					}

					seekListener.onSeekBarChanged(seekBarSerialNumber,
							(thumbX - this.minimumX) * 255.0f / Math.abs(this.maximumX - this.minimumX),
							(seekBarSerialNumber == 2) ? color : 0, event);
				}

				return true;
			}

			return false;
		// Release reports the last thumb position again without moving the thumb, and ends the
		// drag.
		case MotionEvent.ACTION_UP:
			this.dragging = false;
			this.position = (int) ((thumbX - this.minimumX) * 255.0f / Math.abs(this.maximumX - this.minimumX));

			if (seekListener != null) {
				if (gradientBitmap != null) {
					color = gradientBitmap.getPixel((int) (thumbX - this.minimumX), gradientBitmap.getHeight() / 2);
				}

				seekListener.onSeekBarChanged(seekBarSerialNumber,
						(thumbX - this.minimumX) * 255.0f / Math.abs(this.maximumX - this.minimumX),
						(seekBarSerialNumber == 2) ? color : 0, event);
			}

			return false;
		case MotionEvent.ACTION_CANCEL:
			break;
		}

		// Reached only for cancel and other actions; cancel leaves dragging unchanged.
		return super.onTouchEvent(event);
	}

	public void setBarBitmapResId(int barResId) {
		this.barBitmapResId = barResId;
	}

	public void setBarThumbResId(int thumbResId) {
		this.thumbResId = thumbResId;
	}

	/**
	 * Changing either limit does not move the thumb; the new range takes effect at the next touch
	 * or setThumbPosition call.
	 */
	public void setMaximumXposition(float maximumX) {
		this.maximumX = maximumX;
	}

	public void setMinimumXposition(float minimumX) {
		this.minimumX = minimumX;
	}

	public void setOnSeekBarChangedListener(OnSeekBarChangedListener seekChangedListener) {
		this.seekListener = seekChangedListener;
	}

	/**
	 * Only the serial-3 gradient depends on this colour. It is redrawn from white to bgColor into
	 * the same bitmap, reusing the drawable bounds set in the constructor.
	 */
	public void setSeekBarBgColor(int bgColor) {
		this.seekBarBgColor = bgColor;
		if (hasGradient && seekBarSerialNumber == 3) {
			gradientDrawable.setColors(new int[] { Color.WHITE, bgColor });
			// Clearing to transparent first stops the old pixels from showing through wherever the
			// new gradient has alpha.
			gradientBitmap.eraseColor(0);
			gradientDrawable.draw(new Canvas(gradientBitmap));
		}
		this.invalidate();
	}

	public void setSeekBarSerialNumber(int num) {
		this.seekBarSerialNumber = num;
	}

	/**
	 * Same mapping as the constructor, taking an int value; neither position nor the listener is
	 * updated.
	 */
	public void setThumbPosition(int seekValue) {
		thumbX = this.minimumX
				+ (Math.abs(this.maximumX - this.minimumX) * ((seekValue == 0) ? 0.0f : seekValue * 1.0f / 255.0f));

		invalidate();
	}

	public void setViewXpos(int n) {
		this.viewX = n;
	}

	public void setViewYpos(int n) {
		this.viewY = n;
	}
}
