/*
 * Builds a settings strip for a drawing pen: three pen-type buttons on the left, a size slider
 * with a circle preview in the middle, a colour palette on the right and a hidden clear-all
 * button. Choices are reported through OnPenToolbarActionListener. Pen button indices 0, 1 and 2
 * map to pen types 0, 1 and 3, and the mapping is applied in both directions. Slider values from 0
 * to 255 are scaled to a preview circle size between minSize and maxSize. Force-click mode hides
 * the pen buttons and the palette and shows clear-all, while penPosition keeps the normal-mode
 * slider value so that exitForceClickMode can restore it.
 */
package com.tormelor.edulecture.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;
import app.widget2.PressableButton;

public class PenToolbar extends FrameLayout {
	public interface OnPenToolbarActionListener {
		public void onColorChanged(int color);

		public void onClearAll();

		public void onSizeChanged(float size);

		public void onPenTypeChanged(int penType);
	}

	/**
	 * Edge length of one palette cell; touch coordinates divided by it give the palette row and
	 * column.
	 */
	private final int cellSize;

	private CircleView circleView;
	private OnPenToolbarActionListener eventChangedListener;
	private FrameLayout paletteView;
	private GradientSeekBar percentSeekBar;
	private PenBlockItemView[] penButtons;
	/**
	 * Ten colours, which the palette touch handler reads as two rows of five.
	 */
	private final int[] paletteColors;
	private final float minSize = 1.0f;
	private final float maxSize = 23.0f;
	/**
	 * Index of the highlighted pen button, or -1 when the toolbar has none highlighted.
	 */
	private int selectedPen = -1;

	private int penColor;
	private int penOpacity;
	/**
	 * Normal-mode slider value from 0 to 255; it is not written while forceClickMode is true.
	 */
	private int penPosition = 0;

	private boolean forceClickMode = false;
	private Context context;
	/**
	 * Last preview size set by the slider or a mode change. It stays 0 until the first of these,
	 * and while it is 0 the delayed size restores are skipped.
	 */
	private float currentCircleSize = 0f;

	private PressableButton btnClearAll;

	public PenToolbar(Context context, int xPos, int yPos) {
		super(context);
		this.paletteColors = new int[] { Color.rgb(0, 0, 0), Color.rgb(128, 128, 128), Color.rgb(255, 255, 255),
				Color.rgb(255, 0, 0), Color.rgb(255, 128, 0), Color.rgb(255, 255, 0), Color.rgb(0, 255, 0),
				Color.rgb(0, 0, 255), Color.rgb(0, 0, 150), Color.rgb(255, 0, 255) };
		this.cellSize = ScreenUtils.scaleWidthPx(30);
		this.penColor = this.paletteColors[0];
		this.context = context;
		this.initLayout(xPos, yPos);
	}

