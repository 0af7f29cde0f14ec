/*
 * Draws one bitmap-based menu item and turns touches into selection and long-press callbacks. A
 * touch down shows the pressed look and, if long press is on, posts a delayed handler message. A
 * touch up toggles selected on checkable items, or sets it and restores the normal bitmap on
 * others. It then reports to the listener unless the long-press message already fired. selectItem
 * replays the same up logic 150 ms later without a touch, sharing the pressed, selected and
 * longPressed flags.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import app.util.ScreenUtils;

/**
 * 菜单项自定义类
 * */
public class MenuItemView extends View {

	private Paint paint;
	private int normalResId;
	private int selectedResId;
	private int itemWidth;
	private int itemHeight;
	/**
	 * Checkable items toggle selected on each tap; other items show the selected bitmap only
	 * between touch down and up, and end with selected true.
	 */
	private boolean checkable;
	private boolean pressed;
	private boolean selected;
	private Bitmap bitmap;
	private OnItemSelectListener itemListener;
	private boolean disabled;
	private int itemIndex;
	private FrameLayout.LayoutParams layoutParams;
	
	private final int longPressMessageId = 1000;
	private final int longPressTimeout;
	private boolean longPressEnabled = false;
	/**
	 * Set when the long-press message fires; the following touch up then skips the toggle and the
	 * selection callback. It is reset on the next down, up or selectItem.
	 */
	private boolean longPressed = false;

