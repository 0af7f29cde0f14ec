package com.tormelor.edulecture.view;

import android.content.Context;
import android.widget.FrameLayout;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

/**
 * 색상 선택 창
 * (ColorSwatchView를 자식으로 가진 View)
 */
public class ColorPaletteView2 extends FrameLayout{
    private ColorSwatchView swatchCv;					// 색상 선택 파레트 패턴
	
	private FrameLayout.LayoutParams layoutParams;
	private int viewXpos, viewYpos;
    
    private OnSwatchPaletteListener paletteListener;

	/**
	 * X and Y become margins, so they only place the view inside a FrameLayout parent.
	 */
	public ColorPaletteView2(Context context, int X, int Y){
		super(context);

		viewXpos = X;
		viewYpos = Y;
		
		// The window size and the swatch offset (30, 54) are scaled the same way, so the swatch
		// keeps its place on the background image.
		layoutParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(387),
                                                    ScreenUtils.scaleWidthPx(319));
		layoutParams.leftMargin = X; 
		layoutParams.topMargin = Y;

		setBackgroundResource(ResourceIdsPrimary.colorPaletteBackground);						//'색상 선택 창'의 이미지
		setLayoutParams(layoutParams);
			
		//색상 선택 파레트 추가
		swatchCv = new ColorSwatchView(context,ScreenUtils.scaleWidthPx(30),
                                       ScreenUtils.scaleWidthPx(54));
		// Picks are forwarded unchanged. Picks made before a palette listener is set are dropped.
		swatchCv.setOnColorSelectedListener(	new ColorSwatchView.OnColorSelectedListener() {

            //index : 파레트의 컬러 리스트 오프셋 번호 (0, 1, 2, ... 47)
            //color : 파레트의 컬러 값
			@Override
			public void onColorSelected(int index, int color){
				if(paletteListener != null) {
					paletteListener.onSwatchPicked(index, color);
				}	
			}
		});
		
		addView(swatchCv);																//'색상 선택 파레트'를 '색상 선택창'의 자식 컴포넌트로 추가
	}
	
	public ColorSwatchView getSwatchCv() { return swatchCv; }
	
	public int getViewXpos() { return viewXpos; }
	
	public int getViewYpos() { return viewYpos; }
	
	public void setOnSwatchPaletteListener(OnSwatchPaletteListener listener){
		paletteListener = listener;
	}

	/**
	 * This only replaces the field. The swatch added in the constructor stays in the layout and
	 * keeps its listener.
	 */
	public void setSwatchCv(ColorSwatchView colorSwatchView) { this.swatchCv = colorSwatchView; }

	public void setViewXpos(int X) { this.viewXpos = X; }

	public void setViewYpos(int Y) { this.viewYpos = Y; }

	/**
	 * '색상 선택 창'의 리스너
	 */
	public interface OnSwatchPaletteListener {
		public void onSwatchPicked(int index, int color);
	}
}
