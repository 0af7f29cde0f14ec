/*
 * Lays out four PenBlockItemView icons in a row, 70 scaled px apart, and keeps one selected index.
 * When a tap selects a different item, it records the index, notifies the outside listener and
 * deselects the other items. setSelectedPen changes the selection from code without notifying
 * anyone.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class PenBlockView extends FrameLayout {

	public interface OnPenBlockItemSelectedListener {
		void onItemSelected(int which);
	}

	/**
	 * Starts at 0, but no item is drawn selected until select is called on it.
	 */
	private int selectedIndex;
	private int viewXpos;
	private int viewYpos;
	private OnPenBlockItemSelectedListener itemListener;
	private PenBlockItemView[] penBlocks;
	private LayoutParams layoutParams;

	public PenBlockView(Context context, int xPos , int yPos) {
		super(context);
		viewXpos = xPos;
		viewYpos = yPos;
		layoutParams = new LayoutParams(ScreenUtils.scaleWidthPx(272), ScreenUtils.scaleWidthPx(40));
		layoutParams.leftMargin = xPos;
		layoutParams.topMargin = yPos;
		this.setLayoutParams(layoutParams);	
		
		penBlocks = new PenBlockItemView[4];
		
		penBlocks[0] = new PenBlockItemView(getContext(), 0, ResourceIdsPrimary.penBlockFirstIcon, 0, 0);
		penBlocks[1] = new PenBlockItemView(getContext(), 1, ResourceIdsPrimary.penBlockSecondIcon, ScreenUtils.scaleWidthPx(70), 0);
		penBlocks[2] = new PenBlockItemView(getContext(), 2, ResourceIdsPrimary.penBlockThirdIcon, ScreenUtils.scaleWidthPx(140), 0);
		penBlocks[3] = new PenBlockItemView(getContext(), 3, ResourceIdsPrimary.penBlockFourthIcon, ScreenUtils.scaleWidthPx(210), 0);
		
		for(int i = 0; i < penBlocks.length; i++){
			addView(penBlocks[i]);
			penBlocks[i].setOnItemTouchedListener(new PenBlockItemView.OnItemTouchedListener() {
				@Override
				public void onItemTouched(int sn, boolean selected, MotionEvent event) {
					// Tapping the index that is already stored does nothing, so the listener hears
					// only about changes.
					if(selectedIndex != sn){
						selectedIndex = sn;
						if(itemListener != null && event.getAction() == MotionEvent.ACTION_UP){
							itemListener.onItemSelected(sn);
						}
						for(int j = 0; j < penBlocks.length; j ++ ){
							// Items are matched by serial number, which here equals the array
							// position.
							if(penBlocks[j].getItemSerialNumber() != sn){
								penBlocks[j].deselect();
							}
						}					
					}					
				}
			});
		}
	}


	public int getCurrentPenBlockIndex() {
		return selectedIndex;
	}

	public int getViewXpos() {
		return viewXpos;
	}

	public int getViewYpos() {
		return viewYpos;
	}

	/**
	 * Only changes the stored index. What is drawn, and which item deselect is called on next,
	 * stay as they were.
	 */
	public void setCurrentPenBlockIndex(int index) {
		this.selectedIndex = index;
	}

	public void setOnPenBlockItemSelectedListener(OnPenBlockItemSelectedListener listener) {
		this.itemListener = listener;
	}

	public void setSelectedPen(int itemSn){
		// itemSn must be 0 to 3, or the array access throws. A negative stored index skips the
		// deselect.
		if(selectedIndex >= 0){
			penBlocks[selectedIndex].deselect();
		}
		selectedIndex = itemSn;
		penBlocks[selectedIndex].select();
	}
	
	public void setViewXpos(int xPos) {
		viewXpos = xPos;
	}

	public void setViewYpos(int yPos) {
		viewYpos = yPos;
	}
}