	/**
	 * Handler bound to the looper of the thread that creates the view; longPressed is set only
	 * when a listener exists.
	 */
	private Handler longPressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == longPressMessageId) {
				if (itemListener != null) {
					longPressed = true;
					itemListener.onItemLongPress(itemIndex);
				}
			}
		};	
	};

	protected interface OnItemSelectListener {
		public void onItemSelected(int index, boolean selected, MotionEvent event);
		public void onItemLongPress(int index);
	}

	/**
	 * itemWidth and itemHeight are pixel sizes used for bitmap scaling and measuring. paddingTop
	 * becomes the left margin and paddingBottom the top margin, which with top-left gravity act as
	 * the item's position inside a FrameLayout.
	 */
	public MenuItemView(Context context, int resId, int resSelectedId,
			int index, int itemWidth, int itemHeight, int paddingTop,
			int paddingBottom, boolean checkable) {
		super(context);
		this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
		this.checkable = checkable;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		this.itemIndex = index;
		this.normalResId = resId;
		this.selectedResId = resSelectedId;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitmap = ScreenUtils.loadScaledBitmap(getContext(),
				normalResId, itemWidth, itemHeight);

		layoutParams = new FrameLayout.LayoutParams(
				ScreenUtils.scaleInt(true, itemWidth),
				ScreenUtils.scaleInt(false, itemHeight),
				Gravity.LEFT | Gravity.TOP);
		layoutParams.leftMargin = paddingTop;
		layoutParams.topMargin = paddingBottom;
		setLayoutParams(layoutParams);
	}
	
	public int getBitmapResId() {
		return normalResId;
	}
	
	public int getBitmapResSelectedId() {
		return selectedResId;
	}

	public void selectItem() {
		if (!disabled) {

			// Cancels a pending long press and clears its flag, so this simulated tap is reported.
			if (longPressEnabled) {
				longPressHandler.removeMessages(longPressMessageId);
			}
			longPressed = false;

			if (!checkable) {
				bitmap = ScreenUtils.loadScaledBitmap(
						getContext(), selectedResId, itemWidth, itemHeight);
				this.invalidate();
			}

			pressed = true;

			// After 150 ms this repeats the touch-up logic with a null event; if a real touch up
			// cleared pressed in the meantime, selection is left alone but the listener is still
			// called.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if (checkable && pressed) {
						if (selected) {
							selected = false;
							bitmap = ScreenUtils
									.loadScaledBitmap(getContext(),
											normalResId, itemWidth, itemHeight);
							MenuItemView.this.invalidate();
						} else {
							selected = true;
							bitmap = ScreenUtils
									.loadScaledBitmap(getContext(),
											selectedResId, itemWidth,
											itemHeight);
							MenuItemView.this.invalidate();
						}
					} else if (pressed) {
						selected = true;
						bitmap = ScreenUtils.loadScaledBitmap(
								getContext(), normalResId, itemWidth,
								itemHeight);
						MenuItemView.this.invalidate();
					}

					pressed = false;

					if (itemListener != null && !longPressed) {
						itemListener.onItemSelected(itemIndex, selected, null);
					}
					longPressed = false;
				}
			}, 150);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, 0, 0, paint);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always measures to the pixel size given at construction, ignoring the parent's
		// constraints.
		setMeasuredDimension(itemWidth, itemHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Disabled items fall back to View's default handling, so they never change state or call
		// the listener.
		if (disabled) {
			return super.onTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// reset state
			longPressed = false;
			if (longPressEnabled) {
				longPressHandler.sendEmptyMessageDelayed(longPressMessageId,
						longPressTimeout);
			}

			if (!checkable) {
				bitmap = ScreenUtils.loadScaledBitmap(
						getContext(), selectedResId, itemWidth, itemHeight);
				this.invalidate();
			}

			pressed = true;
			return true;

		// Only the pending long press is cancelled; pressed stays set, and a non-checkable item
		// keeps its pressed bitmap until the next up or selectItem.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			if (longPressEnabled) {
				longPressHandler.removeMessages(longPressMessageId);
			}
			return false;

		case MotionEvent.ACTION_UP:
			if (longPressEnabled) {
				longPressHandler.removeMessages(longPressMessageId);
			}

			// A checkable item toggles only when no long press fired, e.g. selected true becomes
			// false and the normal bitmap is loaded; a non-checkable item always ends selected
			// with its normal bitmap.
			if (checkable && pressed) {
				if (!longPressed) {
					if (selected) {
						selected = false;
						bitmap = ScreenUtils.loadScaledBitmap(
								getContext(), normalResId, itemWidth,
								itemHeight);
						this.invalidate();
					} else {
						selected = true;
						bitmap = ScreenUtils.loadScaledBitmap(
								getContext(), selectedResId, itemWidth,
								itemHeight);
						this.invalidate();
					}
				}
			} else if (pressed) {
				selected = true;
				bitmap = ScreenUtils
						.loadScaledBitmap(getContext(), normalResId, itemWidth,
								itemHeight);
				this.invalidate();
			}

			pressed = false;

			if (itemListener != null && !longPressed) {
				itemListener.onItemSelected(itemIndex, selected, event);
			}
			longPressed = false;
			return false;

		default:
			return super.onTouchEvent(event);
		}
	}

	public boolean isItemSelected() {
		return selected;
	}

	public boolean isItemDisabled() {
		return disabled;
	}

	public void setEnableLongPress(boolean enable) {
		this.longPressEnabled = enable;
	}

	public void setItemPosition(int leftMargin, int topMargin) {
		layoutParams.leftMargin = leftMargin;
		layoutParams.topMargin = topMargin;
		setLayoutParams(layoutParams);
	}

	protected void disableItem() {
		disabled = true;
		// Alpha 128 draws the bitmap at half opacity to mark the disabled state.
		paint.setAlpha(128);
		invalidate();
	}
	
	/**
	 * Changes only the flag, without the alpha change and redraw done by disableItem and
	 * enableItem.
	 */
	protected void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	
	public void setBitmapResId(int resId) {
		this.normalResId = resId;
		bitmap = ScreenUtils.loadScaledBitmap(
				getContext(), resId, itemWidth, itemHeight);
		this.invalidate();
	}
	
	/**
	 * Only stored; used the next time the selected bitmap is loaded.
	 */
	public void setBitmapResSelectedId(int selectedResId) {
		this.selectedResId = selectedResId;
	}

	protected void setOnItemSelectListener(OnItemSelectListener listener) {
		this.itemListener = listener;
	}

	protected void enableItem() {
		disabled = false;
		paint.setAlpha(255);
		invalidate();
	}

	/**
	 * Both releaseItem and activateItem set selection without calling the listener, and do nothing
	 * for non-checkable items.
	 */
	protected void releaseItem() {
		if (checkable) {
			selected = false;
			bitmap = ScreenUtils.loadScaledBitmap(
					getContext(), normalResId, itemWidth,
					itemHeight);
			this.invalidate();
		}
	}

	protected void activateItem() {
		if (checkable) {
			selected = true;
			bitmap = ScreenUtils.loadScaledBitmap(
					getContext(), selectedResId, itemWidth,
					itemHeight);
			this.invalidate();
		}
	}

}
