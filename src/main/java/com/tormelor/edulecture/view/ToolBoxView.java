/*
 * Lays out seven ToolItemView icons in one row on a background panel and reports choices to a
 * single OnToolBoxEventListener. Each item's handler clears the selection of every other item,
 * then forwards the item's serial number and selected flag. The panel also consumes touches that
 * reach it so they go no further.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class ToolBoxView extends FrameLayout{
	
	private FrameLayout.LayoutParams layoutParams;
	/**
	 * Fixed panel size; items sit inside it at startX + i * (itemWidth + itemSpacing), a step of
	 * 89 unscaled px.
	 */
	private final int boxWidth = ScreenUtils.scaleWidthPx(690);
	private final int boxHeight = ScreenUtils.scaleWidthPx(114);
	/**
	 * Matches the seven items built in the constructor, whose serial numbers 0..6 the selection
	 * loop compares against.
	 */
	private final int itemCount = 7;
	private final int itemWidth = ScreenUtils.scaleWidthPx(50);
	private final int itemSpacing = ScreenUtils.scaleWidthPx(39);
	private final int startX = ScreenUtils.scaleWidthPx(53);
	private final int startY= ScreenUtils.scaleWidthPx(32);
	
	private int viewXpos, viewYpos;
	
	private ToolItemView[] toolItems;
	
	private OnToolBoxEventListener toolBoxListener;

    /**
     * itemIdx is an array index 0..6, equal to the serial number; an out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setItemEnabled(int itemIdx, boolean enabled) {
        toolItems[itemIdx].setBtnEnable(enabled);
    }

    public interface OnToolBoxEventListener {
		public void onToolSelected(int type, boolean selected);
	}

	public ToolBoxView(Context context, int X, int Y){
		super(context);
				
		layoutParams = new FrameLayout.LayoutParams(boxWidth, boxHeight);	//690 x 114
		
		layoutParams.leftMargin = X;
		layoutParams.topMargin = Y;

		setLayoutParams(layoutParams);
		setBackgroundResource(ResourceIdsPrimary.toolBoxBackground);							// 7개의 툴아이콘 (돋보기, 손가락, 한글, 영어, 지우기, 좌우화살표, 뒤로)를 감싸는 배경판
		
		// 툴박스 영역의 터치는 모두 소비
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event){
				// Reached only by touches no child item accepted, such as gaps between icons, so
				// they don't fall through to views behind the panel.
				return true;
			}
		});

		toolItems = new ToolItemView[itemCount];									// 7개의 ToolItemView
		toolItems[0] = new ToolItemView(context,	// 부모 컴포넌트(소스 코드 문맥)
                                        startX,		// X 좌표, (xMargin = 53)
                                        startY,		// Y 좌표, (yMargin = 32)
                                        ResourceIdsPrimary.magnifierIcon,		// 돋보기 아이콘
                                        0);			// Serial Number (0 ~ 6)
        
		toolItems[1] = new ToolItemView(context,
                                        startX + (itemWidth+itemSpacing),		// X 좌표 = 53 + 89 = 142
                                        startY,		// Y 좌표 yMargin = 32
                                        ResourceIdsPrimary.handIcon,		// 손가락 아이콘
                                        1);
		toolItems[2] = new ToolItemView(context,
                                        startX + (itemWidth+itemSpacing)*2,		// = 53(xMargin) + 89 + 89 = 231
                                        startY,
                                        ResourceIdsPrimary.koreanIcon,		// 한글 아이콘
                                        2);
		toolItems[3] = new ToolItemView(context,
                                        startX + (itemWidth+itemSpacing)*3,		// = 53 + 89*3 = 320
                                        startY,
                                        ResourceIdsPrimary.englishIcon,		// 영어 아이콘
                                        3);
		toolItems[4] = new ToolItemView(context,
                                        startX + (itemWidth+itemSpacing)*4,		// = 53 + 89*4 = 409
                                        startY,
                                        ResourceIdsPrimary.eraserIcon,		// 지우기 아이콘
                                        4);
		toolItems[5] = new ToolItemView(context,
                                        startX + (itemWidth+itemSpacing)*5,		// = 53 + 89*5 = 498
                                        startY,
                                        ResourceIdsPrimary.pageArrowIcon,		// 이전/다음 페이지 아이콘
                                        5);
		toolItems[6] = new ToolItemView(context,
                                        startX + (itemWidth+itemSpacing)*6,		// = 53 + 89*6 = 587
                                        startY,
                                        ResourceIdsPrimary.backIcon,		// 뒤로 아이콘
                                        6);

		// Each item gets its own listener instance, but all share toolItems and toolBoxListener.
		for(int i=0; i<toolItems.length; i++) {
			toolItems[i].setOnToolItemEventListener(new ToolItemView.OnToolItemEventListener() {

				@Override
				public void onItemEvent(int id, boolean selected) {
					// 선택된 아이템 외에는 선택 해제
					for(int i=0; i<toolItems.length; i++) {
						// The firing item is skipped here; it clears its own flags after this
						// callback returns.
						if (toolItems[i].getItemSerialNumber() != id) {
							toolItems[i].deselect();
						}
					}
					
					// Deselection above happens even with no listener set; selected is always true
					// as sent by ToolItemView.
					if(toolBoxListener != null) {
						toolBoxListener.onToolSelected(id, selected);
					}
				}
			});
			
			// Added in index order, so later items draw over earlier ones if they ever overlap.
			addView(toolItems[i]);
		}
	}
	
	public int getViewXpos() { return viewXpos; }
	
	public int getViewYpos() { return viewYpos; }
	
	public void setOnToolBoxEventListener(OnToolBoxEventListener listener){
		toolBoxListener = listener;
	}
	
	public void setViewXpos(int X) { this.viewXpos = X; }
	
	public void setViewYpos(int Y) { this.viewYpos = Y; }
}