	/**
	 * Creates and adds all children. The callbacks call eventChangedListener directly, so
	 * setOnPenToolbarActionListener must be called before a touch reaches the pen buttons, the
	 * slider, the palette or the clear-all confirmation.
	 */
	private void initLayout(int xPos, int yPos) {
		this.setBackgroundResource(ResourceIdsPrimary.bk_pensettingbar);
		final FrameLayout.LayoutParams penToolbarLp = new FrameLayout.LayoutParams(-1,
				ScreenUtils.scaleWidthPx(73));
		penToolbarLp.setMargins(xPos, yPos, 0, 0);
		this.setLayoutParams(penToolbarLp);
		// Consumes every touch on the strip so that it does not reach views behind it.
		this.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// left pen buttons
		this.penButtons = new PenBlockItemView[3];
		// Button x positions 20, 75 and 130 follow 20 + i * 55, the same formula refreshLayout
		// uses.
		this.penButtons[0] = new PenBlockItemView(this.context, 0, ResourceIdsPrimary.ic_pencil_normal,
				ScreenUtils.scaleIntDirect(true, 20), ScreenUtils.scaleWidthPx(13));
		this.penButtons[1] = new PenBlockItemView(this.context, 1, ResourceIdsPrimary.ic_marker_normal,
				ScreenUtils.scaleIntDirect(true, 75), ScreenUtils.scaleWidthPx(13));
		this.penButtons[2] = new PenBlockItemView(this.context, 2, ResourceIdsPrimary.ic_eraser_normal,
				ScreenUtils.scaleIntDirect(true, 130), ScreenUtils.scaleWidthPx(13));

		for (int i = 0; i < 3; i++) {
			this.penButtons[i].setOnItemTouchedListener(new PenBlockItemView.OnItemTouchedListener() {
				@Override
				public void onItemTouched(int position, boolean isSelected, MotionEvent event) {
					// Repeated touches on the selected button report nothing; the toolbar only
					// deselects the previously selected button.
					if (position != selectedPen) {
						if (selectedPen >= 0) {
							penButtons[selectedPen].deselect();
						}

						selectedPen = position;

						// Button 2 reports pen type 3; setSelectedPen applies the reverse mapping.
						if (selectedPen < 2) {
							eventChangedListener.onPenTypeChanged(selectedPen);
						} else {
							eventChangedListener.onPenTypeChanged(selectedPen + 1);
						}
					}
				}
			});
			this.addView(this.penButtons[i]);
		}

		// seek bar
		int leftMargin = ScreenUtils.scaleIntDirect(true, 130) + ScreenUtils.scaleWidthPx(40)
				+ ScreenUtils.scaleWidthPx(150) + ScreenUtils.scaleIntDirect(true, 20);
		// offset is half of what remains of scaleBaseWidth after leftMargin and a 428 + 1 span;
		// viewXpos then adds the fixed scaled offsets 5, 130 and 40.
		int offset = (((ScreenUtils.scaleBaseWidth - leftMargin)
				- (ScreenUtils.scaleWidthPx(428) + ScreenUtils.scaleIntDirect(true, 1))) / 2);
		int viewXpos = offset + ScreenUtils.scaleIntDirect(true, 5) + ScreenUtils.scaleIntDirect(true, 130)
				+ ScreenUtils.scaleWidthPx(40);

		// Serial number 0 with no gradient, so the slider reports only a 0–255 value with colour
		// 0; the thumb starts at the left end.
		this.percentSeekBar = new GradientSeekBar(this.context, viewXpos, ScreenUtils.scaleWidthPx(17),
				ResourceIdsPrimary.tabbar_selected_bk_of_color, ResourceIdsPrimary.dragbar_thumb,
				ScreenUtils.scaleWidthPx(362), ScreenUtils.scaleWidthPx(21), ScreenUtils.scaleWidthPx(34),
				ScreenUtils.scaleWidthPx(34), 0, false, 0f);
		this.percentSeekBar.setOnSeekBarChangedListener(new GradientSeekBar.OnSeekBarChangedListener() {
			@Override
			public void onSeekBarChanged(int seekbarNum, float value, int color, MotionEvent event) {
				// Scales 0–255 to a preview size: 127.5 gives 11.5, while 5 gives about 0.45 and
				// is raised to minSize 1.
				float size = (value * maxSize) / 255.0f;
				currentCircleSize = (size < minSize) ? minSize : size;
				circleView.setCircleSize(currentCircleSize);
				// In force-click mode the slider still resizes the preview and notifies the
				// listener, but leaves penPosition alone so that exiting restores the normal size.
				if (!forceClickMode) {
					penPosition = (int) value;
				}

				// The listener receives the raw 0–255 slider value, not the scaled circle size.
				eventChangedListener.onSizeChanged(value);
			}
		});

		// circle view
		viewXpos = viewXpos + ScreenUtils.scaleWidthPx(362) + ScreenUtils.scaleIntDirect(true, 1);
		// The preview sits just right of the 362-wide slider, with a 1-unit gap (both scaled).
		this.circleView = new CircleView(this.context, viewXpos, 0, false);

		// color palette
		this.paletteView = new FrameLayout(this.context);
		// Gravity 5 pins the palette to the right edge, 20 scaled units in from it.
		FrameLayout.LayoutParams paletteLp = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(150),
				ScreenUtils.scaleWidthPx(60), 5);
		paletteLp.setMargins(0, ScreenUtils.scaleWidthPx(2), ScreenUtils.scaleIntDirect(true, 20), 0);
		this.paletteView.setLayoutParams(paletteLp);
		this.paletteView.setBackgroundResource(ResourceIdsPrimary.bk_colortable);
		this.paletteView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				int nX = (int) event.getX();
				int nY = (int) event.getY();

				// A touch outside the 150 by 60 palette area commits the current colour and, after
				// 100 ms, returns the preview from the large swatch to the slider size.
				if (nX < 0 || nX >= ScreenUtils.scaleWidthPx(150) || nY < 0 || nY >= ScreenUtils.scaleWidthPx(60)) {
					eventChangedListener.onColorChanged(penColor);

					if (currentCircleSize > 0) {
						circleView.postDelayed(new Runnable() {
							@Override
							public void run() {
								circleView.setCircleSize(currentCircleSize);
							}
						}, 100);
					}

					return true;
				}

