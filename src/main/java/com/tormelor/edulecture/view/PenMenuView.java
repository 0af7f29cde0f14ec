/*
 * Builds the pen settings panel: a pen block row, a CircleView preview, two GradientSeekBars for
 * size and opacity, and a PaletteSwitcherView, each at a fixed scaled offset. Each child's
 * callback is forwarded, under a new name, to a single OnPenMenuEventListener. Every forward
 * checks for null, so events that arrive before a listener is set are dropped. Getters hand out
 * the children so callers can set their state directly.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class PenMenuView extends FrameLayout {

	public interface  OnPenMenuEventListener {
		void onPenBlockSelected(int which);
		void onHsbChanged(int which, boolean byUser, int color);
		void onSeekBarChanged(int which, float scale, MotionEvent event);
		void onPaletteTabChanged(int which);
		void onPaletteUpdate(int which, int color);
		void onPaletteTouched(int which, float percent, int color, MotionEvent event);
	}

	private OnPenMenuEventListener menuListener;

	private PenBlockView penBlockView;
	private CircleView dotSightView;
	private PaletteSwitcherView paletteView;
	private GradientSeekBar penSizeSeekBar;
	private GradientSeekBar penOpacitySeekBar;
	private int viewXpos;
	private int viewYpos;
	private LayoutParams layoutParams;
	public PenMenuView(Context context, int xPos, int yPos) {
		super(context);

		viewXpos =  xPos;
		viewYpos = yPos;

		// The panel is 463 by 618 scaled px and is placed by margins, so its parent is expected to
		// be a FrameLayout.
		layoutParams = new LayoutParams(ScreenUtils.scaleWidthPx(463), ScreenUtils.scaleWidthPx(618));
		layoutParams.leftMargin = xPos;
		layoutParams.topMargin = yPos;
		this.setLayoutParams(layoutParams);
		this.setBackgroundResource(ResourceIdsPrimary.penMenuBackground);
		// Consuming every touch stops taps on the panel background from reaching views underneath
		// it.
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		penBlockView = new PenBlockView(context, ScreenUtils.scaleWidthPx(50), ScreenUtils.scaleWidthPx(57));
		// Forwards only real selection changes, which PenBlockView reports on ACTION_UP.
		penBlockView.setOnPenBlockItemSelectedListener(new PenBlockView.OnPenBlockItemSelectedListener() {

			@Override
			public void onItemSelected(int which) {
				if(menuListener != null){
					menuListener.onPenBlockSelected(which);
				}

			}
		});
		addView(penBlockView);


		dotSightView = new CircleView(context, ScreenUtils.scaleWidthPx(347), ScreenUtils.scaleWidthPx(40));
		addView(dotSightView);
		
		// The two bars differ only in vertical offset (131 vs 184), track and thumb resources, and
		// the ninth argument (0 here, 1 for opacity).
		penSizeSeekBar = new GradientSeekBar(context, ScreenUtils.scaleWidthPx(49), 
				ScreenUtils.scaleWidthPx(131), 
				ResourceIdsPrimary.penSizeSeekBarTrack, 
				ResourceIdsPrimary.penSizeSeekBarThumb, 
				ScreenUtils.scaleWidthPx(362),
				ScreenUtils.scaleWidthPx(21),
				ScreenUtils.scaleWidthPx(34),
				ScreenUtils.scaleWidthPx(34),
				0,
				false,
				0.0f);
		penSizeSeekBar.setOnSeekBarChangedListener(new GradientSeekBar.OnSeekBarChangedListener() {
			
			@Override
			public void onSeekBarChanged(int which, float flag, int color, MotionEvent event) {	

				if(menuListener != null){
					menuListener.onSeekBarChanged(which, flag, event);
				}
			}
		});
				
		addView(penSizeSeekBar);
		
		penOpacitySeekBar = new GradientSeekBar(context,ScreenUtils.scaleWidthPx(49), 
				ScreenUtils.scaleWidthPx(184), 
				ResourceIdsPrimary.penOpacitySeekBarTrack, 
				ResourceIdsPrimary.penOpacitySeekBarThumb, 
				ScreenUtils.scaleWidthPx(362),
				ScreenUtils.scaleWidthPx(21),
				ScreenUtils.scaleWidthPx(34),
				ScreenUtils.scaleWidthPx(34),
				1,
				false,
				0.0f);
		penOpacitySeekBar.setOnSeekBarChangedListener(new GradientSeekBar.OnSeekBarChangedListener() {
			
			@Override
			public void onSeekBarChanged(int which, float flag, int color, MotionEvent event) {	

				if(menuListener != null){
					menuListener.onSeekBarChanged(which, flag, event);
				}
			}
		});
		addView(penOpacitySeekBar);

		paletteView = new PaletteSwitcherView(context ,ScreenUtils.scaleWidthPx(35), ScreenUtils.scaleWidthPx(258));
		// Maps onSwatchPicked to onPaletteUpdate, onPaletteSelected to onPaletteTabChanged,
		// onHsbChanged to onHsbChanged, and onHsbTouched to onPaletteTouched.
		paletteView.setOnPaletteActionListener(new PaletteSwitcherView.PaletteActionListener() {
			
			@Override
			public void onSwatchPicked(int which, int color) {
				if(menuListener != null){
					menuListener.onPaletteUpdate(which, color);
				}				
			}
			
			@Override
			public void onPaletteSelected(int which) {
				if(menuListener != null){
					menuListener.onPaletteTabChanged(which);
				}				
			}
			
			@Override
			public void onHsbChanged(int which, boolean byUser, int color) {
				if(menuListener != null){
					menuListener.onHsbChanged(which, byUser, color);
				}				
			
			}

			@Override
			public void onHsbTouched(int which, float percent, int color, MotionEvent event) {
				if(menuListener != null){
					menuListener.onPaletteTouched(which, percent, color, event);
				}
			}
		});
		addView(paletteView);
	}

	public CircleView getDotSightCv() {
		return dotSightView;
	}

	public PaletteSwitcherView getPaletteCv() {
		return paletteView;
	}
	public PenBlockView getPenBlockCv() {
		return penBlockView;
	}

	public GradientSeekBar getPenOpacitySeekBar() {
		return penOpacitySeekBar;
	}

	public GradientSeekBar getPenSizeSeekBar() {
		return penSizeSeekBar;
	}

	public int getViewXpos() {
		return viewXpos;
	}

	public int getViewYpos() {
		return viewYpos;
	}

	/**
	 * This and the other child setters only replace the field. The old child stays attached and
	 * wired, and the new one is neither added nor given a listener.
	 */
	public void setDotSightCv(CircleView dotSightCv) {
		this.dotSightView = dotSightCv;
	}

	public void setOnPenMenuEventListener(OnPenMenuEventListener listener){
		this.menuListener = listener;
	}
	public void setPaletteCv(PaletteSwitcherView paletteCv) {
		this.paletteView = paletteCv;
	}

	public void setPenBlockCv(PenBlockView penBlockCv) {
		this.penBlockView = penBlockCv;
	}

	public void setPenOpacitySeekBar(GradientSeekBar opaque) {
		this.penOpacitySeekBar = opaque;
	}

	public void setPenSizeSeekBar(GradientSeekBar size) {
		this.penSizeSeekBar = size;
	}

	/**
	 * Delegates to the palette view currently held in paletteView.
	 */
	public void setSelectedTab(int which){
		paletteView.setSelectedTab(which);
	}

	/**
	 * Only stores the value; the layout margins set in the constructor are left unchanged.
	 */
	public void setViewXpos(int viewXpos) {
		this.viewXpos = viewXpos;
	}

	public void setViewYpos(int viewYpos) {
		this.viewYpos = viewYpos;
	}

}
