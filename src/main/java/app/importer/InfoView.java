package app.importer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.ScreenUtils;

/**
 * The drawer's about view: the app's name and version over the whole menu. Back or closing the
 * drawer removes it.
 */
public class InfoView extends FrameLayout {

	public InfoView(Context context) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.WHITE);
		// Touches stop here instead of reaching the drawer below.
		setClickable(true);

		TextView about = new TextView(context);
		about.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		about.setGravity(Gravity.CENTER);
		about.setTextColor(Color.rgb(75, 75, 75));
		about.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(37));
		String text = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		try {
			text += "\nVer. " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		about.setText(text);
		addView(about);
	}

	public void destroy() {
		removeAllViews();
	}
}