				// the palette is a grid of 5 cells per row
				switch (action) {
					case 0: // press
				{
					// Clamping keeps the index within 0–9 even at the far right or bottom edge.
					// With cellSize 30, a touch at (70, 40) picks row 1, column 2, index 7; a
					// touch at (149, 59) picks row 1, column 4, index 9.
					penColor = paletteColors[Math.min(nY / cellSize, 1) * 5 + Math.min(nX / cellSize, 4)];
					circleView.setCircleColor(penColor);
					circleView.setCircleOpacity(255);
					// While the finger is down, the preview shows the picked colour fully opaque
					// at maxSize.
					circleView.setCircleSize(maxSize);
					break;
				}
					case 1: // touch up
					case 4: // outside
					{
						// Release commits the colour to the listener; the preview returns to the
						// slider size after 100 ms, unless no size has been set yet.
						eventChangedListener.onColorChanged(penColor);

						if (currentCircleSize > 0) {
							circleView.postDelayed(new Runnable() {
								@Override
								public void run() {
									circleView.setCircleSize(currentCircleSize);
								}
							}, 100);
						}
						break;
					}
					case 2: // move
					{
						penColor = paletteColors[Math.min(nY / cellSize, 1) * 5 + Math.min(nX / cellSize, 4)];
						circleView.setCircleColor(penColor);
						circleView.setCircleOpacity(255);
						circleView.setCircleSize(maxSize);
						break;
					}
				}

