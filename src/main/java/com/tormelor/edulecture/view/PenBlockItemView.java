/*
 * Draws one square pen icon, 40 scaled px on each side, placed by margins inside a FrameLayout
 * parent. When selected it draws a highlight bitmap under its icon. A tap marks it selected and
 * reports its serial number to a listener that its container sets. It only loses the selection
 * when deselect is called from outside.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class PenBlockItemView extends View {

	/**
	 * Called on ACTION_UP with the item's serial number, its selected flag and the up event. The
	 * flag is true by then, because onTouchEvent sets it first.
	 */
	protected interface OnItemTouchedListener{
		void onItemTouched(int serialNumber, boolean selected, MotionEvent event);
	}

	private int serialNumber;
	private int viewXpos;
	private int viewYpos;
	private boolean selected;
	private boolean touched;
	private int itemBmResId;
	private Paint paint;

	private Bitmap normalBitmap;
	private Bitmap selectedBitmap;
	private OnItemTouchedListener itemListener;

	public PenBlockItemView(Context context, int serialNumber, int itemBmId, int xPos, int yPos) {
		super(context);
		this.viewXpos = xPos;
		this.viewYpos = yPos;
		this.serialNumber = serialNumber;
		this.itemBmResId = itemBmId;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Both bitmaps are loaded once here, at the view's fixed size, and reused by every onDraw.
		normalBitmap = ScreenUtils.loadScaledBitmap(getContext(), itemBmId, ScreenUtils.scaleWidthPx(40), ScreenUtils.scaleWidthPx(40));
		selectedBitmap = ScreenUtils.loadScaledBitmap(getContext(), ResourceIdsPrimary.penBlockSelectedBackground, ScreenUtils.scaleWidthPx(40), ScreenUtils.scaleWidthPx(40));
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(40), ScreenUtils.scaleWidthPx(40));
		layoutParams.leftMargin = viewXpos;
		layoutParams.topMargin = viewYpos;
		this.setLayoutParams(layoutParams);	
	}

	// Moves the item to the given position inside its parent.
	public void setPosition(int xPos, int yPos){
		this.viewXpos = xPos;
		this.viewYpos = yPos;
		// Builds new LayoutParams each time; only the margins carry the position.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(40), ScreenUtils.scaleWidthPx(40));
		layoutParams.leftMargin = xPos;
		layoutParams.topMargin = yPos;
		this.setLayoutParams(layoutParams);
	}

	protected void deselect(){
			selected = false;
			invalidate();
	}

	protected void select(){
			selected = true;
			invalidate();
	}
	
	public int getItemBmResId() {
		return itemBmResId;
	}

	public int getItemSerialNumber() {
		return serialNumber;
	}
	
	public int getViewXpos() {
		return viewXpos;
	}

	public int getViewYpos() {
		return viewYpos;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The highlight is drawn first so that the icon sits on top of it, both at the origin.
		if(selected){
			canvas.drawBitmap(selectedBitmap, 0, 0, paint);
		}
		canvas.drawBitmap(normalBitmap, 0, 0, paint);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always takes the fixed square size.
		setMeasuredDimension(ScreenUtils.scaleWidthPx(40), ScreenUtils.scaleWidthPx(40));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		// Breaking out of the switch returns true for ACTION_DOWN, which is what makes the view
		// receive the matching ACTION_UP.
		case MotionEvent.ACTION_DOWN:
			touched = true;
			break;
		case MotionEvent.ACTION_UP:
			// Acts only if an ACTION_DOWN has been seen.
			if(touched){
				if(!selected){
					selected = true;
					invalidate();
				}
				if(itemListener != null){
					itemListener.onItemTouched(serialNumber, selected, event);
				}
			}
			
			return false;
		default:			
			return super.onTouchEvent(event);
		}
		return true;
	}

	public void setItemBmResId(int itemBmId) {
		this.itemBmResId = itemBmId;
	}

	public void setItemSerialNumber(int itemSN) {
		this.serialNumber = itemSN;
	}
	protected void setOnItemTouchedListener(OnItemTouchedListener listener){
		this.itemListener = listener;
	}

	/**
	 * This and setViewYpos only store the value; setPosition is what actually moves the view.
	 */
	public void setViewXpos(int viewXpos) {
		this.viewXpos = viewXpos;
	}

	public void setViewYpos(int viewYpos) {
		this.viewYpos = viewYpos;
	}

}
