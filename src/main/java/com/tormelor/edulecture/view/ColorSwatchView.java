package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

import java.util.ArrayList;

/**
 * 색상 팔레트 View
 * (48개의 색상이 담긴 표를 View로 구성한 것)
 */
public class ColorSwatchView extends View {
	private Paint paint;														// android.graphics.Paint;

    private Bitmap paletteBitmap;		// color swatch 패턴 이미지
    private Bitmap selectorBitmap;	// swatch 선택 이미지
	
	/**
	 * Cell rectangles in row-major order, so index = row * columnCount + col. For example, index 9
	 * is row 1, col 1.
	 */
	private ArrayList cellRects;
	private final int cellWidth = 42;
	private final int cellHeight = 42;
	private final int cellGap = 1;
	private final int cellCount = 48;
	private final int columnCount = 8;
	private final int swatchWidth = ScreenUtils.scaleWidthPx(335);
	private final int swatchHeight = ScreenUtils.scaleWidthPx(251);

    private int selectorPosition;
    private float selectorX, selectorY;
	
	private FrameLayout.LayoutParams layoutParams;
	private int viewXpos, viewYpos;
	
	private OnColorSelectedListener cselListener;
		
	public ColorSwatchView(Context context, int X, int Y){
		super(context);

        // 팔레트 사각형의 상위 좌측 점
		viewXpos = X;
		viewYpos = Y;
		
		// The view is 5 px larger than the swatch on each axis. onMeasure reports the same size,
		// so keep both in step.
		layoutParams = new FrameLayout.LayoutParams(swatchWidth+5, swatchHeight+5);
		layoutParams.leftMargin = X; 
		layoutParams.topMargin = Y; 
		setLayoutParams(layoutParams);

		cellRects = new ArrayList();
		// With 8 columns, the 48 cells form 6 rows. Cell 47 is row 5, col 7.
		for(int i=0; i<cellCount; i++) {
			int row = i / columnCount;
            int col = i % columnCount;
            
            // 셀 격자(cellWidth x cellHeight)에서 오른쪽/아래를 cellGap 만큼 줄인 사각형
			RectF rct = new RectF(ScreenUtils.scaleWidthPx(col*cellWidth),
                                 ScreenUtils.scaleWidthPx(row*cellHeight),
					             ScreenUtils.scaleWidthPx((col+1)*cellWidth)-cellGap,
					             ScreenUtils.scaleWidthPx((row+1)*cellHeight)-cellGap);
			cellRects.add(rct);
		}
		
		paletteBitmap = ScreenUtils.loadScaledBitmap(context, ResourceIdsPrimary.swatchPalette, swatchWidth, swatchHeight);
        selectorBitmap = ScreenUtils.loadScaledBitmap(context, ResourceIdsPrimary.swatchSelector, ScreenUtils.scaleWidthPx(cellWidth), ScreenUtils.scaleWidthPx(cellHeight));
		
		// The selector image starts at the top-left of cell 1 until setSelectorPosition is called.
		selectorX = ((RectF)cellRects.get(1)).left;
		selectorY = ((RectF)cellRects.get(1)).top;
				
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);					// anti-aliasing flag 이름으로 지정
	}
	
	public int getViewXpos() { return viewXpos; }
	
	public int getViewYpos() { return viewYpos; }

	@Override
	protected void onDraw(Canvas canvas){
		canvas.drawBitmap(paletteBitmap, 0, 0, paint);			//컬러 스왑 이미지를 화면에 그리기

		// A negative position hides the selector.
		if(selectorPosition >= 0) {									// 선택된 셀이 있으면
			canvas.drawBitmap(selectorBitmap, selectorX, selectorY, paint);			// 선택 위치에 selector 이미지를 그리기
		}
		
		super.onDraw(canvas);
	}	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// The parent's measure specs are ignored. The size is always the swatch size plus 5.
		setMeasuredDimension(swatchWidth+5, swatchHeight+5);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Without a listener, the DOWN is consumed but nothing is picked and the selector does
			// not move.
			if(cselListener == null) {
				return true;
			}
	
			int selColor = 0;
			int pos = -1;
			
			for(int i=0; i<cellRects.size(); i++) {					// size : 48개 (0, 1, 2, 3, ...47)
				if(((RectF)cellRects.get(i)).contains(event.getX(), event.getY())) {	// 컬러 셀 사각형이 터치된 포인터 위치값을 포함하면
					// The colour is sampled at the cell centre. The palette is drawn at (0, 0), so
					// view coordinates index the bitmap directly.
					int centerX = (int)((RectF)cellRects.get(i)).centerX();
					int centerY = (int)((RectF)cellRects.get(i)).centerY();
					selColor = paletteBitmap.getPixel(centerX, centerY);	// color값을 pixel로 알아내기
					pos = i;													// 컬러 셀 (사각형) 위치의 오프셋 번호 (0, 1, 2, ... 47)
					break;
				}	
			}
			
			// A touch outside every cell, or on a pixel whose value is 0, selects nothing but
			// still returns true.
			if(pos == -1 || selColor == 0) {
				break;
			}
	
			// The listener is told before the selector moves.
			cselListener.onColorSelected(pos, selColor);	// 터치된 파레트 사각형 오프셋 번호, 컬러를 알려주기
			setSelectorPosition(pos);								// 터치된 파레트 사각형 오프셋 번호에 해당하는 selector 이미지 위치로 이동
			break;
		default:
			return super.onTouchEvent(event);
		}

		return true;
	}
	
	public void setOnColorSelectedListener(OnColorSelectedListener listener){
		cselListener = listener;
	}
    
    /**
     * position must be negative or 0..cellCount-1. A larger value throws from ArrayList.get.
     */
    public void setSelectorPosition(int position) {
    	selectorPosition = position;
    	if(position >= 0) {										// 해당 셀의 좌상단으로 selector 이동
			selectorX = ((RectF)cellRects.get(position)).left;
			selectorY = ((RectF)cellRects.get(position)).top;
    	}
    	
		invalidate();
	}
	
	public void setViewXpos(int X) { this.viewXpos = X; }
	
	public void setViewYpos(int Y) { this.viewYpos = Y; }

	public interface OnColorSelectedListener {
		public void onColorSelected(int index, int color);
	}
}