				return true;
			}
		});

		// clear all button
		this.btnClearAll = new PressableButton(this.context, "All Clear");
		// Gravity 21 means right and vertically centred. The button shares the palette's right
		// margin and is visible only while the palette is hidden in force-click mode.
		FrameLayout.LayoutParams btnClearLp = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106),
				ScreenUtils.scaleInt(false, 41), 21);
		btnClearLp.setMargins(0, 0, ScreenUtils.scaleIntDirect(true, 20), 0);
		this.btnClearAll.setLayoutParams(btnClearLp);
		// onClearAll runs only after the user confirms with Yes; No just closes the dialog.
		this.btnClearAll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
						.setTitle(ResourceIdsSecondary.msg_clear_all_fill)
						.setMessage(ResourceIdsSecondary.msg_os7_clear)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								eventChangedListener.onClearAll();
							}
						})
						.setNegativeButton("No", null)
						.show();
			}
		});
		// Starts invisible (4) and is shown only by enterForceClickMode.
		this.btnClearAll.setVisibility(4);

		this.addView(this.percentSeekBar);
		this.addView(this.circleView);
		this.addView(this.paletteView);
		this.addView(this.btnClearAll);
	}

	/**
	 * Hides the pen buttons and palette, shows a black opaque preview sized from sliderPos, and
	 * moves the thumb there; penPosition keeps the value from normal mode.
	 */
	public void enterForceClickMode(int sliderPos) {
		forceClickMode = true;

		for (int i = 0; i < 3; i++) {
			penButtons[i].setVisibility(4);
		}

		paletteView.setVisibility(4);

		circleView.setCircleColor(Color.BLACK);
		circleView.setCircleOpacity(255);

		float size = (sliderPos * maxSize) / 255.0f;
		currentCircleSize = (size < minSize) ? minSize : size;
		circleView.setCircleSize(currentCircleSize);
		percentSeekBar.setThumbPosition(sliderPos);
		btnClearAll.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the preview from the stored penColor, penOpacity and penPosition.
	 * setForceClickPenColor also writes penColor, so a colour chosen in force-click mode carries
	 * over.
	 */
	public void exitForceClickMode() {
		forceClickMode = false;

		for (int i = 0; i < 3; i++) {
			penButtons[i].setVisibility(View.VISIBLE);
		}

		paletteView.setVisibility(View.VISIBLE);

		circleView.setCircleColor(this.penColor);
		circleView.setCircleOpacity(this.penOpacity);

		float size = (this.penPosition * maxSize) / 255.0f;
		currentCircleSize = (size < minSize) ? minSize : size;
		circleView.setCircleSize(currentCircleSize);
		percentSeekBar.setThumbPosition(this.penPosition);
		btnClearAll.setVisibility(4);
	}

	public boolean isForceClickMode() {
		return forceClickMode;
	}

	/**
	 * Recomputes every child position with the same formulas as initLayout, so positions follow
	 * the current ScreenUtils scale values.
	 */
	public void refreshLayout() {
		for (int i = 0; i < 3; i++) {
			this.penButtons[i].setPosition(ScreenUtils.scaleIntDirect(true, 20 + i * 55),
					ScreenUtils.scaleWidthPx(13));
		}

		int leftMargin = ScreenUtils.scaleIntDirect(true, 130) + ScreenUtils.scaleWidthPx(40)
				+ ScreenUtils.scaleWidthPx(150) + ScreenUtils.scaleIntDirect(true, 20);
		int offset = (ScreenUtils.scaleBaseWidth - leftMargin
				- (ScreenUtils.scaleWidthPx(428) + ScreenUtils.scaleIntDirect(true, 1))) / 2;
		int viewYpos = ScreenUtils.scaleWidthPx(17);
		int viewXpos = offset + ScreenUtils.scaleIntDirect(true, 5) + ScreenUtils.scaleIntDirect(true, 130)
				+ ScreenUtils.scaleWidthPx(40);
		this.percentSeekBar.setViewPosition(viewXpos, viewYpos);

		viewXpos = viewXpos + ScreenUtils.scaleWidthPx(362) + ScreenUtils.scaleIntDirect(true, 1);

		this.circleView.setPosition(viewXpos, 0);

		FrameLayout.LayoutParams paletteLp = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(150),
				ScreenUtils.scaleWidthPx(60), 5);
		paletteLp.setMargins(0, ScreenUtils.scaleWidthPx(2), ScreenUtils.scaleIntDirect(true, 20), 0);
		paletteView.setLayoutParams(paletteLp);
	}

	/**
	 * Shows the colour at maxSize like a palette press and reports it, then restores the slider
	 * size after 200 ms if one has been set.
	 */
	public void setForceClickPenColor(int color) {
		this.penColor = color;
		circleView.setCircleColor(this.penColor);
		circleView.setCircleOpacity(255);
		circleView.setCircleSize(maxSize);

		eventChangedListener.onColorChanged(this.penColor);

		if (currentCircleSize > 0) {
			circleView.postDelayed(new Runnable() {
				@Override
				public void run() {
					circleView.setCircleSize(currentCircleSize);
				}
			}, 200);
		}
	}

	/**
	 * Expects a button index from 0 to 2. It does nothing if that button is already selected;
	 * otherwise it highlights the button and reports its pen type with the same 2 → 3 mapping as a
	 * touch.
	 */
	public void setForceClickPenType(int penType) {
		if (penType != selectedPen) {
			if (selectedPen >= 0) {
				penButtons[selectedPen].deselect();
			}

			penButtons[penType].select();

			selectedPen = penType;

			if (penType < 2) {
				eventChangedListener.onPenTypeChanged(penType);
			} else {
				eventChangedListener.onPenTypeChanged(penType + 1);
			}
		}
	}

	public void setOnPenToolbarActionListener(OnPenToolbarActionListener eventListener) {
		this.eventChangedListener = eventListener;
	}

	/**
	 * Updates only the stored colour and the preview; the listener is not called.
	 */
	public void setPenColor(int color) {
		this.penColor = color;
		this.circleView.setCircleColor(this.penColor);
	}

	public void setPenOpacity(int opacity) {
		this.penOpacity = opacity;
		this.circleView.setCircleOpacity(this.penOpacity);
	}

	/**
	 * Sets the normal-mode size from a 0–255 value and moves the thumb to match, without calling
	 * the listener; 255 gives the full size 23.
	 */
	public void setPenSizePosition(int position) {
		this.penPosition = position;

		float size = (this.penPosition * maxSize) / 255.0f;
		currentCircleSize = (size < minSize) ? minSize : size;
		circleView.setCircleSize(currentCircleSize);
		percentSeekBar.setThumbPosition(this.penPosition);
	}

	/**
	 * Takes a pen type, not a button index. Types 0 and 1 select buttons 0 and 1, and 3 selects
	 * button 2. Type 2 only deselects the current button and sets selectedPen to -1. Nothing is
	 * reported to the listener.
	 */
	public void setSelectedPen(int penType) {
		if (selectedPen >= 0) {
			penButtons[selectedPen].deselect();
		}

		if (penType != 2) {
			if (penType < 2) {
				selectedPen = penType;
			} else {
				selectedPen = penType - 1;
			}

			penButtons[selectedPen].select();
		} else {
			selectedPen = -1;
		}
	}

	/**
	 * Stores both values and updates the preview, without calling the listener.
	 */
	public void setPenColorAndOpacity(int color, int opacity) {
		this.penColor = color;
		this.penOpacity = opacity;

		this.circleView.setCircleColor(this.penColor);
		this.circleView.setCircleOpacity(opacity);
	}
}
