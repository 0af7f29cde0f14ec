/*
 * Builds a fixed-size button with a white label whose background swaps between two drawables when
 * pressed and which fades to 40% opacity when disabled. Its size, padding and text size come from
 * ScreenUtils.scaleInt, so the display metrics must be initialised before any is built.
 */
package app.widget2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.FrameLayout;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class PressableButton extends Button {

	// ===========================================================
	// Fields
	// ===========================================================

	private static int btnWidth = 106, btnHeight = 41;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public static int getBtnHeight() {
		// Returns the unscaled design height, not the size on screen.
		return btnHeight;
	}

	public static int getBtnWidth() {
		return btnWidth;
	}

	// ===========================================================
	// Constructors
	// ===========================================================

	public PressableButton(Context context, String label) {
		super(context);

		this.setLayoutParams(new FrameLayout.LayoutParams(
				ScreenUtils.scaleInt(true, btnWidth),
				ScreenUtils.scaleInt(false, btnHeight)));

		StateListDrawable states = new StateListDrawable();
		Resources res = context.getResources();
		// Not-pressed is added first through the negated attribute and pressed second; a state
		// list uses the first entry that matches.
		states.addState(new int[] { -android.R.attr.state_pressed }, res
				.getDrawable(ResourceIdsPrimary.buttonNormal));
		states.addState(new int[] { android.R.attr.state_pressed }, res
				.getDrawable(ResourceIdsPrimary.buttonPressed));
		this.setBackgroundDrawable(states);
		this.setText(label);
		this.setPadding(0, 0, 0, ScreenUtils.scaleInt(false, 5));
		// The text size in pixels is 20 scaled by the design height, so the text grows with the
		// display.
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenUtils.scaleInt(false, 20));
		this.setTextColor(Color.WHITE);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	@SuppressLint("NewApi")
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Alpha alone marks the disabled look, because the state list has no disabled entry.
		if (enabled)
			this.setAlpha(1.0f);
		else
			this.setAlpha(.4f);
	}

}
