/*
 * Builds a grey vertical strip holding a title line and an optional subtitle line for one release
 * entry. The constructor runs initViews, which creates both text views but attaches only the
 * title. bind can be called again and again on the same view. Each call rewrites the title as the
 * entry's title followed by its date text in a smaller grey span, and appends an icon when the
 * entry's parsed date falls within the last seven days. The subtitle shows the link and is
 * attached, with a green background, only when isHeader is true.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.importer.ReleaseInfo;
import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Timeline header view that shows a formatted date/time label for a release section.
 */
public class DateHeaderView extends LinearLayout {
	/**
	 * Kept so initViews can create the child text views.
	 */
	private Context context;
	private TextView titleView;
	private TextView subtitleView;

	public DateHeaderView(Context context) {
		super(context);
		this.context = context;

		initViews();
	}

	private void initViews() {
		setOrientation(VERTICAL);
		setBackgroundColor(Color.rgb(207, 207, 207));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		      ViewGroup.LayoutParams.MATCH_PARENT,
		      ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);

		titleView = new TextView(context);
		params = new LinearLayout.LayoutParams(
		      ViewGroup.LayoutParams.MATCH_PARENT,
		      ViewGroup.LayoutParams.WRAP_CONTENT);
		// Spacing is scaled through ScreenUtils.scaleWidthPx, so it follows screen width; the
		// bottom margin is half the others.
		params.setMargins(ScreenUtils.scaleWidthPx(10), ScreenUtils.scaleWidthPx(10), ScreenUtils.scaleWidthPx(10), ScreenUtils.scaleWidthPx(5));
		titleView.setLayoutParams(params);
		titleView.setPadding(0, 0, 0, 0);
		// The size is given in raw pixels because the value is already scaled; the date span
		// appended in bind uses 28 against this 35.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(35));
		titleView.setTextColor(Color.BLACK);
		titleView.setText("");
		addView(titleView);

		// Created here but not added; bind attaches it only for header entries.
		subtitleView = new TextView(context);
		params = new LinearLayout.LayoutParams(
		      ViewGroup.LayoutParams.MATCH_PARENT,
		      ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(ScreenUtils.scaleWidthPx(30), ScreenUtils.scaleWidthPx(0), ScreenUtils.scaleWidthPx(10), ScreenUtils.scaleWidthPx(10));
		subtitleView.setLayoutParams(params);
		subtitleView.setPadding(0, 0, 0, 0);
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(28));
		subtitleView.setTextColor(Color.rgb(100, 100, 100));
		subtitleView.setText("");
		subtitleView.setGravity(Gravity.CENTER_VERTICAL);
	}

	/**
	 * Applies visual parts
	 *
	 * @param linkInfo release model
	 * @param isHeader show/hide extra details
	 */
	public void bind(ReleaseInfo linkInfo, boolean isHeader) {
		// The reference point is the current time minus 7 days, e.g. a call at noon on the 10th
		// gives noon on the 3rd, which is compared with parseDate below.
		Calendar weekCalendar = Calendar.getInstance();
		weekCalendar.setTime(new Date());
		weekCalendar.add(Calendar.DATE, -7);
		Date weekBeforeToday = weekCalendar.getTime();

		String debug = linkInfo.getDateText();

		// Spans cover the whole date text so it renders smaller and grey after the black title,
		// separated from it by two spaces.
		SpannableString spanString = new SpannableString(debug);
		int end = spanString.length();
		spanString.setSpan(new AbsoluteSizeSpan(ScreenUtils.scaleWidthPx(28)), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanString.setSpan(new ForegroundColorSpan(Color.rgb(150, 150, 150)), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleView.setText(linkInfo.getTitle() + "  ");
		titleView.append(spanString);
		// entries from the last week get an icon mark after the title
		if (weekBeforeToday.before(linkInfo.parseDate())) {
			// The icon side is the text ascent's magnitude minus 5 px, so the icon sits slightly
			// shorter than capitals; an ascent of -30 gives a 25 px square.
			int iconHeight = Math.abs(Math.round(titleView.getPaint().ascent())) - 5;
			Drawable iconMark = getResources().getDrawable(ResourceIdsPrimary.newMark);
			iconMark.setBounds(0, 0, iconHeight, iconHeight);
			// The ImageSpan replaces only the "i" at index 1, so the leading space remains as a
			// gap after the date.
			SpannableString todayIcon = new SpannableString(" i");
			todayIcon.setSpan(new ImageSpan(iconMark, ImageSpan.ALIGN_BASELINE), 1, todayIcon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleView.append(todayIcon);
		}
		// The subtitle text is refreshed on every bind, even while the subtitle is detached.
		subtitleView.setText(linkInfo.getLink());

		if (isHeader) {
			// The parent checks mean addView and removeView run only when the attachment state
			// actually changes, since adding a view that already has a parent throws. The
			// background switches along with it.
			if (subtitleView.getParent() == null) {
				addView(subtitleView);
				setBackgroundColor(0x3300FF00);
			}
		}
		else {
			if (subtitleView.getParent() != null) {
				removeView(subtitleView);
				setBackgroundColor(Color.rgb(207, 207, 207));
			}
		}
	}
}
