/*
 * Shows an untitled dialog with one fixed string resource in centered grey text. Its size, offset
 * and text size come from ScreenUtils scaling, and a touch outside the dialog dismisses it.
 */
package com.tormelor.edulecture.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;

public class MessageDialog extends Dialog {

	public MessageDialog(Context context) {
		super(context);
		getWindow().setBackgroundDrawableResource(ResourceIdsPrimary.messageDialogBackground);
		// requestWindowFeature has to run before any content is added, so it comes before
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true); 		

		TextView tv = new TextView(context);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 480), ScreenUtils.scaleInt(false, 125));
		layoutParams.setMargins(0, ScreenUtils.scaleInt(false, 110), 0, 0);
		tv.setLayoutParams(layoutParams);
		tv.setTextColor(Color.rgb(0x66, 0x66, 0x66));
		tv.setGravity(Gravity.CENTER);
		// Using pixel units lets the ScreenUtils-scaled value apply as is, instead of being scaled
		// again as sp.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 25));
		tv.setText(context.getString(ResourceIdsSecondary.messageDialogText));

		this.addContentView(tv, layoutParams);
	}

}
